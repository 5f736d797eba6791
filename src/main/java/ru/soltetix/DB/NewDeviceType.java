/*
 * Holds a device type's id, sid and name, with -1, -1 and "" as unset values.
 */
package ru.soltetix.DB;

public class NewDeviceType {
	public int id;
	public int sid;
	public String name;
	public NewDeviceType ()
	{
		id=-1;
		sid=-1;
		name=""; 
	}
	public NewDeviceType (int _id, int _sid, String _name)
	{
		id=_id;		
		sid=_sid;
		name=_name; 
	}
}
