package com.calretro.busquery.prepareData;

import java.util.concurrent.Callable;

import org.json.JSONArray;

/**
 * Lets CacheLoader.loadJsonArray run on an executor; the Future yields a JSONArray.
 */
class JsonLoadTask implements Callable {
    String key;
    
    public JsonLoadTask(String key) {
        this.key = key;
    }
    
    public JSONArray loadJson() {
        return CacheLoader.loadJsonArray(key);
    }
    
    @Override
    public Object call() {
        return loadJson();
    }
}
