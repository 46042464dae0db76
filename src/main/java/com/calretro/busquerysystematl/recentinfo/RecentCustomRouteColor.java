package com.calretro.busquerysystematl.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystematl.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class RecentCustomRouteColor {
    public static String recentQueryFile = Config.rootPath + "/recentCustomRouteColor.txt";
    public static class RouteColor {
        public String routeId;
        public int textColor;
        public int backgroundColor;
        public RouteColor(String routeId, int textColor, int backgroundColor) {
            this.routeId = routeId;
            this.textColor = textColor;
            this.backgroundColor = backgroundColor;
        }
    }

    public static void resetfile() {
        recentQueryFile = Config.rootPath + "/recentCustomRouteColor.txt";
    }

    public static ArrayList<RouteColor> recentRouteColor = new ArrayList<>();
    public static HashMap<String, String> recentRouteColorMap = new HashMap<>();

    /**
     * Refills the shared static list and map in place and returns that same list. A line that
     * throws ends the whole read, and lines after it are not loaded.
     */
    public static ArrayList<RouteColor> readRouteColor() {
        try {
            String[] routes = FileUtil.readLine(recentQueryFile);
            recentRouteColor.clear();
            recentRouteColorMap.clear();
            if (routes != null) {
                for (int loop = 0; loop < routes.length; loop++) {
                    // parseInt, 若資料有問題，會跳到catch
                    String[] queryinfo = routes[loop].split("@@");
                    if (queryinfo.length == 3) {
                        int textColor = Integer.parseInt(queryinfo[1]);
                        int backgroundColor = Integer.parseInt(queryinfo[2]);
                        recentRouteColor.add(new RouteColor(queryinfo[0], textColor, backgroundColor));
                    }
                    // This runs for every line, even one without three fields. With fewer than
                    // three fields the indexing throws and ends the read.
                    recentRouteColorMap.put(queryinfo[0], queryinfo[1] + "@@" + queryinfo[2]);
                }
            }
        } catch (Exception ex) {

        }
        return recentRouteColor;
    }

    public static void writeRecentRouteColor(ArrayList<RouteColor> info) {
        try {
            String[] file = new String[info.size()];
            for (int loop = 0; loop < info.size(); loop++) {
                file[loop] = info.get(loop).routeId + "@@" + info.get(loop).textColor + "@@" + info.get(loop).backgroundColor;
            }
            FileUtil.writeLine(recentQueryFile, file);
        } catch (Exception ex) {

        }
    }

    public static void removeRouteColor(String info) {
        try {
            ArrayList<RouteColor> currentRouteColor = readRouteColor();
            // 將重複的路線刪除
            for (int i = 0; i < currentRouteColor.size(); i++) {
                if (currentRouteColor.get(i).routeId.equals(info)) {
                    currentRouteColor.remove(i);
                    break;
                }
            }


            writeRecentRouteColor(currentRouteColor);
        } catch (Exception ex) {

        }
    }

    public static void addRouteColor(String routeId, int textColor, int backgroundColor) {
        ArrayList<RouteColor> currentRouteColor = readRouteColor();
        // 將重複的路線刪除
        for (int i = 0; i < currentRouteColor.size(); i++) {
            if (currentRouteColor.get(i).routeId.equals(routeId)) {
                currentRouteColor.remove(i);
                break;
            }
        }

        // 將新路線加入最前端
        currentRouteColor.add(0, new RouteColor(routeId, textColor, backgroundColor));
        // Updated here so getRouteColor sees the new colors without a re-read. removeRouteColor
        // leaves the map entry in place until the next readRouteColor.
        recentRouteColorMap.put(routeId, textColor + "@@" + backgroundColor);

        writeRecentRouteColor(currentRouteColor);
    }

    /**
     * Returns {text, background}. It returns null when the route has no entry or the stored value
     * doesn't parse.
     */
    public static Integer[] getRouteColor(String routeId) {
        Integer[] ret = null;
        try {
            String routeColor = recentRouteColorMap.get(routeId);
            if (routeColor != null) {
                String[] routeColorSplit = routeColor.split("@@");
                if (routeColorSplit.length == 2) {
                    ret = new Integer[2];
                    ret[0] = Integer.parseInt(routeColorSplit[0]);
                    ret[1] = Integer.parseInt(routeColorSplit[1]);
                }
            }
        } catch (Exception ignored) {

        }
        return ret;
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
}
