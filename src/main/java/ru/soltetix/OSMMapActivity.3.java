package ru.soltetix;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import androidx.appcompat.app.AppCompatActivity;

import ru.soltetix.DB.SolteTixDB;

/**
 * Activity that opens the NewDevStatsDetails screen for the device row held in cursor, passing the
 * stored settings as intent extras.
 */
public class OSMMapActivity extends AppCompatActivity
        implements DataUpdater.DataUpdaterInterface {
    /**
     * Static and shared by every instance. gotoSetDetails builds its Intent and both SolteTixDB
     * instances from it, so it must be set before that method runs.
     */
    public static Context context;

    /**
     * Must hold the device row before gotoSetDetails is called. Only its first row is read, and
     * the columns named below, such as sid, type, _id and the alarmdate_* columns, must exist in
     * it.
     */
    Cursor cursor = null;

    /**
     * Click handler. If cursor has no rows, it sets no extras and starts no activity.
     */
    public void gotoSetDetails(View v) {
        Intent intent = new Intent(context, NewDevStatsDetails.class);
        if(cursor.moveToFirst())
        {
            // These four extras are sent for every device type. The type-specific extras below are
            // added on top of them.
            intent.putExtra("sid",cursor.getInt(cursor.getColumnIndex("sid")));
            intent.putExtra("name",cursor.getString(cursor.getColumnIndex("name")));
            intent.putExtra("type",cursor.getInt(cursor.getColumnIndex("type")));
            intent.putExtra("emode",cursor.getString(cursor.getColumnIndex("englishmode")));
            // Sends types 12, 14 to 19, and 21 and above to the V7 table. Types 13 and 20 are
            // excluded here and handled by the Micro branch below. Types below 12 also fall to the
            // else side.
            if (cursor.getInt(cursor.getColumnIndex("type")) >= 12 && cursor.getInt(cursor.getColumnIndex("type")) != 13 && cursor.getInt(cursor.getColumnIndex("type")) != 20) {
                // settings of these device types are kept in the V7 stats table
                SolteTixDB db = new SolteTixDB(context);
                // The row in the stats table shares its _id with the device row. The int is
                // concatenated directly, giving for example "_id = 5".
                String selection = "_id = " + cursor.getInt(cursor.getColumnIndex("_id"));
                Cursor c = db.db.query(
                        "newdevV7stats",  // The table to query
                        null,             // The array of columns to return (pass null to get all)
                        selection,              // The columns for the WHERE clause
                        null,          // The values for the WHERE clause
                        null,                   // don't group the rows
                        null,                   // don't filter by row groups
                        null               // The sort order
                );

                // If no V7 row matches, none of the V7 extras are set. The details screen then
                // gets only the common extras plus t1 and t2.
                if (c.moveToFirst()) {
                    intent.putExtra("V7WorkingMode",c.getString(c.getColumnIndex("V7WorkingMode")));
                    intent.putExtra("V7WorkingModeText",c.getString(c.getColumnIndex("V7WorkingModeText")));
                    intent.putExtra("V7MonitoringMode",c.getString(c.getColumnIndex("V7MonitoringMode")));
                    intent.putExtra("V7GprsInterval",c.getString(c.getColumnIndex("V7GprsInterval")));
                    intent.putExtra("V7TimeZone",c.getString(c.getColumnIndex("V7TimeZone")));
                    intent.putExtra("V7OperatorRtcCorrectMode",c.getString(c.getColumnIndex("V7OperatorRtcCorrectMode")));
                    intent.putExtra("V7RtcCorrectMode",c.getString(c.getColumnIndex("V7RtcCorrectMode")));
                    intent.putExtra("V7OperatorRtcCorrectInterval",c.getString(c.getColumnIndex("V7OperatorRtcCorrectInterval")));
                    intent.putExtra("V7NaviRtcCorrectInterval",c.getString(c.getColumnIndex("V7NaviRtcCorrectInterval")));
                    intent.putExtra("V7MinTimeDiffToCorrect",c.getString(c.getColumnIndex("V7MinTimeDiffToCorrect")));
                    intent.putExtra("V7GsmForcedRestartIdleTime",c.getString(c.getColumnIndex("V7GsmForcedRestartIdleTime")));
                    intent.putExtra("V7MaxCallAttempts",c.getString(c.getColumnIndex("V7MaxCallAttempts")));
                    intent.putExtra("V7DtmfOutgoingCallUsage",c.getString(c.getColumnIndex("V7DtmfOutgoingCallUsage")));
                    intent.putExtra("V7MaxSmsAttepmts",c.getString(c.getColumnIndex("V7MaxSmsAttepmts")));
                    intent.putExtra("V7MaxTimeToSendSms",c.getString(c.getColumnIndex("V7MaxTimeToSendSms")));
                    intent.putExtra("V7ForwardUnknownIncomingSmsMode",c.getString(c.getColumnIndex("V7ForwardUnknownIncomingSmsMode")));
                    intent.putExtra("V7NotifyPhoneDeleted",c.getString(c.getColumnIndex("V7NotifyPhoneDeleted")));
                    intent.putExtra("V7NotifyLowBattery",c.getString(c.getColumnIndex("V7NotifyLowBattery")));
                    intent.putExtra("V7MaxNaviSearchTimeForSms",c.getString(c.getColumnIndex("V7MaxNaviSearchTimeForSms")));
                    intent.putExtra("V7MaxNaviSearchTimeForOneTimeGprs",c.getString(c.getColumnIndex("V7MaxNaviSearchTimeForOneTimeGprs")));
                    intent.putExtra("V7HasBackupPowerSupplyInSleep",c.getString(c.getColumnIndex("V7HasBackupPowerSupplyInSleep")));
                    intent.putExtra("V7UseAdditionalNaviCurvePoints",c.getString(c.getColumnIndex("V7UseAdditionalNaviCurvePoints")));
                    intent.putExtra("V7PanicButtonTimeout",c.getString(c.getColumnIndex("V7PanicButtonTimeout")));
                    intent.putExtra("V7PanicButtonPhone1Mode",c.getString(c.getColumnIndex("V7PanicButtonPhone1Mode")));
                    intent.putExtra("V7PanicButtonPhone2Mode",c.getString(c.getColumnIndex("V7PanicButtonPhone2Mode")));
                    intent.putExtra("V7PanicButtonGprsMode",c.getString(c.getColumnIndex("V7PanicButtonGprsMode")));
                    intent.putExtra("V7SmsNotifyForGprsFailMode",c.getString(c.getColumnIndex("V7SmsNotifyForGprsFailMode")));
                    intent.putExtra("V7NotifyBalance",c.getString(c.getColumnIndex("V7NotifyBalance")));
                    intent.putExtra("V7SmsLimitPerDay",c.getString(c.getColumnIndex("V7SmsLimitPerDay")));
                    intent.putExtra("V7SmsFormat",c.getString(c.getColumnIndex("V7SmsFormat")));
                    intent.putExtra("V7PanicButtonServiceMode",c.getString(c.getColumnIndex("V7PanicButtonServiceMode")));
                    intent.putExtra("V7ChangeSettingsNotifyMode",c.getString(c.getColumnIndex("V7ChangeSettingsNotifyMode")));
                    intent.putExtra("V7TaskInfoOnline",c.getString(c.getColumnIndex("V7TaskInfoOnline")));
                    intent.putExtra("V7TaskInfoPhone",c.getString(c.getColumnIndex("V7TaskInfoPhone")));
                    intent.putExtra("V7TaskInfoSms",c.getString(c.getColumnIndex("V7TaskInfoSms")));
                    intent.putExtra("V7TaskInfoGprs",c.getString(c.getColumnIndex("V7TaskInfoGprs")));
                }
                // Close the cursor before closing the database it was read from.
                c.close();

                db.close();
            } else {
                // Reached by types below 12 and by 13 and 20. Types below 12 take their settings
                // from the device row itself rather than from a separate table.
                if (cursor.getInt(cursor.getColumnIndex("type")) != 13 && cursor.getInt(cursor.getColumnIndex("type")) != 20)
                {
                    intent.putExtra("alwon",cursor.getString(cursor.getColumnIndex("alwayson")));
                    intent.putExtra("bbe",cursor.getString(cursor.getColumnIndex("blackboxenabled")));
                    intent.putExtra("smswtgr",cursor.getString(cursor.getColumnIndex("smswaittimegsmregistration")));
                    intent.putExtra("smswtbs",cursor.getString(cursor.getColumnIndex("smswaittimebeforesleep")));
                    intent.putExtra("acmt",cursor.getString(cursor.getColumnIndex("audiocheckmaxtime")));
                    intent.putExtra("satsmt",cursor.getString(cursor.getColumnIndex("sattelitesearchmaxtime")));
                    intent.putExtra("smsmode",cursor.getString(cursor.getColumnIndex("smsmode")));
                    intent.putExtra("batn",cursor.getString(cursor.getColumnIndex("batterynotify")));
                    // Always the "no data" text, never a value from the cursor.
                    intent.putExtra("alan",getString(R.string.nodata));
                    intent.putExtra("hjn",cursor.getString(cursor.getColumnIndex("hijacknotify")));
                    intent.putExtra("epwm",cursor.getString(cursor.getColumnIndex("externalpowerworkingmode")));
                    intent.putExtra("eiwm",cursor.getString(cursor.getColumnIndex("externalinputworkingmode")));
                    intent.putExtra("butwm",cursor.getString(cursor.getColumnIndex("buttonworkingmode")));
                    intent.putExtra("accwm",cursor.getString(cursor.getColumnIndex("accworkingmode")));
                    intent.putExtra("accn",cursor.getString(cursor.getColumnIndex("accnotifymode")));
                    intent.putExtra("accsens",cursor.getString(cursor.getColumnIndex("accsensivity")));
                    intent.putExtra("accidle",cursor.getString(cursor.getColumnIndex("accidletime")));
                    intent.putExtra("agpse",cursor.getString(cursor.getColumnIndex("agpsenables")));
                }
                else
                {
                    // types 13 and 20 keep their settings in the Micro stats table
                    SolteTixDB db = new SolteTixDB(context);
                    // Same _id key as the V7 lookup, but applied to the Micro table.
                    String selection = "_id = " + cursor.getInt(cursor.getColumnIndex("_id"));
                    Cursor c = db.db.query(
                            "newdevMicrostats",  // The table to query
                            null,             // The array of columns to return (pass null to get all)
                            selection,              // The columns for the WHERE clause
                            null,          // The values for the WHERE clause
                            null,                   // don't group the rows
                            null,                   // don't filter by row groups
                            null               // The sort order
                    );
                    // If no Micro row exists, no M* extras are added.
                    if (c.moveToFirst())
                    {
                        intent.putExtra("Mtimezone",c.getString(c.getColumnIndex("Mtimezone")));
                        intent.putExtra("Mline2timetext",c.getString(c.getColumnIndex("Mline2timetext")));
                        intent.putExtra("Musersmspwd",c.getString(c.getColumnIndex("Musersmspwd")));
                        intent.putExtra("Mphonenum1",c.getString(c.getColumnIndex("Mphonenum1")));
                        intent.putExtra("Mphonenum2",c.getString(c.getColumnIndex("Mphonenum2")));
                        intent.putExtra("Mcalltime",c.getString(c.getColumnIndex("Mcalltime")));
                        intent.putExtra("Mtoutstarttime",c.getString(c.getColumnIndex("Mtoutstarttime")));
                        intent.putExtra("Mtoutstoptime",c.getString(c.getColumnIndex("Mtoutstoptime")));
                        intent.putExtra("Mapn",c.getString(c.getColumnIndex("Mapn")));
                        intent.putExtra("Mapnusername",c.getString(c.getColumnIndex("Mapnusername")));
                        intent.putExtra("Mapnpassword",c.getString(c.getColumnIndex("Mapnpassword")));
                        intent.putExtra("Mdns",c.getString(c.getColumnIndex("Mdns")));
                        intent.putExtra("Mserveraddrprimary",c.getString(c.getColumnIndex("Mserveraddrprimary")));
                        intent.putExtra("Mserverport",c.getString(c.getColumnIndex("Mserverport")));
                        intent.putExtra("Mserveraddraux",c.getString(c.getColumnIndex("Mserveraddraux")));
                        intent.putExtra("Mserverportaux",c.getString(c.getColumnIndex("Mserverportaux")));
                        intent.putExtra("Mperiodgprstime",c.getString(c.getColumnIndex("Mperiodgprstime")));
                        intent.putExtra("Mversion",c.getString(c.getColumnIndex("Mversion")));
                        intent.putExtra("Mextpwon",c.getString(c.getColumnIndex("Mextpwon")));
                        intent.putExtra("Mextpwoff",c.getString(c.getColumnIndex("Mextpwoff")));
                        intent.putExtra("Mstartmove",c.getString(c.getColumnIndex("Mstartmove")));
                        intent.putExtra("Mstopmove",c.getString(c.getColumnIndex("Mstopmove")));
                        intent.putExtra("Mevacuation",c.getString(c.getColumnIndex("Mevacuation")));
                        intent.putExtra("Mline1mode",c.getString(c.getColumnIndex("Mline1mode")));
                        intent.putExtra("Mline2mode",c.getString(c.getColumnIndex("Mline2mode")));
                        intent.putExtra("Mlinetime1",c.getString(c.getColumnIndex("Mlinetime1")));
                        intent.putExtra("Mlinetime2",c.getString(c.getColumnIndex("Mlinetime2")));
                    }
                    c.close();
                    db.close();
                }
            }

            // The first alarm is summarised as "<date> <time>, <interval>, <mode>", drawn from
            // alarmdate_11, alarmdate_12, interval_1 and workingmode_1.
            String t1 = cursor.getString(cursor.getColumnIndex("alarmdate_11"));
            // An exact string match on the epoch date means no alarm was recorded. Any other text,
            // even an empty string, is treated as a real date.
            if(t1.equals("01.01.1970"))
                t1 = getString(R.string.nodata);
            else
            {
                t1 = t1 + " " + cursor.getString(cursor.getColumnIndex("alarmdate_12"));
                t1 = t1 + ", " + cursor.getString(cursor.getColumnIndex("interval_1"));
                t1 = t1 + ", " + cursor.getString(cursor.getColumnIndex("workingmode_1"));
            }
            intent.putExtra("t1",t1);

            // t1 is reused for the second alarm. The same epoch-date check applies, using the *_2
            // columns.
            t1 = cursor.getString(cursor.getColumnIndex("alarmdate_21"));
            if(t1.equals("01.01.1970"))
                t1 = getString(R.string.nodata);
            else
            {
                // The time, interval and mode are joined in t3 first and then appended after a
                // space. The result has the same layout as the first alarm, for example "<date>
                // <time>, <interval>, <mode>".
                String t3 = cursor.getString(cursor.getColumnIndex("alarmdate_22"));
                t3 = t3 + ", " + cursor.getString(cursor.getColumnIndex("interval_2"));
                t3 = t3 + ", " + cursor.getString(cursor.getColumnIndex("workingmode_2"));
                t1 = t1 + " " + t3;
            }
            intent.putExtra("t2",t1);

            // Reached only when cursor had a first row. The extras present depend on the type
            // branch taken and on whether the stats row was found.
            startActivity(intent);
        }
    }
    }
