package com.calretro.busquery.prepareData;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.RuntimeSetup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * Command-line tool. It rebuilds exported data files in tmpDir and reports line-count changes
 * against rawDir. After a yes, it copies them into rawDir, then separately asks about uploading.
 */
public class TrafficDataUpdater
{
    static String cityDbDir;
    static String tmpDir;
    static String rawDir;
    static String studioRawDir;
    static String nearbyCsvDir;
    
    /**
     * Returns 0 when the file is missing or reading fails. A newly added file therefore shows its
     * whole length as the diff.
     */
    public static int countLines(final String s) {
        int length = 0;
        try {
            final String[] line = FileUtil.readLine(s);
            if (line == null) {
                System.out.println("Can't find " + s);
                return 0;
            }
            length = line.length;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return length;
        }
        return length;
    }
    
    /**
     * Copies file s into directory s2 under the same name, creating s2 and overwriting any
     * existing copy. Errors are printed, not thrown.
     */
    public static void copyFile(final String s, final String s2) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            final File dir = new File(s2);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            final File file = new File(s);
            inputStream = new FileInputStream(file);
            outputStream = new FileOutputStream(String.valueOf(s2) + "/" + file.getName());
            final byte[] b = new byte[1024];
            while (true) {
                final int read = inputStream.read(b);
                // read returns -1 at end of stream. It cannot return 0 here because the buffer is
                // never empty.
                if (read <= 0) {
                    break;
                }
                outputStream.write(b, 0, read);
            }
        }
        catch (FileNotFoundException ex) {
            ex.printStackTrace();
        }
        catch (IOException ex2) {
            ex2.printStackTrace();
        }
        finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            }
            catch (IOException ex3) {
                ex3.printStackTrace();
            }
        }
    }
    
    public static void main(final String[] command) {
        RuntimeSetup.initialize();
        BusDataClient.setClientToken("owner");
        // Runs before tmpDir is wiped and writes under "tmp", not tmpDir, so it is unaffected by
        // the delete below.
        CacheLoader.exportLowFloorBus("tmp", "lowfloorbus.txt");
        final File file = new File(TrafficDataUpdater.tmpDir);
        if (file.exists()) {
            // Stale files from an earlier run would otherwise enter the diff and every copy.
            FileUtil.delete(TrafficDataUpdater.tmpDir, true);
        }
        file.mkdirs();
        final File file2 = new File(TrafficDataUpdater.rawDir);
        if (!file2.exists()) {
            file2.mkdirs();
        }
        CacheLoader.copyCityDb(TrafficDataUpdater.cityDbDir, TrafficDataUpdater.tmpDir);
        new BusDataPreparer3().writeRouteLines(String.valueOf(TrafficDataUpdater.tmpDir) + "/operatorinfo.txt");
        new BikeDataFetcher().exportTaiwanTripRoutes(String.valueOf(TrafficDataUpdater.tmpDir) + "/taiwantrip.txt");
        exportAllWithCta(TrafficDataUpdater.tmpDir, TrafficDataUpdater.rawDir);
        // Built before any copy into rawDir, so Diff shows the change against the data currently
        // in rawDir.
        final String diffReport = buildDiffReport(TrafficDataUpdater.tmpDir, TrafficDataUpdater.rawDir);
        System.out.println("TrafficImage Files\n" + diffReport);
        try {
            final List<String> command2 = new ArrayList<String>();
            command2.add(StringDecoder.decode("ENCx:d/iPsrroigqrsanmx vFoiuleeusy j(hxq8d6t)z/jWiisnpMkebrtgzek/gWticnoMeefrzgjesUn.jevxeee"));
            command2.add("/r");
            command2.add(TrafficDataUpdater.tmpDir);
            command2.add(TrafficDataUpdater.studioRawDir);
            // start() does not wait. The copy runs alongside the prompts below, and a failure to
            // launch is ignored.
            new ProcessBuilder(command2).start();
        }
        catch (Exception ex) {}
        try {
            final List<String> command3 = new ArrayList<String>();
            command3.add(StringDecoder.decode("ENCx:d/iPsrroigqrsanmx vFoiuleeusy j(hxq8d6t)z/jWiisnpMkebrtgzek/gWticnoMeefrzgjesUn.jevxeee"));
            command3.add("/r");
            command3.add(TrafficDataUpdater.tmpDir);
            command3.add(TrafficDataUpdater.nearbyCsvDir);
            new ProcessBuilder(command3).start();
        }
        catch (Exception ex2) {}
        System.out.println("記得上傳 call GetTpeNtpTrafficImageData.uploadTrafficData()");
        final Scanner scanner = new Scanner(System.in);
        System.out.println("Is the traffic data okay?(y/n)");
        // Only answers beginning with lowercase "y" copy. "Y" or anything else leaves rawDir
        // unchanged.
        if (scanner.nextLine().startsWith("y")) {
            copyDirectory(TrafficDataUpdater.tmpDir, TrafficDataUpdater.rawDir);
            System.out.println("New traffic data are copied to " + TrafficDataUpdater.rawDir);
        }
        else {
            System.out.println("traffic data is not updated");
        }
        final Scanner scanner2 = new Scanner(System.in);
        System.out.println("upload traffic data to server?(y/n)");
        // Asked regardless of the first answer, so data can be uploaded even when rawDir was not
        // updated.
        if (scanner2.nextLine().startsWith("y")) {
            GetTpeNtpTrafficImageData.uploadTrafficData();
            System.out.println("New traffic data are uploaded");
            return;
        }
        System.out.println("traffic data is not upload");
    }
    
    /**
     * Recursively merges s into s2, overwriting same-named files. If s does not list, listFiles
     * returns null and the copy ends silently.
     */
    public static void copyDirectory(final String s, final String s2) {
        try {
            final File file = new File(s);
            final File file2 = new File(s2);
            if (!file2.exists()) {
                file2.mkdirs();
            }
            final File[] listFiles = file.listFiles();
            int i = 0;
            while (i < listFiles.length) {
                if (listFiles[i].isDirectory()) {
                    copyDirectory(String.valueOf(s) + "/" + listFiles[i].getName(), String.valueOf(s2) + "/" + listFiles[i].getName());
                }
                else if (listFiles[i].isFile()) {
                    copyFile(String.valueOf(s) + "/" + listFiles[i].getName(), s2);
                }
                ++i;
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * One tab-separated row per entry in s: "index:path", new lines, old lines, new minus old. For
     * 120 new and 100 old, Diff is 20. A missing old file counts as 0.
     */
    public static String buildDiffReport(final String s, final String s2) {
        final StringBuilder sb = new StringBuilder("File\tNew\tOld\tDiff\n");
        final File[] listFiles = new File(s).listFiles();
        for (int i = 0; i < listFiles.length; ++i) {
            final String absolutePath = listFiles[i].getAbsolutePath();
            final int lines = countLines(absolutePath);
            final int lines2 = countLines(String.valueOf(s2) + "/" + listFiles[i].getName());
            sb.append(String.valueOf(i) + ":" + listFiles[i] + "\t" + lines + "\t" + lines2 + "\t" + (lines - lines2) + "\n");
        }
        return sb.toString();
    }
    
    /**
     * Writes the same exports as exportAllWithCta, except the junction file and ctabike.csv, and
     * does not initialize RuntimeSetup.
     */
    public static void exportAll(final String s, final String s2) {
        final File file = new File(s);
        if (!file.exists()) {
            file.mkdirs();
        }
        GetTpeNtpTrafficImageData.getAllTrafficImage(s);
        new GetParkingLot().getTpeParkingLot("tmp", String.valueOf(s) + "/parkinglottpe.csv");
        // Set before exportLowFloorBus so that call runs with export mode on. Nothing here resets
        // it.
        CacheLoader.exportMode = true;
        CacheLoader.exportLowFloorBus(s, "lowfloorbus.txt");
        new BusDataPreparer5().downloadTrafficImages(String.valueOf(s) + "/hktrafficimage.csv");
        new BusEstimateDownloader().exportCameras(String.valueOf(s) + "/sydneytrafficimage.csv");
        new BikeDataFetcher().exportStationsToFile(String.valueOf(s) + "/motcbike.csv");
    }
    
    public static void exportAllWithCta(final String s, final String s2) {
        final File file = new File(s);
        if (!file.exists()) {
            file.mkdirs();
        }
        // Initializes again so this method also works when called without main.
        RuntimeSetup.initialize();
        GetTpeNtpTrafficImageData.getAllTrafficImage(s);
        new GetParkingLot().getTpeParkingLot("tmp", String.valueOf(s) + "/parkinglottpe.csv");
        CacheLoader.exportMode = true;
        CacheLoader.exportLowFloorBus(s, "lowfloorbus.txt");
        final BusDataPreparer5 busDataPreparer5 = new BusDataPreparer5();
        busDataPreparer5.downloadTrafficImages(String.valueOf(s) + "/hktrafficimage.csv");
        busDataPreparer5.downloadJunctions(String.valueOf(s) + "/speedcamerahk.csv");
        new BusEstimateDownloader().exportCameras(String.valueOf(s) + "/sydneytrafficimage.csv");
        new BikeDataFetcher().exportStationsToFile(String.valueOf(s) + "/motcbike.csv");
        BusDataPreparer.downloadStations(String.valueOf(s) + "/ctabike.csv");
    }
    
    static {
        // Relative to the working directory. rawDir and studioRawDir reach outside it into the app
        // project trees.
        TrafficDataUpdater.cityDbDir = "citydb";
        TrafficDataUpdater.tmpDir = "tmpTrafficData";
        TrafficDataUpdater.rawDir = "../BusQueryApp/res/raw";
        TrafficDataUpdater.studioRawDir = "../../BusQuerySystemAndroidStudio/BusQueryApp/BusQuerySystem/src/main/res/raw";
        TrafficDataUpdater.nearbyCsvDir = "nearbycsv";
    }
}
