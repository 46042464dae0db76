package com.calretro.busquery.prepareData;

import java.util.ArrayList;
import java.util.concurrent.Callable;

class ListLoaderTask implements Callable {
    final WdcDownloader owner;
    String key;

    public ListLoaderTask(WdcDownloader downloader, String arg) {
        owner = downloader;
        key = arg;
    }

    public ArrayList loadList() {
        ArrayList arraylist = new ArrayList();
        // The owner fills this new list in place; callers receive whatever it added, possibly
        // nothing.
        owner.fetchBusPositionsByRoute(key, arraylist);
        return arraylist;
    }

    @Override
    public Object call() {
        return loadList();
    }
}
