/*
 * Keeps the app's local SQLite store: a nested SQLiteOpenHelper builds or rebuilds the schema, and
 * the outer class opens a writable connection in its constructor and exposes it as the public db
 * field. The tables hold action indexes linked to log rows (smslog_extra), device lists and types,
 * per-device status and settings snapshots, and history messages. insert and update write the
 * devices table by formatting SQL text with quote-escaped values and compiling it into the shared
 * insertStmt. The other writers use ContentValues or the query API instead. Construct an instance
 * before any call, and call close when done, since the methods share the one db connection.
 */
package ru.soltetix.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SolteTixDB {
    private OpenHelper openHelper;
    /**
     * Set once by the constructor and public, so other classes can run their own statements on it;
     * after close it points to a closed connection.
     */
    public SQLiteDatabase db;
    /**
     * Holds the statement compiled by the most recent insert or update call; each of those calls
     * replaces it with a new one.
     */
    public SQLiteStatement insertStmt;

    private static final String DATABASE_NAME = "soltetix_data";
    /**
     * Raising this number makes the next open call onUpgrade, which drops and recreates the
     * device, stats and history tables and loses their rows; lowering it makes SQLiteOpenHelper's
     * default onDowngrade throw.
     */
    private static final int DATABASE_VERSION = 84;
    /**
     * Written through the INSERT template and update, and read by isNumberPresent; its _id values
     * are computed by insert rather than left to SQLite.
     */
    public static final String TABLE_NAME = "devices";
    public static final String DEVICE_COLUMN_ID = "_id";
    public static final String DEVICE_COLUMN_NUMBER = "num";
    public static final String DEVICE_COLUMN_PASS = "pass";
    public static final String DEVICE_COLUMN_IMEI = "imei";
    public static final String DEVICE_COLUMN_OPER = "oper";
    /**
     * Rows are added by insert_log, whose ContentValues keys are the LOG_ column names that
     * follow.
     */
    public static final String LOG_TABLE_NAME = "smslog";
    public static final String LOG_ID = "_id";
    public static final String LOG_DEVICE_ID = "device_id";
    public static final String LOG_TYPE = "type";
    public static final String LOG_NAME = "name";
    public static final String LOG_DATE = "date";
    public static final String LOG_COMMAND = "command";
    public static final String LOG_STATUS = "status";
    public static final String GPRS_TABLE_NAME = "gprs";
    public static final String SETTINGS_TABLE_NAME = "settings";
    public static final String NEW_TABLE_NAME = "newdevices";
    public static final String NEW_STATS_TABLE_NAME = "newdevstats";
    public static final String NEW_V7STATS_TABLE_NAME = "newdevV7stats";
    public static final String NEW_MICROSTATS_TABLE_NAME = "newdevMicrostats";
    public static final String NEW_TYPES_TABLE_NAME = "newdevtypes";
    public static final String MODE_TABLE_NAME = "modes";

    public static final String HISTORY_MESSAGE_TABLE_NAME = "historymes";

    public static final String SMSLOG_EXTRA_TABLE_NAME = "smslog_extra";
    public static final String SMSLOG_EXTRA_COLUMN_ID = "_id";
    public static final String SMSLOG_EXTRA_COLUMN_SMSLOG_ID = "smslog_id";
    public static final String SMSLOG_EXTRA_COLUMN_ACTION_STRING_INDEX = "action_string_index";

    public static final String TIME_SETTING_ON_DEVICE = "db_21";
    public static final String SET_EXACT_TIME_ON_GPS = "db_27"; //точнее времени на сатилитах

    /**
     * Stored in the type column by insert_log.
     */
    public static final int LOG_TYPE_GSM = 0;
    public static final int LOG_TYPE_INTERNET = 1;

    /**
     * Stored in the status column by insert_log: zero means none, every other code is negative and
     * distinct, and -5, -6 and -7 are the GSM counterparts of -1, -2 and -4.
     */
    public static final int LOG_STATUS_NONE = 0;
    public static final int LOG_STATUS_SEND_FAILED = -1;
    public static final int LOG_STATUS_SEND_SUCCSESS = -2;
    public static final int LOG_STATUS_INBOX = -3;
    public static final int LOG_STATUS_SEND_SUCCSESS_ANSWER = -4;
    public static final int LOG_STATUS_SEND_FAILED_GSM = -5;
    public static final int LOG_STATUS_SEND_SUCCSESS_GSM = -6;
    public static final int LOG_STATUS_SEND_SUCCSESS_ANSWER_GSM = -7;

    public static final int TERMO = 10;
    /**
     * 104 fills the gap between SET_OWNER_NUM (103) and SET_DEVICE_PASS (105) in the command code
     * range further down.
     */
    public static final int SET_SMS_LANGUAGE = 104;

    /**
     * No unique constraint covers smslog_id and action_string_index, so the same pair can be
     * stored many times, each copy getting a fresh autoincrement _id.
     */
    private static final String CREATE_SMS_LOG_EXTRA = "CREATE TABLE " + SMSLOG_EXTRA_TABLE_NAME +
            "(" + SMSLOG_EXTRA_COLUMN_ID + " integer primary key autoincrement," +
            SMSLOG_EXTRA_COLUMN_SMSLOG_ID + " integer," +
            SMSLOG_EXTRA_COLUMN_ACTION_STRING_INDEX + " integer)";

    /**
     * Placeholders in order: %d _id, quoted name, pass and num, %d oper and model, quoted imei and
     * comment; every %s sits inside single quotes, so its argument must go through escape first,
     * and insert or replace overwrites a row that already has the same _id.
     */
    private static final String INSERT = "insert or replace into " + TABLE_NAME + "(" + DEVICE_COLUMN_ID + "," +
            "name" + "," + DEVICE_COLUMN_PASS + "," + DEVICE_COLUMN_NUMBER + "," + DEVICE_COLUMN_OPER + "," +
            "model" + ","  + DEVICE_COLUMN_IMEI + "," + "comment" + ")" +
            " values (%d,'%s','%s','%s',%d,%d,'%s','%s')";

    public static final int SE = 6;
    public static final int SE_PLUS =7;

    /**
     * SQLiteOpenHelper calls onConfigure and then onCreate for a new file, or onUpgrade when the
     * stored version is below DATABASE_VERSION, the first time a connection is requested.
     */
    private static class OpenHelper extends SQLiteOpenHelper {
        /**
         * Starts true and is only read in onConfigure.
         */
        boolean walModeEnabled = true;

        OpenHelper(Context context) {
            // A null cursor factory makes queries return the default cursor type.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            // Turns on write-ahead logging for the connections this helper opens, which lets reads
            // proceed while a write is in progress.
            setWriteAheadLoggingEnabled(true);
        }

        /**
         * Starts at -1 so the first id handed out by getModeID is 0.
         */
        private int mode_id = -1;

        private String getModeID() {
            // Pre-increment: the first call returns "0", the next "1"; the counter lives in this
            // helper instance only and is not stored, so it starts again for each new SolteTixDB.
            return String.valueOf(++mode_id);
        }

        /**
         * Runs once for a fresh database file, inside a transaction opened by SQLiteOpenHelper, so
         * a failing statement leaves no partial schema behind.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // smslog_extra is created only here; onUpgrade neither drops nor recreates it, so its
            // rows survive version changes.
            db.execSQL(CREATE_SMS_LOG_EXTRA);
            // This full layout includes phone2. The onUpgrade copy of this table has the same
            // columns.
            db.execSQL("CREATE TABLE " + NEW_TABLE_NAME + "(" + DEVICE_COLUMN_ID + " INTEGER PRIMARY KEY, " +
                    "sid" + " INTEGER, " + "type" + " INTEGER, " + DEVICE_COLUMN_IMEI + " TEXT, " +
                    "name" + " TEXT, " + "phone" + " TEXT, " + "phone2" + " TEXT, " + "owner" + " INTEGER)");
            db.execSQL("CREATE TABLE " + NEW_TYPES_TABLE_NAME + "(" + DEVICE_COLUMN_ID + " INTEGER PRIMARY KEY, " +
                    "sid" + " INTEGER, " + "name" + " TEXT)");

            // _id INTEGER PRIMARY KEY aliases the rowid, so a row inserted without an _id gets one
            // from SQLite; alarm dates and intervals keep display text beside *_raw INTEGER
            // copies, and any column added here must also go into the matching CREATE in
            // onUpgrade, with DATABASE_VERSION raised, or installed copies keep the old layout.
            db.execSQL("CREATE TABLE " + NEW_STATS_TABLE_NAME + "(" + DEVICE_COLUMN_ID + " INTEGER PRIMARY KEY, " +
                    "mid" + " INTEGER, " + "sid" + " INTEGER, " + "type" + " INTEGER, " + DEVICE_COLUMN_IMEI
                    + " TEXT, " + "name" + " TEXT, " + "name_lc" +" TEXT, " + "phone" + " TEXT, " + "phone2" + " TEXT, " +
                    "owner" + " INTEGER," + "ts" + " TEXT,"+ "lat" + " TEXT," + "lng"+ " TEXT," + "v"+ " TEXT," +
                    "tscrd"+" TEXT,"+"_on" + " TEXT, " + "ontext" + " TEXT," + "gps"+ " TEXT," + "gsm"+ " TEXT," +
                    "ign"+ " TEXT," + "epwr"+ " TEXT," + "epwr_n"+ " INTEGER," + "ipwr"+ " TEXT," + "batmah"+ " TEXT," +
                    "tmp"+ " TEXT," + "sat"+ " TEXT," + "alarm"+ " TEXT," + "alarm_n"+ " INTEGER," + "panic"+ " TEXT," +
                    "panic_n"+ " INTEGER," + "avgspeed"+ " TEXT," + "maxspeed"+ " TEXT," + "movetime"+ " TEXT," +
                    "fuelcalk"+ " TEXT," + "mileage"+ " TEXT," + "alarmdate_11"+ " TEXT," + "alarmdate_12"+ " TEXT," +
                    "interval_1"+ " TEXT," + "workingmode_1"+ " TEXT," + "workingdesc_1"+ " TEXT," +
                    "alarmdate_21"+ " TEXT," + "alarmdate_22"+ " TEXT," + "interval_2"+ " TEXT," +
                    "workingmode_2"+ " TEXT," + "workingdesc_2"+ " TEXT," + "alwayson"+ " TEXT," +
                    "englishmode"+ " TEXT," + "agpsenables"+ " TEXT," + "blackboxenabled"+ " TEXT," +
                    "timeoff"+ " TEXT," + "smswaittimegsmregistration"+ " TEXT," +
                    "smswaittimebeforesleep"+ " TEXT," + "audiocheckmaxtime"+ " TEXT," +
                    "sattelitesearchmaxtime"+ " TEXT," + "smsmode"+ " TEXT," + "batterynotify"+ " TEXT," +
                    "hijacknotify"+ " TEXT," + "externalpowerworkingmode"+ " TEXT," + "externalinputworkingmode"+ " TEXT," +
                    "buttonworkingmode"+ " TEXT," + "accworkingmode" + " TEXT," + "accnotifymode" + " TEXT," +
                    "accsensivity" + " TEXT," + "accidletime" + " TEXT," + "alwayson_d" + " TEXT," +
                    "place"+ " TEXT, " + "device_limit_edit"+ " TEXT, " + "lbs_radius"+ " TEXT, " +
                    "textinfo"+ " TEXT, " + "textinfots"+ " TEXT, "+ "delegatecount"+ " INTEGER, "+"textinfopak"+ " TEXT,"+
                    "parent_id"+ " INTEGER, " + "group_type"+ " INTEGER, " + "group_level"+ " INTEGER," +
                    "off_30days" + " TEXT, " + "obj_count" + " INTEGER,"+"pos"+" INTEGER,"+ "icon_type"+ " INTEGER," +
                    "icon_color"+ " INTEGER," + "azimuth"+ " INTEGER,"+"v_state"+" INTEGER,"+"stoptime"+" TEXT,"+
                    "placechanged"+" INTEGER,"+"device_delegate_limited"+" INTEGER, "+"ts_tz"+" INTEGER, "+
                    "charger"+" TEXT,"+"charger_on"+" INTEGER, "+"heater"+" TEXT,"+"heater_on"+" INTEGER," +
                    "lbs"+" TEXT,"+"gsm_ts"+" TEXT," + "height"+ " INTEGER," + "alarmdate_11_raw"+ " INTEGER,"+
                            "alarmdate_21_raw"+ " INTEGER,"+ "interval_1_raw"+ " INTEGER,"+"interval_2_raw"+ " INTEGER,"+

                    "mnc"+ " TEXT,"+"cur_mnc"+ " TEXT, "+"sim1_mnc"+ " TEXT,"+"sim2_mnc"+ " TEXT, "+
                            "sim1_bal"+ " INTEGER,"+"sim2_bal"+ " INTEGER, "+"sim_cnt"+ " INTEGER, "+"used_sim"+ " INTEGER,"+
                            "phone_n"+" TEXT,"+"phone2_n"+" TEXT," +

                            "has_ext_pwr_info"+ " INTEGER, "+"has_usb_pwr_info"+ " INTEGER,"+
                            "ext_pwr"+ " INTEGER, "+"usb_pwr"+ " INTEGER, "+
                            "has_heater"+ " INTEGER, "+"heater_raw"+ " INTEGER, " +
                            "version"+ " TEXT)");
            // deleteDevice removes a row here by the same _id it deletes from the stats table, so
            // the two tables are keyed alike.
            db.execSQL("CREATE TABLE " + NEW_V7STATS_TABLE_NAME + "(" + DEVICE_COLUMN_ID + " INTEGER PRIMARY KEY," +
                    "sid" + " INTEGER," + "V7WorkingMode" + " TEXT," + "V7WorkingModeText" + " TEXT," +
                    "V7MonitoringMode" + " TEXT," + "V7GprsInterval" + " TEXT," + "V7TimeZone" + " TEXT," +
                    "V7OperatorRtcCorrectMode" + " TEXT," + "V7RtcCorrectMode" + " TEXT," + "V7OperatorRtcCorrectInterval" + "," +
                    "V7NaviRtcCorrectInterval" + " TEXT," + "V7MinTimeDiffToCorrect" + " TEXT," + "V7GsmForcedRestartIdleTime" + " TEXT," +
                    "V7MaxCallAttempts" + " TEXT," + "V7DtmfOutgoingCallUsage" + " TEXT," + "V7MaxSmsAttepmts" + " TEXT," +
                    "V7MaxTimeToSendSms" + "," + "V7ForwardUnknownIncomingSmsMode" + " TEXT," + "V7NotifyPhoneDeleted" + " TEXT," +
                    "V7NotifyLowBattery" + " TEXT," + "V7MaxNaviSearchTimeForSms" + " TEXT," + "V7MaxNaviSearchTimeForOneTimeGprs" + " TEXT," +
                    "V7HasBackupPowerSupplyInSleep" + "," + "V7UseAdditionalNaviCurvePoints" + " TEXT," + "V7PanicButtonTimeout" + " TEXT," +
                    "V7PanicButtonPhone1Mode" + " TEXT," + "V7PanicButtonPhone2Mode" + " TEXT," + "V7PanicButtonGprsMode" + " TEXT," +
                    "V7SmsNotifyForGprsFailMode" + " TEXT," + "V7NotifyBalance" + "," + "V7SmsLimitPerDay" + " TEXT," +
                    "V7TaskInfoOnline" + " TEXT," + "V7TaskInfoPhone" + " TEXT," + "V7TaskInfoSms" + " TEXT," +
                    "V7TaskInfoGprs" + " TEXT, " + "V7PanicButtonServiceMode" + " TEXT," + "V7ChangeSettingsNotifyMode" + " TEXT," +
                    "V7SmsFormat" + " TEXT )");

            // Keyed by _id like the stats table, but deleteDevice leaves rows here in place; most
            // M-prefixed text columns are paired with _raw INTEGER copies.
            db.execSQL("CREATE TABLE " + NEW_MICROSTATS_TABLE_NAME + "(" + DEVICE_COLUMN_ID + " INTEGER PRIMARY KEY, " +
                    "sid" + " INTEGER," + "Mtimezone" + " TEXT," + "Mline2timetext" + " TEXT, " + "Musersmspwd" + " TEXT, " + "Mphonenum1" + " TEXT, " +
                    "Mphonenum2" + " TEXT, " + "Mcalltime" + " TEXT, " + "Mtoutstarttime" + " TEXT," +
                    "Mtoutstoptime" + " TEXT, " + "Mapn" + " TEXT," + "Mapnusername" + " TEXT, " + "Mapnpassword" + " TEXT, " + "Mdns" + " TEXT, " +
                    "Mserveraddrprimary" + " TEXT, " + "Mserverport" + " TEXT," + "Mserveraddraux" + " TEXT, " +
                    "Mserverportaux" + " TEXT, " + "Mperiodgprstime" + " TEXT, " + "Mversion" + " INTEGER, " +
                    "Mextpwon" + " TEXT, " + "Mextpwoff" + " TEXT, " + "Mstartmove" + " TEXT," + "Mstopmove" + " TEXT, " +
                    "Mevacuation" + " TEXT, " + "Mline1mode" + " TEXT, " + "Mline2mode" + " TEXT, " +
                    "Mlinetime1" + " TEXT, " + "Mlinetime2" + " TEXT," +
                    "Mextpwon_raw" + " INTEGER," + "Mextpwoff_raw" + " INTEGER, " + "Mstartmove_raw" + " INTEGER, " + "Mstopmove_raw" + " INTEGER, " +
                    "Mevac_raw" + " INTEGER, " + "Mline1mode_raw" + " INTEGER, " + "Mline2mode_raw" + " INTEGER," + "MLine1Active" + " INTEGER, " + "MLine2Active" + " INTEGER)");

            // COLLATE NOCASE makes equality, ordering and comparisons on hmes ignore ASCII letter
            // case, while hmes_lc is compared as plain text; AUTOINCREMENT keeps ids of deleted
            // rows from being handed out again.
            db.execSQL("CREATE TABLE " + HISTORY_MESSAGE_TABLE_NAME + " (" + LOG_ID + " INTEGER PRIMARY KEY AUTOINCREMENT"+","+
                    "d_ts" + " TEXT," +"s_ts" + " TEXT," +"hmes" + " TEXT COLLATE NOCASE, " +"hmes_lc" + " TEXT," + "lvl" + " INTEGER,"+"parent" + " INTEGER,"+"locations" + " BLOB" + ")");

        }

        /**
         * oldVersion and newVersion are not consulted: any upgrade drops the same six tables and
         * recreates them empty, so cached device lists, stats and history must be loaded again
         * afterwards.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d("DB", "upgrading DB");
            // IF EXISTS keeps the upgrade from failing when an older layout never had one of these
            // tables.
            db.execSQL("DROP table if exists " + NEW_STATS_TABLE_NAME);
            db.execSQL("DROP table if exists " + NEW_TABLE_NAME);
            db.execSQL("DROP table if exists " + NEW_TYPES_TABLE_NAME);
            db.execSQL("DROP table if exists " + NEW_V7STATS_TABLE_NAME);
            db.execSQL("DROP table if exists " + NEW_MICROSTATS_TABLE_NAME);
            db.execSQL("DROP table if exists " + HISTORY_MESSAGE_TABLE_NAME);

            // Recreated in the same shape as in onCreate; smslog_extra is left out because it was
            // not dropped, and CREATE TABLE on an existing table would fail.
            db.execSQL("CREATE TABLE " + NEW_TABLE_NAME + "(" + DEVICE_COLUMN_ID + " INTEGER PRIMARY KEY, " +
                    "sid" + " INTEGER, " + "type" + " INTEGER, " + DEVICE_COLUMN_IMEI + " TEXT, " +
                    "name" + " TEXT, " + "phone" + " TEXT, " + "phone2" + " TEXT, " + "owner" + " INTEGER)");
            db.execSQL("CREATE TABLE " + NEW_TYPES_TABLE_NAME + "(" + DEVICE_COLUMN_ID + " INTEGER PRIMARY KEY, " +
                    "sid" + " INTEGER, " + "name" + " TEXT)");

            // Keep this column list identical to the one in onCreate, so fresh installs and
            // upgraded installs end up with the same layout.
            db.execSQL("CREATE TABLE " + NEW_STATS_TABLE_NAME + "(" + DEVICE_COLUMN_ID + " INTEGER PRIMARY KEY, " +
                    "mid" + " INTEGER, " + "sid" + " INTEGER, " + "type" + " INTEGER, " + DEVICE_COLUMN_IMEI
                    + " TEXT, " + "name" + " TEXT, " + "name_lc" +" TEXT, " + "phone" + " TEXT, " + "phone2" + " TEXT, " +
                    "owner" + " INTEGER," + "ts" + " TEXT,"+ "lat" + " TEXT," + "lng"+ " TEXT," + "v"+ " TEXT," +
                    "tscrd"+" TEXT,"+"_on" + " TEXT, " + "ontext" + " TEXT," + "gps"+ " TEXT," + "gsm"+ " TEXT," +
                    "ign"+ " TEXT," + "epwr"+ " TEXT," + "epwr_n"+ " INTEGER," + "ipwr"+ " TEXT," + "batmah"+ " TEXT," +
                    "tmp"+ " TEXT," + "sat"+ " TEXT," + "alarm"+ " TEXT," + "alarm_n"+ " INTEGER," + "panic"+ " TEXT," +
                    "panic_n"+ " INTEGER," + "avgspeed"+ " TEXT," + "maxspeed"+ " TEXT," + "movetime"+ " TEXT," +
                    "fuelcalk"+ " TEXT," + "mileage"+ " TEXT," + "alarmdate_11"+ " TEXT," + "alarmdate_12"+ " TEXT," +
                    "interval_1"+ " TEXT," + "workingmode_1"+ " TEXT," + "workingdesc_1"+ " TEXT," +
                    "alarmdate_21"+ " TEXT," + "alarmdate_22"+ " TEXT," + "interval_2"+ " TEXT," +
                    "workingmode_2"+ " TEXT," + "workingdesc_2"+ " TEXT," + "alwayson"+ " TEXT," +
                    "englishmode"+ " TEXT," + "agpsenables"+ " TEXT," + "blackboxenabled"+ " TEXT," +
                    "timeoff"+ " TEXT," + "smswaittimegsmregistration"+ " TEXT," +
                    "smswaittimebeforesleep"+ " TEXT," + "audiocheckmaxtime"+ " TEXT," +
                    "sattelitesearchmaxtime"+ " TEXT," + "smsmode"+ " TEXT," + "batterynotify"+ " TEXT," +
                    "hijacknotify"+ " TEXT," + "externalpowerworkingmode"+ " TEXT," + "externalinputworkingmode"+ " TEXT," +
                    "buttonworkingmode"+ " TEXT," + "accworkingmode" + " TEXT," + "accnotifymode" + " TEXT," +
                    "accsensivity" + " TEXT," + "accidletime" + " TEXT," + "alwayson_d" + " TEXT," +
                    "place"+ " TEXT, " + "device_limit_edit"+ " TEXT, " + "lbs_radius"+ " TEXT, " +
                    "textinfo"+ " TEXT, " + "textinfots"+ " TEXT, "+ "delegatecount"+ " INTEGER, "+"textinfopak"+ " TEXT,"+
                    "parent_id"+ " INTEGER, " + "group_type"+ " INTEGER, " + "group_level"+ " INTEGER," +
                    "off_30days" + " TEXT," + "obj_count" + " INTEGER,"+"pos"+" INTEGER,"+ "icon_type"+ " INTEGER," +
                    "icon_color"+ " INTEGER," + "azimuth"+ " INTEGER,"+"v_state"+" INTEGER,"+"stoptime"+" TEXT,"+
                    "placechanged"+" INTEGER,"+"device_delegate_limited"+" INTEGER, "+"ts_tz"+" INTEGER, "+
                    "charger"+" TEXT,"+"charger_on"+" INTEGER, "+"heater"+" TEXT,"+"heater_on"+" INTEGER," +
                    "lbs"+" TEXT,"+"gsm_ts"+" TEXT," + "height"+ " INTEGER," + "alarmdate_11_raw"+ " INTEGER,"+
                            "alarmdate_21_raw"+ " INTEGER,"+ "interval_1_raw"+ " INTEGER,"+"interval_2_raw"+ " INTEGER,"+

                    "mnc"+ " TEXT,"+"cur_mnc"+ " TEXT, "+"sim1_mnc"+ " TEXT,"+"sim2_mnc"+ " TEXT, "+
                            "sim1_bal"+ " INTEGER,"+"sim2_bal"+ " INTEGER, "+"sim_cnt"+ " INTEGER, "+"used_sim"+ " INTEGER,"+
                            "phone_n"+" TEXT,"+"phone2_n"+" TEXT," +

                            "has_ext_pwr_info"+ " INTEGER, "+"has_usb_pwr_info"+ " INTEGER,"+
                            "ext_pwr"+ " INTEGER, "+"usb_pwr"+ " INTEGER, "+
                            "has_heater"+ " INTEGER, "+"heater_raw"+ " INTEGER, " +
                            "version"+ " TEXT)");

            // Must match the V7 stats layout in onCreate column for column.
            db.execSQL("CREATE TABLE " + NEW_V7STATS_TABLE_NAME + "(" + DEVICE_COLUMN_ID + " INTEGER PRIMARY KEY," +
                    "sid" + " INTEGER," + "V7WorkingMode" + " TEXT," + "V7WorkingModeText" + " TEXT," +
                    "V7MonitoringMode" + " TEXT," + "V7GprsInterval" + " TEXT," + "V7TimeZone" + " TEXT," +
                    "V7OperatorRtcCorrectMode" + " TEXT," + "V7RtcCorrectMode" + " TEXT," + "V7OperatorRtcCorrectInterval" + "," +
                    "V7NaviRtcCorrectInterval" + " TEXT," + "V7MinTimeDiffToCorrect" + " TEXT," + "V7GsmForcedRestartIdleTime" + " TEXT," +
                    "V7MaxCallAttempts" + " TEXT," + "V7DtmfOutgoingCallUsage" + " TEXT," + "V7MaxSmsAttepmts" + " TEXT," +
                    "V7MaxTimeToSendSms" + "," + "V7ForwardUnknownIncomingSmsMode" + " TEXT," + "V7NotifyPhoneDeleted" + " TEXT," +
                    "V7NotifyLowBattery" + " TEXT," + "V7MaxNaviSearchTimeForSms" + " TEXT," + "V7MaxNaviSearchTimeForOneTimeGprs" + " TEXT," +
                    "V7HasBackupPowerSupplyInSleep" + "," + "V7UseAdditionalNaviCurvePoints" + " TEXT," + "V7PanicButtonTimeout" + " TEXT," +
                    "V7PanicButtonPhone1Mode" + " TEXT," + "V7PanicButtonPhone2Mode" + " TEXT," + "V7PanicButtonGprsMode" + " TEXT," +
                    "V7SmsNotifyForGprsFailMode" + " TEXT," + "V7NotifyBalance" + "," + "V7SmsLimitPerDay" + " TEXT," +
                    "V7TaskInfoOnline" + " TEXT," + "V7TaskInfoPhone" + " TEXT," + "V7TaskInfoSms" + " TEXT," +
                    "V7TaskInfoGprs" + " TEXT, " + "V7PanicButtonServiceMode" + " TEXT," + "V7ChangeSettingsNotifyMode" + " TEXT," +
                    "V7SmsFormat" + " TEXT )");

            // Must match the microstats layout in onCreate column for column.
            db.execSQL("CREATE TABLE " + NEW_MICROSTATS_TABLE_NAME + "(" + DEVICE_COLUMN_ID + " INTEGER PRIMARY KEY, " +
                    "sid" + " INTEGER," + "Mtimezone" + " TEXT," + "Mline2timetext" + " TEXT, " + "Musersmspwd" + " TEXT, " + "Mphonenum1" + " TEXT, " +
                    "Mphonenum2" + " TEXT, " + "Mcalltime" + " TEXT, " + "Mtoutstarttime" + " TEXT," +
                    "Mtoutstoptime" + " TEXT, " + "Mapn" + " TEXT," + "Mapnusername" + " TEXT, " + "Mapnpassword" + " TEXT, " + "Mdns" + " TEXT, " +
                    "Mserveraddrprimary" + " TEXT, " + "Mserverport" + " TEXT," + "Mserveraddraux" + " TEXT, " +
                    "Mserverportaux" + " TEXT, " + "Mperiodgprstime" + " TEXT, " + "Mversion" + " INTEGER, " +
                    "Mextpwon" + " TEXT, " + "Mextpwoff" + " TEXT, " + "Mstartmove" + " TEXT," + "Mstopmove" + " TEXT, " +
                    "Mevacuation" + " TEXT, " + "Mline1mode" + " TEXT, " + "Mline2mode" + " TEXT, " +
                    "Mlinetime1" + " TEXT, " + "Mlinetime2" + " TEXT," +
                    "Mextpwon_raw" + " INTEGER, " + "Mextpwoff_raw" + " INTEGER, " + "Mstartmove_raw" + " INTEGER, " + "Mstopmove_raw" + " INTEGER, " +
                    "Mevac_raw" + " INTEGER, " + "Mline1mode_raw" + " INTEGER, " + "Mline2mode_raw" + " INTEGER," + "MLine1Active" + " INTEGER, " + "MLine2Active" + " INTEGER)");
            // Recreated empty, so every stored history message is lost on upgrade.
            db.execSQL("CREATE TABLE " + HISTORY_MESSAGE_TABLE_NAME + " (" + LOG_ID + " INTEGER PRIMARY KEY AUTOINCREMENT"+","+
                    "d_ts" + " TEXT," +"s_ts" + " TEXT," +"hmes" + " TEXT COLLATE NOCASE, " +"hmes_lc" + " TEXT," + "lvl" + " INTEGER,"+"parent" + " INTEGER,"+"locations" + " BLOB" + ")");
        }

        /**
         * Runs on each connection before onCreate, onUpgrade or onOpen, so per-connection settings
         * belong here rather than in those callbacks.
         */
        @Override
        public void onConfigure(SQLiteDatabase db) {
            super.onConfigure(db);

            if(walModeEnabled) {
                Log.w("autofondb", "WAL is not supported on API levels below 11.");
            }
        }

    }

    /**
     * getWritableDatabase opens or creates the file right away, so schema creation or upgrade runs
     * here on the calling thread, and it throws SQLiteException when the database cannot be
     * opened.
     */
    public SolteTixDB(Context context) {
        openHelper = new OpenHelper(context);
        db = openHelper.getWritableDatabase();
    }

    /**
     * Closes the helper's open database; the db field still points to that connection, and queries
     * through it then throw IllegalStateException.
     */
    public void close() {
        if (openHelper != null){
            openHelper.close();
        }
    }

    // Doubles single quotes so the value stays inside its quoted SQL literal
    private static String escape(String value) {
        // Example: O'Neil becomes O''Neil; null passes through as null, which String.format then
        // writes as the text null inside the quotes.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Adds one smslog_extra row linking log row id to commandId; a null commandId stores SQL NULL,
     * and calling twice with the same arguments stores two rows.
     */
    public void storeOperationCount(long id, Integer commandId) {
        ContentValues values = new ContentValues();
        values.put(SolteTixDB.SMSLOG_EXTRA_COLUMN_SMSLOG_ID, id);
        values.put(SolteTixDB.SMSLOG_EXTRA_COLUMN_ACTION_STRING_INDEX,
                commandId);
        db.insert(SolteTixDB.SMSLOG_EXTRA_TABLE_NAME, null, values);
    }

    /**
     * Returns the action_string_index of every smslog_extra row whose smslog_id equals id, in
     * cursor order, or an empty list when none match.
     */
    public List<Integer> stringOperations(int id) {
        final List<Integer> ids = new ArrayList<Integer>();

        // id is an int, so the concatenated literal holds only digits and an optional minus sign;
        // null columns selects every column.
        final Cursor cursor = db.query(SolteTixDB.SMSLOG_EXTRA_TABLE_NAME, null, SolteTixDB.SMSLOG_EXTRA_COLUMN_SMSLOG_ID + " = " + String.valueOf(id), null, null, null, null);

        while (cursor.moveToNext()) {
            ids.add(cursor.getInt(cursor.getColumnIndex(SolteTixDB.SMSLOG_EXTRA_COLUMN_ACTION_STRING_INDEX)));
        }
        // Closed before returning so the cursor's window is released even when the list is empty.
        cursor.close();

        return ids;
    }

    /**
     * The new _id is the _id of the last row the unordered query returns, plus one: a last row
     * with _id 7 gives 8, and an empty table gives 1. The result is the rowid from executeInsert,
     * or -1 if the statement inserts nothing.
     */
    public long insert(String name, String pass, String num, int oper, int model, String imei, String comment) {
        int nid = 0;
        // Only the _id column is fetched, since nothing else is needed to compute the next id.
        Cursor c = db.query(TABLE_NAME, new String[]{DEVICE_COLUMN_ID}, null, null, null, null, null);
        if (c != null) {
            if (c.moveToLast()) {
                nid = c.getInt(0);
            }
            c.close();
        }
        // Incremented after the cursor is closed, so an empty or null cursor still yields 1.
        nid++;

        // Text values are escaped to stay inside their quotes; oper, model and nid are formatted
        // with %d and cannot break the quoting.
        insertStmt = db.compileStatement(String.format(INSERT, nid, escape(name), escape(pass), escape(num), oper, model, escape(imei), escape(comment)));
        return insertStmt.executeInsert();
    }

    /**
     * Returns true only when num consists solely of digits, commas and plus signs and some devices
     * row has exactly that num. For example, +7900 is queried, while +7 900 returns false without
     * a query because the space remains after filtering. A null num throws NullPointerException.
     */
    public boolean isNumberPresent(String num) {
	if (num.replaceAll("[0-9,+]", "").length() > 0) {
    	    return false;
	}
        // num is bound as an argument, so it reaches SQL as a string rather than a numeric literal.
        Cursor c = db.query(TABLE_NAME, null, DEVICE_COLUMN_NUMBER + " = ?", new String[]{num}, null, null, null);
        // Any count above zero means at least one device already uses this number.
        int count = c.getCount();
        c.close();
        if (count != 0) {
            return true;
        }
        return false;
    }

    /**
     * Overwrites all seven data columns of the devices row whose _id is id, escaping text the same
     * way insert does; when no row has that _id nothing changes.
     */
    public void update(int id, String name, String pass, String num, int oper, int model, String imei, String comment) {
        insertStmt = db.compileStatement(String.format("update " + TABLE_NAME + " set " + "name" + "='%s'," + DEVICE_COLUMN_PASS + "='%s'," + DEVICE_COLUMN_NUMBER + "='%s'," + DEVICE_COLUMN_OPER + "=%d," + "model" + "=%d," + DEVICE_COLUMN_IMEI + "='%s'," + "comment" + "='%s' " + " where " + DEVICE_COLUMN_ID + "=%d", escape(name), escape(pass), escape(num), oper, model, escape(imei), escape(comment), id));
        insertStmt.executeInsert();
    }

    /**
     * Removes the row with this _id from the stats and V7 stats tables only; newdevices, type and
     * microstats rows are kept.
     */
    public void deleteDevice(long id) {
        db.delete(NEW_STATS_TABLE_NAME, DEVICE_COLUMN_ID + "=" + String.valueOf(id), null);
        db.delete(NEW_V7STATS_TABLE_NAME, DEVICE_COLUMN_ID + "=" + String.valueOf(id), null);
    }

    /**
     * Matches on sid, so every stats row whose sid equals id is removed, not the row whose _id is
     * id.
     */
    public void deleteGroup(long id) {
        db.delete(NEW_STATS_TABLE_NAME, "sid" + "=" + String.valueOf(id), null);
    }

    /**
     * Empties only the stats table; every other table keeps its rows.
     */
    public void deleteAllDevices() {
        db.execSQL("delete from " + NEW_STATS_TABLE_NAME);
    }

    /**
     * Returns the new rowid, or -1 if the insert fails, since SQLiteDatabase.insert reports
     * failure through its return value instead of throwing; null name or command are stored as SQL
     * NULL.
     */
    public long insert_log(int device_id, int type, String name, long date, String command, int status) {
        ContentValues values = new ContentValues();
        values.put(LOG_DEVICE_ID, device_id);
        values.put(LOG_TYPE, type);
        values.put(LOG_NAME, name);
        values.put(LOG_DATE, date);
        values.put(LOG_COMMAND, command);
        values.put(LOG_STATUS, status);
        return db.insert(LOG_TABLE_NAME, null, values);
    }

    private static String MODE_ACCSELEROMETR = "";
    private static String MODE_TIMER = "";
    private static String MODE_COORDINAT = "";
    private static String MODE_EDIT_TIMER1 = "";
    private static String MODE_SET_SETUP4 = "";
    /**
     * Together with MODE_METKA (100), MODE_IMMO (101), SET_SMS_LANGUAGE (104) and REQUEST_POS
     * (111), these fill every code from 100 to 111 exactly once, so the values are distinct.
     */
    public static final int SET_WEBASTO_MARK = 102;
    public static final int SET_OWNER_NUM = 103;
    public static final int SET_DEVICE_PASS = 105;
    public static final int SET_DEVICE_TIME = 106;
    public static final int SET_WEBASTO_TIME = 107;
    public static final int SET_WARM_SALON = 108;
    public static final int SET_WARM_MODE = 109;
    public static final int SET_TIMER = 110;
    public static final int REQUEST_POS = 111;

    /**
     * These two take 100 and 101, just below the SET_ codes, which start at 102.
     */
    public static final int MODE_METKA = 100;
    public static final int MODE_IMMO = 101;

}
