/*
 * Describes one command parameter: type, name, hint, integer limits, width, default, format and a
 * list of options. It can be passed through an Android Parcel.
 */
package ru.soltetix.DB;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class com_param implements Parcelable{
	public String type;
	public String name;
	public String hint;
	public int min;	
	public int max;
	public int width;
	public int dfault;
	public String format;
	public ArrayList<op_item> options;
	
	public com_param ()
	{
		type="";
		name="";
		hint="";
		min=-1;
		max=-1;
		width=-1;
		dfault=-1;
		format="";
		options=null;
	}
	/**
	 * Reads values in the same order writeToParcel writes them. Adding or reordering a field on
	 * one side only shifts every later value.
	 */
	public com_param(Parcel in) {
		type=in.readString();
		name=in.readString();
		hint=in.readString();
		min=in.readInt();
		max=in.readInt();
		width=in.readInt();
		dfault=in.readInt();
		format=in.readString();
		options=in.createTypedArrayList(op_item.CREATOR);		
	}
	public static final Creator<com_param> CREATOR = new Creator<com_param>() {
		@Override
		public com_param createFromParcel(Parcel in) {
			return new com_param(in);
		}

		@Override
		public com_param[] newArray(int size) {
			return new com_param[size];
		}
	};
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(type);
		dest.writeString(name);
		dest.writeString(hint);
		dest.writeInt(min);
		dest.writeInt(max);
		dest.writeInt(width);
		dest.writeInt(dfault);
		dest.writeString(format);
		// The options list is written last, so the Parcel constructor must also read it last.
		dest.writeTypedList(options);		
	}
}
