package ru.soltetix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import androidx.appcompat.app.AppCompatActivity;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.places.panorama.PanoramaService;
import com.yandex.runtime.image.ImageProvider;

import ru.soltetix.DB.SolteTixDB;

public class NewYMactivity extends AppCompatActivity implements DataUpdater.DataUpdaterInterface, PanoramaService.SearchListener
{
	/**
	 * This static context is used to build the intent, open SolteTixDB and load the marker icon.
	 */
	public static Context context;
	PlacemarkMapObject mPanoramaMark;
	MapObjectCollection mapObjects;
	/**
	 * Holds the device row read by gotoSetDetails. Only its first row is used, and the value is
	 * null until it is assigned.
	 */
	Cursor cursor=null;

	
	/**
	 * Opens NewDevStatsDetails for the first row of cursor, passing its fields as extras whose
	 * keys depend on the device type. Nothing starts when cursor is null or has no rows. The t1
	 * and t2 alarm extras are added for every type.
	 */
	@SuppressLint({"Range", "SimpleDateFormat"})
	public void gotoSetDetails (View view)
	{
		// This buffer is reused for both alarm slots and is overwritten before each check.
		String buffstr="";
		Intent in;
		in = new Intent(context,NewDevStatsDetails.class);
		if (cursor!=null)
			if (cursor.moveToFirst())	
			{
				in.putExtra("sid", cursor.getInt(cursor.getColumnIndex("sid")));
				in.putExtra("name", cursor.getString(cursor.getColumnIndex("name")));
				in.putExtra("type", cursor.getInt(cursor.getColumnIndex("type")));
				in.putExtra("emode", cursor.getString(cursor.getColumnIndex("englishmode")));
				// Exactly one branch below runs for a row: type 12 and up except 13 and 20 reads
				// the V7 table, types 13 and 20 read the Micro table, and any other type reads
				// settings straight from this cursor.
				if ((cursor.getInt(cursor.getColumnIndex("type"))>=12)&&(cursor.getInt(cursor.getColumnIndex("type"))!=13)&&(cursor.getInt(cursor.getColumnIndex("type"))!=20))
				{
					SolteTixDB db;
					db = new SolteTixDB(context);
					// Rows in the per-type stats tables share the device row's _id. When no row
					// matches, the V7 extras are simply left out of the intent.
					String buf="_id = "+cursor.getInt(cursor.getColumnIndex("_id"));
					Cursor curV7=db.db.query("newdevV7stats", null,buf, null, null, null, null);
					if (curV7.moveToFirst())
					{
						in.putExtra("V7WorkingMode",curV7.getString(curV7.getColumnIndex("V7WorkingMode")));
						in.putExtra("V7WorkingModeText",curV7.getString(curV7.getColumnIndex("V7WorkingModeText")));
						in.putExtra("V7MonitoringMode",curV7.getString(curV7.getColumnIndex("V7MonitoringMode")));
						in.putExtra("V7GprsInterval",curV7.getString(curV7.getColumnIndex("V7GprsInterval")));
						in.putExtra("V7TimeZone",curV7.getString(curV7.getColumnIndex("V7TimeZone")));
						in.putExtra("V7OperatorRtcCorrectMode",curV7.getString(curV7.getColumnIndex("V7OperatorRtcCorrectMode")));
						in.putExtra("V7RtcCorrectMode",curV7.getString(curV7.getColumnIndex("V7RtcCorrectMode")));
						in.putExtra("V7OperatorRtcCorrectInterval",curV7.getString(curV7.getColumnIndex("V7OperatorRtcCorrectInterval")));
						in.putExtra("V7NaviRtcCorrectInterval",curV7.getString(curV7.getColumnIndex("V7NaviRtcCorrectInterval")));
						in.putExtra("V7MinTimeDiffToCorrect",curV7.getString(curV7.getColumnIndex("V7MinTimeDiffToCorrect")));
						in.putExtra("V7GsmForcedRestartIdleTime",curV7.getString(curV7.getColumnIndex("V7GsmForcedRestartIdleTime")));
						in.putExtra("V7MaxCallAttempts",curV7.getString(curV7.getColumnIndex("V7MaxCallAttempts")));
						in.putExtra("V7DtmfOutgoingCallUsage",curV7.getString(curV7.getColumnIndex("V7DtmfOutgoingCallUsage")));
						in.putExtra("V7MaxSmsAttepmts",curV7.getString(curV7.getColumnIndex("V7MaxSmsAttepmts")));
						in.putExtra("V7MaxTimeToSendSms",curV7.getString(curV7.getColumnIndex("V7MaxTimeToSendSms")));
						in.putExtra("V7ForwardUnknownIncomingSmsMode",curV7.getString(curV7.getColumnIndex("V7ForwardUnknownIncomingSmsMode")));
						in.putExtra("V7NotifyPhoneDeleted",curV7.getString(curV7.getColumnIndex("V7NotifyPhoneDeleted")));						
						in.putExtra("V7NotifyLowBattery",curV7.getString(curV7.getColumnIndex("V7NotifyLowBattery")));						
						in.putExtra("V7MaxNaviSearchTimeForSms",curV7.getString(curV7.getColumnIndex("V7MaxNaviSearchTimeForSms")));
						in.putExtra("V7MaxNaviSearchTimeForOneTimeGprs",curV7.getString(curV7.getColumnIndex("V7MaxNaviSearchTimeForOneTimeGprs")));
						in.putExtra("V7HasBackupPowerSupplyInSleep",curV7.getString(curV7.getColumnIndex("V7HasBackupPowerSupplyInSleep")));
						in.putExtra("V7UseAdditionalNaviCurvePoints",curV7.getString(curV7.getColumnIndex("V7UseAdditionalNaviCurvePoints")));												

						in.putExtra("V7PanicButtonTimeout",curV7.getString(curV7.getColumnIndex("V7PanicButtonTimeout")));
						in.putExtra("V7PanicButtonPhone1Mode",curV7.getString(curV7.getColumnIndex("V7PanicButtonPhone1Mode")));
						in.putExtra("V7PanicButtonPhone2Mode",curV7.getString(curV7.getColumnIndex("V7PanicButtonPhone2Mode")));
						in.putExtra("V7PanicButtonGprsMode",curV7.getString(curV7.getColumnIndex("V7PanicButtonGprsMode")));
						in.putExtra("V7SmsNotifyForGprsFailMode",curV7.getString(curV7.getColumnIndex("V7SmsNotifyForGprsFailMode")));
						
						in.putExtra("V7NotifyBalance",curV7.getString(curV7.getColumnIndex("V7NotifyBalance")));
						in.putExtra("V7SmsLimitPerDay",curV7.getString(curV7.getColumnIndex("V7SmsLimitPerDay")));
						in.putExtra("V7SmsFormat",curV7.getString(curV7.getColumnIndex("V7SmsFormat")));

						in.putExtra("V7PanicButtonServiceMode",curV7.getString(curV7.getColumnIndex("V7PanicButtonServiceMode")));
						
						in.putExtra("V7ChangeSettingsNotifyMode",curV7.getString(curV7.getColumnIndex("V7ChangeSettingsNotifyMode")));
						
						in.putExtra("V7TaskInfoOnline",curV7.getString(curV7.getColumnIndex("V7TaskInfoOnline")));
						in.putExtra("V7TaskInfoPhone",curV7.getString(curV7.getColumnIndex("V7TaskInfoPhone")));
						in.putExtra("V7TaskInfoSms",curV7.getString(curV7.getColumnIndex("V7TaskInfoSms")));
						in.putExtra("V7TaskInfoGprs",curV7.getString(curV7.getColumnIndex("V7TaskInfoGprs")));
					}
					// Both the stats cursor and its database are closed before the intent is
					// started, because only copied strings are kept as extras.
					curV7.close();
					db.close();
				}
				else if ((cursor.getInt(cursor.getColumnIndex("type"))!=13)&&(cursor.getInt(cursor.getColumnIndex("type"))!=20))
				{
					in.putExtra("alwon", cursor.getString(cursor.getColumnIndex("alwayson")));
					in.putExtra("bbe", cursor.getString(cursor.getColumnIndex("blackboxenabled")));
					in.putExtra("smswtgr", cursor.getString(cursor.getColumnIndex("smswaittimegsmregistration")));
					in.putExtra("smswtbs", cursor.getString(cursor.getColumnIndex("smswaittimebeforesleep")));
					in.putExtra("acmt", cursor.getString(cursor.getColumnIndex("audiocheckmaxtime")));
					in.putExtra("satsmt", cursor.getString(cursor.getColumnIndex("sattelitesearchmaxtime")));
					in.putExtra("smsmode",cursor.getString(cursor.getColumnIndex("smsmode")));
					in.putExtra("batn", cursor.getString(cursor.getColumnIndex("batterynotify")));
					// The alan extra always gets the no-data string and never a cursor value.
					in.putExtra("alan",getString(R.string.nodata));
					in.putExtra("hjn",cursor.getString(cursor.getColumnIndex("hijacknotify")));
					in.putExtra("epwm",cursor.getString(cursor.getColumnIndex("externalpowerworkingmode")));
					in.putExtra("eiwm", cursor.getString(cursor.getColumnIndex("externalinputworkingmode")));
					in.putExtra("butwm",cursor.getString(cursor.getColumnIndex("buttonworkingmode")));
					in.putExtra("accwm",cursor.getString(cursor.getColumnIndex("accworkingmode")));
					in.putExtra("accn",cursor.getString(cursor.getColumnIndex("accnotifymode")));
					in.putExtra("accsens",cursor.getString(cursor.getColumnIndex("accsensivity")));
					in.putExtra("accidle",cursor.getString(cursor.getColumnIndex("accidletime")));
					in.putExtra("agpse", cursor.getString(cursor.getColumnIndex("agpsenables")));
				}
				else if ((cursor.getInt(cursor.getColumnIndex("type"))==13)||(cursor.getInt(cursor.getColumnIndex("type"))==20))
				{
					SolteTixDB db = new SolteTixDB(context);				
					// This is the same _id lookup as the V7 branch, against the Micro table. When
					// no row matches, no M-prefixed extras are added.
					String buf="_id = "+cursor.getInt(cursor.getColumnIndex("_id"));
					Cursor curMicro=db.db.query("newdevMicrostats", null, buf, null, null, null, null);
					if (curMicro.moveToFirst())
					{
						in.putExtra("Mtimezone", curMicro.getString(curMicro.getColumnIndex("Mtimezone")));
						in.putExtra("Mline2timetext", curMicro.getString(curMicro.getColumnIndex("Mline2timetext")));
						in.putExtra("Musersmspwd", curMicro.getString(curMicro.getColumnIndex("Musersmspwd")));
						in.putExtra("Mphonenum1", curMicro.getString(curMicro.getColumnIndex("Mphonenum1")));
						in.putExtra("Mphonenum2", curMicro.getString(curMicro.getColumnIndex("Mphonenum2")));
						in.putExtra("Mcalltime", curMicro.getString(curMicro.getColumnIndex("Mcalltime")));
						in.putExtra("Mtoutstarttime", curMicro.getString(curMicro.getColumnIndex("Mtoutstarttime")));
						in.putExtra("Mtoutstoptime", curMicro.getString(curMicro.getColumnIndex("Mtoutstoptime")));
						in.putExtra("Mapn", curMicro.getString(curMicro.getColumnIndex("Mapn")));
						in.putExtra("Mapnusername", curMicro.getString(curMicro.getColumnIndex("Mapnusername")));
						in.putExtra("Mapnpassword", curMicro.getString(curMicro.getColumnIndex("Mapnpassword")));
						in.putExtra("Mdns", curMicro.getString(curMicro.getColumnIndex("Mdns")));
						in.putExtra("Mserveraddrprimary", curMicro.getString(curMicro.getColumnIndex("Mserveraddrprimary")));
						in.putExtra("Mserverport", curMicro.getString(curMicro.getColumnIndex("Mserverport")));
						in.putExtra("Mserveraddraux", curMicro.getString(curMicro.getColumnIndex("Mserveraddraux")));
						in.putExtra("Mserverportaux", curMicro.getString(curMicro.getColumnIndex("Mserverportaux")));
						in.putExtra("Mperiodgprstime", curMicro.getString(curMicro.getColumnIndex("Mperiodgprstime")));
						in.putExtra("Mversion", curMicro.getString(curMicro.getColumnIndex("Mversion")));
						in.putExtra("Mextpwon", curMicro.getString(curMicro.getColumnIndex("Mextpwon")));
						in.putExtra("Mextpwoff", curMicro.getString(curMicro.getColumnIndex("Mextpwoff")));
						in.putExtra("Mstartmove", curMicro.getString(curMicro.getColumnIndex("Mstartmove")));
						in.putExtra("Mstopmove", curMicro.getString(curMicro.getColumnIndex("Mstopmove")));

						in.putExtra("Mevacuation", curMicro.getString(curMicro.getColumnIndex("Mevacuation")));
						in.putExtra("Mline1mode", curMicro.getString(curMicro.getColumnIndex("Mline1mode")));
						in.putExtra("Mline2mode", curMicro.getString(curMicro.getColumnIndex("Mline2mode")));
						in.putExtra("Mlinetime1", curMicro.getString(curMicro.getColumnIndex("Mlinetime1")));
						in.putExtra("Mlinetime2", curMicro.getString(curMicro.getColumnIndex("Mlinetime2")));
					}
					curMicro.close();
					db.close();
				}
				buffstr=cursor.getString(cursor.getColumnIndex("alarmdate_11"));
				// The text "01.01.1970" marks an empty first alarm slot, so t1 gets the no-data
				// string instead of the joined fields.
				if (buffstr.equals("01.01.1970"))
				{
					in.putExtra("t1",getString(R.string.nodata));
				}
				else
				{
					// The t1 text takes the form "date time, interval, mode", joining the two date
					// columns with a space and the rest with a comma and space.
					buffstr=cursor.getString(cursor.getColumnIndex("alarmdate_11"))+" "+cursor.getString(cursor.getColumnIndex("alarmdate_12"))+", "+cursor.getString(cursor.getColumnIndex("interval_1"))+", "+cursor.getString(cursor.getColumnIndex("workingmode_1"));
					in.putExtra("t1",buffstr);
				}
				buffstr=cursor.getString(cursor.getColumnIndex("alarmdate_21"));
				// The second alarm slot uses the same empty marker and the same text shape as the
				// first, written to t2.
				if (buffstr.equals("01.01.1970"))
				{
					in.putExtra("t2",getString(R.string.nodata));
				}
				else
				{
					buffstr=cursor.getString(cursor.getColumnIndex("alarmdate_21"))+" "+cursor.getString(cursor.getColumnIndex("alarmdate_22"))+", "+cursor.getString(cursor.getColumnIndex("interval_2"))+", "+cursor.getString(cursor.getColumnIndex("workingmode_2"));
					in.putExtra("t2",buffstr);
				}
				startActivity(in);
			}
		else return;
		
	}

	private void placePanMark(Point pan)
	{
		// The placemark is created once and then reused, so repeated panorama results move one
		// marker instead of adding new ones.
		if (mPanoramaMark==null)
		{
			mPanoramaMark= mapObjects.addPlacemark(pan);
			mPanoramaMark.setIcon(ImageProvider.fromResource(context,R.drawable.pan_marker));
			// A z-index of 8 keeps the panorama marker drawn above map objects with a lower
			// z-index.
			mPanoramaMark.setZIndex(8);
		}
		else
		{
			mPanoramaMark.setGeometry(pan);
			// The z-index is set again on reuse so the marker keeps its drawing order after being
			// moved.
			mPanoramaMark.setZIndex(8);
			// The marker may have been hidden elsewhere, so it is shown again whenever a new
			// position arrives.
			if (!mPanoramaMark.isVisible())
				mPanoramaMark.setVisible(true);
		}
	}
	
}
