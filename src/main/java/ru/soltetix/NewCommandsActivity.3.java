package ru.soltetix;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class NewCommandsActivity extends AppCompatActivity {

    public static Context context;
    public String id = "";
    /**
     * The micro-config code depends on the "+HH:MM" shape of this value.
     */
    String user_tz = "+03:00";

    /**
     * Shows the micro-config panel and sets the same default date and time for both timers. It
     * then wires the interval-unit and checkbox constraints for each timer and finally fills in
     * values.
     */
    private void prepareMicroConfigAll() {


        ((LinearLayout) findViewById(R.id.nc_custom_micro_config)).setVisibility(View.VISIBLE);

        final EditText eInt1 = ((EditText) (findViewById(R.id.nc_custom_micro_config_t1int)));
        final EditText eInt2 = ((EditText) (findViewById(R.id.nc_custom_micro_config_t2int)));

        // Default date and time for micro-commands: one hour from now in the user's time zone.
        Date date2 = new Date(new Date().getTime() + 3600000);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);

        // user_tz must be exactly "+HH:MM" or "-HH:MM": the sign and hours come from chars 0-2 and
        // the minutes from chars 4-5, skipping the colon. A shorter string throws
        // StringIndexOutOfBoundsException.
        String extract_hours = user_tz.substring(0,3);
        String extract_min = user_tz.substring(4,6);

        // Example: "+03:00" gives "+03" and "00", so tmpoffset is "+0300" and the zone ID is
        // "GMT+0300". TimeZone.getTimeZone returns GMT for an ID it cannot parse.
        String tmpoffset = extract_hours + extract_min;

        // The zone is set on cal2 only. cal2.getTime() returns the same instant either way.
        cal2.setTimeZone(TimeZone.getTimeZone("GMT" + tmpoffset));

        String tmpdate = new SimpleDateFormat("dd.MM.yyyy").format(cal2.getTime());
        String tmptime = new SimpleDateFormat("HH:mm").format(cal2.getTime());

        ((TextView) (findViewById(R.id.nc_custom_micro_config_t1dtpick))).setText(tmpdate);
        ((Button) (findViewById(R.id.nc_custom_micro_config_t1dtpicktime))).setText(tmptime);

        ((TextView) (findViewById(R.id.nc_custom_micro_config_t2dtpick))).setText(tmpdate);
        ((Button) (findViewById(R.id.nc_custom_micro_config_t2dtpicktime))).setText(tmptime);

        ((RadioGroup) (findViewById(R.id.nc_custom_micro_config_t1intrg))).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Allowed intervals per unit are minutes 15..43200, hours 1..720 and days 1..30,
                // which all top out at the same 30 days (43200 min = 720 h). When the unit
                // changes, a value that is no longer in range is cleared. An empty field is left
                // empty.
                if (R.id.nc_custom_micro_config_t1intm == checkedId)
                {
                    eInt1.setEnabled(true);
                    if (!eInt1.getText().toString().equals("")
                            && !myisIntInRange(eInt1.getText().toString(), 15, 43200, false))
                    {
                        eInt1.setText("");
                    }
                }
                else
                if (R.id.nc_custom_micro_config_t1inth == checkedId)
                {
                    eInt1.setEnabled(true);
                    if (!eInt1.getText().toString().equals("")
                            && !myisIntInRange(eInt1.getText().toString(), 1, 720, false))
                    {
                        eInt1.setText("");
                    }
                }
                else
                if (R.id.nc_custom_micro_config_t1intd == checkedId)
                {
                    eInt1.setEnabled(true);
                    if (!eInt1.getText().toString().equals("")
                            && !myisIntInRange(eInt1.getText().toString(), 1, 30, false))
                    {
                        eInt1.setText("");
                    }
                }
            }
        });

        ((RadioGroup) (findViewById(R.id.nc_custom_micro_config_t2intrg))).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Same unit ranges and clearing rule as the first timer's group, applied to eInt2.
                if (R.id.nc_custom_micro_config_t2intm == checkedId)
                {
                    eInt2.setEnabled(true);
                    if (!eInt2.getText().toString().equals("")
                            && !myisIntInRange(eInt2.getText().toString(), 15, 43200, false))
                    {
                        eInt2.setText("");
                    }
                }
                else
                if (R.id.nc_custom_micro_config_t2inth == checkedId)
                {
                    eInt2.setEnabled(true);
                    if (!eInt2.getText().toString().equals("")
                            && !myisIntInRange(eInt2.getText().toString(), 1, 720, false))
                    {
                        eInt2.setText("");
                    }
                }
                else
                if (R.id.nc_custom_micro_config_t2intd == checkedId)
                {
                    eInt2.setEnabled(true);
                    if (!eInt2.getText().toString().equals("")
                            && !myisIntInRange(eInt2.getText().toString(), 1, 30, false))
                    {
                        eInt2.setText("");
                    }
                }
            }
        });

        // The variable names do not follow the id order: cb1 is m8, cb2 is m10 and cb3 is m9.
        final CheckBox cb1 = ((CheckBox) (findViewById(R.id.nc_custom_micro_config_t1m8)));
        final CheckBox cb2 = ((CheckBox) (findViewById(R.id.nc_custom_micro_config_t1m10)));
        final CheckBox cb3 = ((CheckBox) (findViewById(R.id.nc_custom_micro_config_t1m9)));

        // m8 and m10 exclude each other, and m9 excludes both. Checking m8 unchecks m10 and m9 and
        // shows a warning for each one it clears.
        cb1.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (((CheckBox) (findViewById(R.id.nc_custom_micro_config_t1m10))).isChecked())
                    {
                        ((CheckBox) (findViewById(R.id.nc_custom_micro_config_t1m10))).setChecked(false);
                        // The warnings use the static context field, so it must be set before any
                        // checkbox changes state.
                        Toast.makeText(context, getString(R.string.nc_custom_micro_mome_wng), Toast.LENGTH_LONG).show();
                    }
                    if (((CheckBox) (findViewById(R.id.nc_custom_micro_config_t1m9))).isChecked())
                    {
                        ((CheckBox) (findViewById(R.id.nc_custom_micro_config_t1m9))).setChecked(false);
                        Toast.makeText(context, getString(R.string.nc_custom_micro_memomd_wng), Toast.LENGTH_LONG).show();
                    }
                }
            }

        });

        // Checking m10 while m8 is on reverts m10 itself, so m8 keeps priority over m10. The m9
        // check still runs afterwards and can clear m9.
        cb2.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (((CheckBox) (findViewById(R.id.nc_custom_micro_config_t1m8))).isChecked())
                    {
                        buttonView.setChecked(false);
                        Toast.makeText(context, getString(R.string.nc_custom_micro_mome_wng), Toast.LENGTH_LONG).show();
                    }
                    if (((CheckBox) (findViewById(R.id.nc_custom_micro_config_t1m9))).isChecked())
                    {
                        ((CheckBox) (findViewById(R.id.nc_custom_micro_config_t1m9))).setChecked(false);
                        Toast.makeText(context, getString(R.string.nc_custom_micro_memomd_wng), Toast.LENGTH_LONG).show();
                    }
                }
            }

        });

        // This has no isChecked guard, so it also runs when m9 is unchecked, including
        // programmatic unchecks from the m8 and m10 listeners. If m8 or m10 is on, m9 is forced
        // off.
        cb3.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
                    if (((CheckBox) (findViewById(R.id.nc_custom_micro_config_t1m8))).isChecked()
                            || ((CheckBox) (findViewById(R.id.nc_custom_micro_config_t1m10))).isChecked())
                    {
                        buttonView.setChecked(false);
                        Toast.makeText(context, getString(R.string.nc_custom_micro_memomd_wng), Toast.LENGTH_LONG).show();
                    }
            }

        });

        final CheckBox cb5 = ((CheckBox) (findViewById(R.id.nc_custom_micro_config_t2m8)));
        final CheckBox cb6 = ((CheckBox) (findViewById(R.id.nc_custom_micro_config_t2m10)));
        final CheckBox cb7 = ((CheckBox) (findViewById(R.id.nc_custom_micro_config_t2m9)));

        // Same m8/m10/m9 exclusion rules as the first timer, on the t2 checkboxes.
        cb5.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (((CheckBox) (findViewById(R.id.nc_custom_micro_config_t2m10))).isChecked())
                    {
                        ((CheckBox) (findViewById(R.id.nc_custom_micro_config_t2m10))).setChecked(false);
                        Toast.makeText(context, getString(R.string.nc_custom_micro_mome_wng), Toast.LENGTH_LONG).show();
                    }
                    if (((CheckBox) (findViewById(R.id.nc_custom_micro_config_t2m9))).isChecked())
                    {
                        ((CheckBox) (findViewById(R.id.nc_custom_micro_config_t2m9))).setChecked(false);
                        Toast.makeText(context, getString(R.string.nc_custom_micro_memomd_wng), Toast.LENGTH_LONG).show();
                    }
                }
            }

        });

        // As for the first timer, checking m10 while m8 is on reverts m10 itself.
        cb6.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (((CheckBox) (findViewById(R.id.nc_custom_micro_config_t2m8))).isChecked())
                    {
                        buttonView.setChecked(false);
                        Toast.makeText(context, getString(R.string.nc_custom_micro_mome_wng), Toast.LENGTH_LONG).show();
                    }
                    if (((CheckBox) (findViewById(R.id.nc_custom_micro_config_t2m9))).isChecked())
                    {
                        ((CheckBox) (findViewById(R.id.nc_custom_micro_config_t2m9))).setChecked(false);
                        Toast.makeText(context, getString(R.string.nc_custom_micro_memomd_wng), Toast.LENGTH_LONG).show();
                    }
                }
            }

        });

        // Like the first timer's m9 listener, this runs on both check and uncheck.
        cb7.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
                if (((CheckBox) (findViewById(R.id.nc_custom_micro_config_t2m8))).isChecked()
                        || ((CheckBox) (findViewById(R.id.nc_custom_micro_config_t2m10))).isChecked())
                {
                    buttonView.setChecked(false);
                    Toast.makeText(context, getString(R.string.nc_custom_micro_memomd_wng), Toast.LENGTH_LONG).show();
                }
            }

        });


        // m7 cannot be combined with any of m1..m6. Checking any of them clears and disables m7.
        // m7 is re-enabled only when all six are unchecked. Unchecking one while another is still
        // on leaves m7 disabled.
        android.widget.CompoundButton.OnCheckedChangeListener listener1;
        listener1 = new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ((CheckBox) (findViewById(R.id.nc_custom_micro_config_t1m7))).setChecked(false);
                    ((CheckBox) (findViewById(R.id.nc_custom_micro_config_t1m7))).setEnabled(false);
                } else {
                    if (!((CheckBox) (findViewById(R.id.nc_custom_micro_config_t1m1))).isChecked()
                            && !((CheckBox) (findViewById(R.id.nc_custom_micro_config_t1m2))).isChecked()
                            && !((CheckBox) (findViewById(R.id.nc_custom_micro_config_t1m3))).isChecked()
                            && !((CheckBox) (findViewById(R.id.nc_custom_micro_config_t1m4))).isChecked()
                            && !((CheckBox) (findViewById(R.id.nc_custom_micro_config_t1m5))).isChecked()
                            && !((CheckBox) (findViewById(R.id.nc_custom_micro_config_t1m6))).isChecked()
                    )
                        ((CheckBox) (findViewById(R.id.nc_custom_micro_config_t1m7))).setEnabled(true);
                }
            }
        };

        ((CheckBox) (findViewById(R.id.nc_custom_micro_config_t1m1))).setOnCheckedChangeListener(listener1);
        ((CheckBox) (findViewById(R.id.nc_custom_micro_config_t1m2))).setOnCheckedChangeListener(listener1);
        ((CheckBox) (findViewById(R.id.nc_custom_micro_config_t1m3))).setOnCheckedChangeListener(listener1);
        ((CheckBox) (findViewById(R.id.nc_custom_micro_config_t1m4))).setOnCheckedChangeListener(listener1);
        ((CheckBox) (findViewById(R.id.nc_custom_micro_config_t1m5))).setOnCheckedChangeListener(listener1);
        ((CheckBox) (findViewById(R.id.nc_custom_micro_config_t1m6))).setOnCheckedChangeListener(listener1);

        // Same m1..m6 versus m7 rule for the second timer's checkboxes.
        android.widget.CompoundButton.OnCheckedChangeListener listener2 = new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ((CheckBox) (findViewById(R.id.nc_custom_micro_config_t2m7))).setChecked(false);
                    ((CheckBox) (findViewById(R.id.nc_custom_micro_config_t2m7))).setEnabled(false);
                } else {
                    if (!((CheckBox) (findViewById(R.id.nc_custom_micro_config_t2m1))).isChecked()
                            && !((CheckBox) (findViewById(R.id.nc_custom_micro_config_t2m2))).isChecked()
                            && !((CheckBox) (findViewById(R.id.nc_custom_micro_config_t2m3))).isChecked()
                            && !((CheckBox) (findViewById(R.id.nc_custom_micro_config_t2m4))).isChecked()
                            && !((CheckBox) (findViewById(R.id.nc_custom_micro_config_t2m5))).isChecked()
                            && !((CheckBox) (findViewById(R.id.nc_custom_micro_config_t2m6))).isChecked()
                    )
                        ((CheckBox) (findViewById(R.id.nc_custom_micro_config_t2m7))).setEnabled(true);
                }
            }
        };

        ((CheckBox) (findViewById(R.id.nc_custom_micro_config_t2m1))).setOnCheckedChangeListener(listener2);
        ((CheckBox) (findViewById(R.id.nc_custom_micro_config_t2m2))).setOnCheckedChangeListener(listener2);
        ((CheckBox) (findViewById(R.id.nc_custom_micro_config_t2m3))).setOnCheckedChangeListener(listener2);
        ((CheckBox) (findViewById(R.id.nc_custom_micro_config_t2m4))).setOnCheckedChangeListener(listener2);
        ((CheckBox) (findViewById(R.id.nc_custom_micro_config_t2m5))).setOnCheckedChangeListener(listener2);
        ((CheckBox) (findViewById(R.id.nc_custom_micro_config_t2m6))).setOnCheckedChangeListener(listener2);

        // This runs only after every listener is attached, so any check or radio state it sets
        // passes through the exclusion and range rules above.
        fillMicroConfig();
    }
}
