/*
 * Wraps a list of RankResponseSponsor entries and a boxed self value that may be null.
 */
package com.fenvilio.android.jsons;

import java.util.List;

public class RankResponseJson {
    public List<RankResponseSponsor> sponsors;
    public Integer self;

    public List<RankResponseSponsor> getSponsors() {
        return sponsors;
    }

    public Integer getSelf() {
        return self;
    }
}
