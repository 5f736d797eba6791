/*
 * Holds one track point: coordinates as text, an integer v, and t and stop as text.
 */
package ru.soltetix.DB;

public class TrackPoint {
	public String lat;
	public String lng;
	public int v;
	public String t;
	public String stop;
	public TrackPoint ()
	{
		lat="";
		lng="";		
		v=-1;
		t="";
		stop = "";
	}
	public TrackPoint (String _lat, String _lng)
	{
		lat=_lat;
		lng=_lng;
	}
}
