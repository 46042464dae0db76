package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.util.ApiConfig;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.FtpConfigReader;
import com.calretro.busquery.util.ZipArchiver;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataPreparer3 {
    public static String timestamp = "";
    public static String cityDbDir = "citydb" ;
    public static String todayDbDir = "citydbToday";

    public static String backupDbDir = "citydbBackup";
    public static String tmpDiffDir = "citydb_diff_tmp";
    public static String parentDirPrefix = "../";
    public static String diffDir = "citydb_diff";
    public static String uploadedDiffDir= "citydb_diff_uploaded";
    public static String versionSuffix = "";

        // Each group: target res/raw folder, then the zip files copied there, terminated by "0"
        public static String[]  cityZipTable = {"BusQueryApp/res/raw",
                "busdb.zip","busnewtpedb.zip","interbusnewtpedb.zip"
                ,"mrttaoyuan.zip","mrttaipei.zip","mrtkaohsung.zip"
                ,"busdlr.zip"
                ,"bustcr.zip","busklr.zip","busalr.zip"
                ,"0","otherCity/BusTwoTPEQuery/res/raw",
                "busdb.zip","busnewtpedb.zip","interbusnewtpedb.zip"
                ,"mrttaoyuan.zip","mrttaipei.zip","mrtkaohsung.zip"
                ,"busdlr.zip","bustcr.zip","busklr.zip","busalr.zip"
                ,"0","../BusQuerySystemAndroidStudio/BusQueryApp/BusQuerySystem/src/main/res/raw",
                "busdb.zip","busnewtpedb.zip","interbusnewtpedb.zip"
                ,"mrttaoyuan.zip","mrttaipei.zip","mrtkaohsung.zip"
                ,"busdlr.zip","busalr.zip"
                ,"0","otherCity/BusChicago/res/raw","buschicago.zip","mrtchicago.zip"
                ,"0","otherCity/BusQueryHsinChu/res/raw"
                ,"bushsinchu.zip","bushsinchucounty.zip","busmiali.zip","interbushsinchu.zip"
                ,"mrttaoyuan.zip","mrttaipei.zip","mrtkaohsung.zip"
                ,"bushsinchutechpark.zip"
                ,"busalr.zip"
                ,"0","otherCity/BusQueryInterCity/res/raw"
                ,"busintercity.zip","mrtkaohsung.zip","mrttaipei.zip","mrttaoyuan.zip","bustcr.zip","busdlr.zip","busklr.zip","busalr.zip"
                ,"0","otherCity/BusQueryKeelung/res/raw"
                ,"buskeelungdb.zip","buskeelungintercity.zip","interbuskeelungdb.zip"
                ,"mrttaoyuan.zip","mrttaipei.zip","mrtkaohsung.zip"
                ,"busalr.zip"
                ,"0","otherCity/BusQueryKS/res/raw",
                "busksdb.zip","buspingtong.zip","interbusksdb.zip",
                "mrttaoyuan.zip","mrttaipei.zip","mrtkaohsung.zip","busklr.zip","busalr.zip"
                ,"0","otherCity/BusLondon/res/raw","buslondon.zip","mrtlondon.zip"
                ,"0","otherCity/BusNewyork/res/raw","busnewyork.zip","busnewyork2.zip"
                ,"0","otherCity/BusSingaporeQuery/res/raw","bussingapore.zip","mrtsingapore.zip"
                ,"0","otherCity/BusQueryTCH/res/raw"
                ,"bustaichungdb.zip","buschanghuacounty.zip","busnanto.zip","busmiali.zip"
                ,"interbuschanghuacounty.zip"
                ,"mrtkaohsung.zip","mrttaipei.zip","mrttaoyuan.zip",
                "bustcr.zip","busalr.zip"
                ,"0","otherCity/BusQueryTainan/res/raw",
                "buschiayi.zip","buschiyicounty.zip","bustainan.zip"
                ,"busyunlin.zip"
                ,"interbustainan.zip"
                ,"mrttaoyuan.zip","mrttaipei.zip","mrtkaohsung.zip","busklr.zip","busalr.zip"
                ,"0","otherCity/BusQueryTaoyuan/res/raw",
                "bustaoyuandb.zip","interbustaoyuandb.zip","bustaoyuanintercity.zip"
                ,"mrttaoyuan.zip","mrttaipei.zip","mrtkaohsung.zip","busalr.zip"
                ,"0","otherCity/BusToronto/res/raw","bustoronto.zip"
                ,"0","otherCity/BusQueryYilan/res/raw","bushualiencounty.zip","bustaitung.zip",
                "busyilancounty.zip"
                ,"busintercity.zip"
                ,"mrttaoyuan.zip","mrttaipei.zip","mrtkaohsung.zip","busalr.zip"
                ,"0","otherCity/BusQueryKinMeng/res/raw",
                "buskinmeng.zip","buslenchiang.zip","buspenghu.zip"
                ,"mrttaoyuan.zip","mrttaipei.zip","mrtkaohsung.zip"
                ,"busalr.zip"
                ,"0","otherCity/BusWillington/res/raw","buswellington.zip"
                ,"0","otherCity/BusHongKong/res/raw","bushongkongbus.zip","bushongkonggmb.zip","bushongkongtram.zip","bushongkongferry.zip","bushongkongkmb.zip"
                ,"bushongkonglrt.zip","bushongkonglrt2.zip","bushongkongmtr.zip"
                ,"0","otherCity/BusQueryTaiwan/res/raw",
                "busdb.zip","busnewtpedb.zip","buschanghuacounty.zip","buschiayi.zip","buschiyicounty.zip","bushsinchu.zip","bushsinchucounty.zip","busintercity.zip","buskeelungdb.zip"
                ,"buskinmeng.zip","busksdb.zip","buslenchiang.zip","busmiali.zip","busnanto.zip","buspenghu.zip","buspingtong.zip","bustaichungdb.zip"
                ,"bustainan.zip","bustaitung.zip","bustaoyuandb.zip","busyilancounty.zip","busyunlin.zip","bushualiencounty.zip"
                ,"mrttaipei.zip","mrttaoyuan.zip","mrtkaohsung.zip"
                ,"bushsinchutechpark.zip"
                ,"busdlr.zip",
                "busklr.zip","bustcr.zip",
                "busalr.zip"
                ,"0","otherCity/TrainQuery/res/raw",
                "busdb.zip","busnewtpedb.zip","buschanghuacounty.zip","buschiayi.zip","buschiyicounty.zip","bushsinchu.zip","bushsinchucounty.zip","busintercity.zip","buskeelungdb.zip"
                ,"buskinmeng.zip","busksdb.zip","buslenchiang.zip","busmiali.zip","busnanto.zip","buspenghu.zip","buspingtong.zip","bustaichungdb.zip"
                ,"bustainan.zip","bustaitung.zip","bustaoyuandb.zip","busyilancounty.zip","busyunlin.zip","bushualiencounty.zip"
                ,"mrttaipei.zip","mrttaoyuan.zip","mrtkaohsung.zip"
                ,"bushsinchutechpark.zip"
                ,"busdlr.zip",
                "busklr.zip","bustcr.zip",
                "busalr.zip"
                ,"0","otherCity/BusEdinburgh/res/raw","busedinburgh.zip"
                ,"0","otherCity/nearbyattraction/res/raw",
                "busdb.zip","busnewtpedb.zip","buschanghuacounty.zip","buschiayi.zip","buschiyicounty.zip","bushsinchu.zip","bushsinchucounty.zip","busintercity.zip","buskeelungdb.zip"
                ,"buskinmeng.zip","busksdb.zip","buslenchiang.zip","busmiali.zip","busnanto.zip","buspenghu.zip","buspingtong.zip","bustaichungdb.zip"
                ,"bustainan.zip","bustaitung.zip","bustaoyuandb.zip","busyilancounty.zip","busyunlin.zip","bushualiencounty.zip"
                ,"mrttaipei.zip","mrttaoyuan.zip","mrtkaohsung.zip"
                ,"bushsinchutechpark.zip"
                ,"busdlr.zip",
                "busklr.zip","bustcr.zip",
                "busalr.zip"
                ,"0"};

        // Each group: merged zip name, then the member db names, terminated by "0"
        public static String[]  mergeGroupTable = new String[] { "any","busdb","busnewtpedb"
                ,"buschanghuacounty","buschiayi","buschiyicounty"
                , "bushsinchu", "bushsinchucounty"
                ,"busintercity","buskeelungdb","buskinmeng","busksdb","buslenchiang"
                ,"busmiali","busnanto","buspenghu","buspingtong","bustaichungdb","bustainan"
                , "bustaitung","bustaoyuandb","busyilancounty","busyunlin","bushualiencounty","0"
                ,"twn" ,"busdb","busnewtpedb"
                , "buschanghuacounty","buschiayi","buschiyicounty"
                , "bushsinchu", "bushsinchucounty"
                ,"busintercity","buskeelungdb","buskinmeng","busksdb","buslenchiang"
                ,"busmiali","busnanto","buspenghu","buspingtong","bustaichungdb","bustainan"
                , "bustaitung","bustaoyuandb","busyilancounty","busyunlin","bushualiencounty","0"
                ,"tpe","busdb","busnewtpedb","interbusnewtpedb","0"};

        /**
         * Holds folder_routetag names in processing order. runPreparation resets it; downloadCity
         * and the intercity loop append to it.
         */
        static ArrayList processedDiffNames = new ArrayList();

        private static String[] interCityNames = new String[] { "interbusnewtpedb", "interbushsinchu", "buskeelungintercity", "interbuskeelungdb","interbusksdb"
                , "interbuschanghuacounty", "interbustainan", "interbustaoyuandb", "bustaoyuanintercity", "interbusyilancounty" };
        private static StringBuilder diffOldText = new StringBuilder();
        private static StringBuilder diffNewText = new StringBuilder();
        private static StringBuilder allDiffText = new StringBuilder();
        /**
         * Collects each city's report for the run, with a separator header per city. It is written
         * to dberrmsg_<timestamp>.txt.
         */
        private static String dbErrorText = "";
        /**
         * A null result from readLine counts as 0 lines. An exception leaves the counts not yet
         * read at 0.
         */
        public static FileLineCounts countFileLines(String cityDirPath) {
            int stopCount = 0;
            int stopLocationCount = 0;
            int routeCount = 0;
            try {
                String[] routeLines = FileUtil.readLine(cityDirPath + "/route");
                routeCount = (routeLines == null) ? 0 : routeLines.length;
                String[] stopLocationLines = FileUtil.readLine(cityDirPath + "/stoplocation");
                stopLocationCount = (stopLocationLines == null) ? 0 : stopLocationLines.length;
                String[] stopLines = FileUtil.readLine(cityDirPath + "/stop");
                stopCount = (stopLines == null) ? 0 : stopLines.length;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return new FileLineCounts(stopCount, stopLocationCount, routeCount);
        }

        /**
         * One tab-separated row per city and intercity folder. The diff columns are new minus old.
         */
        public static String buildCityReport() {
            StringBuilder reportBuilder = new StringBuilder("CityName\tOldRoute\tOldStopsLoc\toldStops\tNewRoute\tNewStopLoc\tNewStops\tdiffRoute\tdiffStopLoc\tdiffStops\n");
            ArrayList cityNames = new ArrayList();
            cityNames.addAll(Arrays.asList(CityConfig.cityFolders));
            cityNames.addAll(Arrays.asList(interCityNames));
            for (int index = 0; index < cityNames.size(); index++) {
                FileLineCounts oldCounts = countFileLines(backupDbDir + "/" + cityNames.get(index));
                FileLineCounts newCounts = countFileLines(cityDbDir + "/" + cityNames.get(index));
                reportBuilder.append(index + ":" + cityNames.get(index) + "\t"
                        + oldCounts.routeCount + "\t" + oldCounts.stopLocationCount + "\t" + oldCounts.stopCount + "\t"
                        + newCounts.routeCount + "\t" + newCounts.stopLocationCount + "\t" + newCounts.stopCount + "\t"
                        + (newCounts.routeCount - oldCounts.routeCount) + "\t" + (newCounts.stopLocationCount - oldCounts.stopLocationCount) + "\t"
                        + (newCounts.stopCount - oldCounts.stopCount) + "\n");
            }
            return reportBuilder.toString();
        }
    /**
     * Lists the diff files named in diffRootDir/difffile, each followed by its lines. With
     * truncateLines each line is cut to its first 40 characters.
     */
    public static String readDiffFiles(String diffRootDir, boolean truncateLines) {
        String[] diffFileList = FileUtil.readLine(diffRootDir + "/difffile");
        StringBuilder diffBuilder = new StringBuilder();
        diffBuilder.append("---> " + diffRootDir + "\n");
        // Any exception ends the listing. The text gathered so far is returned without the
        // trailing blank line.
        try {
            for (int index = 0; index < diffFileList.length; index++) {
                diffBuilder.append(diffRootDir + "/" + diffFileList[index] + "\n");
                String[] diffLines = FileUtil.readLine(diffRootDir + "/" + diffFileList[index]);
                // Stops before the last line, so the final line of each diff file is not copied.
                for (int lineIndex = 0; lineIndex < diffLines.length - 1; lineIndex++) {
                    StringBuilder lineSuffix = truncateLines ? new StringBuilder(diffLines[lineIndex].substring(0, 40)).append("\n") : new StringBuilder(diffLines[lineIndex]).append("\n");
                    diffBuilder.append(lineSuffix.toString());
                }
            }
            diffBuilder.append("\n");
        } catch (Exception exception) {
        }
        return diffBuilder.toString();
    }
    /**
     * Uploads one combined zip to every configured server, unzips it remotely, and checks each
     * route zip's size (and routecount.txt for full data). It returns the accumulated error text;
     * an empty string means every server passed.
     */
    public static String uploadZipsToServers(ArrayList routeIdList, String localDir, String commonZipName, boolean bIsDiff) {
        String errorMsg = "";
        JSONArray serverArray = FtpConfigReader.loadServers();
        System.out.println(serverArray.length() + " servers");
        JSONArray getlog = FtpConfigReader.loadServers("getlog");
        String ftpFolder = "/public_html/citydb5";
        if (bIsDiff)
            ftpFolder = "/public_html/citydb5_diff";
        // The hosts array is filled in serverArray order. setIndex below uses the same index for
        // each server.
        String[] hosts = new String[serverArray.length()];
        for (int hostIndex = 0; hostIndex < serverArray.length(); hostIndex++) {
            // Each server entry needs the "domain", "ftpserver", "user" and "password" keys.
            // org.json getString throws when one is missing.
            JSONObject serverInfo = serverArray.getJSONObject(hostIndex);
            hosts[hostIndex] = serverInfo.getString("domain") + "/";

        }
        ApiEndpoints.setHosts(hosts);
        for (int hostIndex = 0; hostIndex < serverArray.length(); hostIndex++) {
            ApiEndpoints.setIndex(hostIndex);
            JSONObject serverInfo = serverArray.getJSONObject(hostIndex);
            String host = serverInfo.getString("ftpserver");
            String user = serverInfo.getString("user");
            String password = serverInfo.getString("password");
            String ftpCredential = host + "," + user + "," + password;
            System.out.println("Upload to " + host + "," + user);
            int retryCount = 4;
            int uploadResult = 0;
            // Up to 4 upload attempts are made. Only the result "1" counts as success.
            while (retryCount > 0) {
                String result = FtpConfigReader.uploadFile(ftpCredential, localDir + "/" + commonZipName, ftpFolder);
                if (result.equals("1")) {
                    uploadResult = 1;
                    break;
                }
                System.err.println("Upload " + commonZipName + " to server " + hostIndex + " failed");
                retryCount--;
                System.out.println("Retry: " + retryCount);
            }
            // After 4 failed attempts, no remote commands are sent to this server. The failure is
            // recorded and the loop moves on to the next server.
            if (uploadResult != 0) {
                String unzipCommand = "unzip -o -d ~" + ftpFolder + " ~" + ftpFolder + "/" + commonZipName;
                String expectedLengthList = "";
                String statCommand = "";
                for (String routeId : (ArrayList<String>) routeIdList) {
                    String routeZipName = routeId + ".zip";
                    File localZipFile = new File(localDir + "/" + routeZipName);
                    // Sizes and routecount texts are joined with no separator, in routeIdList
                    // order. This must match the order of the stat and cat commands built below.
                    expectedLengthList += localZipFile.length();
                    if (!bIsDiff) {
                        String countTimetable = "";
                        try {
                            countTimetable = FileUtil.read(localDir + "/" + routeId + "/routecount.txt", "UTF-8");
                        } catch (Exception readFailure) {
                        }
                        expectedLengthList += countTimetable;
                    }
                    String perRouteUnzip = "unzip -o -d ~" + ftpFolder + " ~" + ftpFolder + "/" + routeZipName;
                    // unzipCommand already holds the command for the common zip, so every route
                    // command is joined with "@@".
                    if (!unzipCommand.isEmpty())
                        unzipCommand += "@@";
                    unzipCommand += perRouteUnzip;
                    String perRouteStat = "stat --printf=\"%s\" ~" + ftpFolder + "/" + routeZipName;
                    if (!bIsDiff)
                        perRouteStat += "@@cat ~" + ftpFolder + "/" + routeId + "/routecount.txt";
                    if (!statCommand.isEmpty())
                        statCommand += "@@";
                    statCommand += perRouteStat;
                    if (bIsDiff) {
                        // split("_")[0] takes the folder name in front of the route tag.
                        String removeDiffCommand = "@@perl ~/public_html/DownloadBusData/removeOldDiff.pl ~/public_html/citydb5 ~" + ftpFolder + " " + routeId.split("_")[0];
                        unzipCommand += removeDiffCommand;
                    }
                }
                // These three names are the merged group heads in mergeGroupTable. They are passed
                // to removeOldDiff.pl only for diff uploads.
                String[] mergedGroupNames = {"tpe", "any", "twn"};
                for(int idx=0; idx<3; idx++) {
                    if (bIsDiff) {
                        String removeDiffCommand = "@@perl ~/public_html/DownloadBusData/removeOldDiff.pl ~/public_html/citydb5 ~" + ftpFolder + " " + mergedGroupNames[idx];
                        unzipCommand += removeDiffCommand;

                    }
                }

                // The removal of the uploaded common zip is appended last, so it comes after every
                // unzip command in the list.
                String shellCommand = URLEncoder.encode(unzipCommand + "@@rm -rf  ~" + ftpFolder + "/" + commonZipName);
                // The same millisecond value is added to both requests for this server, which
                // makes each request URL distinct.
                String timestampSuffix = "&ts=" + new Date().getTime();
                BusDataClient.debugEnabled = true;
                String unzipResponse = BusDataClient.fetchTextLong(BusDataClient.getPathSegmentOne() + "/runsh" + BusDataClient.getPathSegmentTwo() + "?sh=" + shellCommand + "&userpass=" + getlog.getString(0) + timestampSuffix);
                System.out.println(unzipResponse);
                String encodedStatCommand = URLEncoder.encode(statCommand);
                String encodedSuffix ="&echo=0";
                String statResponse = BusDataClient.fetchTextLong(BusDataClient.getPathSegmentOne() + "/runsh" + BusDataClient.getPathSegmentTwo() + "?sh=" + encodedStatCommand + encodedSuffix + "&userpass=" + getlog.getString(0) + timestampSuffix);
                // Line breaks are removed so that output from several commands matches the
                // concatenated expectation.
                String normalizedStat = statResponse.trim().replace("\r\n", "").replace("\n", "");
                // The server's stat and cat output is compared with expectedLengthList as one
                // unbroken string, so both must list the routes in the same order. Example: zips
                // of 1234 and 567 bytes with no routecount text give "1234567", and the server
                // output "1234\n567\n" normalises to the same string.
                if (!normalizedStat.equals(expectedLengthList)) {
                    String mismatchMsg = "File length not equal: " + (normalizedStat + " <-> " + expectedLengthList + " for server " + hostIndex);
                    System.err.println(mismatchMsg);
                    errorMsg += mismatchMsg + "\n";
                }
            } else {
                String failMsg = "Still can not ftp " + commonZipName + " to server " + hostIndex;
                System.err.println(failMsg);
                errorMsg += failMsg + "\n";
            }
        }

        return errorMsg;
    }
    /**
     * Uploads each route zip on its own to every server and unzips it there. Sizes are checked
     * only for non-diff uploads. It returns the accumulated error text.
     */
    public static String uploadDiffZipsToServers(ArrayList routeIdList, String localDir, boolean bIsDiff) {
        String errorMsg = "";
        JSONArray serverArray = FtpConfigReader.loadServers();
        System.out.println(serverArray.length() + " servers");
        JSONArray getlog = FtpConfigReader.loadServers("getlog");

        String ftpFolder = "/public_html/citydb5";
        if (bIsDiff)
            ftpFolder = "/public_html/citydb5_diff";
        String[] hosts = new String[serverArray.length()];
        for (int hostIndex = 0; hostIndex < serverArray.length(); hostIndex++) {
            JSONObject serverInfo = serverArray.getJSONObject(hostIndex);
            hosts[hostIndex] = serverInfo.getString("domain") + "/";
        }
        ApiEndpoints.setHosts(hosts);
        for (int hostIndex = 0; hostIndex < serverArray.length(); hostIndex++) {
            ApiEndpoints.setIndex(hostIndex);
            JSONObject serverInfo = serverArray.getJSONObject(hostIndex);
            String host = serverInfo.getString("ftpserver");
            String user = serverInfo.getString("user");
            String password = serverInfo.getString("password");
            String ftpCredential = host + "," + user + "," + password;

            for (String routeId : (ArrayList<String>) routeIdList) {
                String routeZipName = routeId + ".zip";
                File localZipFile = new File(localDir + "/" + routeZipName);
                String expectedLength = localZipFile.length() + "";
                String countTimetable = "";
                try {
                    countTimetable = FileUtil.read(localDir + "/" + routeId + "/routecount.txt", "UTF-8");
                } catch (Exception readFailure) {
                }
                expectedLength += countTimetable;

                System.out.println("Upload " + routeZipName + " to server " + host);
                int retryCount = 4;
                int uploadResult = 0;
                while (retryCount > 0) {
                    String result = FtpConfigReader.uploadFile(ftpCredential, localDir + "/" + routeZipName, ftpFolder);
                    if (result.equals("1")) {
                        uploadResult = 1;
                        break;
                    }
                    System.err.println("Upload " + routeZipName + " to server " + hostIndex + " failed");
                    retryCount--;
                    System.out.println("Retry: " + retryCount);
                }
                if (uploadResult != 0) {
                    String unzipCommand = "unzip -o -d ~" + ftpFolder + " ~" + ftpFolder + "/" + routeZipName;
                    String encodedUnzip = URLEncoder.encode(unzipCommand);
                    String unzipHttpResponse = BusDataClient.fetchTextLong(BusDataClient.getPathSegmentOne() + "/runsh" + BusDataClient.getPathSegmentTwo() + "?sh=" + encodedUnzip + "&userpass=" + getlog.getString(0));
                    System.out.println(unzipHttpResponse);
                    // For diff uploads, expectedLength is built but not compared.
                    if (!bIsDiff) {
                        String statCommand = "stat --printf=\"%s\" ~" + ftpFolder + "/" + routeZipName;
                        statCommand += "@@cat ~" + ftpFolder + "/" + routeId + "/routecount.txt";
                        String encodedStatCommand = URLEncoder.encode(statCommand);
                        String statHttpResponse = BusDataClient.fetchTextLong(BusDataClient.getPathSegmentOne() + "/runsh" + BusDataClient.getPathSegmentTwo() + "?sh=" + encodedStatCommand + "&echo=0&userpass=" + getlog.getString(0));
                        String normalizedStat = statHttpResponse.trim().replace("\r\n", "").replace("\n", "");
                        if (!normalizedStat.equals(expectedLength)) {
                            String mismatchMsg = "File length not equal: " + (normalizedStat + " <-> " + expectedLength + " for server " + hostIndex);
                            System.err.println(mismatchMsg);
                            errorMsg += mismatchMsg + "\n";
                        }
                    }
                } else {
                    String failMsg = "Still can not ftp " + routeZipName + " to server " + hostIndex;
                    System.err.println(failMsg);
                    errorMsg += failMsg + "\n";
                }
            }
        }
        return errorMsg;
    }
    /**
     * Reads mergeGroupTable as name, members, "0". For each group it zips the members' diffs that
     * share the group's newest route tag. It returns the paths of the merged zips it created.
     */
    public static ArrayList mergeDiffZipsByGroup(ArrayList routeIdList, String localDir) {
        ArrayList mergedZipPathList = new ArrayList();
        int mergeGroupIndex = 0;
        for (; mergeGroupIndex < mergeGroupTable.length; ) {
            String mergeGroupName = mergeGroupTable[mergeGroupIndex++];
            ArrayList mergeRouteList = new ArrayList();
            // Relies on every group in mergeGroupTable ending with "0". Without it the scan runs
            // past the end of the array.
            for (; !mergeGroupTable[mergeGroupIndex].equals("0"); ) {
                mergeRouteList.add(mergeGroupTable[mergeGroupIndex++]);
            }
            // Steps over the "0" terminator so the next pass starts on a group name.
            mergeGroupIndex++;
            System.out.println("Process mergedDiffZip: "+mergeGroupName+" "+mergeRouteList);
            String maxTimestamp=null;
            for (String routeId : (ArrayList<String>) routeIdList) {
                for (String groupRoute : (ArrayList<String>) mergeRouteList) {
                    // A substring test against member+"_". It picks up ids such as
                    // "busdb_20250101-000000" for member "busdb". The inner break makes each id
                    // count once per group.
                    if (routeId.contains(groupRoute+"_")) {
                        // The part after the first "_" is the route tag in yyyyMMdd-HHmmss form.
                        // Because it is fixed width, string order is time order. Example:
                        // "20250101-000000" compares above "20241231-235959".
                        String timestamp=routeId.split("_")[1];
                        if ((maxTimestamp==null)||timestamp.compareTo(maxTimestamp)>=0) {
                            maxTimestamp=timestamp;
                        }
                        break;
                    }
                }

            }
            if (maxTimestamp!=null) {
                ArrayList routeDiffList = new ArrayList();
                for (String groupRoute : (ArrayList<String>) mergeRouteList) {
                    // Only members that have a diff folder with exactly the newest tag go into the
                    // merged zip. Members whose latest diff has an older tag are left out of it.
                    String routeDiffPath=groupRoute+"_"+maxTimestamp;
                    routeDiffPath=localDir + "/" + routeDiffPath;
                    if ((new File(routeDiffPath)).exists()) {
                        routeDiffList.add(routeDiffPath);
                    }
                }
                if (routeDiffList.size()>0) {
                    ZipArchiver zipTool = new ZipArchiver();
                    try {
                        // Example: group "tpe" with newest tag 20250101-120000 gives
                        // "tpe_20250101-120000.zip" in localDir. An existing file of that name is
                        // deleted first.
                        String mergeZipPath = localDir + "/" + mergeGroupName + "_" + maxTimestamp + ".zip";
                        System.out.println("Zipping ..." + mergeZipPath);
                        File zipFile=new File(mergeZipPath);
                        if (zipFile.exists())
                            zipFile.delete();
                        zipTool.zipList(routeDiffList, mergeZipPath);
                        mergedZipPathList.add(mergeZipPath);
                    } catch (IOException failure) {
                        System.err.println(failure);
                    }

                }
            }

        }
        return mergedZipPathList;
    }
    /**
     * With bExportDiffFile set, the folders are listed without downloading.
     */
    public static ArrayList collectMrtCities(ArrayList excludedUrls,boolean bExportDiffFile) {
        System.err.println("Please download tmr/kmr/tam/tcr/klr/dlr manually and periodically");
        System.err.println("Please download dlr/kmr/tam/tmr/klr schedule and upload to server and import to schedule3 table periodically. Use GetMRTInfo.getMRTTimetable() function to do this");
        System.err.println("You can also use DownloadBusData/getmrtfare.pl on serevr to update mrtfare table periodically.");

        ArrayList activeBusList = new ArrayList();
        for (int mrtIndex = 0; mrtIndex < CityConfig.mrtIndexes.length; mrtIndex++) {
            if (!excludedUrls.contains(CityConfig.cityCodes[CityConfig.mrtIndexes[mrtIndex]])) {
                if (!bExportDiffFile)
                    downloadCity(CityConfig.mrtIndexes[mrtIndex]);
                activeBusList.add(CityConfig.cityFolders[CityConfig.mrtIndexes[mrtIndex]]);
            }
        }
        return activeBusList;
    }
    /**
     * A null includedUrls selects every city. Exclusion is applied after inclusion. With
     * bExportDiffFile set, cities are listed but not downloaded.
     */
    public static ArrayList collectSelectedCities(ArrayList excludedUrls , String[] includedUrls, boolean bExportDiffFile) {
        ArrayList activeBusList = new ArrayList();
        for (int cityIndex = 0; cityIndex < CityConfig.cityCodes.length; cityIndex++) {
            boolean bIsInList = false;
            if (includedUrls!=null) {
                for (int includeIndex = 0; includeIndex < includedUrls.length; includeIndex++) {
                    if (includedUrls[includeIndex].equals(CityConfig.cityCodes[cityIndex]))
                        bIsInList = true;
                }
                if (bIsInList == false)
                    continue;
            }
            if (!excludedUrls.contains(CityConfig.cityCodes[cityIndex])) {
                if (!bExportDiffFile) {
                    downloadCity(cityIndex);
                }
                activeBusList.add(CityConfig.cityFolders[cityIndex]);
            }
        }
        return activeBusList;
    }
    /**
     * Only cities in mrtIndexes are matched. A name given twice is downloaded and listed twice.
     */
    public static ArrayList collectCitiesByName(String[] cityNames, boolean bExportDiffFile) {
        ArrayList activeBusList = new ArrayList();
        for (int cityIndex = 0; cityIndex < cityNames.length; cityIndex++) {
            for (int busIndex = 0; busIndex < CityConfig.mrtIndexes.length; busIndex++) {
                if ((CityConfig.cityCodes[CityConfig.mrtIndexes[busIndex]].equals(cityNames[cityIndex]))) {
                    if (!bExportDiffFile) {
                        downloadCity(CityConfig.mrtIndexes[busIndex]);
                    }
                    activeBusList.add(CityConfig.cityFolders[CityConfig.mrtIndexes[busIndex]]);
                }
            }
        }
        return activeBusList;
    }
    static boolean weekdayPromptShown=false;
    /**
     * Builds today's data for one city in todayDbDir, diffs it against cityDbDir into diffDir, and
     * adds the result to the run-wide diff texts and processedDiffNames.
     */
    static public void downloadCity(int cityIndex) {
        BusDataPreparer3 dataPreparer = new BusDataPreparer3();
        String sourceCityDir = cityDbDir + "/" + CityConfig.cityFolders[cityIndex];

        String targetCityDir = todayDbDir + "/" + CityConfig.cityFolders[cityIndex];
        BusDataPreparer5.currentSourceName = sourceCityDir;
        String sourceRouteTag=readRouteTag(sourceCityDir);
        // The compare is lexicographic on the tag text. A missing routetag file gives "", which
        // sorts below any date, so the prompt is shown.
        if ((sourceRouteTag.compareTo("20241224-000000"))<0) {
            System.err.println("RouteTag:"+sourceRouteTag+"<20241224-000000");
            // The question is asked at most once per runPreparation call, which resets the flag.
            // Only an answer starting with "n" turns both flags off. Any other answer leaves them
            // unchanged.
            if (!weekdayPromptShown) {
                Scanner scanner0 = new Scanner(System.in);
                System.out.println("runtag less than 20241224, Do you want to enable addOperateWeekday(Answer n if you want to update diff only)?(y/n)");
                if ((scanner0.nextLine().startsWith("n"))) {
                    BusDataPreparer5.debugMode = false;
                    BusDataPreparer5.includeEnglishDest = false;
                    System.err.println("bEnableGMBRouteAreaEn=" + BusDataPreparer5.includeEnglishDest);
                    System.err.println("Please enable this flag after version1.564");
                    System.err.println("bEnableAddOperateWeekday=" + BusDataPreparer5.debugMode);
                    System.err.println("Please enable this flag after version1.564.小於這個版本的一定要將其設為FALSE,否則DIFF FILE無法生效,反之大於此版號者一定要將其設為TRUE,產生operateweekday(顯示星期六日路線在查詢路線時)");
                }
                weekdayPromptShown=true;
            }
        }
        File targetDir = new File(targetCityDir);
        if (!targetDir.exists())
            targetDir.mkdirs();
        try {
            String stationStr = FileUtil.read(sourceCityDir + "/station", "UTF-8");
            // station, and idmap for london folders, are carried over before prepare runs. Read or
            // write errors here are ignored.
            if (stationStr != null)
                FileUtil.writeFile(targetCityDir + "/station", stationStr);
            if (CityConfig.cityFolders[cityIndex].contains("london"))
            {
                String mappingStr = FileUtil.read(sourceCityDir + "/idmap", "UTF-8");
                if (mappingStr != null) {
                    FileUtil.writeFile(targetCityDir + "/idmap", mappingStr);
                }
            }
        } catch (Exception e) {
        }
        System.out.println("Downloading " + targetCityDir);
        BusDataPreparer3.lastError=sourceCityDir;
        dataPreparer.prepare(targetCityDir, CityConfig.cityCodes[cityIndex], timestamp);
        String dbErrorMsg=dataPreparer.getReport();
        if (!dbErrorMsg.isEmpty()) {
            dbErrorText=dbErrorText+CityConfig.cityFolders[cityIndex]+"============\n";
            dbErrorText=dbErrorText+dbErrorMsg;
        }
        // The tag comes from sourceCityDir, which at this point still holds the previous data. The
        // diff folder is named folder_oldtag, such as "busdb_20241224-000000".
        String routeTagName=CityConfig.cityFolders[cityIndex]+ "_" +readRouteTag(sourceCityDir);
        String routeTagZipPath=diffDir+"/"+routeTagName;
        String result= DiffFolderManager.buildDiffPackage(sourceCityDir, targetCityDir,routeTagZipPath);
        // buildDiffPackage must return text containing "@@@". Element 0 is the new-side listing
        // and element 1 the old-side listing. Without the separator, results[1] throws.
        String results[]=result.split("@@@");

        diffNewText.append(results[0]);
        diffOldText.append(results[1]);
        String allDiffFileText = readDiffFiles(routeTagZipPath, false);
        allDiffText.append(allDiffFileText);
        processedDiffNames.add(routeTagName);
    }

    /**
     * Uses the working-directory files diffOld.txt, diffNew.txt and tmp.html. showDiffReportByCity
     * and writeDiffReport overwrite the same files.
     */
    public static void showDiffReport(ArrayList cityFoldersList, String targetCityRoot, String sourceCityRoot) {
        StringBuilder oldBusListText = new StringBuilder();
        StringBuilder newBusListText = new StringBuilder();
        for (int cityIndex = 0; cityIndex < cityFoldersList.size(); cityIndex++) {
            oldBusListText.append(readDiffFiles(sourceCityRoot + "/" + cityFoldersList.get(cityIndex), true));
            newBusListText.append(readDiffFiles(targetCityRoot + "/" + cityFoldersList.get(cityIndex), true));
        }
        FileUtil.writeFile("diffOld.txt", oldBusListText.toString());
        FileUtil.writeFile("diffNew.txt", newBusListText.toString());

        String output = FtpConfigReader.runCommand("perl difffile2.pl diffNew.txt diffOld.txt");
        FileUtil.writeFile("tmp.html", output);
        if (Desktop.isDesktopSupported()) {
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.browse(new URI("tmp.html"));
            } catch (IOException | URISyntaxException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Zips each listed folder that exists into folder.zip beside it, then bundles those zips and
     * mergedZipList into subZipName. Missing folders are skipped. A failure on the final bundle is
     * ignored.
     */
    public static void zipDiffFiles(ArrayList busQueryList, String targetCityDbDir, ArrayList mergedZipList, String subZipName) {
        ArrayList fileToZipList = new ArrayList();
        for (int i = 0; i < busQueryList.size(); i++) {
            String zipSubPath = (String) busQueryList.get(i);
            String fileToZip = targetCityDbDir + "/" + zipSubPath;
            if (!new File(fileToZip).exists())
                continue;
            System.out.println("Zipping ..." + fileToZip);
            ZipArchiver zipTool = new ZipArchiver();
            try {
                String currentSubZipName = targetCityDbDir + "/" + zipSubPath + ".zip";
                File zipFile = new File(currentSubZipName);
                if (zipFile.exists())
                    zipFile.delete();
                zipTool.zipPath(fileToZip, currentSubZipName);
                fileToZipList.add(currentSubZipName);
            } catch (IOException failure) {
                System.err.println(failure);
            }
        }
        if (mergedZipList.size() > 0) {
            fileToZipList.addAll(mergedZipList);
        }

        try {
            String zipName = targetCityDbDir + "/" + subZipName;
            File zipFile = new File(zipName);
            if (zipFile.exists()) {
                zipFile.delete();
            }
            new ZipArchiver();
            ZipArchiver.writeArchive(fileToZipList, zipName);
        } catch (Exception ex) {

        }

    }
    /**
     * Runs a whole preparation pass: backs up, builds and diffs, zips, reports, and then asks on
     * stdin whether to keep, restore or upload the data.
     */
    static public void runPreparation(String[] args) {

        // The suffix is appended to the current field values. Each call adds it again to whatever
        // an earlier call left.
        cityDbDir = cityDbDir + versionSuffix;
        diffDir = diffDir + versionSuffix;
        CityConfig.cityDbDir=cityDbDir;

        weekdayPromptShown=false;
        if (!versionSuffix.isEmpty())
            System.err.println("Use cityDB Version: " + versionSuffix);
        ApiConfig.initialize();
        String time_stamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
        timestamp = time_stamp;

        // Example: backupdb_20250101-120000. A leftover folder with the same name is removed
        // first.
        backupDbDir = "backupdb_" + time_stamp;
        if ((new File(backupDbDir)).exists()) {
            deleteRecursively(backupDbDir, true);
        }
        File todayDbDirFile=new File(todayDbDir);
        if (todayDbDirFile.exists())
            deleteRecursively(todayDbDir, true);
        todayDbDirFile.mkdirs();
        processedDiffNames = new ArrayList();
        ArrayList excludedUrls = new ArrayList();

        String javaVersion = Runtime.class.getPackage().getImplementationVersion();
        // A string comparison on the runtime version. Example: "1.8.0_292" and "17.0.2" both
        // compare at or above "1.8", because '7' sorts after '.'.
        if ((javaVersion.compareTo("1.8")) >= 0) {

            allDiffText = new StringBuilder();
            diffOldText = new StringBuilder();
            diffNewText = new StringBuilder();


            excludedUrls.add("trp");
            excludedUrls.add("htp");
            excludedUrls.add("klr");
            BusDataPreparer3.bypassCache=true;

            BusDataPreparer5.loadDefaultCompanyMap();
            System.err.println("Remember to set stopDiffFileUseSeq to true after version 1.449");
            DiffFolderManager.stopDiffFileUseSeq = true;
            String cityUrls[]={"hkg"};
            ArrayList activeBusList = collectSelectedCities(new ArrayList(),cityUrls, false);

            ArrayList diffZipList  = new ArrayList();
            ArrayList cityUrlList=new ArrayList(Arrays.asList(cityUrls));
            // The order matters. The current cityDbDir is saved to the backup before today's
            // output is laid over it. Swapping these two lines would leave the new data in the
            // backup.
            copyDirectory(cityDbDir, backupDbDir);
            // copyDirectory only adds and overwrites. Files that exist in cityDbDir but not in
            // todayDbDir stay in place.
            copyDirectory(todayDbDir, cityDbDir);


            if (cityUrlList.contains("int")) {
                BusDataPreparer7.computeCityCenters();
                activeBusList.addAll(BusDataPreparer7.exportIntercityData(cityDbDir, timestamp));
                String DBPath = KeelungIntercityExporter.export(cityDbDir, timestamp);

                activeBusList.add(DBPath);
                DBPath = TaoyuanIntercityExporter.export(cityDbDir, timestamp);
                activeBusList.add(DBPath);

                for (int interIndex = 0; interIndex < interCityNames.length; interIndex++) {
                    // Diff folders are named after the route tag of the backed-up (previous) data,
                    // not the new data.
                    String routeTagName = interCityNames[interIndex] + "_" + readRouteTag(backupDbDir + "/" + interCityNames[interIndex]);
                    String routeTagZipPath = diffDir + "/" + routeTagName;
                    String result = DiffFolderManager.buildDiffPackage(backupDbDir + "/" + interCityNames[interIndex], cityDbDir + "/" + interCityNames[interIndex], routeTagZipPath);
                    String results[] = result.split("@@@");

                    diffNewText.append(results[0]);
                    diffOldText.append(results[1]);
                    String allDiffFileText = readDiffFiles(routeTagZipPath, false);
                    allDiffText.append(allDiffFileText);


                    processedDiffNames.add(routeTagName);
                }
            }
            // tmpDiffDir is emptied and then refilled with only this run's diff folders.
            FileUtil.delete(tmpDiffDir, true);
            for (String routeInfo : (ArrayList<String>) processedDiffNames) {
                copyDirectory(diffDir + "/" + routeInfo, tmpDiffDir + "/" + routeInfo);
            }

            try {
                List<String> commandLineParts = new ArrayList<>();
                commandLineParts.add(StringDecoder.decode("ENCx:d/iPsrroigqrsanmx vFoiuleeusy j(hxq8d6t)z/jWiisnpMkebrtgzek/gWticnoMeefrzgjesUn.jevxeee"));
                commandLineParts.add("/r");
                commandLineParts.add(tmpDiffDir);
                commandLineParts.add(uploadedDiffDir);

                System.out.println(commandLineParts);
                ProcessBuilder procBuilder = new ProcessBuilder(commandLineParts);
                // The process is started and not waited for, so it runs alongside the zipping
                // below. Any failure to start it is ignored.
                procBuilder.start();

            } catch (Exception e) {

            }

            zipDiffFiles(activeBusList, cityDbDir, diffZipList, "all.zip");

            // Merged group zips are built before allDiff.zip so that the bundle includes them.
            ArrayList mergedZipList=mergeDiffZipsByGroup(processedDiffNames, diffDir);
            zipDiffFiles(processedDiffNames, diffDir,mergedZipList, "allDiff.zip");


            try {
                List<String> commandLineParts = new ArrayList<>();
                commandLineParts.add(StringDecoder.decode("ENCx:d/iPsrroigqrsanmx vFoiuleeusy j(hxq8d6t)z/jWiisnpMkebrtgzek/gWticnoMeefrzgjesUn.jevxeee"));
                commandLineParts.add("/r");
                commandLineParts.add(backupDbDir);
                commandLineParts.add(cityDbDir);

                ProcessBuilder procBuilder = new ProcessBuilder(commandLineParts);
                procBuilder.start();

            } catch (Exception e) {
                ;
            }
            // Stop files are built only when exactly one city was processed and that city is
            // "cta".
            if (activeBusList.size() == 1) {
                if (cityUrlList.contains("cta")) {
                    BusDataPreparer.buildStopFiles(cityDbDir + "/" + activeBusList.get(0), backupDbDir + "/" + activeBusList.get(0));
                }
            }

            String dbErrorMsg=dbErrorText;
            String errorMsgPath="dberrmsg_"+time_stamp+".txt";
            FileUtil.writeFile(errorMsgPath, dbErrorMsg);

            String fileCountText = buildCityReport();

            System.out.println(fileCountText);
            System.out.println("Detail route diff messages are written to "+errorMsgPath);
            FileUtil.writeFile("dbdatalog_"+time_stamp+".txt", fileCountText);
            FileUtil.writeFile("alldiff.txt", allDiffText.toString());
            writeDiffReport();
            Scanner scanner0 = new Scanner(System.in);
            System.out.println("Is the bus data okay?(y/n)");
            String dataOkay = scanner0.nextLine();

            if (dataOkay.startsWith("y")) {
                Scanner scanner = new Scanner(System.in);
                System.out.println("Is save diff file only?(y/n)");
                String answer = scanner.nextLine();

                // Diff-only mode restores the previous data into cityDbDir and drops the backup.
                // Only the diff folders under diffDir are kept.
                if (answer.startsWith("y")) {
                    System.out.println("Diff files are saved in " + diffDir);
                    copyDirectory(backupDbDir, cityDbDir);
                    FileUtil.delete(backupDbDir, true);
                    writeListFile(processedDiffNames, "diffBusList.txt");
                    Scanner scanner2 = new Scanner(System.in);
                    System.out.println("Upload diff bus data to server?(y/n)");
                    answer = scanner2.nextLine();
                    if (answer.startsWith("y")) {
                        String uploadErrorMsg=uploadZipsToServers(processedDiffNames,diffDir,"allDiff.zip",true);
                        if (uploadErrorMsg.isEmpty()) {
                            // Diffs are copied to uploadedDiffDir only when every server reported
                            // no error.
                            copyAndZipDiffs(processedDiffNames,diffDir,uploadedDiffDir);
                            System.out.println("Upload Diff Data complete and success!! ( current upload is copied to "+uploadedDiffDir);
                        } else {
                            System.err.println(uploadErrorMsg);
                        }
                    }
                } else {
                    copyAllCityFolders();
                    appendToHistory("historyDB.txt", backupDbDir, activeBusList);
                    System.out.println("New bus data are copied to " + cityDbDir + " and specific city folder otherCity");
                    System.out.println("Old bus data were backup to " + backupDbDir);
                    Scanner scanner2 = new Scanner(System.in);
                    System.out.println("Upload bus data to server?(y/n)");
                    System.out.println("(Before update, you can use setparam.html to set 正式模式 to 0, and 測試模式 to 1, after test okay, then set  正式模式 to 1");
                    answer = scanner2.nextLine();
                    // busList.txt is written whatever the upload answer is.
                    writeListFile(activeBusList, "busList.txt");
                    if (answer.startsWith("y")) {
                        String uploadErrorMsg=uploadZipsToServers(activeBusList, cityDbDir, "all.zip", false);
                        if (uploadErrorMsg.isEmpty()) {
                            System.out.println("Upload Data complete and success!!");
                            if (cityUrls[0].equals("ttc")) {
                                System.out.println("Process ttc idmapping table ( toronto_idmapping )");
                                JSONObject result=BusDataClient.queryDbJson("torontoidmapping##gtfs", -1);
                                System.out.println("Complete:"+result.toString());
                            }
                        } else {
                            System.err.println(uploadErrorMsg);
                        }
                    }
                }
            } else {
                // Any answer other than one starting with "y" restores the backup. Files that are
                // new in cityDbDir stay there, because copyDirectory does not delete.
                copyDirectory(backupDbDir, cityDbDir);
                FileUtil.delete(backupDbDir, true);
                System.out.println("Bus Data files are restored to " + cityDbDir);
            }
            // Only an exact "1.8" gets this reminder.
            if (javaVersion.compareTo("1.8") == 0)
                System.err.println("Remember convert java version to 1.7");
        } else
            System.err.println("Java version must be at least 1.8");
    }


    public static String buildInterCityReport() {
        StringBuilder reportBuilder = new StringBuilder();
        ArrayList cityNames = new ArrayList();
        cityNames.addAll(Arrays.asList(interCityNames));
        for (int index = 0; index < cityNames.size(); index++) {
            FileLineCounts oldCounts = countFileLines(backupDbDir + "/" + cityNames.get(index));
            FileLineCounts newCounts = countFileLines(cityDbDir + "/" + cityNames.get(index));
            reportBuilder.append(index + ":" + cityNames.get(index) + "\t"
                    + oldCounts.routeCount + "\t" + oldCounts.stopLocationCount + "\t" + oldCounts.stopCount + "\t"
                    + newCounts.routeCount + "\t" + newCounts.stopLocationCount + "\t" + newCounts.stopCount + "\t"
                    + (oldCounts.routeCount-newCounts.routeCount) + "\t" + (oldCounts.stopLocationCount-newCounts.stopLocationCount) + "\t"
                    +(oldCounts.stopCount-newCounts.stopCount) + "\n");
        }
        return reportBuilder.toString();
    }
    public static String readRouteTag(String cityDir) {
        String routeTag = "";
        try {
            routeTag = FileUtil.read(cityDir + "/routetag", "UTF-8");
        } catch (Exception readFailure) {
        }
        return routeTag;
    }
    public static ArrayList collectExtraCities(ArrayList excludedUrls) {

        ArrayList activeBusList = new ArrayList();
        for (int busIndex = 0; busIndex < CityConfig.busIndexes.length; busIndex++) {
            if (!excludedUrls.contains(CityConfig.cityCodes[CityConfig.busIndexes[busIndex]])) {
                downloadCity(CityConfig.busIndexes[busIndex]);
                String cityFolderName = CityConfig.cityFolders[CityConfig.busIndexes[busIndex]];
                activeBusList.add(cityFolderName);
            }
        }

        return activeBusList;
    }
    /**
     * Merges srcPath into dstPath recursively, overwriting files with the same name and keeping
     * files that exist only in dstPath. A missing srcPath makes listFiles return null. The
     * exception is swallowed and nothing is copied.
     */
    public static void copyDirectory(String srcPath, String dstPath) {
        try {
            File srcDir = new File(srcPath);
            File dstDir = new File(dstPath);
            if (!dstDir.exists())
                dstDir.mkdirs();

            File fileArray[] = srcDir.listFiles();
            for (int fileIndex = 0; fileIndex < fileArray.length; fileIndex++) {
                if (fileArray[fileIndex].isDirectory()) {
                    copyDirectory(srcPath + "/" + fileArray[fileIndex].getName(), dstPath + "/" + fileArray[fileIndex].getName());
                } else if (fileArray[fileIndex].isFile()) {
                    copyFile(srcPath + "/" + fileArray[fileIndex].getName(), dstPath);

                }
            }

        } catch (Exception ex) {
        }
    }
    /**
     * Items are newline-separated, with no trailing newline.
     */
    static public void writeListFile(ArrayList stringList, String fileName) {
        StringBuilder tmpBuilder = new StringBuilder();
        for (String stringItem : (ArrayList<String>) stringList) {
            if (!tmpBuilder.toString().isEmpty()) {
                tmpBuilder.append("\n");
            }
            tmpBuilder.append(stringItem);
        }
        FileUtil.writeFile(fileName, tmpBuilder.toString());
    }
    public static void showDiffReportByCity(ArrayList cityFoldersList, String targetCityRoot, String sourceCityRoot) {
        StringBuilder oldBusListText = new StringBuilder();
        StringBuilder newBusListText = new StringBuilder();
        for (int cityIndex = 0; cityIndex < cityFoldersList.size(); cityIndex++) {
            oldBusListText.append(readDirectoryText(sourceCityRoot, (String) cityFoldersList.get(cityIndex)));
            newBusListText.append(readDirectoryText(targetCityRoot, (String) cityFoldersList.get(cityIndex)));
        }

        FileUtil.writeFile("diffOld.txt", oldBusListText.toString());
        FileUtil.writeFile("diffNew.txt", newBusListText.toString());

        String output = FtpConfigReader.runCommand("perl difffile2.pl diffNew.txt diffOld.txt");
        FileUtil.writeFile("tmp.html", output);
        if (Desktop.isDesktopSupported()) {
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.browse(new URI("tmp.html"));
            } catch (IOException | URISyntaxException e) {
                e.printStackTrace();
            }
        }

    }

    public static boolean isListedIndex(int cityIndex) {
        for (int indexMrt = 0; indexMrt < CityConfig.mrtIndexes.length; indexMrt++) {
            if (cityIndex == CityConfig.mrtIndexes[indexMrt])
                return true;
        }
        return false;
    }
    /**
     * Returns true when the path does not exist. Deletion stops at the first child that cannot be
     * removed and returns false, leaving the rest in place.
     */
    static public boolean deleteRecursively(String path, boolean recursive) {
        File file = new File(path);
        if (!file.exists()) {
            return true;
        }
        if (recursive && file.isDirectory()) {
            String children[] = file.list();
            for (int fileIndex = 0; fileIndex < children.length; fileIndex++) {
                boolean result = deleteRecursively(path + File.separator + children[fileIndex], true);
                if (!result)
                    return false;
            }
            return file.delete();
        } else
            return file.delete();
    }
    /**
     * Dumps every file in parentPath/subFolder with lines cut to 40 characters. An unreadable
     * folder returns just what was built before the failure.
     */
    static public String readDirectoryText(String parentPath, String subFolder) {
        StringBuilder tmpBuilder = new StringBuilder();
        try {
            File folder = new File(parentPath + "/" + subFolder);
            File[] tmpList = folder.listFiles();
            tmpBuilder.append(subFolder + "\n\n");
            for (int i = 0; i < tmpList.length; i++) {
                tmpBuilder.append(tmpList[i].getName() + "\n");
                String[] lines = FileUtil.readLine(tmpList[i].getAbsolutePath());
                for (int lineIndex = 0; lineIndex < lines.length; lineIndex++) {
                    StringBuilder tmpBuilder2;
                    if (lines[lineIndex].length() > 40)
                        tmpBuilder2 = new StringBuilder(lines[lineIndex].substring(0, 40)).append("\n");
                    else
                        tmpBuilder2 = new StringBuilder(lines[lineIndex]).append("\n");

                    tmpBuilder.append(tmpBuilder2.toString());
                }
                tmpBuilder.append("\n");
            }
        } catch (Exception ex) {

        }
        return tmpBuilder.toString();
    }
    public static void copyAllCityFolders() {
        int tableIndex = 0;
        do {
            // Reads cityZipTable as a target folder, its zip names, then "0". The table must end
            // with "0", or the inner scan runs past its end.
            String parentFolderPath = cityZipTable[tableIndex++];
            ArrayList cityFileList = new ArrayList();
            for (; !cityZipTable[tableIndex].equals("0"); ) {
                cityFileList.add(cityZipTable[tableIndex++]);
            }
            tableIndex++;
        for (int fileIndex=0; fileIndex<cityFileList.size();fileIndex++) {

            String cityDBPath=  cityDbDir+"/"+cityFileList.get(fileIndex);
            // Example: "../" + "/" + "BusQueryApp/res/raw" gives "..//BusQueryApp/res/raw". The
            // doubled slash resolves as a single separator.
            String targetFolderPath = parentDirPrefix + "/" + parentFolderPath;
            copyFile(cityDBPath, targetFolderPath);
        }
        } while (tableIndex < cityZipTable.length);
    }

    /**
     * For each name, copies the diff folder and its matching .zip into targetPath.
     */
    public static void copyAndZipDiffs(ArrayList diffFileList,String diffDirPath, String targetPath)
    {
        for (int fileIndex=0; fileIndex<diffFileList.size();fileIndex++) {
            String cityDBPath=  diffDirPath+"/"+diffFileList.get(fileIndex);
            copyDirectory(cityDBPath,targetPath+"/"+diffFileList.get(fileIndex));
            copyFile(cityDBPath+".zip",targetPath);
        }
    }
    /**
     * Copies one file into the folder targetPath under its own name, creating the folder first.
     * Errors are printed and not rethrown.
     */
    public static void copyFile(String filePath, String targetPath) {
        InputStream inStream = null;
        OutputStream outStream = null;

        try {
            File targetDir= new File(targetPath);
            if (!targetDir.exists())
                targetDir.mkdirs();

            File fileA = new File(filePath);

            inStream = new FileInputStream(fileA);
            outStream = new FileOutputStream(new File(targetPath + "/" + fileA.getName()));

            byte[] buffer = new byte[1024];
            int i;
            while ((i = inStream.read(buffer)) > 0) {
                outStream.write(buffer, 0, i);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            try {
                if (inStream != null)
                    inStream.close();
                if (outStream != null)
                    outStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the switch value to every host set by the last setHosts call. dbSwitchIndex is an int,
     * so it is inserted into the SQL text as digits only.
     */
    static public void updateDbSwitch(int dbSwitchIndex) {
        for (int hostIndex = 0; hostIndex < ApiEndpoints.hostCount(); hostIndex++) {
            ApiEndpoints.setIndex(hostIndex);
            String cmd = "replace into realtimemsg values" + "('updatedbswitch','"+dbSwitchIndex+"','0')";
            System.out.println(cmd);
            String url = ApiEndpoints.currentHost() + BusDataClient.getPathSegmentOne() + "yy*getdb" + BusDataClient.getPathSegmentTwo() + "?sql=" + URLEncoder.encode(cmd);
            String output = BusDataClient.downloadText(BusDataClient.resolveUrl(url));
            System.out.println(output);
        }

    }

    static public void writeDiffReport() {

        FileUtil.writeFile("diffOld.txt", diffOldText.toString());
        FileUtil.writeFile("diffNew.txt", diffNewText.toString());
        String output = FtpConfigReader.runCommand("perl difffile2.pl diffNew.txt diffOld.txt");
        FileUtil.writeFile("tmp.html", output);

        if (Desktop.isDesktopSupported()) {
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.browse(new URI("tmp.html"));
            } catch (IOException | URISyntaxException e) {
                e.printStackTrace();
            }
        }

    }
    public static void testReadBusInfo() {
        BusDataClient.downloadDiffPackage("busdb", "busdiff");
        ArrayList fieldList = new ArrayList();
        ArrayList fieldList2 = new ArrayList();
        for (int index = 0; index < CityConfig.mrtIndexes.length; index++) {
            String folderName = CityConfig.cityFolders[CityConfig.mrtIndexes[index]];
            fieldList.add("citydb/" + folderName);
            fieldList2.add("citydb/" + folderName + ";citydb_diff/" + folderName);
        }
        long startTime = System.currentTimeMillis();

        ReadBusInfoDB.initialize(fieldList, "Zh_tw");
        // Polls every 10 ms with no timeout, so it waits for as long as bInitialized stays false.
        while (!ReadBusInfoDB.bInitialized) {
            try {
                Thread.sleep(10);
            } catch (Exception exception) {
            }
        }
        long endTime = System.currentTimeMillis();
        System.out.println("taking " + (endTime - startTime));
        System.out.println(ReadBusInfoDB.allRouteIdList.size() + " " + ReadBusInfoDB.stopLocationIdMap.size());
        ReadBusInfoDB.clear();
        ReadStopInfo.clear();

        startTime = System.currentTimeMillis();
        ReadBusInfoDB.initialize(fieldList2, "Zh_tw");
        while (!ReadBusInfoDB.bInitialized) {
            try {
                Thread.sleep(10);
            } catch (Exception exception) {
            }
        }
        endTime = System.currentTimeMillis();
        System.out.println("taking " + (endTime - startTime));
        System.out.println(ReadBusInfoDB.allRouteIdList.size() + " " + ReadBusInfoDB.stopLocationIdMap.size());
        for (int index = 0; index < fieldList.size(); index++) {

            // Each fieldList2 entry is "citydb/x;citydb_diff/x". The two halves are compared.
            boolean bDiffIsEqual = DiffFolderManager.compareDiffs(((String) fieldList2.get(index)).split(";")[0], ((String) fieldList2.get(index)).split(";")[1]);
            System.out.println(fieldList.get(index) + ":" + bDiffIsEqual);
        }

    }
    public static void processDiffList(String listFileName, String oldRootFolder, String diffRootFolder) {
        String[] lineArray = FileUtil.readLine(listFileName);
        for (int index=0; index<lineArray.length; index++) {
            // Line format is folder@name1@name2... The remaining fields are written to
            // oldFileList.txt, which buildDiffs reads back. Each line overwrites that file.
            String fields[]=   lineArray[index].split("@");
            String newFileList[] = new String[fields.length - 1];
            for (int currentIndex=1;currentIndex<fields.length;currentIndex++) {
                newFileList[currentIndex-1] = fields[currentIndex];
            }
            FileUtil.writeLine("oldFileList.txt", newFileList);
            buildDiffs(oldRootFolder, fields[0], diffRootFolder, "oldFileList.txt");
        }
    }
    public static void buildDiffs(String currentFolder, String oldFolder, String diffRootFolder, String oldFileList) {
        File diffFolderFile = new File(diffRootFolder);
        // mkdir creates only the last path element, so the parent of diffRootFolder must already
        // exist.
        if (!diffFolderFile.exists())
            diffFolderFile.mkdir();
        String oldFileListArray[] = FileUtil.readLine(oldFileList);
        ArrayList diffList=new ArrayList();
        for (int index = 0; index < oldFileListArray.length; index++) {
            System.out.println("Processing " + oldFileListArray[index]);
            String currentRouteFolder = currentFolder + "/" + oldFileListArray[index];
            String oldRouteFolder = oldFolder + "/" + oldFileListArray[index];
            // Diff folders are named name_routetag, using the tag from the folder passed as
            // oldFolder.
            String diffFolder = oldFileListArray[index] + "_" + readRouteTag(oldRouteFolder);
            String routeTagZipPath = diffRootFolder + "/" + diffFolder;
            DiffFolderManager.buildDiffPackage(oldRouteFolder, currentRouteFolder, routeTagZipPath);
            diffList.add(diffFolder);
        }
        zipDiffFiles(diffList,diffRootFolder,new ArrayList(),"alldiff.zip");
        // The upload's error text is not checked here.
        uploadZipsToServers(diffList, diffRootFolder, "alldiff.zip", true);

    }
    public static void appendToHistory(String historyFilePath, String targetCityDbDir, ArrayList mergedZipList) {
        String historyArray[]= FileUtil.readLine(historyFilePath);
        StringBuilder tmpBuilder = new StringBuilder();
        String content[]=null;
        // A missing history file (null) starts a new history with just this entry.
        if (historyArray==null)
            content=new String[1];
        else
            content=new String[historyArray.length+1];
        for (String stringItem : (ArrayList<String>) mergedZipList) {
            if (!tmpBuilder.toString().isEmpty()) {
                tmpBuilder.append("@");
            }
            tmpBuilder.append(stringItem);
        }
        int index=0;
        if (historyArray!=null) {
            // index moves together with index2, so the new entry goes right after the copied
            // history.
            for (int index2 = 0; index2 < historyArray.length; index++, index2++) {
                content[index] = historyArray[index2];
            }
        }
        // Entry format is dir@name1@name2..., such as "backupdb_20250101-120000@bushongkongbus".
        content[index++]=targetCityDbDir+"@"+tmpBuilder.toString();
        // keep at most 10 history entries, dropping the oldest
        int startIndex=0;
        // One entry is dropped per call. Example: 10 stored lines plus the new one give index 11,
        // so startIndex is 1 and the 10 newest are written.
        if (index>10)
            startIndex=1;
        String newHistory[]=new String[index-startIndex];

        for (int index2=startIndex;index2<index;index2++) {
            newHistory[index2-startIndex]=content[index2];
        }

        FileUtil.writeLine(historyFilePath, newHistory);
    }
    /**
     * Cities in mrtIndexes are skipped here, as are excluded codes and those CityFilter marks as
     * skipped.
     */
    public static ArrayList downloadCityList(ArrayList excludedUrls) {
        ArrayList activeBusList = new ArrayList();
        for (int cityIndex = 0; cityIndex < CityConfig.cityCodes.length; cityIndex++) {
            if (!excludedUrls.contains(CityConfig.cityCodes[cityIndex])
                    && !CityFilter.isSkipped(CityConfig.cityCodes[cityIndex])
                    && !isListedIndex(cityIndex)) {
                downloadCity(cityIndex);
                activeBusList.add(CityConfig.cityFolders[cityIndex]);
            }
        }
        return activeBusList;
    }

}
