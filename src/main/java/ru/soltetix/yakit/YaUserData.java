/*
 * Plain data for one map user keyed by id. The constructor sets every string to empty rather than
 * null, sets state to 0 and leaves the balloon hidden.
 */
package ru.soltetix.yakit;

public class YaUserData{
    public long id;

    public int state;
    public String stateText;
    public String timeoff;


    public String name;
    public String place;
    public String groupName;
    public String balloontext;

    public boolean balloonVisible;

    public YaUserData(long sID) {
        id = sID;
        name = "";
        state = 0;
        stateText = "";
        timeoff = "";
        balloontext = "";
        place = "";
        groupName = "";
        balloonVisible = false;
    }
}
