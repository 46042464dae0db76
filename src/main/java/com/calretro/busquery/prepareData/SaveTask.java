package com.calretro.busquery.prepareData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * Returns true whenever CacheLoader.save returns normally. A failure reaches the Future only as an
 * exception from call().
 */
class SaveTask implements Callable {
    String name;
    String path;
    ArrayList list;
    HashMap map;
    boolean flag;
    
    public SaveTask(String name, String path, ArrayList list, HashMap map, boolean flag) {
        this.name = name;
        this.path = path;
        this.list = list;
        this.map = map;
        this.flag = flag;
    }
    
    public Boolean save() {
        CacheLoader.save(name, path, list, map, flag);
        return true;
    }
    
    @Override
    public Object call() {
        return save();
    }
}
