package com.calretro.busquerysystematl.traininfo;

/**
 * One logged trip. The log adapter expects date as "YYYY-MM-DD".
 */
public class HistoryLogInfo {
    public TrainStation trainStation;
    public String date;
    public HistoryLogInfo(TrainStation trn, String d){
        trainStation = trn;
        date = d;
    }
}
