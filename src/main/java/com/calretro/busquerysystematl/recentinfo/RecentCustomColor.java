package com.calretro.busquerysystematl.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystematl.Config;

import java.io.File;

/**
 * Custom color sets stored per set number and slot. The active set is a string, "1" by default.
 * Row (set - 1) of defaultColor holds that set's built-in colors.
 */
public class RecentCustomColor {
    public static String recentLanguageFile = Config.rootPath + "/recentCustomColor";
    public static String recentSetFile = Config.rootPath + "/recentCustomColorSet";

    /**
     * The paths are built from Config.rootPath when the class loads. Call this after rootPath
     * changes so reads and writes follow the new root.
     */
    public static void resetfile() {
        recentLanguageFile = Config.rootPath + "/recentCustomColor";
        recentSetFile = Config.rootPath + "/recentCustomColorSet";
    }

    public static String defaultCustomColorSet = "1";

    /**
     * Only the first line of the set file is used.
     */
    public static String readSet() {
        String[] info = FileUtil.readLine(recentSetFile);
        if (info != null && info.length > 0) {
            return info[0];
        }
        return defaultCustomColorSet; // 設定檔尚未建立, 使用預設的顏色組

    }

    public static void writeSet(String info) {
        String[] infos = new String[1];
        infos[0] = info;
        FileUtil.writeLine(recentSetFile, infos);
    }

    /**
     * Input is "row,entry,entry;row,..." and each stop replaces a whole row, so "0,1 2,3 4" makes
     * row 0 {"1 2", "3 4"}. Rows outside defaultColor are skipped. A non-numeric row stops the
     * loop, but stops before it stay applied.
     */
    public static void setColor(String colorInfo) {
        try {
            String[] stops = colorInfo.split(";");
            for (int i = 0; i < stops.length; i++) {
                String[] stop = stops[i].split(",");
                int index = Integer.parseInt(stop[0]);
                if (index >= 0 && index < defaultColor.length) {
                    defaultColor[index] = new String[stop.length - 1];
                    for (int j = 1; j < stop.length; j++) {
                        defaultColor[index][j - 1] = stop[j];
                    }
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * The slot file name is base + set + index, so set "2" and index 3 give
     * ".../recentCustomColor23". Without that file it falls back to defaultColor[set - 1][index].
     * It returns null when the set isn't a number or is out of range.
     */
    public static String readRecentLanguage(int index) {
        String modSet = RecentCustomColor.readSet();
        String[] modColorInfo = FileUtil.readLine(recentLanguageFile + modSet + index);
        if (modColorInfo != null && modColorInfo.length > 0) {
            return modColorInfo[0];
        } else {
            try {
                int iSetIndex = Integer.parseInt(modSet) - 1;
                // After setColor a row may be shorter than seven entries, so its length is
                // checked. A negative index throws and ends up returning null.
                if (iSetIndex >= 0 && iSetIndex < defaultColor.length && defaultColor[iSetIndex] != null && index < defaultColor[iSetIndex].length) {
                    return defaultColor[iSetIndex][index];
                }
            } catch (Exception e) {

            }
        }
        return null;
    }

    public static void writeRecentLanguage(int index, int textColor, int backgroundColor) {
        String modSet = RecentCustomColor.readSet();
        String[] colorInfo = new String[1];
        // This is the same "text background" form as the defaultColor entries.
        colorInfo[0] = textColor+" "+backgroundColor;
        FileUtil.writeLine(recentLanguageFile+ modSet+ index, colorInfo);
    }

    public static void deleteSettingFile(String SetIndex) {
        try {
            // Slots 0 to 6, matching the seven entries of each default row.
            for (int i = 0; i < 7; i++) {
                File recentDataCountFile = new File(recentLanguageFile+ SetIndex+ i);
                if (recentDataCountFile.exists()) {
                    recentDataCountFile.delete();
                }
            }
        } catch (Exception ex) {

        }
    }

    public static void deleteSettingFile() {
        try {
            // Sets "1" to "5", one per row of defaultColor. Removing the set file afterwards makes
            // readSet fall back to "1".
            for (int i = 1; i < 6; i++) {
                deleteSettingFile(""+i);
            }
            File recentDataCountFile = new File(recentSetFile);
            if (recentDataCountFile.exists()) {
                recentDataCountFile.delete();
            }
        } catch (Exception ex) {

        }
    }

    // 每組顏色為 "文字顏色 背景顏色"
    public static String[][] defaultColor = {
            {
                    "-16741472 -1",
                    "-917504 -1",
                    "-4390686 -1",
                    "-13696798 -1",
                    "-16770450 351388160",
                    "-1 -16763543",
                    "0 0"
            },
            {
                    "-1 -16732161",
                    "-855310 -59648",
                    "-1 -65308",
                    "-460552 -13303553",
                    "-13232625 534961920",
                    "-1 -16750129",
                    "0 0"
            },
            {
                    "-9669462 -1",
                    "-911872 -1",
                    "-15531876 -1",
                    "-15728507 -1",
                    "-1 -16774062",
                    "-1 -65536",
                    "0 0"
            },
            {
                    "-1 -15898880",
                    "-1 -65536",
                    "-15389470 -2752768",
                    "-13500385 -1275087104",
                    "-16777216 316014336",
                    "-1 -12824576",
                    "0 0"
            },
            {
                    "-1 -16758176",
                    "-1 -16733821",
                    "-1 -15964928",
                    "-1 -10917376",
                    "-11730783 -754974744",
                    "-1 -16769073",
                    "0 0"
            },
    };
}
