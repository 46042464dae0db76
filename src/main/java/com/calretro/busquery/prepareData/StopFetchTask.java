package com.calretro.busquery.prepareData;

import java.util.concurrent.Callable;

class StopFetchTask implements Callable {
    final BusDataPreparer owner;
    String stop;

    StopFetchTask(BusDataPreparer owner, String stop) {
        this.owner = owner;
        this.stop = stop;
    }

    @Override
    public Object call() {
        // The Future carries fetchServiceAlerts' result for this one stop, unchanged.
        return owner.fetchServiceAlerts(stop);
    }
}
