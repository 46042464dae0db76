package com.calretro.busquery.prepareData;

import java.util.Comparator;

// "sequence@@stopName", by the GTFS stop_sequence (not zero-padded), ascending
class StopSequenceComparator3 implements Comparator {
    public int compareSequences(String arg0, String arg1) {
        // Parsed as int so "10@@A" follows "9@@B"; a non-numeric prefix throws
        // NumberFormatException.
        int seq0 = Integer.parseInt(arg0.split("@@")[0]);
        int seq1 = Integer.parseInt(arg1.split("@@")[0]);
        if (seq0 > seq1) return 1;
        if (seq0 < seq1) return -1;
        return 0;
    }

    @Override
    public int compare(Object arg0, Object arg1) {
        return compareSequences((String) arg0, (String) arg1);
    }
}
