/*
 * Holds one device's record: server ids, type, IMEI, two phone numbers, name, owner, fuel, pid,
 * edit limit, parent id and icon settings. Both constructors set anything not supplied to -1 or ""
 * (icon_type stays at Java's 0).
 */
package ru.soltetix.DB;

public class NewDevice {
	public long devid;
	public long devsid;
	public int devtype;
	public String devimei;
	public String devphone;
	public String devphone2;
	public String devname;
	public int devowner;
	public double devfuel;
	public String pid;
	public String limit_edit;
	public long parent_id;
	public int icon_color;
	public int icon_type;
	public int delegate_limited;
	public NewDevice ()
	{
		devid=-1;
		devsid=-1;
		devtype=-1;
		devimei="";
		devphone ="";
		devphone2="";
		devname=""; 
		devowner=-1;
		devfuel =-1;
		pid="";
		limit_edit="";
		parent_id=-1;
		icon_color = 0;
		delegate_limited = 0;
	}
	/**
	 * The argument order puts the name before the two phones, unlike the field order, so check
	 * positions when calling.
	 */
	public NewDevice (long _devid, long _devsid, int _devtype,String _devimei,String _devname, String _devphone,String _devphone2, int _devowner)
	{
		devid=_devid;
		devsid=_devsid;
		devtype=_devtype;
		devimei=_devimei;
		devphone =_devphone;
		devphone2=_devphone2;
		devname=_devname; 
		devowner=_devowner;
		devfuel  =-1;
		pid="";
		limit_edit="";
		parent_id=-1;
		icon_color = 0;
		delegate_limited = 0;
	}
}
