package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.StopInfo;

public class CarInfo {
    public String seq;
    /**
     * Fields are public and mutable; callers update them after construction.
     */
    public String direction;
    public String stopName;
    public String arrivalName;
    public int color;
    public String travelTimeMin;
    public StopInfo stopInfo;
    public boolean bShowFirstDept;
    public boolean bHasAlarm = false;

    public CarInfo(String seq, String direction, String stopName, String arrivalName, int color, StopInfo stopInfo) {
        this.seq = seq;
        this.direction = direction;
        this.stopName = stopName;
        this.arrivalName = arrivalName;
        this.color = color;
        // "-" shows until a travel time is known.
        this.travelTimeMin = "-";
        this.stopInfo = stopInfo;
        // Starts false; both display flags are off until a caller sets them.
        this.bShowFirstDept = false;
    }
}
