/*
 * Holds a snapshot of one tracker's state: identity and ownership, last position and time, sensor
 * and power readings, trip statistics, two alarm and interval schedules, user settings, SIM data
 * and display values. Most readings are kept as text, and several also have a numeric twin, such
 * as epwr_n, alarm_n and the _raw fields. The Context constructor fills text fields with the
 * localized nodata string, so an unfilled field reads as that text instead of null. The copy
 * constructor duplicates a snapshot. The no-argument constructor leaves Java defaults: null
 * Strings and zero numbers.
 */
package ru.soltetix.DB;

import android.content.Context;

import ru.soltetix.R;

/**
 * All fields are public and mutable, and the class has only constructors, so any code holding an
 * instance can change any value directly.
 */
public class NewDeviceStatus {

	/**
	 * The Context constructor sets id, m_id, reg_ts, type, owner, sid and delegate_count to -1 as
	 * their unset value. The identity strings imei, name, phone and phone2 start as "".
	 */
	public int id;
	public int m_id;
	public long reg_ts;
	public String imei;
	public String name;
	public int type;
	public String phone;
	public String phone2;
	public int owner;
	public int sid;
	public int delegate_count;
	public String dev_limit_edit;
	public String lbs_radius;
	
	public String ts;     //r 0
	/**
	 * The Context constructor does not set this, so a fresh status has 0 here while ts holds the
	 * nodata text. The copy constructor carries it over with ts.
	 */
	public long ts_tz;    // ts as a number, in the user's time zone
	public String lat;    //r 1
	public String lng; 	  //r 2
	public String v;   	  //r 3   
	public String tscrd;  //r 4
	public String on;     //r 5   		
	public String ontext; //r 6
	public String off_30days; //r 7
	public String ign;   // ign  8
	public String gps;   // gps  9  
	public String gsm;   // gsm  10
	
	public String epwr;  // pwr  11 
	/**
	 * Kept next to epwr so both forms travel together. The copy constructor copies both, and the
	 * Context constructor starts this at 0 while epwr gets the nodata text.
	 */
	public int epwr_n; // pwr  11 external power raw value for calculations
	
	public String ipwr;  // ipwr 12
	public String batmah; //batmah 13 
	public String tmp;   // tmp  14
	public String sat;   // sat  15
	public String alarm; // alarm 16
	public String panic; // panic 17
	/**
	 * Unlike alarm and panic, alarm_n and panic_n are not set by the Context constructor, so they
	 * start at Java's default 0.
	 */
	public int alarm_n; // alarm 16 as a number
	public int panic_n; // panic 17 as a number
	public String textinfo; //	textinfo	18
	public String textinfots; //	textinfots	19
	public String textinfopak; //textinfopak	20
	
	//parameters for hardware type 2 devices only
	public String mileage; //milege			  21
	public String avgspeed;	//averagespeed	  22
	public String maxspeed;	//maxspeed		  23
	/**
	 * The Context constructor starts movetime and stoptime at "0" instead of the nodata text, so
	 * these two hold a numeric-looking value from the start, unlike the statistics around them.
	 */
	public String movetime;//movingtime	  24
	public String stoptime;//stoptime	 	  25
	public String fuelcalk;//fuelconsumption  26
	
	//alarm clock/alarm dist times for hardware type 2 devices only
	public String alarmdate_11;//alarmdate_11	27
	public String alarmdate_12; //alarmdate_12	28
	public String interval_1;// interval_1		29
	public String workingmode_1;// workingmode_1		30
	public String workingdesc_1;// workingdesc_1		31
	
	public String alarmdate_21;//alarmdate_21   32
	public String alarmdate_22;//alarmdate_22   33
	public String interval_2;// interval_2		34
	public String workingmode_2;//workingmode_2 35
	public String workingdesc_2;//workingdesc_2 36
	
	//parameter from usersettings group
	public String alwayson;      //37
	/**
	 * These settings, including accnotifymode, accsensivity and accidletime below, are all
	 * defaulted to the nodata text and copied one by one.
	 */
	public String alwaysond;      //38
	public String englishmode;    //39
	public String agpsenabled;    //40
	public String blackboxenabled;//41
	public String timeoff;        //42
	public String smswaittimegsmregistration;        //43
	public String smswaittimebeforesleep;        //44
	public String audiocheckmaxtime;        //45
	public String sattelitesearchmaxtime;        //46
	public String smsmode;        //47
	public String batterynotify;  //48
	public String hijacknotify;   //49
	public String externalpowerworkingmode;//50
	public String externalinputworkingmode;//51
	public String buttonworkingmode;       //52
	public String accworkingmode;          //53
	public String accnotifymode;
	public String accsensivity;
	public String accidletime;
	
	//params for app needs
	public String place;
	/**
	 * icon_color, icon_type, azimuth, v_state, placechanged and device_delegate_limited all start
	 * at 0 in the Context constructor, while place starts as the nodata text.
	 */
	public int icon_color;
	public int icon_type;
	public int azimuth;
	public int v_state;
	public int placechanged;
	public int device_delegate_limited;
	
	//charging/heat status
	public String charger;
	public String heater;
	/**
	 * These are the numeric companions of the charger and heater texts. Both start at 0 while the
	 * texts start as nodata.
	 */
	public int charger_on;
	public int heater_on;
	public String lbs;
	public String gsm_ts;
	
	public int height;
	
	/**
	 * These are the integer twins of alarmdate_11, alarmdate_21, interval_1 and interval_2, and
	 * all start at 0. alarmdate_12 and alarmdate_22 have no such twin.
	 */
	public int alarmdate_11_raw;
	public int alarmdate_21_raw; 
	public int interval_1_raw;
	public int interval_2_raw;
	
	/**
	 * The SIM and operator text fields start as "", not nodata, so an unknown value reads as an
	 * empty string. Code that tests for nodata will not match these.
	 */
	public String mnc;
	public String cur_mnc;
	public String sim1_mnc;
	public String sim1_bal;
	public String sim2_mnc;
	public String sim2_bal;
	/**
	 * sim_cnt and used_sim start at 1, not 0, in the Context constructor.
	 */
	public int sim_cnt;
	public int used_sim;
	public String phone_n;
	public String phone2_n;
	/**
	 * These go in pairs with ext_pwr, usb_pwr and heater_raw below. All six start at 0.
	 */
	public int has_ext_pwr_info;
	public int has_usb_pwr_info;
	public int ext_pwr;
	public int usb_pwr;
	public int has_heater;
	public int heater_raw;
	
	public String version;
	
	/**
	 * Copies field by field. Every field is a primitive or a String, and Strings are immutable, so
	 * later changes to either object do not reach the other. Any new field must also be added
	 * here, or copies will silently carry its default. A null _copy throws NullPointerException on
	 * the first line.
	 */
	public NewDeviceStatus(NewDeviceStatus _copy)
	{
		id=_copy.id;
		m_id=_copy.m_id;
		reg_ts=_copy.reg_ts;
		imei=_copy.imei;
		name=_copy.name;
		type=_copy.type;
		phone=_copy.phone;
		phone2=_copy.phone2;
		owner=_copy.owner;
		sid=_copy.sid;
		delegate_count=_copy.delegate_count;
		dev_limit_edit=_copy.dev_limit_edit;
		lbs_radius = _copy.lbs_radius;
        ts = _copy.ts;     //r 0
		ts_tz = _copy.ts_tz;
		lat = _copy.lat;    //r 1
		lng = _copy.lng; 	  //r 2
		v = _copy.v;   	  //r 3   
		tscrd = _copy.tscrd;  //r 4
		on = _copy.on;     //r 5   		
		ontext = _copy.ontext; //r 6
		off_30days = _copy.off_30days; //r 7
		ign = _copy.ign;   // ign  8
		gps = _copy.gps;   // gps  9  
		gsm = _copy.gsm;   // gsm  10
		epwr = _copy.epwr;  // pwr  11 
		ipwr = _copy.ipwr;  // ipwr 12
		batmah = _copy.batmah; //batmah 13 
		tmp = _copy.tmp;   // tmp  14
		sat = _copy.sat;   // sat  15
		alarm = _copy.alarm; // alarm 16
		panic = _copy.panic; // panic 17
		alarm_n = _copy.alarm_n; // alarm 16 as a number
		panic_n = _copy.panic_n; // panic 17 as a number
		textinfo = _copy.textinfo; //	textinfo	18
		textinfots = _copy.textinfots; //	textinfots	19
		textinfopak = _copy.textinfopak; //textinfopak	20
		mileage = _copy.mileage; //milege			  21
		avgspeed = _copy.avgspeed;	//averagespeed	  22
		maxspeed = _copy.maxspeed;	//maxspeed		  23
		movetime = _copy.movetime;//movingtime	  24
		stoptime = _copy.stoptime;//stoptime	 	  25
		fuelcalk = _copy.fuelcalk;//fuelconsumption  26
		alarmdate_11 = _copy.alarmdate_11;//alarmdate_11	27
		alarmdate_12 = _copy.alarmdate_12; //alarmdate_12	28
		interval_1 = _copy.interval_1;// interval_1		29
		workingmode_1=_copy.workingmode_1;
		workingdesc_1=_copy.workingdesc_1;
		alarmdate_21 = _copy.alarmdate_21;//alarmdate_21   32
		alarmdate_22 = _copy.alarmdate_22;//alarmdate_22   33
		interval_2 = _copy.interval_2;// interval_2		34
		workingmode_2=_copy.workingmode_2;
		workingdesc_2=_copy.workingdesc_2;
		alwayson =_copy.alwayson;
		alwaysond =_copy.alwaysond;
		englishmode =_copy.englishmode;
		agpsenabled =_copy.agpsenabled;
		blackboxenabled =_copy.blackboxenabled;
		timeoff=_copy.timeoff;
		smswaittimegsmregistration =_copy.smswaittimegsmregistration;
		smswaittimebeforesleep =_copy.smswaittimebeforesleep;
		audiocheckmaxtime =_copy.audiocheckmaxtime;
		sattelitesearchmaxtime =_copy.sattelitesearchmaxtime;
		smsmode =_copy.smsmode;
		batterynotify =_copy.batterynotify;
		hijacknotify =_copy.hijacknotify;
		externalpowerworkingmode=_copy.externalpowerworkingmode;
		externalinputworkingmode=_copy.externalinputworkingmode;
		buttonworkingmode =_copy.buttonworkingmode;
		accworkingmode =_copy.accworkingmode;
		accnotifymode =_copy.accnotifymode;
		accsensivity =_copy.accsensivity;
		accidletime =_copy.accidletime;
		place=_copy.place;
		icon_color=_copy.icon_color;
		icon_type=_copy.icon_type;
		azimuth=_copy.azimuth;
		v_state=_copy.v_state;
		placechanged=_copy.placechanged;
		device_delegate_limited=_copy.device_delegate_limited;
		charger = _copy.charger;
		charger_on = _copy.charger_on;
		heater = _copy.heater;
		heater_on = _copy.heater_on;
		lbs=_copy.lbs;
		gsm_ts=_copy.gsm_ts;
		height=_copy.height;
		alarmdate_11_raw =  _copy.alarmdate_11_raw;
		alarmdate_21_raw =  _copy.alarmdate_21_raw; 
		interval_1_raw= _copy.interval_1_raw;
		interval_2_raw=_copy.interval_2_raw;
		mnc = _copy.mnc;
		cur_mnc=_copy.cur_mnc; 
		sim1_mnc = _copy.sim1_mnc; 
		sim1_bal= _copy.sim1_bal;  
	    sim2_mnc= _copy.sim2_mnc;
	    sim2_bal= _copy.sim2_bal;
	    sim_cnt = _copy.sim_cnt;
		used_sim = _copy.used_sim;
		phone_n=_copy.phone_n; 
		phone2_n=_copy.phone2_n;
		has_ext_pwr_info=_copy.has_ext_pwr_info;
		has_usb_pwr_info=_copy.has_usb_pwr_info;
		ext_pwr = _copy.ext_pwr;
		usb_pwr = _copy.usb_pwr;
		has_heater = _copy.has_heater;
		heater_raw = _copy.heater_raw;
		epwr_n=_copy.epwr_n;
		version = _copy.version;
	}

	/**
	 * Leaves every String null and every number 0, unlike the placeholders set by the Context
	 * constructor.
	 */
	public NewDeviceStatus ()
	{
	}
	
	/**
	 * Calls context.getString(R.string.nodata) once for each text field, so the placeholder
	 * follows the app's current locale. context must not be null. The exceptions are the -1 ids,
	 * the "" identity and SIM strings, "0" for lbs_radius, movetime and stoptime, and the numeric
	 * zeros and ones.
	 */
	public NewDeviceStatus (Context context)
	{
		id=-1;
		m_id=-1;
		reg_ts=-1;
		imei="";
		name="";
		type=-1;
		phone="";
		phone2="";
		owner=-1;
		sid=-1;
		delegate_count=-1;
		dev_limit_edit=context.getString(R.string.nodata);
		// lbs_radius starts as "0" rather than nodata, unlike the other text readings.
		lbs_radius="0";
		ts = context.getString(R.string.nodata);     //r 0
		lat = context.getString(R.string.nodata);    //r 1
		lng = context.getString(R.string.nodata); 	  //r 2
		v = context.getString(R.string.nodata);   	  //r 3   
		tscrd = context.getString(R.string.nodata);  //r 4
		on = context.getString(R.string.nodata);     //r 5   		
		ontext = context.getString(R.string.nodata); //r 6
		off_30days = context.getString(R.string.nodata); //r 7
		ign = context.getString(R.string.nodata);   // ign  8
		gps = context.getString(R.string.nodata);   // gps  9  
		gsm = context.getString(R.string.nodata);   // gsm  10
		epwr = context.getString(R.string.nodata);  // pwr  11 
		epwr_n =0;
		ipwr = context.getString(R.string.nodata);  // ipwr 12
		batmah = context.getString(R.string.nodata); //batmah 13 
		tmp = context.getString(R.string.nodata);   // tmp  14
		sat = context.getString(R.string.nodata);   // sat  15
		alarm = context.getString(R.string.nodata); // alarm 16
		panic = context.getString(R.string.nodata); // panic 17
		textinfo = context.getString(R.string.nodata); //	textinfo	18
		textinfots = context.getString(R.string.nodata); //	textinfots	19
		textinfopak = context.getString(R.string.nodata); //textinfopak	20
		mileage = context.getString(R.string.nodata); //milege			  21
		avgspeed = context.getString(R.string.nodata);	//averagespeed	  22
		maxspeed = context.getString(R.string.nodata);	//maxspeed		  23
		movetime = "0";//movingtime	  24
		stoptime = "0";//stoptime	 	  25
		fuelcalk = context.getString(R.string.nodata);//fuelconsumption  26
		alarmdate_11 = context.getString(R.string.nodata);//alarmdate_11	27
		alarmdate_12 = context.getString(R.string.nodata); //alarmdate_12	28
		interval_1 = context.getString(R.string.nodata);// interval_1		29
		workingmode_1=context.getString(R.string.nodata);
		workingdesc_1=context.getString(R.string.nodata);
		alarmdate_21 = context.getString(R.string.nodata);//alarmdate_21   32
		alarmdate_22 = context.getString(R.string.nodata);//alarmdate_22   33
		interval_2 = context.getString(R.string.nodata);// interval_2		34
		workingmode_2=context.getString(R.string.nodata);
		workingdesc_2=context.getString(R.string.nodata);
		alwayson =context.getString(R.string.nodata);
		alwaysond =context.getString(R.string.nodata);
		englishmode =context.getString(R.string.nodata);
		agpsenabled =context.getString(R.string.nodata);
		blackboxenabled =context.getString(R.string.nodata);
		timeoff=context.getString(R.string.nodata);
		smswaittimegsmregistration =context.getString(R.string.nodata);
		smswaittimebeforesleep =context.getString(R.string.nodata);
		audiocheckmaxtime =context.getString(R.string.nodata);
		sattelitesearchmaxtime =context.getString(R.string.nodata);
		smsmode =context.getString(R.string.nodata);
		batterynotify =context.getString(R.string.nodata);
		hijacknotify =context.getString(R.string.nodata);
		externalpowerworkingmode=context.getString(R.string.nodata);
		externalinputworkingmode=context.getString(R.string.nodata);
		buttonworkingmode =context.getString(R.string.nodata);
		accworkingmode =context.getString(R.string.nodata);		
		accnotifymode=context.getString(R.string.nodata);
		accsensivity=context.getString(R.string.nodata);
		accidletime=context.getString(R.string.nodata);		
		place=context.getString(R.string.nodata);
		icon_color=0;
		icon_type=0;
		azimuth=0;
		v_state=0;
		placechanged=0;
		device_delegate_limited=0;
		charger = context.getString(R.string.nodata);
		heater = context.getString(R.string.nodata);
		charger_on = 0;
		heater_on = 0;
		lbs=context.getString(R.string.nodata);
		gsm_ts=context.getString(R.string.nodata);
		height=0;
		alarmdate_11_raw =0;
		alarmdate_21_raw =0; 
		interval_1_raw= 0;
		interval_2_raw=0;
		mnc = "";
		cur_mnc="";
		sim1_mnc = ""; 
		sim1_bal= "";  
	    sim2_mnc= "";
	    sim2_bal= "";
	    sim_cnt = 1;
	    used_sim = 1;
	    phone_n=""; 
	    phone2_n="";
	    has_ext_pwr_info=0;
	    has_usb_pwr_info=0;
	    ext_pwr = 0;
	    usb_pwr = 0;
	    has_heater = 0;
	    heater_raw = 0;
	    version="";
	}
}
