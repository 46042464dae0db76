package com.calretro.busquery.prepareData;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Runs one query and records how long it took in BusDataClient.threadTimes at its slot.
 */
class TimedQueryTask implements Callable {
    String cityCode, routeName, direction, stopName, sequence, keyword, extra1, extra2, extra3;
    boolean flag;
    int slot, type;
    ArrayList coordinates, stopIds;
    
    public TimedQueryTask(String cityCode, String routeName, String direction, String stopName, int type, ArrayList coordinates, ArrayList stopIds, 
        String keyword, String sequence, boolean flag, String extra1, String extra2, String extra3, int slot) {
        
        this.cityCode = cityCode;
        this.routeName = routeName;
        this.direction = direction;
        this.stopName = stopName;
        this.type = type;
        this.stopIds = stopIds;
        this.coordinates = coordinates;
        this.keyword = keyword;
        this.sequence = sequence;
        this.flag = flag;
        this.extra1 = extra1;
        this.extra2 = extra2;
        this.extra3 = extra3;
        this.slot = slot;
    }
    
    public JSONObject runTimed() {
        JSONObject result = null;
        try {
            long startTime = System.currentTimeMillis();
            result = BusDataClient.fetchDownloadParameters(cityCode, routeName, direction, stopName, type, coordinates, stopIds, 
                keyword, sequence, flag, extra1, extra2, extra3);
            
            long endTime = System.currentTimeMillis();
            int elapsed = (int) (endTime - startTime);
            // Elapsed wall-clock milliseconds, recorded only when the query returns normally. Give
            // each concurrent task its own slot so that tasks don't overwrite each other's times.
            // A slot out of range throws here, and the catch then hides it while result is still
            // returned.
            BusDataClient.threadTimes[slot] = elapsed;
        } catch (Throwable e) {
        }
        return result;
    }
    
    @Override
    public Object call() {
        return runTimed();
    }
}
