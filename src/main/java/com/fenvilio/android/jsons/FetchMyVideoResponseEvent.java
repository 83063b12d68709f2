/*
 * Holds one event's id, poster, description, money, end value and won flag, with a getter for
 * each. All fields are boxed types, so every getter can return null when a value was never set.
 */
package com.fenvilio.android.jsons;

public class FetchMyVideoResponseEvent {
    public String eid;
    public String poster;
    public String description;
    /**
     * A Float rather than a float, so unboxing it into a primitive throws NullPointerException
     * when it is null.
     */
    public Float money;
    public Integer end;
    public Boolean won;

    public String getEid() {
        return eid;
    }

    public String getPoster() {
        return poster;
    }

    public String getDescription() {
        return description;
    }

    public Float getMoney() {
        return money;

    }

    public Integer getEnd() {
        return end;
    }

    public Boolean getWon() {
        return won;
    }
}
