package com.calretro.busquery.prepareData;

// "HH:mm" arithmetic for the interpolated arrival times
class UtilHelper {
    // hhmm plus min minutes (min may be negative), wrapped around midnight
    static String addTime(String hhmm, int min) {
        int total = BusScheduleParser.parseMinutes(hhmm) + min;
        // Double modulo keeps negatives in range: 00:10 minus 20 gives -10, then 1430, so 23:50.
        total = ((total % (24 * 60)) + 24 * 60) % (24 * 60);
        return String.format("%02d:%02d", total / 60, total % 60);
    }

    // minutes from time1 to time2
    static int timeDifference(String time1, String time2) {
        return BusScheduleParser.minutesBetween(time1, time2);
    }
}
