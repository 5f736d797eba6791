/*
 * Plain mutable holder for one device's position (lat, lng, lbs_radius), name, several text status
 * fields and integer group, icon, azimuth and state codes; every field starts at zero or empty.
 */
package ru.soltetix.DB;

public class DeviceForMap {
    public long id = 0;
    public double lat = 0.0;
    public double lng = 0.0;
    public double lbs_radius = 0.0;
    public String name = "";
    public String on = "";
    public String off_30days = "";
    public String timeoff = "";
    public String gps = "";
    public String ts = "";
    public String v = "";
    public int group_type = 0;
    public int icon_color = 0;
    public int icon_type = 0;
    public int azimuth = 0;
    public int v_state = 0;
}
