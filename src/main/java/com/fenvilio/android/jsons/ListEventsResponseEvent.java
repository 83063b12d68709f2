package com.fenvilio.android.jsons;

/**
 * Holds one event: id, poster, description, money, start and end values, a posted flag and a voted
 * string. Only money is a primitive; every other getter can return null.
 */
public class ListEventsResponseEvent {
    public String eid;
    public String poster;
    public String description;
    /**
     * Primitive double, so getMoney returns 0.0 rather than null when the value was never set.
     */
    public double money;
    public Integer end;
    public Integer start;
    public Boolean posted;
    public String voted;

    public Integer getEnd() {
        return end;
    }

    public String getDescription() {
        return description;
    }

    public double getMoney() {
        return money;
    }

    public Integer getStart() {
        return start;
    }

    public String getEid() {
        return eid;
    }

    public String getPoster() {
        return poster;
    }

    public Boolean getPosted() {
        return posted;
    }

    public String getVoted() {
        return voted;
    }


}
