package com.calretro.busquerysystematl.recentinfo;

import com.calretro.busquery.prepareData.PrepareDataHelper;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystematl.Config;

import java.io.File;

/**
 * Two one-line settings, the protocol choice and the retry flag, both applied to
 * PrepareDataHelper.
 */
public class RecentHpt {
    public static String recentLanguageFile = Config.rootPath + "/recentHttp.txt";
    public static String recentLanguageFile2 = Config.rootPath + "/recentRetryHttp.txt";

    public static void resetfile() {
        recentLanguageFile = Config.rootPath + "/recentHttp.txt";
        recentLanguageFile2= Config.rootPath + "/recentRetryHttp.txt";
    }

    public static String readRecentLanguage() {
        String[] info = FileUtil.readLine(recentLanguageFile);
        if (info != null && info.length > 0) {
            return info[0];
        }
        return null;
    }

    public static void writeRecentLanguage(String info) {
        String[] infos = new String[1];
        infos[0] = info;
        FileUtil.writeLine(recentLanguageFile, infos);
    }

    public static String readRecentLanguage2() {
        String[] info = FileUtil.readLine(recentLanguageFile2);
        if (info != null && info.length > 0) {
            return info[0];
        }
        return null;
    }

    public static void writeRecentLanguage2(String info) {
        String[] infos = new String[1];
        infos[0] = info;
        FileUtil.writeLine(recentLanguageFile2, infos);
    }



    // 刪除設定檔
    public static void deleteSettingFile() {
        try {
            File recentDataCountFile = new File(recentLanguageFile);
            if (recentDataCountFile.exists()) {
                recentDataCountFile.delete();
            }
            recentDataCountFile = new File(recentLanguageFile2);
            if (recentDataCountFile.exists()) {
                recentDataCountFile.delete();
            }
        } catch (Exception ex) {

        }
    }

    public static void setHpt() {
        try {
            String info = RecentHpt.readRecentLanguage();
            // A missing file or "https" turns HTTPS on. Any other value, such as "http" or "",
            // turns it off.
            if (info == null || info.equals("https")) {
                PrepareDataHelper.setUseHts(true);
            } else {
                PrepareDataHelper.setUseHts(false);
            }

            // The retry setting is applied again every time as well.
            setRetryHpt();
        } catch (Exception ex) {

        }
    }

    public static void setRetryHpt() {
        try {
            String info = RecentHpt.readRecentLanguage2();
            // The default is the opposite here: missing or "0" turns retry off, and any other
            // value, such as "1", turns it on.
            if (info != null && !info.equals("0")) {
                PrepareDataHelper.setRetryHtp(true);
            } else {
                PrepareDataHelper.setRetryHtp(false);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Takes "protocol,retry", e.g. "https,1". With one field only the protocol file is written and
     * the stored retry value stays. Both settings are applied afterwards. Null leaves files and
     * settings unchanged.
     */
    public static void setHptConfig(String setting) {
        if (setting == null) {
            return;
        }
        try {
            String[] set = setting.split(",");
            if (set.length > 0) {
                writeRecentLanguage(set[0]);
            }
            if (set.length > 1) {
                writeRecentLanguage2 (set[1]);
            }

            setHpt();
        } catch (Exception ex) {

        }
    }
}
