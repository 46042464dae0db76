package com.calretro.busquerysystematl.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystematl.Config;

import java.io.File;
import java.util.ArrayList;

public class RecentFilterOutRoute {
    public static String recentQueryFile = Config.rootPath + "/recentFilterOutRoute.txt";

    /**
     * Recomputes the path from the current Config.rootPath; the field took rootPath once at class
     * load, so call this after rootPath changes.
     */
    public static void resetfile() {
        recentQueryFile = Config.rootPath + "/recentFilterOutRoute.txt";
    }

    /**
     * Blank lines are dropped. A missing or unreadable file gives an empty list, never null.
     */
    public static ArrayList<String> readRecentFilterOutRoute() {
        ArrayList<String> records = new ArrayList<>();
        try {
            String[] lines = FileUtil.readLine(recentQueryFile);
            if (lines != null) {
                for (int loop = 0; loop < lines.length; loop++) {
                    if (!lines[loop].isEmpty())
                        records.add(lines[loop]);
                }
            }
        } catch (Exception ex) {

        }
        return records;
    }

    /**
     * Writes one entry per line, in list order, replacing the file. Any failure is swallowed with
     * no signal to the caller.
     */
    public static void writeRecentFilterOutRoute(ArrayList<String> info) {
        try {
            String[] file = new String[info.size()];
            for (int loop = 0; loop < info.size(); loop++) {
                file[loop] = info.get(loop);
            }
            FileUtil.writeLine(recentQueryFile, file);
        } catch (Exception ex) {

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
}
