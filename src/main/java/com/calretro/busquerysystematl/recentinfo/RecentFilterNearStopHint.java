package com.calretro.busquerysystematl.recentinfo;

import android.content.Context;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystematl.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * One-value settings files, each addressed by its position in recentFiles.
 */
public class RecentFilterNearStopHint {
    /**
     * The index is the key callers pass to read, write and delete, so new paths go only at the
     * end. Inserting or removing an entry moves every later setting onto another file. The list in
     * resetfile must match this one entry for entry.
     */
    public static String recentFiles[] = new String[] {
            Config.rootPath + "/recentFilterNearStopHint1.txt", // 0
            Config.rootPath + "/recentFilterStopMapHint1.txt", // 1
            Config.rootPath + "/recentHorizontalHint.txt", // 2
            Config.rootPath + "/recentNextBusHint.txt", // 3
            Config.rootPath + "/recentshowpnamehint.txt", // 4
            Config.rootPath + "/recentShowTravelTimeHint.txt", // 5
            Config.rootPath + "/recentSortTypeHint.txt", // 6
            Config.rootPath + "/recentclickplatenumHint4.txt", // 7
            Config.rootPath + "/recentArrivalAlarmHint88.txt", // 8
            Config.rootPath + "/recentArrivalAlarmHint99.txt", // 9
            Config.rootPath + "/recentFavoriteStopHint.txt", // 10
            Config.rootPath + "/recentshowfilterroutehint.txt", // 11
            Config.rootPath + "/recentArrivalTimePredictHint2.txt", // 12
            Config.rootPath + "/recentSpeechRecognitionHint.txt", // 13
            Config.rootPath + "/recentarrivalservice.txt", // 14
            Config.rootPath + "/recentnotificationsound.txt", // 15
            Config.rootPath + "/recentsaystopname.txt", // 16
            Config.rootPath + "/recentShowMask.txt", // 17
            Config.rootPath + "/recentshowsubfunc.txt", // 18
            Config.rootPath + "/recentshowsv.txt", // 19
            Config.rootPath + "/recentShowTrainLogAlert.txt", // 20
            Config.rootPath + "/recentNearStopSort.txt", // 21
            Config.rootPath + "/recentuploadalert.txt", // 22
            Config.rootPath + "/recentUseDiffDB.txt", // 23
            Config.rootPath + "/recenttraintrackingservicealert4.txt", // 24
            Config.rootPath + "/recentsortplatenum.txt", // 25
            Config.rootPath + "/recentShowLastPredictHint.txt", // 26
            Config.rootPath + "/recentshowestimatetime9.txt", // 27
            Config.rootPath + "/recentshowfavoritestoponmain.txt", // 28
            Config.rootPath + "/recentroutecolor.txt", // 29
            Config.rootPath + "/recentLanguage.txt", // 30
            Config.rootPath + "/recentFont.txt", // 31
            Config.rootPath + "/recentcartrackingservicealert5.txt", // 32
            Config.rootPath + "/recentbustrackerservice2.txt", // 33
            Config.rootPath + "/recentfeedbackalert.txt", // 34
            Config.rootPath + "/recentfavoritestopservice2.txt", // 35
            Config.rootPath + "/recentarrivalservice3.txt", // 36
            Config.rootPath + "/recentArrivalTimeSort.txt", // 37
            Config.rootPath + "/recentAutoHorizontal3.txt", // 38
            Config.rootPath + "/recentDisplayUnit.txt", // 39
            Config.rootPath + "/recentairport.txt", // 40
            Config.rootPath + "/nextserver.txt", // 41
            Config.rootPath + "/recentfeedbackuserid.txt", // 42
            Config.rootPath + "/recentScheduleHint.txt", // 43
            Config.rootPath + "/recentID.txt", // 44
            Config.rootPath + "/recentclickstopbutton.txt", // 45 stop button
            Config.rootPath + "/recentclickplatenumtrip.txt", // 46
            Config.rootPath + "/recentclickstopschedule.txt", // 47
            Config.rootPath + "/recentshowadsontitlepage20231129.txt", // 48
            Config.rootPath + "/recentgtfsmainscreenbusstopmap.txt", // 49
            Config.rootPath + "/recentdrivinglog.txt", // 50
            Config.rootPath + "/enablenearby", // 51
            Config.rootPath + "/configfile", // 52
            Config.rootPath + "/longclickhint.txt", // 53
            Config.rootPath + "/gtfsapikey.txt", // 54
            Config.rootPath + "/gtfsurl.txt", // 55
            Config.rootPath + "/gtfstimeout.txt", // 56
            Config.rootPath + "/setpackagehint.txt", // 57
            Config.rootPath + "/usagecount.txt", // 58
            Config.rootPath + "/traintransfer.txt", // 59
            Config.rootPath + "/showTitlePageCount.txt", // 60
            Config.rootPath + "/widgetLayoutInfo.txt", // 61
            Config.rootPath + "/widgetSelected.txt", // 62
            Config.rootPath + "/widgetBackgroundHint.txt", // 63
            Config.rootPath + "/widgetAnimationType.txt", // 64
            Config.rootPath + "/widgetFunctionHint.txt", // 65
            Config.rootPath + "/checkNetworkStatus.txt", // 66
            Config.rootPath + "/stopDirectionMode.txt", // 67
            Config.rootPath + "/stopschedulehint.txt", // 68
            Config.rootPath + "/lowfloorbushint.txt", // 69
            Config.rootPath + "/widgetappfunc.txt", // 70
            Config.rootPath + "/searchplatenum.txt", // 71
            Config.rootPath + "/trainstationmap.txt", // 72
            Config.rootPath + "/usagemenu.txt", // 73
            Config.rootPath + "/expandmodehint.txt", // 74
            Config.rootPath + "/custombuttontext.txt", // 75
            Config.rootPath + "/ctbkmbhint.txt", // 76
            Config.rootPath + "/newconfig.txt", // 77
            Config.rootPath + "/navigationhint.txt", // 78
            Config.rootPath + "/useddbconfig.txt", // 79
            Config.rootPath + "/useddbtranslation.txt", // 80
            Config.rootPath + "/useddbtranslationnearby.txt", // 81
    };

    /**
     * Rebuilds every path from the current Config.rootPath. Paths changed with setfile are lost
     * here.
     */
    public static void resetfile() {
        recentFiles = new String[] {
            Config.rootPath + "/recentFilterNearStopHint1.txt", // 0
            Config.rootPath + "/recentFilterStopMapHint1.txt", // 1
            Config.rootPath + "/recentHorizontalHint.txt", // 2
            Config.rootPath + "/recentNextBusHint.txt", // 3
            Config.rootPath + "/recentshowpnamehint.txt", // 4
            Config.rootPath + "/recentShowTravelTimeHint.txt", // 5
            Config.rootPath + "/recentSortTypeHint.txt", // 6
            Config.rootPath + "/recentclickplatenumHint4.txt", // 7
            Config.rootPath + "/recentArrivalAlarmHint88.txt", // 8
            Config.rootPath + "/recentArrivalAlarmHint99.txt", // 9
            Config.rootPath + "/recentFavoriteStopHint.txt", // 10
            Config.rootPath + "/recentshowfilterroutehint.txt", // 11
            Config.rootPath + "/recentArrivalTimePredictHint2.txt", // 12
            Config.rootPath + "/recentSpeechRecognitionHint.txt", // 13
            Config.rootPath + "/recentarrivalservice.txt", // 14
            Config.rootPath + "/recentnotificationsound.txt", // 15
            Config.rootPath + "/recentsaystopname.txt", // 16
            Config.rootPath + "/recentShowMask.txt", // 17
            Config.rootPath + "/recentshowsubfunc.txt", // 18
            Config.rootPath + "/recentshowsv.txt", // 19
            Config.rootPath + "/recentShowTrainLogAlert.txt", // 20
            Config.rootPath + "/recentNearStopSort.txt", // 21
            Config.rootPath + "/recentuploadalert.txt", // 22
            Config.rootPath + "/recentUseDiffDB.txt", // 23
            Config.rootPath + "/recenttraintrackingservicealert4.txt", // 24
            Config.rootPath + "/recentsortplatenum.txt", // 25
            Config.rootPath + "/recentShowLastPredictHint.txt", // 26
            Config.rootPath + "/recentshowestimatetime9.txt", // 27
            Config.rootPath + "/recentshowfavoritestoponmain.txt", // 28
            Config.rootPath + "/recentroutecolor.txt", // 29
            Config.rootPath + "/recentLanguage.txt", // 30
            Config.rootPath + "/recentFont.txt", // 31
            Config.rootPath + "/recentcartrackingservicealert5.txt", // 32
            Config.rootPath + "/recentbustrackerservice2.txt", // 33
            Config.rootPath + "/recentfeedbackalert.txt", // 34
            Config.rootPath + "/recentfavoritestopservice2.txt", // 35
            Config.rootPath + "/recentarrivalservice3.txt", // 36
            Config.rootPath + "/recentArrivalTimeSort.txt", // 37
            Config.rootPath + "/recentAutoHorizontal3.txt", // 38
            Config.rootPath + "/recentDisplayUnit.txt", // 39
            Config.rootPath + "/recentairport.txt", // 40
            Config.rootPath + "/nextserver.txt", // 41
            Config.rootPath + "/recentfeedbackuserid.txt", // 42
            Config.rootPath + "/recentScheduleHint.txt", // 43
            Config.rootPath + "/recentID.txt", // 44
            Config.rootPath + "/recentclickstopbutton.txt", // 45
            Config.rootPath + "/recentclickplatenumtrip.txt", // 46
            Config.rootPath + "/recentclickstopschedule.txt", // 47
            Config.rootPath + "/recentshowadsontitlepage20231129.txt", // 48
            Config.rootPath + "/recentgtfsmainscreenbusstopmap.txt", // 49
            Config.rootPath + "/recentdrivinglog.txt", // 50
            Config.rootPath + "/enablenearby", // 51
            Config.rootPath + "/configfile", // 52
            Config.rootPath + "/longclickhint.txt", // 53
            Config.rootPath + "/gtfsapikey.txt", // 54
            Config.rootPath + "/gtfsurl.txt", // 55
            Config.rootPath + "/gtfstimeout.txt", // 56
            Config.rootPath + "/setpackagehint.txt", // 57
            Config.rootPath + "/usagecount.txt", // 58
            Config.rootPath + "/traintransfer.txt", // 59
            Config.rootPath + "/showTitlePageCount.txt", // 60
            Config.rootPath + "/widgetLayoutInfo.txt", // 61
            Config.rootPath + "/widgetSelected.txt", // 62
            Config.rootPath + "/widgetBackgroundHint.txt", // 63
            Config.rootPath + "/widgetAnimationType.txt", // 64
            Config.rootPath + "/widgetFunctionHint.txt", // 65
            Config.rootPath + "/checkNetworkStatus.txt", // 66
            Config.rootPath + "/stopDirectionMode.txt", // 67
            Config.rootPath + "/stopschedulehint.txt", // 68
            Config.rootPath + "/lowfloorbushint.txt", // 69
            Config.rootPath + "/widgetappfunc.txt", // 70
            Config.rootPath + "/searchplatenum.txt", // 71
            Config.rootPath + "/trainstationmap.txt", // 72
            Config.rootPath + "/usagemenu.txt", // 73
            Config.rootPath + "/expandmodehint.txt", // 74
            Config.rootPath + "/custombuttontext.txt", // 75
            Config.rootPath + "/ctbkmbhint.txt", // 76
            Config.rootPath + "/newconfig.txt", // 77
            Config.rootPath + "/navigationhint.txt", // 78
            Config.rootPath + "/useddbconfig.txt", // 79
            Config.rootPath + "/useddbtranslation.txt", // 80
            Config.rootPath + "/useddbtranslationnearby.txt", // 81
        };
    }

    /**
     * Returns the file's first line, or null when the file is missing or empty. An index outside
     * recentFiles throws to the caller.
     */
    public static String readRecentMode(int index) {
        String[] info = FileUtil.readLine(recentFiles[index]);
        if (info != null && info.length > 0) {
            return info[0];
        }
        return null;
    }

    public static InputStream readRecentModeInputStream(Context context, int index) {
        try {
            // This changes the global root for the whole program. Other classes pick it up only
            // when their own resetfile runs.
            Config.rootPath = context.getFilesDir().getAbsolutePath();
            RecentFilterNearStopHint.resetfile();
            // Returns null when the file doesn't exist or can't be opened. The caller owns the
            // stream and must close it.
            return new FileInputStream(new File(recentFiles[index]));
        } catch(Exception ignored) {

        }

        return null;
    }

    /**
     * The value is written as the file's only line.
     */
    public static void writeRecentMode(String info, int index) {
        String[] infos = new String[1];
        infos[0] = info;
        FileUtil.writeLine(recentFiles[index], infos);
    }

    // 刪除設定檔
    public static void deleteSettingFile() {
        // Afterwards readRecentMode returns null for every index, which bHasMode counts as
        // present.
        try {
            for (int i = 0; i < recentFiles.length; i++) {
                File nearMRTFile = new File(recentFiles[i]);
                if (nearMRTFile.exists()) {
                    nearMRTFile.delete();
                }
            }
        } catch (Exception ex) {

        }
    }

    public static void deleteSettingFile(int index) {
        try {
            File nearMRTFile = new File(recentFiles[index]);
            if (nearMRTFile.exists()) {
                nearMRTFile.delete();
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Replaces one path until the next resetfile. An out-of-range index is ignored.
     */
    public static void setfile(String filename, int index) {
        try {
            recentFiles[index] = filename;
        } catch (Exception ex) {

        }
    }

    // 判斷是否有此項目，null也算有
    public static boolean bHasMode(int index) {
        try {
            String info = RecentFilterNearStopHint.readRecentMode(index);
            // Only null or exactly "1" count. "0", "true" or " 1" give false, and so does an index
            // outside recentFiles.
            if (info == null || info.equals("1")) {
                return true;
            }
        } catch (Exception ex) {

        }
        return false;
    }
}
