/*
 * Mutable link record; id starts at -1, limited at 1, strings empty.
 */
package ru.soltetix.DB;

public class FriendLink {
    public int id = -1;
    public String url = "";
    public String name = "";
    public int state = 0;
    public String expireDate = "";
    public int limited = 1;
}
