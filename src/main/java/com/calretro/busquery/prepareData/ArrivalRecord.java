package com.calretro.busquery.prepareData;

/**
 * One arrival at a stop; seqNo and timeLeft are the sort keys of ArrivalComparator3, and
 * nextVehicles stays null until set.
 */
class ArrivalRecord {
    String stopLocationId;
    int timeLeft;
    String arrivalTime;
    String vehicleId;
    String info;
    int seqNo;
    String nextVehicles = null;

    ArrivalRecord(String stopLocationId, int timeLeft, String arrivalTime, String vehicleId, String info, int seqNo) {
        this.stopLocationId = stopLocationId;
        this.timeLeft = timeLeft;
        this.arrivalTime = arrivalTime;
        this.vehicleId = vehicleId;
        this.info = info;
        this.seqNo = seqNo;
    }
}
