/*
 * Edits a device's name, phone, group and two spinner choices, saves, then reopens the screen and
 * checks the new values. open waits for the given count of monitoring/device fetches, for a filled
 * name field and for more than three rows in the group tree. It then pauses 300 ms so the spinners
 * get their selections.
 */
package ru.soltetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class EditDeviceTest extends ServerTest {
    private NewEditDeviceActivity open(int requests) {
        NewEditDeviceActivity e = Robolectric.buildActivity(NewEditDeviceActivity.class,
                new Intent(app, NewEditDeviceActivity.class).putExtra("sid", 102L)).setup().get();
        ViewGroup tree = e.findViewById(R.id.newad_tree_lay);
        // `requests` must equal the fetch count exactly, so the second opening waits for its own
        // fetch, not the first one.
        assertTrue(waitUntil(() -> server.requests("monitoring/device").size() == requests
                && ((EditText) e.findViewById(R.id.newad_etname)).getText().length() > 0 && tree.getChildCount() > 3, 8000));
        waitUntil(() -> false, 300);
        return e;
    }

    @Test
    public void editsNameGroupPhoneAndMarker() {
        loadDevices();
        NewEditDeviceActivity e = open(1);
        assertEquals("Грузовик", ((EditText) e.findViewById(R.id.newad_etname)).getText().toString());
        ((EditText) e.findViewById(R.id.newad_etname)).setText("Truck 2");
        ((EditText) e.findViewById(R.id.newad_etphone)).setText("+79990000001");
        ViewGroup tree = e.findViewById(R.id.newad_tree_lay);
        for (int i = 0; i < tree.getChildCount(); i++)
            if (((TextView) tree.getChildAt(i)).getText().toString().endsWith("Автомобили")) tree.getChildAt(i).performClick();
        ((Spinner) e.findViewById(R.id.newad_cspinner)).setSelection(3);
        ((Spinner) e.findViewById(R.id.newad_tspinner)).setSelection(4);
        e.findViewById(R.id.bntsenddev).performClick();
        // Saving sends device_edit and finishes the screen once the server answers.
        assertTrue(waitUntil(e::isFinishing, 8000));

        Map<String, String> req = server.requests("monitoring/device_edit").get(0);
        // The screen was opened with sid 102, yet the edit names device 1002 and parent 500, the
        // id of "Автомобили".
        assertEquals("1002", req.get("device_id"));
        assertEquals("500", req.get("parent_id"));

        // The second fetch must return the saved values, including spinner positions 3 and 4.
        NewEditDeviceActivity again = open(2);
        assertEquals("Truck 2", ((EditText) again.findViewById(R.id.newad_etname)).getText().toString());
        assertEquals("+79990000001", ((EditText) again.findViewById(R.id.newad_etphone)).getText().toString());
        assertEquals(3, ((Spinner) again.findViewById(R.id.newad_cspinner)).getSelectedItemPosition());
        assertEquals(4, ((Spinner) again.findViewById(R.id.newad_tspinner)).getSelectedItemPosition());
    }
}
