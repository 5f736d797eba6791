package ru.soltetix.DB;

import android.content.Context;

import ru.soltetix.R;

/**
 * Micro status settings, with each field's comment giving its tag number. Text fields start as the
 * localized nodata string, so they can be shown before any data arrives. The _raw ints hold
 * numeric forms for internal use.
 */
public class NewDeviceMicroStatus{  
 
	//micro status section
	public String Mtimezone;  //tag 1
	public String  Mline2timetext;  //tag 2
	public String Musersmspwd;  //tag 3
	public String Mphonenum1;  //tag 5
	public String Mphonenum2;  //tag 7
	public String Mcalltime;  //tag 9
	public String Mtoutstarttime;  //tag 10	
	public String Mtoutstoptime;  //tag 11
	public String Mapn;  //tag 12
	public String Mapnusername;  //tag 13
	public String Mapnpassword;  //tag 14
	public String Mdns;  //tag 15
	public String Mserveraddrprimary;  //tag 16
	public String Mserverport;  //tag 17
	public String Mserveraddraux;  //tag 18
	public String Mserverportaux;  //tag 19
	public String Mperiodgprstime;  //tag 20
	
	/**
	 * This is the only tag kept as an int. It starts at 0, not at the nodata text.
	 */
	public int Mversion=0; //tag 21
	
	public String Mextpwon;  //tag 22
	public String Mextpwoff;  //tag 23
	public String Mstartmove;  //tag 24
	public String Mstopmove;  //tag 25
	public String Mevacuation;  //tag 26
	public String Mline1mode;  //tag 27
	public String Mline2mode;  //tag 28
	public String Mlinetime1;  //tag 29
	public String Mlinetime2;  //tag 30
	/**
	 * These seven ints hold the numeric form of tags 22 to 28, next to the display text fields
	 * above. MLine1Active and MLine2Active have no tag.
	 */
	public int Mextpwon_raw; //tag 22, for internal data use  
	public int Mextpwoff_raw; //tag 23, for internal data use  
	public int Mstartmove_raw; //tag 24, for internal data use 
	public int Mstopmove_raw; //tag 25, for internal data use  
	public int Mevac_raw; //tag 26, for internal data use  
	public int Mline1mode_raw; //tag 27, for internal data use  
	public int Mline2mode_raw; //tag 28, for internal data use  
	public boolean MLine1Active;
	public boolean MLine2Active;
	
	/**
	 * The Context is used only to read R.string.nodata, and every String field starts from it.
	 */
	public NewDeviceMicroStatus (Context context)
	{
		Mtimezone   =context.getString(R.string.nodata);  //tag 1
		Mline2timetext=context.getString(R.string.nodata);  //tag 2
		Musersmspwd=context.getString(R.string.nodata);  //tag 3
		Mphonenum1=context.getString(R.string.nodata);  //tag 5
		Mphonenum2=context.getString(R.string.nodata);  //tag 7
		Mcalltime=context.getString(R.string.nodata);  //tag 9
		Mtoutstarttime=context.getString(R.string.nodata);  //tag 10	
		Mtoutstoptime=context.getString(R.string.nodata);  //tag 11
		Mapn=context.getString(R.string.nodata);  //tag 12
		Mapnusername=context.getString(R.string.nodata);  //tag 13
		Mapnpassword=context.getString(R.string.nodata);  //tag 14
		Mdns=context.getString(R.string.nodata);  //tag 15
		Mserveraddrprimary=context.getString(R.string.nodata);  //tag 16
		Mserverport=context.getString(R.string.nodata);  //tag 17
		Mserveraddraux=context.getString(R.string.nodata);  //tag 18
		Mserverportaux=context.getString(R.string.nodata);  //tag 19
		Mperiodgprstime=context.getString(R.string.nodata);  //tag 20
		
		Mversion=0; //tag 21
		
		Mextpwon=context.getString(R.string.nodata);  //tag 22
		Mextpwoff=context.getString(R.string.nodata);  //tag 23
		Mstartmove=context.getString(R.string.nodata);  //tag 24
		Mstopmove=context.getString(R.string.nodata);  //tag 25
		Mevacuation=context.getString(R.string.nodata);  //tag 26
		Mline1mode=context.getString(R.string.nodata);  //tag 27
		Mline2mode=context.getString(R.string.nodata);  //tag 28
		Mlinetime1=context.getString(R.string.nodata);  //tag 29
		Mlinetime2=context.getString(R.string.nodata);  //tag 30
		Mextpwon_raw=0;
		Mextpwoff_raw=0; 
		Mstartmove_raw=0; 
		Mstopmove_raw=0; 
		Mevac_raw=0; 
		Mline1mode_raw=0; 
		Mline2mode_raw=0; 
		MLine1Active=false; 
		MLine2Active=false;
	}
	
	/**
	 * These are declared after the constructor but still take -1 before its body runs, because
	 * Java runs field initialisers first. The constructor does not change them.
	 */
	public int _id=-1;
	public int sid=-1;
}
