package com.calretro.busquery.prepareData;

import java.util.ArrayList;

class TripSchedule {
    int sequence;
    String tripId;
    ArrayList times;
    ArrayList platforms;

    /**
     * The lists are stored by reference, so later changes by the caller show through.
     */
    TripSchedule(int sequence, String tripId, ArrayList times, ArrayList platforms) {
        this.sequence = sequence;
        this.tripId = tripId;
        this.times = times;
        this.platforms = platforms;
    }
}
