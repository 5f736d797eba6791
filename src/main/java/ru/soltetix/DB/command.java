/*
 * Describes a command: id, name, custom flag, description, parameter list and nested subcommands.
 * Both lists start as null.
 */
package ru.soltetix.DB;

import java.util.ArrayList;

public class command  {
	public int id;
	public String name;	
	public int custom;
	public String desc;
	public ArrayList<com_param> params;	
	public ArrayList<command> subcom;
	public command ()
	{
		id=-1;
		name="";		
		custom=0;
		desc="";
		params=null;
		subcom=null;
	}
	
}
