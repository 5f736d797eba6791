/*
 * Holds one device's block of version 7 settings as display text, one String per setting, each
 * tagged in its comment with its v7 number. The Context constructor sets every one of the 36
 * String fields to the localized nodata text. _id and sid start at -1 through their field
 * initializers. The class has no other logic, so filling and reading the values is left to
 * callers.
 */
package ru.soltetix.DB;

import android.content.Context;

import ru.soltetix.R;

public class NewDeviceV7Status {
	
	
			
	/**
	 * Field initializers run before this body even though they are declared below it, so _id and
	 * sid are already -1 here. A null context throws on the first getString call.
	 */
	public NewDeviceV7Status (Context context)
	{	
		V7WorkingMode =context.getString(R.string.nodata);
		V7WorkingModeText=context.getString(R.string.nodata);
		V7MonitoringMode=context.getString(R.string.nodata);
		V7GprsInterval =context.getString(R.string.nodata);
		V7TimeZone =context.getString(R.string.nodata);
		V7OperatorRtcCorrectMode=context.getString(R.string.nodata);
		V7RtcCorrectMode =context.getString(R.string.nodata);
		V7OperatorRtcCorrectInterval =context.getString(R.string.nodata);
		V7NaviRtcCorrectInterval=context.getString(R.string.nodata);
		V7MinTimeDiffToCorrect =context.getString(R.string.nodata);
		V7GsmForcedRestartIdleTime =context.getString(R.string.nodata);
		V7MaxCallAttempts =context.getString(R.string.nodata);
		V7DtmfOutgoingCallUsage =context.getString(R.string.nodata);
		V7MaxSmsAttepmts =context.getString(R.string.nodata);
		V7MaxTimeToSendSms =context.getString(R.string.nodata);
		V7ForwardUnknownIncomingSmsMode=context.getString(R.string.nodata);
		V7NotifyPhoneDeleted =context.getString(R.string.nodata);
		V7NotifyLowBattery =context.getString(R.string.nodata);
		V7MaxNaviSearchTimeForSms =context.getString(R.string.nodata);
		V7MaxNaviSearchTimeForOneTimeGprs=context.getString(R.string.nodata);
		V7HasBackupPowerSupplyInSleep =context.getString(R.string.nodata);
		V7UseAdditionalNaviCurvePoints =context.getString(R.string.nodata);
		V7PanicButtonTimeout =context.getString(R.string.nodata);
		V7PanicButtonPhone1Mode=context.getString(R.string.nodata);
		V7PanicButtonPhone2Mode =context.getString(R.string.nodata);
		V7PanicButtonGprsMode =context.getString(R.string.nodata);
		V7SmsNotifyForGprsFailMode=context.getString(R.string.nodata);
		V7NotifyBalance =context.getString(R.string.nodata);
		V7SmsLimitPerDay =context.getString(R.string.nodata);
		V7PanicButtonServiceMode =context.getString(R.string.nodata);
		V7ChangeSettingsNotifyMode =context.getString(R.string.nodata);
		V7SmsFormat =context.getString(R.string.nodata);
		V7TaskInfoOnline =context.getString(R.string.nodata);
		V7TaskInfoPhone =context.getString(R.string.nodata);
		V7TaskInfoSms=context.getString(R.string.nodata);
		V7TaskInfoGprs=context.getString(R.string.nodata);
	}
	
	/**
	 * Both stay -1 until a caller assigns them. The constructor does not touch them.
	 */
	public int _id=-1;
	public int sid=-1;
	
	/**
	 * V7WorkingMode and V7WorkingModeText both carry tag 38, so one setting is kept in two text
	 * forms.
	 */
	public String V7WorkingMode;  	  		//v7:38
	public String V7WorkingModeText; 		//v7:38; 
	public String V7MonitoringMode;			//v7:39
	public String V7GprsInterval;					//v7:44 
	public String V7TimeZone;						//v7:13
	public String V7OperatorRtcCorrectMode;			//v7:14
	public String V7RtcCorrectMode;					//v7:19
	public String V7OperatorRtcCorrectInterval;		//v7:15
	public String V7NaviRtcCorrectInterval;			//v7:61
	public String V7MinTimeDiffToCorrect;			//v7:62
	public String V7GsmForcedRestartIdleTime;		//v7:16
	public String V7MaxCallAttempts;				//v7:55
	public String V7DtmfOutgoingCallUsage;			//v7:37
	public String V7MaxSmsAttepmts;					//v7:20
	public String V7MaxTimeToSendSms;				//v7:21
	public String V7ForwardUnknownIncomingSmsMode;  //v7:56
	public String V7NotifyPhoneDeleted;				//v7:57
	public String V7NotifyLowBattery;				//v7:58
	public String V7MaxNaviSearchTimeForSms;		//v7:59
	public String V7MaxNaviSearchTimeForOneTimeGprs;//v7:60
	public String V7HasBackupPowerSupplyInSleep;	//v7:63
	public String V7UseAdditionalNaviCurvePoints;   //v7:64
	public String V7PanicButtonTimeout;				//v7:41
	public String V7PanicButtonPhone1Mode;			//v7:65
	public String V7PanicButtonPhone2Mode;			//v7:66
	public String V7PanicButtonGprsMode;			//v7:67
	public String V7SmsNotifyForGprsFailMode;		//v7:68
	public String V7NotifyBalance;					//v7:69
	public String V7SmsLimitPerDay;					//v7:70
	public String V7PanicButtonServiceMode;			//v7:71
	public String V7ChangeSettingsNotifyMode;		//v7:72
	public String V7SmsFormat;						//v7:24
	public String V7TaskInfoOnline;					//v7:80
	public String V7TaskInfoPhone; 					//v7:81
	public String V7TaskInfoSms;	   				//v7:82      
	public String V7TaskInfoGprs;					//v7:83
		}
