package com.calretro.busquery.prepareData;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Lets CacheLoader.loadList run on an executor; the Future yields an ArrayList.
 */
class ListLoadTask implements Callable {
    String key;
    
    public ListLoadTask(String key) {
        this.key = key;
    }
    
    public ArrayList loadList() {
        return CacheLoader.loadList(key);
    }
    
    @Override
    public Object call() {
        return loadList();
    }
}
