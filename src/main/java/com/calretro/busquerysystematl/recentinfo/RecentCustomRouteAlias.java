package com.calretro.busquerysystematl.recentinfo;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystematl.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class RecentCustomRouteAlias {
    public static String recentQueryFile = Config.rootPath + "/recentCustomRouteAlias.txt";

    public static class RouteAlias {
        public String routeId;
        public String alias;

        public RouteAlias(String routeId, String alias) {
            this.routeId = routeId;
            this.alias = alias;
        }
    }

    public static void resetfile() {
        recentQueryFile = Config.rootPath + "/recentCustomRouteAlias.txt";
    }

    public static ArrayList<RouteAlias> recentRouteAlias = new ArrayList<>();
    public static HashMap<String, String> recentRouteAliasMap = new HashMap<>();

    /**
     * Refills the shared static list and map in place and returns that same list, so editing the
     * result edits the cache. Lines that don't split into exactly two parts are skipped. Split
     * drops trailing empty fields, so "r1@@@" is skipped. With duplicate ids the map keeps the
     * last one.
     */
    public static ArrayList<RouteAlias> readRouteAlias() {
        try {
            String[] routes = FileUtil.readLine(recentQueryFile);
            recentRouteAlias.clear();
            recentRouteAliasMap.clear();
            if (routes != null) {
                for (int loop = 0; loop < routes.length; loop++) {
                    String[] queryinfo = routes[loop].split("@@@");
                    if (queryinfo.length == 2) {
                        recentRouteAlias.add(new RouteAlias(queryinfo[0], queryinfo[1]));
                        recentRouteAliasMap.put(queryinfo[0], queryinfo[1]);
                    }
                }
            }
        } catch (Exception ex) {

        }
        return recentRouteAlias;
    }

    public static void writeRecentRouteAlias(ArrayList<RouteAlias> info) {
        try {
            String[] file = new String[info.size()];
            for (int loop = 0; loop < info.size(); loop++) {
                file[loop] = info.get(loop).routeId + "@@@" + info.get(loop).alias;
            }
            FileUtil.writeLine(recentQueryFile, file);
        } catch (Exception ex) {

        }
    }

    public static void removeRouteAlias(String info) {
        try {
            // This removes from the cached list itself. The map keeps the alias until the next
            // read.
            ArrayList<RouteAlias> currentRouteAlias = readRouteAlias();
            // 將重複的路線刪除
            for (int i = 0; i < currentRouteAlias.size(); i++) {
                if (currentRouteAlias.get(i).routeId.equals(info)) {
                    // Only the first matching entry is removed.
                    currentRouteAlias.remove(i);
                    break;
                }
            }


            writeRecentRouteAlias(currentRouteAlias);
        } catch (Exception ex) {

        }
    }

    public static void addRouteAlias(String routeId, String info) {
        ArrayList<RouteAlias> currentRouteAlias = readRouteAlias();
        // 將重複的路線刪除
        for (int i = 0; i < currentRouteAlias.size(); i++) {
            if (currentRouteAlias.get(i).routeId.equals(routeId)) {
                currentRouteAlias.remove(i);
                break;
            }
        }

        // 將新路線加入最前端
        currentRouteAlias.add(0, new RouteAlias(routeId, info));

        // Putting the route at index 0 keeps the file newest first. The map isn't updated here, so
        // getRouteAlias sees the new alias only after readRouteAlias runs again.
        writeRecentRouteAlias(currentRouteAlias);
    }

    public static String getRouteAlias(String routeId) {
        try {
            return recentRouteAliasMap.get(routeId);
        } catch (Exception ex) {
            return null;
        }
    }

    // 刪除設定檔
    public static void deleteSettingFile() {
        try {
            File list = new File(recentQueryFile);
            if (list.exists()) {
                list.delete();
            }
        } catch (Exception ex) {

        }
    }



    /**
     * Uses the loaded alias when there is one, otherwise the name from ReadBusInfoDB.
     */
    public static String routeName(String routeId) {
        try {
            String routeName = getRouteAlias(routeId);
            if (routeName != null) {
                return routeName;
            }
        } catch (Exception ignored) {

        }
        return ReadBusInfoDB.getRouteName(routeId);
    }
}
