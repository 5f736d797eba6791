/*
 * Supplies the rows of a device list or spinner from a list of NewDevice objects. getView and
 * getDropDownView bind the same way: they reuse or inflate simple_device_name and put the device's
 * devname into sdn_tv1.
 */
package ru.soltetix;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ru.soltetix.DB.NewDevice;

public class DeviceArrayAdapter extends ArrayAdapter {
	/**
	 * The same list is passed to super, so positions and counts match the base adapter's.
	 */
	private ArrayList<NewDevice> devices;
	LayoutInflater inflater;

	public DeviceArrayAdapter(Context context, ArrayList<NewDevice> objects) {
		super(context, R.layout.simple_device_name, R.id.sdn_tv1, objects);
		this.devices = objects;
		// The cast requires the context to be an Activity; any other Context throws
		// ClassCastException.
		inflater = ((Activity)context).getLayoutInflater();
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent){
		View row = convertView;
		// Reuses a recycled row when one is offered and inflates a new one only otherwise.
		if (row == null){
			row = inflater.inflate(R.layout.simple_device_name, parent, false);
		}
		NewDevice device = devices.get(position);
		// For a null entry the row is returned unchanged, so a recycled row keeps its previous
		// text.
		if (device!=null){
			TextView tv1 = row.findViewById(R.id.sdn_tv1);
			tv1.setText(device.devname);

		}
		return row;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		View row = convertView;
		if (row == null){
			row = inflater.inflate(R.layout.simple_device_name,parent,false);
		}
		NewDevice device = devices.get(position);
		if(device!=null){
			TextView tv1 = row.findViewById(R.id.sdn_tv1);
			tv1.setText(device.devname);
		}
		return row;
	}

}
