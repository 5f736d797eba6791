/*
 * Serializable position record; lat, lon and radius default to -1, dtime to empty.
 */
package ru.soltetix.DB;

import java.io.Serializable;

public class Hlocation implements Serializable {
    public double lat = -1.0;
    public double lon = -1.0;
    public boolean gps = false;
    public int radius = -1;
    public String dtime = "";
}
