/*
 * Binds a cursor of device and group records to list rows of three kinds, chosen by the group_type
 * column: 1 and 2 are group headers, and any other value is a device row. newView inflates the
 * matching layout, and getItemViewType and getViewTypeCount let the list recycle each kind only
 * into rows of the same kind. bindView then fills the row's views from the current cursor row. For
 * a device row it also adds up the measured widths of the status icons it shows, and hides the
 * account text when that sum reaches the row's width.
 */
package ru.soltetix;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Every bind looks columns up by name, so the cursor must carry group_type, name, obj_count, _on
 * and off_30days, and for device rows every other column read below.
 */
public class NewDeviceAdapter extends CursorAdapter {
	/**
	 * Used only by newView to inflate the three row layouts.
	 */
	private LayoutInflater mInflater;
	private Context context;

	public NewDeviceAdapter(Context context, Cursor cursor) {
		// The third argument true asks CursorAdapter to requery automatically when the cursor's
		// data changes, so rows rebind without the caller swapping cursors.
		super(context, cursor, true);
		mInflater = LayoutInflater.from(context);
		this.context = context;
	}

    @Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Type 1 header: name, object count and the group background only, with no state icon.
		if (cursor.getInt(cursor.getColumnIndex("group_type")) == 1) {
			TextView tvname = (TextView) view.findViewById(R.id.ngditem_name);
			tvname.setText(cursor.getString(cursor.getColumnIndex("name")));
			view.setBackgroundColor(context.getResources().getColor(
					R.color.list_group));
			TextView tvcount = (TextView) view.findViewById(R.id.ngditem_count);
			tvcount.setText(String.valueOf(cursor.getInt(cursor
					.getColumnIndex("obj_count"))));
		} else {
			// Type 2 header: the same fields as type 1, plus a state lamp driven by _on and
			// off_30days.
			if (cursor.getInt(cursor.getColumnIndex("group_type")) == 2) {
				TextView tvname = (TextView) view
						.findViewById(R.id.ngditem_name);
				tvname.setText(cursor.getString(cursor.getColumnIndex("name")));
				view.setBackgroundColor(context.getResources().getColor(
						R.color.list_group));
				TextView tvcount = (TextView) view
						.findViewById(R.id.ngditem_count);
				tvcount.setText(String.valueOf(cursor.getInt(cursor
						.getColumnIndex("obj_count"))));
				String _on = cursor.getString(cursor.getColumnIndex("_on"));
				String _off = cursor.getString(cursor
						.getColumnIndex("off_30days"));
				// A null _on, or any value other than "1" or "0", shows white. "1" shows green.
				// "0" shows red when off_30days is "1", and yellow otherwise.
				if (_on != null) {
					if (_on.equals("1"))
						((ImageView) view
								.findViewById(R.id.ngdi_state_img))
								.setImageResource(R.drawable.green32);
					else if (_on.equals("0")) {
						if (_off.equals("1"))
							((ImageView) view
									.findViewById(R.id.ngdi_state_img))
									.setImageResource(R.drawable.red32);
						else
							((ImageView) view
									.findViewById(R.id.ngdi_state_img))
									.setImageResource(R.drawable.yellow32);
					} else
						((ImageView) view
								.findViewById(R.id.ngdi_state_img))
								.setImageResource(R.drawable.white32);

				} else
					((ImageView) view
							.findViewById(R.id.ngdi_state_img))
							.setImageResource(R.drawable.white32);

			} else {
				// total width of the status icons, used to decide whether the account info still fits
				int icon_width = 0;
				// Device row. The views below come from new_device_item, which newView inflates
				// for any group_type other than 1 or 2.
				TextView tvname = (TextView) view.findViewById(R.id.nditem_name);
                tvname.setText(cursor.getString(cursor.getColumnIndex("name")));
				ImageView iv = (ImageView) view.findViewById(R.id.nditem_title);
				TextView tvspeed = (TextView) view
						.findViewById(R.id.nditem_speed);
				TextView tvtime = (TextView) view.findViewById(R.id.nditem_time);
				ImageView iv_delegate_state = (ImageView) view
						.findViewById(R.id.nditem_delegate_state);
				ImageView iv_ownership = (ImageView) view
						.findViewById(R.id.nditem_ownership);
                // These icons are made visible again on every bind because the view may be
                // recycled from a row that hid them. The owner checks further down hide whichever
                // ones that row does not use.
                iv.setVisibility(View.VISIBLE);
                tvspeed.setVisibility(View.VISIBLE);
                tvtime.setVisibility(View.VISIBLE);
                iv_delegate_state.setVisibility(View.VISIBLE);
                iv_ownership.setVisibility(View.VISIBLE);
				// The model number chooses the title icon, how the GSM text is parsed and which
				// battery voltage thresholds apply.
				int _model = cursor.getInt(cursor.getColumnIndex("type"));
				// A type with no case here gets the layout default, not the recycled view's image.
				switch (_model) {
				case 1: {
					iv.setImageResource(R.drawable.ic_model_1);
					break;
				}
				case 2: {
					iv.setImageResource(R.drawable.ic_model_2);
					break;
				}
				case 9: {
					iv.setImageResource(R.drawable.ic_model_9);
					break;
				}
				case 10: {
					iv.setImageResource(R.drawable.ic_model_10);
					break;
				}
				case 11: {
					iv.setImageResource(R.drawable.ic_model_11);
					break;
				}
				case 12: {
					iv.setImageResource(R.drawable.ic_model_12);
					break;
				}
				case 13: {
					iv.setImageResource(R.drawable.ic_model_13);
					break;
				}
				case 14: {
					iv.setImageResource(R.drawable.ic_model_14);
					break;
				}
				case 15: {
					iv.setImageResource(R.drawable.ic_model_15);
					break;
				}
				case 16: {
					iv.setImageResource(R.drawable.ic_model_16);
					break;
				}
				case 17: {
					iv.setImageResource(R.drawable.ic_model_17);
					break;
				}
				case 18: {
					iv.setImageResource(R.drawable.ic_model_18);
					break;
				}
				case 19: {
					iv.setImageResource(R.drawable.ic_model_19);
					break;
				}
				case 20: {
					iv.setImageResource(R.drawable.ic_model_20);
					break;
				}
				case 21: {
					iv.setImageResource(R.drawable.ic_model_21);
					break;
				}
				case 22: {
					iv.setImageResource(R.drawable.ic_model_22);
					break;
				}
				case 23: {
					iv.setImageResource(R.drawable.ic_model_23);
					break;
				}
				case 24: {
					iv.setImageResource(R.drawable.ic_model_24);
					break;
				}
				case 25: {
					iv.setImageResource(R.drawable.ic_model_25);
					break;
				}
				case 26: {
					iv.setImageResource(R.drawable.ic_model_26);
					break;
				}
				// Types 3 to 8, and any other number without a case, show the same icon as type 1.
				default:
					iv.setImageResource(R.drawable.ic_model_1);
				}

				// 1------
				tvspeed.setText(cursor.getString(cursor.getColumnIndex("v")));
				// The speed text is shown as is. Either of the two no-data strings switches the
				// icon to no-data; otherwise a v_state above 1 shows the speedometer and 1 or less
				// shows parking.
				if (cursor.getString(cursor.getColumnIndex("v")).equals(
						context.getString(R.string.nodata))
						|| cursor.getString(cursor.getColumnIndex("v")).equals(
								context.getString(R.string.nodata_common))) {
					((ImageView) view.findViewById(R.id.nditem_speed_image))
							.setImageResource(R.drawable.nditem_nodata);
				} else {
					if (cursor.getInt(cursor.getColumnIndex("v_state")) > 1)
						((ImageView) view.findViewById(R.id.nditem_speed_image))
								.setImageResource(R.drawable.nditem_speedometer);
					else
						((ImageView) view.findViewById(R.id.nditem_speed_image))
								.setImageResource(R.drawable.nditem_parking);
				}
				// A timestamp whose text starts with "01.01.1970" is replaced by the ts_is_zero
				// string, so a zero time is never shown as a date.
				String ts = cursor.getString(cursor.getColumnIndex("ts"));
				if (ts.startsWith("01.01.1970"))
					ts = context.getString(R.string.ts_is_zero);
				tvtime.setText(ts);

				// 2------
				String _on = cursor.getString(cursor.getColumnIndex("_on"));
				// _on and off_30days are read here but only used at the end of the bind, for the
				// online lamp.
				String _off = cursor.getString(cursor
						.getColumnIndex("off_30days"));
				// 3-----
				int _owner = cursor.getInt(cursor.getColumnIndex("owner"));
				// The background is reset on every bind because a recycled view may still carry a
				// group row's color.
				view.setBackgroundColor(context.getResources().getColor(
						R.color.list_unknown));
				// Owner 0 shows only the delegate icon. Owner 1 with delegatecount above 0 shows
				// both icons; owner 1 with 0 or less shows only the ownership icon. Any other
				// owner value leaves both icons visible from the reset above and adds nothing to
				// icon_width.
				if (_owner == 0) {
					iv_delegate_state.setVisibility(View.VISIBLE);
					iv_ownership.setVisibility(View.GONE);
					// getMeasuredWidth returns the size from the last layout pass, so for a
					// recycled view it reflects the previous row. For a view that has never been
					// laid out it returns 0.
					icon_width = iv_delegate_state.getMeasuredWidth();
				} else if (_owner == 1
						&& cursor.getInt(cursor.getColumnIndex("delegatecount")) > 0) {
					iv_delegate_state.setVisibility(View.VISIBLE);
					iv_ownership.setVisibility(View.VISIBLE);
					icon_width = iv_delegate_state.getMeasuredWidth()
							+ iv_ownership.getMeasuredWidth();
				} else if (_owner == 1
						&& cursor.getInt(cursor.getColumnIndex("delegatecount")) <= 0) {
					iv_delegate_state.setVisibility(View.GONE);
					iv_ownership.setVisibility(View.VISIBLE);
					icon_width = iv_ownership.getMeasuredWidth();
				}

				// --------- 4 ------

				String gsm_level = cursor.getString(cursor.getColumnIndex("gsm"));
				// The GSM icon is made visible first. It is hidden again when the level is 0, when
				// the value is outside the table, or when parsing fails.
				view.findViewById(R.id.nditem_gsm_level).setVisibility(
						View.VISIBLE);

				int gsm_lev = 0;
				try {
					if (gsm_level != null) {
						if(!gsm_level.isEmpty()){
							// For models other than 13 and 20, the text is cut before "dB". For
							// example, "75 dB" becomes "75 ", then trims to "75", and 75 falls in
							// the 71 to 80 band, giving gsm_3. Text without "dB" makes substring
							// throw, and the catch hides the icon.
							if ((_model != 13) && (_model != 20))
								gsm_level = gsm_level.substring(0, gsm_level.indexOf("dB"));							
							gsm_level = gsm_level.trim();
							gsm_lev = Integer.valueOf(gsm_level);
							if ((_model != 13) && (_model != 20)) {
								// Level 0 hides the icon, though the chain below still sets gsm_5
								// on it. Lower numbers mean more bars: 60 or less gives gsm_5, and
								// above 95 gives gsm_1.
								if (gsm_lev == 0) {
									view.findViewById(R.id.nditem_gsm_level)
											.setVisibility(View.GONE);
								}
								if (gsm_lev <= 60)
									((ImageView) view
											.findViewById(R.id.nditem_gsm_level))
											.setImageResource(R.drawable.nditem_gsm_5);
								else if ((gsm_lev > 60) && (gsm_lev <= 70))
									((ImageView) view
											.findViewById(R.id.nditem_gsm_level))
											.setImageResource(R.drawable.nditem_gsm_4);
								else if ((gsm_lev > 70) && (gsm_lev <= 80))
									((ImageView) view
											.findViewById(R.id.nditem_gsm_level))
											.setImageResource(R.drawable.nditem_gsm_3);
								else if ((gsm_lev > 80) && (gsm_lev <= 95))
									((ImageView) view
											.findViewById(R.id.nditem_gsm_level))
											.setImageResource(R.drawable.nditem_gsm_2);
								else if (gsm_lev > 95) 
									((ImageView) view
											.findViewById(R.id.nditem_gsm_level))
											.setImageResource(R.drawable.nditem_gsm_1);									
							} else {
								// Models 13 and 20 send a plain step from 0 to 8. Steps 0 and 1
								// map to gsm_1, 2 and 3 to gsm_2, 4 to gsm_3, 5 to gsm_4 and 6 to
								// 8 to gsm_5. Any other number hides the icon.
								switch (gsm_lev) {
								  case 0:	{
								  	  ((ImageView) view.findViewById(R.id.nditem_gsm_level)).setImageResource(R.drawable.nditem_gsm_1);
								  	  break;
								  }
								  case 1: {
								  	  ((ImageView) view.findViewById(R.id.nditem_gsm_level)).setImageResource(R.drawable.nditem_gsm_1);
								  	  break;
								  }	
								  case 2:	{
								  	  ((ImageView) view.findViewById(R.id.nditem_gsm_level)).setImageResource(R.drawable.nditem_gsm_2);
								  	  break;
								  }
								  case 3:	{
								  	  ((ImageView) view.findViewById(R.id.nditem_gsm_level)).setImageResource(R.drawable.nditem_gsm_2);
								  	  break;
								  }
								  case 4:	{
								  	  ((ImageView) view.findViewById(R.id.nditem_gsm_level)).setImageResource(R.drawable.nditem_gsm_3);
								  	  break;
								  }
								  case 5:	{
								  	  ((ImageView) view.findViewById(R.id.nditem_gsm_level)).setImageResource(R.drawable.nditem_gsm_4);
								  	  break;
								  }								
								  case 6:	{
								  	  ((ImageView) view.findViewById(R.id.nditem_gsm_level)).setImageResource(R.drawable.nditem_gsm_5);
								  	  break;
								  }
								  case 7:	{
								  	  ((ImageView) view.findViewById(R.id.nditem_gsm_level)).setImageResource(R.drawable.nditem_gsm_5);
								  	  break;
								  }
								  case 8:	{
								  	  ((ImageView) view.findViewById(R.id.nditem_gsm_level)).setImageResource(R.drawable.nditem_gsm_5);
								  	  break;
								  }
								  default: view.findViewById(R.id.nditem_gsm_level).setVisibility(View.GONE);
								}	
							}
						}
					}
					// The icon's width is added even when it was hidden above. When the gsm text
					// is null or empty, parsing is skipped and the icon keeps the image it already
					// had.
					icon_width += view.findViewById(R.id.nditem_gsm_level)
							.getMeasuredWidth();
				} catch (Exception e) {					
					view.findViewById(R.id.nditem_gsm_level).setVisibility(
							View.GONE);
				}

				// --------- 5 -------
				((TextView) view.findViewById(R.id.nditem_sat_cnt)).setText(cursor.getString(cursor
						.getColumnIndex("sat")));
                // A satellite count of "0", or the no-data string, shows the red satellite icon.
                // The icon and count widths are always added to icon_width.
                String _sat = cursor.getString(cursor.getColumnIndex("sat"));
                if(_sat.equals("0") || _sat.equals(context.getString(R.string.nodata_common)))
                    ((ImageView) view.findViewById(R.id.nditem_sat)).setImageResource(R.drawable.nditem_satellite_red);
                else
                    ((ImageView) view.findViewById(R.id.nditem_sat)).setImageResource(R.drawable.nditem_satellite);

				icon_width += view.findViewById(R.id.nditem_sat)
						.getMeasuredWidth();
				icon_width += view.findViewById(R.id.nditem_sat_cnt)
						.getMeasuredWidth();

				// -------- 6 -------
				if (cursor.getInt(cursor.getColumnIndex("epwr_n")) != 0) {
					// The external power icon is shown only when epwr_n is nonzero, and only then
					// does its width count.
					view.findViewById(R.id.nditem_epwr).setVisibility(
							View.VISIBLE);
					icon_width += view.findViewById(R.id.nditem_epwr)
							.getMeasuredWidth();
				} else
					view.findViewById(R.id.nditem_epwr).setVisibility(
							View.GONE);

				// ------- 7 -------
				String ipwr = cursor
						.getString(cursor.getColumnIndex("ipwr"));
				// The battery icon is hidden first. It is shown only for non-empty, non-no-data
				// ipwr on models other than 1, 15 and 19. For those three models the level is
				// still worked out and its width added, but the icon stays hidden.
				view.findViewById(R.id.nditem_bat_level).setVisibility(
						View.GONE);
				if ((!ipwr.isEmpty()) && (!ipwr.equals(context.getString(R.string.nodata_common)))) {
					if ((_model != 19) && (_model != 1) && (_model != 15))
						view.findViewById(R.id.nditem_bat_level).setVisibility(
							View.VISIBLE);
				}
				int bat_lev = 0;
				try {
					// Non-numeric ipwr text, such as the no-data string, makes valueOf throw. The
					// catch at the end then hides the icon.
					double ipwr_p = Double.valueOf(ipwr.trim());
					// Models 13 and 20 use the 3.31 to 4.10 V scale, and model 17 uses strict
					// comparisons on the 5.21 to 5.95 V scale. Models 14, 21 to 24 and 26 use
					// version-based thresholds, and the remaining models are split at type 12.
					if ((_model != 13) && (_model != 20)) {
						if (_model != 17) {
							if((_model != 14) && (_model != 21) && (_model != 22) 
								&& (_model != 23) && (_model != 24) && (_model != 26)) {
								// Models 12 and above use the 4.01 to 4.95 V scale, and lower
								// models the 5.21 to 5.95 V scale. For example, model 12 at 4.70 V
								// is below 4.95 but at least 4.60, giving level 2. Model 5 at
								// exactly 5.95 V gets level 1, while model 17 at 5.95 V gets level
								// 2 because its test is strict.
								if(_model >= 12) {
									if (ipwr_p >= 4.95) {
										bat_lev = 1; 
									} else {
										if (ipwr_p >= 4.60) {
											bat_lev = 2;
										} else {
											if (ipwr_p >= 4.31) {
												bat_lev = 3;
											} else {
												if (ipwr_p >= 4.01) {
													bat_lev = 4;
												} else {
													bat_lev = 5;
												}
											}
										}
									}
								} else {
									if (ipwr_p >= 5.95) {
										bat_lev = 1; 
									} else {
										if (ipwr_p >= 5.70) {
											bat_lev = 2;
										} else {
											if (ipwr_p >= 5.51) {
												bat_lev = 3;
											} else {
												if (ipwr_p >= 5.21) {
													bat_lev = 4;
												} else {
													bat_lev = 5;
												}
											}
										}
									}									
								}
							} else {
								// battery thresholds depend on the firmware version
								double vbatlevel1 = 0., vbatlevel2 = 0., vbatlevel3 =0., vbatlevel4 = 0.;
								String version = cursor.getString(cursor.getColumnIndex("version"));
								// Worked example: version "8.3" at 4.50 V is not above 4.94 or
								// 4.59 but is above 4.29, giving level 3 (half). Any version
								// string outside both lists falls to the highest scale.
								if(version.equals("8.2") || version.equals("8.4") || version.equals("8.0")) {
									vbatlevel1 = 4.09;
									vbatlevel2 = 3.89;
									vbatlevel3 = 3.59;
									vbatlevel4 = 3.29;										
								} else if(version.equals("8.3") || version.equals("8.5") || version.equals("8.7")) {
									vbatlevel1 = 4.94;
									vbatlevel2 = 4.59;
									vbatlevel3 = 4.29;
									vbatlevel4 = 3.99;											
								} else {
									vbatlevel1 = 5.94;
									vbatlevel2 = 5.59;
									vbatlevel3 = 4.69;
									vbatlevel4 = 4.49;
								}
								if(ipwr_p > vbatlevel1)
									bat_lev = 1;
								else {
									if(ipwr_p > vbatlevel2)
										bat_lev = 2;
									else {
										if(ipwr_p > vbatlevel3)
											bat_lev = 3;
								  		else {
											if(ipwr_p > vbatlevel4)
												bat_lev = 4;
											else
												bat_lev = 5;
										}
									}
								}		
							}
						} else {
							if (ipwr_p > 5.95) {
								bat_lev = 1; 
							} else {
								if (ipwr_p > 5.70) {
									bat_lev = 2;
								} else {
									if (ipwr_p > 5.51) {
										bat_lev = 3;
									} else {
										if (ipwr_p > 5.21) {
											bat_lev = 4;
										} else {
											bat_lev = 5;
										}
									}
								}
							}
						}								
					} else {
						if (ipwr_p >= 4.10) {
							bat_lev = 1; 
						} else {
							if (ipwr_p >= 3.90) {
								bat_lev = 2;
							} else {
								if (ipwr_p >= 3.61) {
									bat_lev = 3;
								} else {
									if (ipwr_p >= 3.31) {
										bat_lev = 4;
									} else {
										bat_lev = 5;
									}
								}
							}
						}							
					}
					// Every branch above assigns a level from 1 to 5, which maps from the full
					// battery image down to the empty one.
					switch (bat_lev) {
					case 1:		
						((ImageView) view.findViewById(R.id.nditem_bat_level)).setImageResource(R.drawable.nditem_battery_full);
						break;
					case 2:
						((ImageView) view.findViewById(R.id.nditem_bat_level)).setImageResource(R.drawable.nditem_battery_three_quarters);
						break;
					case 3:
						((ImageView) view.findViewById(R.id.nditem_bat_level)).setImageResource(R.drawable.nditem_battery_half);
						break;
					case 4:
						((ImageView) view.findViewById(R.id.nditem_bat_level)).setImageResource(R.drawable.nditem_battery_quarter);
						break;
					case 5:
						((ImageView) view.findViewById(R.id.nditem_bat_level)).setImageResource(R.drawable.nditem_battery_empty);
						break;
					default:break;
					}					
					icon_width += view.findViewById(R.id.nditem_bat_level)
					.getMeasuredWidth();
				} catch (Exception e) {
					view.findViewById(R.id.nditem_bat_level).setVisibility(
							View.GONE);
				}
				
				// -------- 8 ------
				view.findViewById(R.id.nditem_temp_text).setVisibility(
						View.GONE);
				// Both temperature views are hidden first and shown only when tmp is non-empty and
				// is not the no-data string.
				view.findViewById(R.id.nditem_temp).setVisibility(View.GONE);
				if (!cursor.getString(cursor.getColumnIndex("tmp")).isEmpty()
						&& (!cursor.getString(cursor.getColumnIndex("tmp"))
								.equals(context
										.getString(R.string.nodata_common)))) {
					view.findViewById(R.id.nditem_temp_text).setVisibility(
							View.VISIBLE);
					view.findViewById(R.id.nditem_temp).setVisibility(
							View.VISIBLE);
					((TextView) view.findViewById(R.id.nditem_temp_text))
							.setText(cursor.getString(cursor
									.getColumnIndex("tmp"))
									+ " "
									+ context.getString(R.string.cels));
					int temp_i = 0;
					String temp = cursor.getString(
							cursor.getColumnIndex("tmp")).trim();
					try {
						// Only whole numbers parse. Text like "21.5" throws and falls back to the
						// black thermometer. Below -20 shows blue, above 40 shows green, and -20
						// to 40 shows black; for example, -25 gives blue.
						temp_i = Integer.parseInt(temp);
						if (temp_i < -20)
							((ImageView) view.findViewById(R.id.nditem_temp))
									.setImageResource(R.drawable.nditem_thermometer_blue);
						else {
							if (temp_i > 40)
								((ImageView) view
										.findViewById(R.id.nditem_temp))
										.setImageResource(R.drawable.nditem_thermometer_green);
							else
								((ImageView) view
										.findViewById(R.id.nditem_temp))
										.setImageResource(R.drawable.nditem_thermometer_black);
						}
					} catch (Exception e) {
						((ImageView) view.findViewById(R.id.nditem_temp))
								.setImageResource(R.drawable.nditem_thermometer_black);
					}

					// The temperature widths count only when the temperature is shown, unlike the
					// GSM and battery icons.
					icon_width += view.findViewById(R.id.nditem_temp)
							.getMeasuredWidth();
					icon_width += view.findViewById(R.id.nditem_temp_text)
							.getMeasuredWidth();
				}

				// ------ 9 -----
				if (cursor.getInt(cursor.getColumnIndex("panic_n")) != 2)
					view.findViewById(R.id.nditem_panic)
							.setVisibility(View.GONE);
				else {
					// The panic icon is shown only when panic_n is exactly 2; any other value
					// hides it.
					view.findViewById(R.id.nditem_panic).setVisibility(
							View.VISIBLE);
					icon_width += view.findViewById(R.id.nditem_panic)
							.getMeasuredWidth();
				}

				// ------ 10 -----
				if (cursor.getInt(cursor.getColumnIndex("alarm_n")) != 2)
					view.findViewById(R.id.nditem_alert)
							.setVisibility(View.GONE);
				else {
					// The alert icon follows the same rule as panic, using alarm_n equal to 2.
					view.findViewById(R.id.nditem_alert).setVisibility(
							View.VISIBLE);
					icon_width += view.findViewById(R.id.nditem_alert)
							.getMeasuredWidth();
				}
				// ------------- 12 -----

				view.findViewById(R.id.nditem_account).setVisibility(
						View.GONE);
				// The account views are hidden first and shown only for types 12 and above. The
				// branches below hide them again when there is nothing to show.
				view.findViewById(R.id.nditem_account_text).setVisibility(
						View.GONE);

				// _mod re-reads the same type column as _model.
				int _mod = cursor.getInt(cursor.getColumnIndex("type"));
				if (_mod >= 12) {
					view.findViewById(R.id.nditem_account).setVisibility(
							View.VISIBLE);
					view.findViewById(R.id.nditem_account_text).setVisibility(
							View.VISIBLE);
					// For types 12 and 18, a device_limit_edit of "1" shows textinfopak alone. A
					// value of "0" shows "textinfo / textinfopak" when textinfopak is present, for
					// example "120 / 30", and otherwise shows textinfo alone. Any other
					// device_limit_edit value leaves the views visible with their previous text
					// and adds no width.
					if ((_mod == 12) || (_mod ==18)) {
						if (cursor.getString(
								cursor.getColumnIndex("device_limit_edit"))
								.equals("1")) {
							if ((cursor.getString(
									cursor.getColumnIndex("textinfopak"))
									.equals(""))
									|| (cursor
											.getString(
													cursor.getColumnIndex("textinfopak"))
											.equals(context
													.getString(R.string.nodata)))) {
								view.findViewById(R.id.nditem_account)
										.setVisibility(View.GONE);
								view.findViewById(R.id.nditem_account_text)
										.setVisibility(View.GONE);
							} else {
								((TextView) view
										.findViewById(R.id.nditem_account_text))
										.setText(cursor.getString(cursor
												.getColumnIndex("textinfopak")));
								icon_width += view
										.findViewById(
												R.id.nditem_account_text)
										.getMeasuredWidth();
								icon_width += view.findViewById(R.id.nditem_account)
										.getMeasuredWidth();
							}
						} else {
							if (cursor.getString(
									cursor.getColumnIndex("device_limit_edit"))
									.equals("0")) {
								if (!cursor.getString(cursor.getColumnIndex("textinfopak")).equals("")
										&& (!cursor.getString(
												cursor.getColumnIndex("textinfopak"))
												.equals(context
														.getString(R.string.nodata)))) {
									((TextView) view
											.findViewById(R.id.nditem_account_text))
											.setText(cursor.getString(cursor.getColumnIndex("textinfo"))
													+ " / "
													+ cursor.getString(cursor.getColumnIndex("textinfopak")));
									icon_width += view.findViewById(R.id.nditem_account_text).getMeasuredWidth();
									icon_width += view.findViewById(R.id.nditem_account).getMeasuredWidth();
								} else {
									if ((cursor.getString(
											cursor.getColumnIndex("textinfo"))
											.equals(""))
											|| (cursor
													.getString(
															cursor.getColumnIndex("textinfo"))
													.equals(context
															.getString(R.string.nodata)))) {
										view.findViewById(R.id.nditem_account)
												.setVisibility(View.GONE);
										view.findViewById(
												R.id.nditem_account_text)
												.setVisibility(View.GONE);
									} else {
										((TextView) view
												.findViewById(R.id.nditem_account_text))
												.setText(cursor.getString(cursor
														.getColumnIndex("textinfo")));
										icon_width += view
												.findViewById(
														R.id.nditem_account_text)
												.getMeasuredWidth();
										icon_width += view
												.findViewById(R.id.nditem_account)
												.getMeasuredWidth();
									}
								}
							}
						}
					} else {

						// For other types of 12 and above, device_limit_edit "1" hides the account
						// views. "0" shows textinfo when it is present; any other value leaves the
						// views as set above.
						if (cursor.getString(
								cursor.getColumnIndex("device_limit_edit"))
								.equals("1")) {
							view.findViewById(R.id.nditem_account)
									.setVisibility(View.GONE);
							view.findViewById(R.id.nditem_account_text)
									.setVisibility(View.GONE);
						} else {
							if (cursor.getString(
									cursor.getColumnIndex("device_limit_edit"))
									.equals("0")) {
								if ((cursor.getString(
										cursor.getColumnIndex("textinfo"))
										.equals(""))
										|| (cursor
												.getString(
														cursor.getColumnIndex("textinfo"))
												.equals(context
														.getString(R.string.nodata)))) {
									view.findViewById(R.id.nditem_account)
											.setVisibility(View.GONE);
									view.findViewById(R.id.nditem_account_text)
											.setVisibility(View.GONE);
								} else {
									((TextView) view
											.findViewById(R.id.nditem_account_text))
											.setText(cursor.getString(cursor
													.getColumnIndex("textinfo")));
									icon_width += view
											.findViewById(
													R.id.nditem_account_text)
											.getMeasuredWidth();
									icon_width += view.findViewById(R.id.nditem_account)
											.getMeasuredWidth();
								}
							}
						}
					}

				}

				// Because measured widths come from the last layout pass, a row that has never
				// been laid out compares 0 with 0 and hides the account views. For example, row
				// width 480 with icons summing to 500 also hides them.
				if (view.getMeasuredWidth() <= icon_width) {
					view.findViewById(R.id.nditem_account).setVisibility(
							View.GONE);
					view.findViewById(R.id.nditem_account_text).setVisibility(
							View.GONE);
				}

				// Same lamp mapping as the type 2 header: "1" is green, "0" is red or yellow by
				// off_30days, and anything else is white.
				if (_on.equals("1"))
					((ImageView) view.findViewById(R.id.nditem_onimg))
							.setImageResource(R.drawable.green32);
				else if (_on.equals("0")) {
					if (_off.equals("1"))
						((ImageView) view.findViewById(R.id.nditem_onimg))
								.setImageResource(R.drawable.red32);
					else
						((ImageView) view.findViewById(R.id.nditem_onimg))
								.setImageResource(R.drawable.yellow32);
				} else
					((ImageView) view.findViewById(R.id.nditem_onimg))
							.setImageResource(R.drawable.white32);
			}
		}
	}

    @Override
	public int getItemViewType(int position) {
		// getItem moves the adapter's cursor to the given position and returns it.
		Cursor c = (Cursor) getItem(position);
		// Returns 0 for group_type 1, 1 for group_type 2 and 2 otherwise, with a null cursor
		// treated as 0. Each value must stay below getViewTypeCount.
		if (c != null) {
			if (c.getInt(c.getColumnIndex("group_type")) == 1)
				return 0;
			else {
				if (c.getInt(c.getColumnIndex("group_type")) == 2)
					return 1;
				else
					return 2;
			}
		} else
			return 0;
	}

    @Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v;
		// The layout choice must agree with getItemViewType, so a recycled view always has the ids
		// that bindView looks up for that group_type. attachToRoot is false because the list
		// attaches the row itself.
		if (cursor.getInt(cursor.getColumnIndex("group_type")) == 1)
			v = mInflater.inflate(R.layout.new_group1device_item, parent, false);
		else {
			if (cursor.getInt(cursor.getColumnIndex("group_type")) == 2)
				v = mInflater.inflate(R.layout.new_groupdevice_item, parent,
						false);
			else
				v = mInflater.inflate(R.layout.new_device_item, parent, false);
		}
		return v;
	}

    @Override
	public int getViewTypeCount() {
		// Three view types, one for each layout that newView can inflate.
		return 3;
	}
}
