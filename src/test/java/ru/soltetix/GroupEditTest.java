/*
 * Checks the group screen (AddGroupActivity) and the device list's context-menu deletes, using the
 * inherited list helpers (openLoaded, tapRow, contextItem, dialog, press, names, texts). Group
 * screens in this file are built through groupScreen, which waits for the parent tree the screen
 * loads before any row can be chosen. Each action is judged by the activity it starts, the toast,
 * and the parameters the server recorded for group_add, group_edit, group_remove, device_remove or
 * delegated_optout. One test writes to the local database directly to limit a device's editing,
 * then expects deletion to be refused without a request.
 */
package ru.soltetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import ru.soltetix.DB.SolteTixDB;

public class GroupEditTest extends MainListTest {
    /** Starts the group screen from the intent the list started, and waits for its group tree. */
    private AddGroupActivity groupScreen(Intent intent) {
        // The intent must target the group screen before it is built, so a wrong target fails here
        // instead of later.
        assertEquals(AddGroupActivity.class.getName(), intent.getComponent().getClassName());
        AddGroupActivity screen = Robolectric.buildActivity(AddGroupActivity.class, intent).setup().get();
        ViewGroup tree = screen.findViewById(R.id.ag_tree_lay);
        // Tree rows arrive from a server reply, so clicks on them must wait for it.
        assertTrue(waitUntil(() -> tree.getChildCount() > 0, 5000));
        return screen;
    }

    @Test
    public void addGroupFromMenuIntoChosenParent() {
        logIn();
        openLoaded();
        shadowOf(activity).clickMenuItem(R.id.action_newmain_addgroup);
        AddGroupActivity screen = groupScreen(shadowOf(app).getNextStartedActivity());
        ViewGroup tree = screen.findViewById(R.id.ag_tree_lay);
        // The tree lists "Top level" first and then one row per group, in the server's order.
        assertEquals(Arrays.asList("Top level", "Group Автомобили", "Group Грузовые", "Group Прицеп"), texts(tree));
        // no name: refused before sending
        screen.findViewById(R.id.ag_addgroup).performClick();
        // An empty name is refused locally before anything is sent.
        assertEquals(app.getString(R.string.ag_err_noname), ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.ag_name_e)).setText("Прицепы 2");
        ((RadioButton) screen.findViewById(R.id.ag_type_rb2)).setChecked(true);
        // Row 1 is "Group Автомобили", so its id 500 becomes parent_id; rb2 makes the type "2".
        tree.getChildAt(1).performClick();
        screen.findViewById(R.id.ag_addgroup).performClick();
        // A successful add returns to the device list.
        assertEquals(NewSolteTixActivity.class.getName(), nextStartedActivity(5000).getComponent().getClassName());
        Map<String, String> sent = server.requests("monitoring/group_add").get(0);
        assertEquals("Прицепы 2", sent.get("name"));
        assertEquals("2", sent.get("type"));
        assertEquals("500", sent.get("parent_id"));
        // the server's tree now holds it under its parent
        AddGroupActivity again = groupScreen(new Intent(app, AddGroupActivity.class));
        assertEquals(Arrays.asList("Top level", "Group Автомобили", "Group Грузовые", "Group Прицепы 2", "Group Прицеп"),
                texts(again.findViewById(R.id.ag_tree_lay)));
    }

    @Test
    public void treeReplyWithoutObjectsLeavesTheTopLevelToChoose() {
        logIn();
        // When monitoring/state answers 1001, the tree has no groups, yet the screen still opens
        // with "Top level" to choose.
        server.setNextCode("monitoring/state", 1001);
        AddGroupActivity screen = groupScreen(new Intent(app, AddGroupActivity.class));
        assertEquals(Arrays.asList("Top level"), texts(screen.findViewById(R.id.ag_tree_lay)));
    }

    @Test
    public void editGroupFromContextMenuKeepsTypeAndReportsErrors() {
        logIn();
        openLoaded();
        // Row 1 is the group Грузовые; its edit item passes the group's sid 501.
        tapRow(1);
        assertTrue(contextItem(0, app.getString(R.string.newmain_editdev)));
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(501L, edit.getLongExtra("sid", 0));
        AddGroupActivity screen = groupScreen(edit);
        EditText name = screen.findViewById(R.id.ag_name_e);
        assertEquals("Грузовые", name.getText().toString());
        assertTrue(((RadioButton) screen.findViewById(R.id.ag_type_rb1)).isChecked());
        // When editing, the type is kept: rb1 stays checked but disabled, and the button reads
        // save instead of add.
        assertFalse(screen.findViewById(R.id.ag_type_rb1).isEnabled());
        assertEquals(app.getString(R.string.save), ((TextView) screen.findViewById(R.id.ag_addgroup)).getText().toString());
        // the server refuses: its code and message are shown, the screen stays
        server.setNextCode("monitoring/group_edit", 3118);
        screen.findViewById(R.id.ag_addgroup).performClick();
        // A refused edit shows both the "Ошибка 3118" toast and the ec3118 text, and the screen
        // stays open for another try.
        assertTrue(waitUntil(() -> "Ошибка 3118".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.ec3118)));
        name.setText("Грузовые 2");
        screen.findViewById(R.id.ag_addgroup).performClick();
        assertEquals(NewSolteTixActivity.class.getName(), nextStartedActivity(5000).getComponent().getClassName());
        // Index 1 is the retry after the refusal; it keeps the group's parent 500.
        Map<String, String> sent = server.requests("monitoring/group_edit").get(1);
        assertEquals("501", sent.get("id"));
        assertEquals("500", sent.get("parent_id"));
        assertEquals("Грузовые 2", sent.get("name"));
    }

    @Test
    public void deleteOwnDeviceAndGroupFromContextMenu() {
        logIn();
        openLoaded();
        // Deleting row 2 asks with the device's quoted name and its number 860000000000004.
        assertTrue(contextItem(2, app.getString(R.string.delete)));
        assertTrue(message(dialog()).contains("\"Трекер без координат\"") && message(dialog()).contains("860000000000004"));
        press(Dialog.BUTTON_POSITIVE);
        // the row goes at once; the server is told
        assertEquals(Arrays.asList("Прицеп", "Автомобили", "Микромаяк 2", "Машина соседа"), names());
        assertTrue(waitUntil(() -> server.requests("monitoring/device_remove").size() == 1, 5000));
        assertEquals("1004", server.requests("monitoring/device_remove").get(0).get("device_id"));
        // a group: its member moves up after the list reloads
        assertTrue(contextItem(0, app.getString(R.string.delete)));
        // For a group, the question is newmain_delgroup followed by the quoted group name.
        assertEquals(app.getString(R.string.newmain_delgroup) + " \"Прицеп\"?", message(dialog()));
        press(Dialog.BUTTON_POSITIVE);
        // The group's member Микромаяк shows up again once the list reloads after group_remove.
        assertTrue(waitUntil(() -> names().contains("Микромаяк"), 5000));
        assertEquals("502", server.requests("monitoring/group_remove").get(0).get("id"));
        assertFalse(names().contains("Прицеп"));
    }

    @Test
    public void delegatedDeviceIsGivenUpRestrictedOneIsKept() {
        logIn();
        openLoaded();
        // Row 4, "Машина соседа", is delegated: deleting it sends delegated_optout rather than
        // device_remove.
        assertTrue(contextItem(4, app.getString(R.string.delete)));
        assertTrue(message(dialog()).startsWith(app.getString(R.string.deleg_sec2_delstr_p1a)));
        press(Dialog.BUTTON_POSITIVE);
        assertTrue(waitUntil(() -> !names().contains("Машина соседа"), 5000));
        assertEquals("5001", server.requests("monitoring/delegated_optout").get(0).get("device_id"));
        // an owner whose editing is limited may not delete: nothing is sent
        SolteTixDB db = new SolteTixDB(app);
        // Setting device_limit_edit=1 for device 1005 in the local newdevstats table makes delete
        // show delete_restricted and keep the row.
        db.db.execSQL("update newdevstats set device_limit_edit=1 where _id=?", new Object[]{1005});
        db.close();
        assertTrue(contextItem(3, app.getString(R.string.delete)));
        assertEquals(app.getString(R.string.delete_restricted), ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.requests("monitoring/device_remove").size());
        assertTrue(names().contains("Микромаяк 2"));
    }
}
