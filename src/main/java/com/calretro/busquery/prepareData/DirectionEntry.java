package com.calretro.busquery.prepareData;

import java.util.ArrayList;

/**
 * A direction title with its stops; the list is held as given, not copied.
 */
class DirectionEntry {
    final PredictionClient owner;
    String title;
    ArrayList<StopEntry> stops;

    DirectionEntry(PredictionClient owner, String title, ArrayList<StopEntry> stops) {
        this.owner = owner;
        this.title = title;
        this.stops = stops;
    }
}
