/*
 * Serializable message node with two timestamps, text, a level and coordinates, plus child message
 * and location lists that stay null until assigned.
 */
package ru.soltetix.DB;

import java.io.Serializable;
import java.util.ArrayList;

public class Hmessage implements Serializable {
    public String d_ts = "";
    public String s_ts = "";
    public String hmes = "";
    public int lvl = 0;
    public double lat = 0.0;
    public double lon = 0.0;
    public ArrayList<Hmessage> messages = null;
    public ArrayList<Hlocation> locations = null;
    public Hmessage() {
    }
}
