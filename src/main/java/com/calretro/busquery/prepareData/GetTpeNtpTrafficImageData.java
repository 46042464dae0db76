package com.calretro.busquery.prepareData;

import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;
import com.calretro.busquery.util.ApiConfig;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.FtpConfigReader;
import com.calretro.busquery.util.ZipArchiver;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;

/**
 * Builds the comma-separated data files (camera, speed camera, fuel station and attraction lists),
 * zips and uploads them to every configured server, and downloads them back by version. Parsers
 * mostly emit lines of the form name,detail,lat,lng. Commas inside fields are stripped, or turned
 * into "@@" in URLs, so a plain split(",") can read the lines back.
 */
public class GetTpeNtpTrafficImageData {

    /**
     * These zip names are used both to upload and, prefixed with "DownloadBusDatazz*", to download
     * the archive and its ".version" file. Renaming one changes both sides at once.
     */
    public static String CTABIKEZIPFILE = "ctabikeimage.zip";
    public static String FONTZIPFILE = "font.zip";
    public static String HKSPEEDCAMERAZIPFILE = "speedcamerahk.zip";
    public static String HKTRAFFICZIPFILE = "hktrafficimage.zip";
    public static String MOTCBIKEZIPFILE = "motcbikeimage.zip";
    public static String PARKINGLOTZIPFILE = "parkinglottpe.zip";
    public static String SPEEDCAMERAZIPFILE = "speedcamera.zip";
    public static String SYDNEYTRAFFICZIPFILE = "sydneytrafficimage.zip";
    public static String TAIWANOILZIPFILE = "taiwanoil.zip";
    public static String TOILETZIPFILE = "toilet.zip";
    public static String TRAFFICZIPFILE = "trafficimage.zip";
    public static final String      UTF8_BOM       = "\uFEFF";
    private final static String USER_AGENT = "Mozilla/5.0";

    public boolean              bHttpDownloadOk = false;
    public boolean              DEBUG          = false;

    /**
     * Expects {"success":true,"result":{"records":[...]}}. Emits address,"<direction>
     * 速限:<limit>",lat,lng for each record. An exception keeps the lines built so far.
     */
    private String parseSpeedCameraJson(String srcs) {
        StringBuilder output = new StringBuilder();
        String cityName;
        String regionName;
        String deptName;
        String branchName;
        String address;
        String speedLimt;
        String direct;
        try {
            JSONObject obj = new JSONObject(srcs);
            Boolean success = obj.getBoolean("success");
            if (success != null && success) {
                JSONObject resultObj = obj.getJSONObject("result");
                JSONArray result = resultObj.getJSONArray("records");
                // Starts at 1, so records[0] is never emitted.
                for (int i = 1; i < result.length(); i++) {
                    JSONObject rec = result.getJSONObject(i);
                    cityName = rec.getString("CityName");
                    regionName = rec.getString("RegionName");
                    deptName = rec.getString("DeptNm");
                    branchName = rec.getString("BranchNm");
                    address = rec.getString("Address");
                    speedLimt = rec.getString("limit");
                    direct = rec.getString("direct");
                    // A coordinate that is missing or not numeric stays 0.
                    double px = 0;
                    double py = 0;

                    try {
                        py = Double.parseDouble(rec.getString("Latitude"));
                    } catch (Exception e) {
                    }
                    try {
                        px = Double.parseDouble(rec.getString("Longitude"));
                    } catch (Exception e) {
                    }
                    // An empty direction becomes 雙向 (both directions).
                    if (direct.isEmpty())
                        direct = "雙向";
                    direct = direct + " 速限:" + speedLimt;
                    if (!output.toString().isEmpty())
                        output.append("\n");
                    if (!address.isEmpty() && !direct.isEmpty()) {
                        address = address.replace(",", "").replace("\n", "").replace("\r", "");
                        direct = direct.replace(",", "").replace("\n", "").replace("\r", "");
                        output.append(address + "," + direct + "," + py + "," + px);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return output.toString();
    }

    /**
     * @param nTry:
     *            number of retry
     */
    private String downloadWithRetry(String sourceHttp, String file, int nTry) {
        String content = null;
        while (nTry > 0) {
            try {

                if (DEBUG)
                    System.out.println("[BUS] Downloading ...." + sourceHttp);
                URL url = new URL(sourceHttp);
                installDefaultSslContext();

                // The cast accepts only https URLs. Any other connection type throws, is caught
                // below and uses up one attempt.
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("User-Agent", USER_AGENT);
                int responseCode = connection.getResponseCode();

                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    InputStream inputStream = connection.getInputStream();

                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

                    byte[] buffer = new byte[8 * 1024];

                    int bytesRead = -1;
                    while ((bytesRead = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, bytesRead);
                    }

                    byte[] contentBytes = outputStream.toByteArray();
                    // The whole body is held in memory and decoded as UTF-8 before it is written
                    // out.
                    content = new String(contentBytes, "UTF-8");

                    outputStream.close();
                    inputStream.close();
                    if (DEBUG)
                        System.out.println("File downloaded to " + file);
                } else {
                    if (DEBUG)
                        System.out.println("No file to download. Server replied HTTP code: " + responseCode);
                }
                connection.disconnect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (content != null)
                break;
            -- nTry;
            if (DEBUG)
                System.err.println("Retry downloading http, nTry=" + nTry);

        }
        if (content == null)
            return content;

        FileUtil.writeFile(file, content);

        return content;
    }


    /**
     * Replaces the JVM-wide default socket factory, which affects every HttpsURLConnection opened
     * afterwards. A null KeyStore makes the factory use the platform trust store. On failure the
     * previous factory stays in place.
     */
    private static void installDefaultSslContext() {
        // Use the platform's default trust managers to validate certificate chains
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            TrustManager[] trustManagers = tmf.getTrustManagers();

            // Install the trust managers
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustManagers, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies only the command's standard output to file as UTF-8, ending each line with "\r\n".
     * waitFor is called only after the output has been read to its end.
     */
    private static void runCommandToFile(String cmd, String file) {
        try {
            Process process = Runtime.getRuntime().exec(cmd);

            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            FileOutputStream out = new FileOutputStream(new File(file));
            BufferedWriter wt = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));

            String line;
            while ((line = reader.readLine()) != null) {
                wt.write(line + "\r\n");
            }
            reader.close();
            wt.close();
            out.close();
            process.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String downloadCTABikeFile(String dir) {
        return downloadTrafficZipFile(dir, CTABIKEZIPFILE);
    }

    public static String downloadFontFile(String dir) {
        return downloadTrafficZipFile(dir, FONTZIPFILE, ".ttf;.otf");
    }

    public static String downloadHKSpeedCameraFile(String dir) {
        return downloadTrafficZipFile(dir, HKSPEEDCAMERAZIPFILE);
    }

    public static String downloadHKTrafficFile(String dir) {
        return downloadTrafficZipFile(dir, HKTRAFFICZIPFILE);
    }

    public static String downloadMOTCBikeFile(String dir) {
        return downloadTrafficZipFile(dir, MOTCBIKEZIPFILE);
    }

    public static String downloadNearbyAttractionFile(String dir, String filename) {
        return downloadTrafficZipFile(dir, filename + ".zip");
    }

    public static String downloadSYDNEYTrafficFile(String dir) {
        return downloadTrafficZipFile(dir, SYDNEYTRAFFICZIPFILE);
    }

    public static String downloadSpeedCameraFile(String dir) {
        return downloadTrafficZipFile(dir, SPEEDCAMERAZIPFILE);
    }

    public static String downloadTrafficImageFile(String dir) {
        return downloadTrafficZipFile(dir, TRAFFICZIPFILE);
    }

    public static String downloadTrafficZipFile(String dir, String zipfile) {
        return downloadTrafficZipFile(dir, zipfile, null);
    }

    /**
     * Checks the remote ".version" file first and fetches the full zip only when it differs from
     * the local copy. A missing local version always differs. It then returns every .csv in dir
     * joined with "\n". For example, a.csv holding "x\ny" and b.csv holding "z" give "x\ny\nz".
     * The join follows File.listFiles order, which is not specified. Returns null if either
     * download fails or any exception is thrown.
     */
    public static String downloadTrafficZipFile(String dir, String zipfile, String ext) {
        String rtn = null;
        try {
            File fdir = new File(dir);
            if (!fdir.exists())
                fdir.mkdirs();
            String versionFilePath = dir + "/" + zipfile + ".version";
            String oldVersion = FileUtil.read(versionFilePath, "UTF-8");
            String downloadFile = "DownloadBusDatazz*" + zipfile + ".version";
            // This unpack overwrites the local version file, so oldVersion must be read before it.
            boolean bRet = BusDataClient.downloadAndUnpack(downloadFile, dir, false);
            if (!bRet)
                return null;
            String newVersion = FileUtil.read(versionFilePath, "UTF-8");
            boolean bDownload;
            if (oldVersion != null && oldVersion.equals(newVersion))
                bDownload = false;
            else
                bDownload = true;
            if (bDownload) {
                // delete all old file
                File[] files = fdir.listFiles();
                // Stale csv files are removed before unpacking, so a file dropped from the new
                // archive does not stay in the result. Any name containing ".csv" matches.
                for (int i = 0; i < files.length; ++ i) {
                    if (files[i].getName().contains(".csv"))
                        files[i].delete();
                }
                downloadFile = "DownloadBusDatazz*" + zipfile;
                // ext restricts which entries are unpacked, for example ".ttf;.otf" for fonts.
                // With such a filter and no csv files, the result is an empty string rather than
                // null.
                bRet = BusDataClient.downloadAndUnpackWithFilter(downloadFile, dir, true, ext, 10000);
                if (!bRet) {
                    try {
                        // Removes the version file so that the next call sees no old version and
                        // tries the zip again. Otherwise it would trust a version whose data never
                        // arrived.
                        File vfile = new File(versionFilePath);
                        if (vfile.exists())
                            vfile.delete();
                    } catch (Exception e) {
                    }

                }
            }
            if (bDownload == false || (bDownload == true && bRet)) {
                // search all csv file and concatenate
                File[] files = new File(dir).listFiles();
                StringBuilder sb = new StringBuilder();
                int ncsv = 0;
                for (int i = 0; i < files.length; ++ i) {
                    if (files[i].getName().contains(".csv")) {
                        String str = FileUtil.read(dir + "/" + files[i].getName(), "UTF-8");
                        if (ncsv > 0)
                            sb.append("\n");
                        sb.append(str);
                        ++ ncsv;
                    } // end filter
                } // end for all file
                rtn = sb.toString();
            }
        } catch (Exception e) {
        }
        return rtn;
    }

    public static String downloadZipTrafficFile(String dir, String zipfile) {
        return downloadTrafficZipFile(dir, zipfile + ".zip");
    }

    /**
     * @param dir
     */
    public static void getAllTrafficImage(String dir) {
        GetTpeNtpTrafficImageData tpeNtpTrafficImage = new GetTpeNtpTrafficImageData();

        tpeNtpTrafficImage.DEBUG = true;

        File fdir = new File(dir);
        File fdir2 = new File(dir);
        if (!fdir2.exists())
            fdir2.mkdirs();
        

        System.err.println("KS CCTV open data is out of date and use MOTC data only");

        DataPreparer.writeTrafficCsv("ksn", dir + "/kstrafficimage.csv");

        DataPreparer.writeTrafficCsv("Highway,Freeway", dir + "/highwaytrafficimage.csv");
        System.err.println("Tainan Traffic data open data is out-of-date use MOTC instead");

        DataPreparer.writeTrafficCsv("tan,cyi", dir + "/tainantrafficimage.csv");
        DataPreparer.writeTrafficCsv("tpe,ntp", dir + "/tpentptrafficimage.csv");
        DataPreparer.writeTrafficCsv("tao,nan,kee,cyi,tan,kin,pin,hsc,hsn,yil,chc,yun,tai", dir + "/taopinhsctrafficimage.csv");
        DataPreparer.writeTrafficCsv("tch", dir + "/taichungtrafficimage.csv");
        tpeNtpTrafficImage.getSpeedCameraData(dir);

        DataPreparer.exportNearbyTourismCsv(dir);

        tpeNtpTrafficImage.getOilData("tmp", dir + "/taiwanoil.csv");

    }

    /**
     * 
     * compare server file with local file
     * 
     * @param zipfile
     * @param fileList
     * @return
     */
    public static boolean isFileModified(String zipfile, ArrayList fileList) {
        try {
            // Clears the scratch directory first, so files left over from an earlier comparison
            // cannot count as matches.
            FileUtil.delete("tmpUpload", true);
            File fdir2 = new File("tmpUpload");
            if (!fdir2.exists())
                fdir2.mkdirs();
            boolean bRet = BusDataClient.downloadAndUnpackWithFilter("DownloadBusDatazz*" + zipfile, "tmpUpload", true, null, 10000);
            // A failed download is treated as "modified", so the caller goes on to upload. This
            // covers an archive the server does not have yet.
            if (!bRet)
                return true;

            File fdir = new File("tmpUpload");
            File[] locFile = fdir.listFiles();
            // Files are matched by base name only, and the text is compared exactly after reading
            // as UTF-8. Extra files in the server archive are ignored.
            for (int i = 0; i < fileList.size(); ++ i) {
                String file = (String) fileList.get(i);
                File fl = new File(file);
                String filename = fl.getName();
                boolean bfound = false;
                for (int j = 0; j < locFile.length; ++ j) {
                    if (locFile[j].getName().equals(filename)) {
                        bfound = true;
                        break;
                    }
                }
                if (!bfound)
                    return true;
                String srcFile = FileUtil.read("tmpUpload/" + filename, "UTF-8");
                String destFile = FileUtil.read(file, "UTF-8");
                if (!srcFile.equals(destFile))
                    return true;
            }
        } catch (Exception e) {
        }
        // Reached both when every file matched and when any exception stopped the comparison. In
        // both cases the caller skips the upload.
        return false;
    }


    public static void main(String[] args) {
        ApiConfig.initialize();
        BusDataClient.setClientToken("owner");
        GetTpeNtpTrafficImageData tpeNtpTrafficImage = new GetTpeNtpTrafficImageData();

        tpeNtpTrafficImage.getTainanTrafficImageData202405("tmp", "tmp/tainantrafficimage.csv");


    }

    /**
     * Joins both files with "\n" before sorting. Any read failure leaves csv unwritten.
     */
    public static void mergeCsv(String src1, String src2, String csv) {
        try {
            String csv1 = FileUtil.read(src1, "UTF-8");
            String csv2 = FileUtil.read(src2, "UTF-8");
            FileUtil.writeFile(csv, sortCSV(csv1 + "\n" + csv2));
        } catch (Exception e) {
        }
    }

    /**
     * Splits on "\n", sorts with CsvLineComparator and joins again with "\n". An empty input gives
     * "". A "\r" left at the end of a line stays part of that line.
     */
    public static String sortCSV(String csv) {
        ArrayList<String> list = new ArrayList<String>(Arrays.asList(csv.split("\n")));
        Collections.sort(list, new CsvLineComparator());
        StringBuilder sb = new StringBuilder();
        for (String l : list) {
            if (!sb.toString().isEmpty())
                sb.append("\n");
            sb.append(l);
        }
        return sb.toString();
    }

    public static void sortExistCsvFile() {
        try {
            String[] files = new String[] {
                    "../../BusQuerySystemAndroidStudio/BusQueryApp\\BusQuerySystem\\src\\main\\res\\raw\\tpentptrafficimage.csv",
                    "../../BusQuerySystemAndroidStudio/BusQueryApp\\BusQuerySystem\\src\\main\\res\\raw\\highwaytrafficimage.csv",
                    "../../BusQuerySystemAndroidStudio/BusQueryApp\\BusQuerySystem\\src\\main\\res\\raw\\taopinhsctrafficimage.csv",
                    "../../BusQuerySystemAndroidStudio/BusQueryApp\\BusQuerySystem\\src\\main\\res\\raw\\taichungtrafficimage.csv" };
            for (String src : files) {
                String srcTxt = FileUtil.read(src, "UTF-8");
                FileUtil.writeFile(src, sortCSV(srcTxt));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Zips every file in "font" that FontFileFilter accepts, using ZipArchiver rather than the
     * external archiver.
     */
    public static void uploadFontFile() {
        File ffile = new File("font");
        File[] files = ffile.listFiles(new FontFileFilter());

        ArrayList fileList = new ArrayList();
        for (int i = 0; i < files.length; ++ i) {
            fileList.add("font" + "/" + files[i].getName());
        }
        zipAndUploadTrafficData(FONTZIPFILE, fileList);

    }

    /**
     * Writes a new timestamp version file, then sends the zip and the version file to every server
     * from FtpConfigReader. Returns one line per file that still failed after retries, or "" when
     * every upload succeeded.
     */
    public static String uploadTrafficData(String zipfile) {
        // write version file
        String VERSION_FILE = zipfile + ".version";
        String ver = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
        FileUtil.writeFile(VERSION_FILE, ver);

        JSONArray servers = FtpConfigReader.loadServers();
        System.out.println(servers);
        FtpConfigReader.logAction("getlog");

        String[] hosts = new String[servers.length()];
        for (int i = 0; i < servers.length(); ++ i) {
            JSONObject server = servers.getJSONObject(i);
            String domain = server.getString("domain");
            hosts[i] = domain + "/";
        }

        ApiEndpoints.setHosts(hosts);
        String alert = "";
        for (int i = 0; i < servers.length(); ++ i) {
            // change servers
            ApiEndpoints.setIndex(i);
            // sent to sever
            JSONObject server = servers.getJSONObject(i);
            String serverip = server.getString("ftpserver");
            String user = server.getString("user");
            String password = server.getString("password");
            String server_info = serverip + "," + user + "," + password;
            System.out.println("Upload to " + server_info);

            ArrayList fileList = new ArrayList();
            // The zip is listed before the version file, so it is sent first. A client that sees
            // the new version number then finds the matching zip already in place.
            fileList.add(zipfile); // upload file
            fileList.add(VERSION_FILE); // update version file
            for (Object afileobj : fileList) {
                String file = (String) afileobj;
                // Up to 4 attempts per file, with no pause between them. Only the result "1"
                // counts as success.
                int ntry = 4;
                boolean bok = false;
                while (ntry > 0) {
                    System.out.println("Uploading " + file);
                    String result = FtpConfigReader.uploadFile(server_info, file, "/public_html/DownloadBusData");
                    if (result.equals("1")) {
                        bok = true;
                        break;
                    }
                    System.err.println("Upload " + file + " to server " + i + " failed");
                    -- ntry;
                    System.out.println("Retry: " + ntry);
                }
                if (!bok) {
                    String msg = "Still can not ftp " + file + " to server " + i;
                    System.err.println(msg);
                    alert = alert + msg + "\n";
                }
            }
        }
        return alert;
    }

    /**
     * Uploads each data set as its own zip. Only sets whose files differ from the server copy are
     * actually sent (see zipAndUploadTrafficData). The paths are relative to the working
     * directory.
     */
    public static void uploadTrafficData() {
        String[] fileArray;
        ArrayList fileList;

        String[] csv = {
                "highwaytrafficimage.csv",
                "kstrafficimage.csv",

                "taichungtrafficimage.csv",
                "tainantrafficimage.csv",
                "tpentptrafficimage.csv",
                "taopinhsctrafficimage.csv"

        };
        fileList = new ArrayList();
        for (int i = 0; i < csv.length; ++ i) {
            fileList.add("../../BusQuerySystemAndroidStudio/BusQueryApp/BusQuerySystem/src/main/res/raw/" + csv[i]);
        }

        zipAndUploadTrafficData(TRAFFICZIPFILE, fileList, true);

        // upload motcbike
        csv = new String[] {
                "motcbike.csv",
        };
        fileList = new ArrayList();
        for (int i = 0; i < csv.length; ++ i) {
            fileList.add("../../BusQuerySystemAndroidStudio/BusQueryApp/BusQuerySystem/src/main/res/raw/" + csv[i]);
        }

        zipAndUploadTrafficData(MOTCBIKEZIPFILE, fileList, true);

        // upload taiwan speedCamera
        csv = new String[] {
                "speedcameratw.csv",
        };
        fileList = new ArrayList();
        for (int i = 0; i < csv.length; ++ i) {
            fileList.add("nearbycsv" + "/" + csv[i]);
        }
        zipAndUploadTrafficData(SPEEDCAMERAZIPFILE, fileList);

        // Each nearby-tourism group gets its own csv and zip, both named by
        // NearbyAPI.getNearbyTourismCsv.
        for (int i = 0; i < NearbyAPI.nearbyTourismGroup.length; ++ i) {
            fileList = new ArrayList();
            fileList.add("nearbycsv" + "/" + NearbyAPI.getNearbyTourismCsv(NearbyAPI.nearbyTourismGroup[i]) + ".csv");
            zipAndUploadTrafficData(NearbyAPI.getNearbyTourismCsv(NearbyAPI.nearbyTourismGroup[i]) + ".zip", fileList, true);
        }

        // upload nearby toilet
        fileList = new ArrayList();
        fileList.add("nearbycsv/toilet.csv");
        zipAndUploadTrafficData(TOILETZIPFILE, fileList);

        fileList = new ArrayList();
        fileList.add("nearbycsv/parkinglottpe.csv");
        zipAndUploadTrafficData(PARKINGLOTZIPFILE, fileList);

        //taiwanoil
        fileList = new ArrayList();
        fileList.add("nearbycsv/taiwanoil.csv");
        zipAndUploadTrafficData(TAIWANOILZIPFILE, fileList);

        // upload HK
        csv = new String[] {
                "hktrafficimage.csv",
        };
        fileList = new ArrayList();
        for (int i = 0; i < csv.length; ++ i) {
            fileList.add("../../BusQuerySystemAndroidStudio/BusQueryApp/BusQuerySystem/src/main/res/raw/" + csv[i]);
        }
        zipAndUploadTrafficData(HKTRAFFICZIPFILE, fileList);

        csv = new String[] {
                "speedcamerahk.csv",
        };
        fileList = new ArrayList();
        for (int i = 0; i < csv.length; ++ i) {
            fileList.add("../../BusQuerySystemAndroidStudio/BusQueryApp/BusQuerySystem/src/main/res/raw/" + csv[i]);
        }
        zipAndUploadTrafficData(HKSPEEDCAMERAZIPFILE, fileList);

        csv = new String[] {
                "sydneytrafficimage.csv",
        };
        fileList = new ArrayList();
        for (int i = 0; i < csv.length; ++ i) {
            fileList.add("../../BusQuerySystemAndroidStudio/BusQueryApp/BusQuerySystem/src/main/res/raw/" + csv[i]);
        }
        zipAndUploadTrafficData(SYDNEYTRAFFICZIPFILE, fileList);

        csv = new String[] {
                "ctabike.csv",
        };
        fileList = new ArrayList();
        for (int i = 0; i < csv.length; ++ i) {
            fileList.add("../../BusQuerySystemAndroidStudio/BusQueryApp/BusQuerySystem/src/main/res/raw/" + csv[i]);
        }
        zipAndUploadTrafficData(CTABIKEZIPFILE, fileList);

    }

    public static void zipAndUploadTrafficData(String zipfile, ArrayList fileList) {
        zipAndUploadTrafficData(zipfile, fileList, false);
    }

    public static void zipAndUploadTrafficData(String zipfile, ArrayList fileList, boolean bUseArchiver) {
        // If the decoded path is not an existing file, the external archiver is not used and
        // ZipArchiver builds the zip instead.
        final String archiverPath = StringDecoder.decode("ENCb:f/yPsrgoygdrgaqmn gFwidlnedsj/n7s-yZeiupa/i7zzj.aesxzea");
        if (bUseArchiver) {
            if (!new File(archiverPath).exists())
                bUseArchiver = false;
        }
        // An old archive is removed first, so a leftover from an earlier run is never packed into
        // or uploaded as the new one. This also happens when the call returns early below.
        File fzip = new File(zipfile);
        if (fzip.exists())
            fzip.delete();
        ArrayList tmpArrayList = new ArrayList();
        for (int i = 0; i < fileList.size(); ++ i)
            tmpArrayList.add(fileList.get(i));

        // Compares against the copy of what the server currently holds. If every listed file
        // matches, nothing is zipped or uploaded.
        if (!isFileModified(zipfile, tmpArrayList)) {
            System.out.println("No upload for same as server file: " + zipfile);
            return;
        }

        if (bUseArchiver) {
            String files = "";
            boolean bFirst = true;
            ArrayList<String> fileToDel = new ArrayList<String>();
            for (Object afileobj : tmpArrayList) {
                String file = (String) afileobj;
                File fl = new File(file);
                String fname = fl.getName();
                fileToDel.add(fname);
                // Each file is copied into the working directory, so the command can name it by
                // its bare, quoted file name. The copies are deleted again after the command
                // finishes.
                TrafficDataUpdater.copyFile(file, ".");
                if (!bFirst)
                    files += " ";
                bFirst = false;
                files += "\"" + fname + "\"";
            }
            // The archive name is passed unquoted; only the member names are quoted.
            String cmd = "\"" + archiverPath + "\" a " + zipfile + " " + files;
            runCommandToFile(cmd, "cmdOutput.txt");
            for (String file : fileToDel) {
                FileUtil.delete(file, false);
            }
        } else {
            ZipArchiver.zipFiles(tmpArrayList, zipfile);
        }
        // Runs only when at least one file differs, is missing on the server, or the server copy
        // could not be fetched.
        uploadTrafficData(zipfile);
    }

    /**
     * Starts a DownloadThread5 and waits for it, so the call blocks. It always returns false;
     * callers cannot tell success from failure through this value.
     */
    public boolean downloadBusInfo(final String sourceHttp, String file) {
        Thread thread = new DownloadThread5(this, sourceHttp, file);
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * "+" becomes "%20" for plain http requests. Any URL containing "https" anywhere goes to
     * downloadWithRetry with a single attempt and the original, unconverted URL.
     */
    public boolean downloadBusInfoInside(String sourceHttp, String file) {
        String encodedHttp = sourceHttp.replace("+","%20");
        boolean bRet = true;
        if (encodedHttp.contains("https")) {
            return downloadWithRetry(sourceHttp, file , 1) != null;
        }
        boolean bRedirect = false;
        try {
            int responseCode;
            HttpURLConnection connection;
            do {
                if (DEBUG)
                    System.out.println("[BUS] Downloading ...." + encodedHttp);
                URL url = new URL(encodedHttp);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("User-Agent", USER_AGENT);
                responseCode = connection.getResponseCode();

                // 200, 301, 302 and 303 are accepted; anything else fails unless a redirect was
                // already followed. A 303 body is saved but not followed.
                if (responseCode != 200 && responseCode != 303 && responseCode != 302 && responseCode != 301) {
                    bRet = bRedirect;
                    if (DEBUG)
                        System.out.println("No file to download. Server replied HTTP code: " + responseCode);
                    break;
                }

                InputStream inputStream = connection.getInputStream();

                // Each response body, including the body of a redirect, is written to file. A
                // later response in the chain overwrites it.
                FileOutputStream outputStream = new FileOutputStream(file);

                byte[] buffer = new byte[8 * 1024];
                int bytesRead = -1;
                while ((bytesRead = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, bytesRead);
                }

                outputStream.close();
                inputStream.close();

                if (DEBUG)
                    System.out.println("File downloaded to " + file);
                // 301 and 302 are followed by hand. A relative Location is resolved against the
                // current URL, and a missing Location keeps the body saved so far.
                if (responseCode == 302 || responseCode == 301) {
                    // follow the new location, remembering that a redirect was seen
                    String location = connection.getHeaderField("Location");
                    connection.disconnect();
                    if (location == null)
                        break;
                    encodedHttp = new URL(url, location).toString();
                    bRedirect = true;
                } else
                    break;
            } while (true);

            connection.disconnect();
        } catch (MalformedURLException e) {
            // Once a redirect has been followed, a later failure still returns true.
            bRet = bRedirect;
            e.printStackTrace();
        } catch (IOException e) {
            bRet = bRedirect;
            e.printStackTrace();
        }
        return bRet;
    }

    public String getChiayiTrafficImageData(String dir) {
        // cctvlist.xml
        String file = dir + "/camerachiayi.json";
        // The saved response is XML even though the file name ends in .json.
        downloadBusInfo(ApiEndpoints.schemePrefix(0) + "61.60.38.52/opendata/cctv/info/cctvlist.xml", file);
        String output = parseChiayiCCTVFile(file);
        return output;
    }

    public boolean getKaoHsungTrafficImageData2(String dir, String file) {
        String staticFile = dir + "/camerastaticks.json";
        String dynamicFile = dir + "/cameradynamicks.json";

        String downStatic = ApiEndpoints.schemePrefix(1) + "data.kcg.gov.tw/dataset/330df44e-ca1d-4f6c-b790-37507a71b04a/" +
                "resource/69556954-9bd1-45d1-9ebd-86ee8eb1bc48/download/69556954-9bd1-45d1-9ebd-86ee8eb1bc48.csv";

        String downDyn2 = ApiEndpoints.schemePrefix(1) + "data.kcg.gov.tw/dataset/4d58704d-076f-43c3-a93c-3da068ed6c0e/resource/93d3be35-bf43-4b68-a044-1b3177fddc4e/download/1.1dynamic.csv";

        downloadBusInfo(downStatic, staticFile);
        downloadBusInfo(downDyn2, dynamicFile);

        String output = parseKSCCTVFile2(staticFile, dynamicFile);

        FileUtil.writeFile(file, output);
        return true;
    }

    public boolean getKaoHsungTrafficImageOpenData(String dir, String file) {
        String cameraDyn = dir + "/cameraDyn.json";
        String cameraSta = dir + "/cameraSta.json";
        // Old copies are deleted first, so a failed download cannot be parsed as fresh data. The
        // parse then fails and an empty file is written.
        File f = new File(cameraDyn);
        if (f.exists())
            f.delete();
        f = new File(cameraSta);
        if (f.exists())
            f.delete();
        String down_cctv_dyn = ApiEndpoints.schemePrefix(1) + "data.kcg.gov.tw/dataset/4d58704d-076f-43c3-a93c-3da068ed6c0e/resource/93d3be35-bf43-4b68-a044-1b3177fddc4e/download/1.1dynamic.csv";
        String downcctv_sta = ApiEndpoints.schemePrefix(1) + "data.kcg.gov.tw/dataset/330df44e-ca1d-4f6c-b790-37507a71b04a/resource/5b986ec0-4f5c-4b8c-9c62-0556caa29f12/download/1.1static.csv";
        downloadBusInfo(down_cctv_dyn, cameraDyn);
        downloadBusInfo(downcctv_sta, cameraSta);
        String output = parseKSCCTVOpenData(cameraSta, cameraDyn);

        FileUtil.writeFile(file, output);
        return true;
    }


    
    public boolean getNearbyAttractionData(String dir, String csv) {
        String file = dir + "/nearbyattraction.json";
        // activity_C_f.json
        String down_cctv_dyn = ApiEndpoints.schemePrefix(1) + "media.taiwan.net.tw/XMLReleaseALL_public/activity_C_f.json";

        downloadBusInfo(down_cctv_dyn, file);

        String output = parseNearbyAttractionFile(file);

        FileUtil.writeFile(csv, output);
        return true;
    }
    
    
    public boolean getOilData(String dir, String file){
        String name = "oil.json";
        String file_name = dir+"/"+name;
        String down_cctv_dyn = ApiEndpoints.schemePrefix(1) + "vipmbr.cpc.com.tw/CPCSTN/STNWebService.asmx/getStationInfo_XML";
        downloadBusInfo(down_cctv_dyn, file_name);
        
        String output = parseOilFile(file_name);
        FileUtil.writeFile(file,output);
        return true;
    }

    /**
     * Always downloads to tmp/speedCameraTw.csv whatever dir is, so "tmp" must exist. The result
     * goes to dir/speedcameratw.csv, which uploadTrafficData reads from nearbycsv.
     */
    public boolean getSpeedCameraData(String dir) {
        String newUrl =  ApiEndpoints.schemePrefix(1) + "data.moi.gov.tw/MoiOD/System/DownloadFile.aspx?DATA=951BCEB2-CE49-4E5A-A2BC-AECC2084D340";
        if (!downloadBusInfoInside(newUrl, "tmp/speedCameraTw.csv")) {
            System.out.println("Can't download "+ newUrl);
            return false;
        }
        String output = parseSpeedCameraFileNew("tmp/speedCameraTw.csv");
        FileUtil.writeFile(dir + "/speedcameratw.csv", output);
        return true;
    }


    
    /**
     * @param dir
     * @param csv
     * @return
     */
    public boolean getTainanTrafficImageData202405(String dir, String csv) {
        String file = dir + "/cameraks.json";
        String urlCamera = ApiEndpoints.schemePrefix(1) + "soa.tainan.gov.tw/Api/Service/Get/4cabeb5d-f234-4cdc-a724-0f5fac90b1de";
        downloadBusInfo(urlCamera, file);
        String output = parseTainanCCTVFile202405(file);
        // The Chiayi list is appended only when it is not empty, and the combined text is sorted
        // before writing.
        String outputAddition = getChiayiTrafficImageData(dir);
        if (!outputAddition.isEmpty())
            output += "\n" + outputAddition;		
        output = sortCSV(output);
        FileUtil.writeFile(csv, output);
        return true;
    }

    /**
     * @param in
     *            is gz file path
     * @param out
     *            : output file path
     */
    public void gunzipIt(String in, String out) {
        // out is overwritten. Errors are only printed, and a partly written file may remain.
        byte[] buffer = new byte[1024];
        try {

            GZIPInputStream gzis = new GZIPInputStream(new FileInputStream(in));
            FileOutputStream out2 = new FileOutputStream(out);
            int len;
            while ((len = gzis.read(buffer)) > 0) {
                out2.write(buffer, 0, len);
            }

            gzis.close();
            out2.close();

            System.out.println("Done");

        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    public String parseChiayiCCTVFile(String src) {
        StringBuilder sb = new StringBuilder();
        try {
            String[] lines = FileUtil.readLine(src);
            for (int i = 0; i < lines.length; ++ i)
                sb.append(lines[i]);
            // Input lines are joined with no separator. XML.toJSONObject turns a single repeated
            // element into an object instead of an array, and getJSONArray then throws, which
            // leaves the output empty.
            JSONObject xmlJSONObj = XML.toJSONObject(sb.toString());
            if (DEBUG)
                System.out.println(xmlJSONObj);
            JSONArray data_array = xmlJSONObj.getJSONObject("CCTVList").getJSONObject("CCTVs").getJSONArray("CCTV");
            sb = new StringBuilder();
            for (int i = 0; i < data_array.length(); ++ i) {
                JSONObject obj = data_array.getJSONObject(i);
                double lng = obj.getDouble("PositionLon");
                double lat = obj.getDouble("PositionLat");
                String title = obj.getString("RoadName");
                title = title.replace(",", "").replace("\n", "").replace("\r", "");
                String url = obj.getString("VideoStreamURL");
                if (!sb.toString().isEmpty())
                    sb.append("\n");
                sb.append(title + "," + url + "," + lat + "," + lng);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    public String parseCountryTrafficCCTVFile(String src) {
        StringBuilder sb = new StringBuilder();
        try {
            String[] lines = FileUtil.readLine(src);
            for (int i = 0; i < lines.length; ++ i) {
                sb.append(lines[i]);
            }
            JSONObject xmlJSONObj = XML.toJSONObject(sb.toString());
            JSONArray data_array = xmlJSONObj.getJSONObject("CCTVList").getJSONObject("CCTVs").getJSONArray("CCTV");
            sb = new StringBuilder();
            for (int i = 0; i < data_array.length(); ++ i) {
                JSONObject obj = data_array.getJSONObject(i);
                double lng = obj.getDouble("PositionLon");
                double lat = obj.getDouble("PositionLat");
                String title = obj.getString("SurveillanceDescription");
                title = title.replace(",", "").replace("\n", "").replace("\r", "");
                String id = obj.getString("CCTVID");
                String url = obj.getString("VideoStreamURL");
                if (title.contains("-99"))
                    continue;
                if (url == null)
                    continue;
                if (!sb.toString().isEmpty())
                    sb.append("\n");
                // Commas in the URL become "@@" so the line keeps four fields.
                url = url.replace(",", "@@");
                sb.append(title + "," + url + "," + lat + "," + lng);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * bUnZip == 0 means src is gzipped; it is first expanded into src + "un". Returns cctvid
     * mapped to image URL, without "-99" entries.
     */
    public HashMap parseHighwayDynamicCCTVFile(String src, int bUnZip) {
        HashMap videoMap = new HashMap();
        StringBuilder sb = new StringBuilder();
        try {
            String dest = src + "un";
            if (bUnZip == 0) {
                gunzipIt(src, dest);
                src = dest;
            }

            String[] lines = FileUtil.readLine(src);
            for (int i = 0; i < lines.length; ++ i)
                sb.append(lines[i]);
            JSONObject xmlJSONObj = XML.toJSONObject(sb.toString());
            JSONArray data_array = xmlJSONObj.getJSONObject("XML_Head").getJSONObject("Infos").getJSONArray("Info");
            for (int i = 0; i < data_array.length(); ++ i) {
                JSONObject obj = data_array.getJSONObject(i);
                String cctvID = obj.getString("cctvid");

                // get().toString() is used because org.json XML conversion can turn
                // numeric-looking text such as "-99" into a number.
                String image = obj.get("url").toString();
                if (!image.equals("-99"))
                    videoMap.put(cctvID, image);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return videoMap;
    }

    /**
     * The IDs are 1-based line numbers, so they change whenever lines are added, removed or
     * re-sorted. Any malformed line returns null for the whole content.
     */
    public NearbyQueryInfo parseHighwayImage( String content) {
        ArrayList<NearbyInfo> niList = new ArrayList<NearbyInfo>();

        try {
            String[] lines = content.split("\n");
            for (int ih = 0; ih < lines.length; ++ ih) {
                String[] info = lines[ih].split(",");
                String uname = "" + (ih+1);
                double lat = Double.parseDouble(info[2]);
                double lng = Double.parseDouble(info[3]);
                String nearbyID = "highwaycamera" + ":" + uname;
                String address = info[1].replace("@@", ",");
                String name = info[0];
                NearbyInfo e = new NearbyInfo(lat, lng, name, address, nearbyID, 0.0, "");
                niList.add(e);
            }

            NearbyQueryInfo nqi = new NearbyQueryInfo(null, niList);
            return nqi;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Joins the static entries to videoMap by cctvid. Entries with no URL, or with "-99" in the
     * road section, are skipped. Commas in URLs become "@@", which parseHighwayImage turns back.
     */
    public String parseHighwayStaticCCTVFile(HashMap videoMap, String src, int bUnZip) {
        StringBuilder sb = new StringBuilder();
        try {
            String dest = src + "un";
            if (bUnZip == 0) {
                gunzipIt(src, dest);
                src = dest;
            }
            String[] lines = FileUtil.readLine(src);
            for (int i = 0; i < lines.length; ++ i)
                sb.append(lines[i]);
            JSONObject xmlJSONObj = XML.toJSONObject(sb.toString());
            JSONArray data_array = xmlJSONObj.getJSONObject("XML_Head").getJSONObject("Infos").getJSONArray("Info");
            sb = new StringBuilder();
            for (int i = 0; i < data_array.length(); ++ i) {
                JSONObject obj = data_array.getJSONObject(i);
                double lng = obj.getDouble("px");
                double lat = obj.getDouble("py");
                String title = obj.getString("roadsection");
                title = title.replace(",", "").replace("\n", "").replace("\r", "");
                String id = obj.getString("cctvid");
                String url =  (String) videoMap.get(id);
                if (title.contains("-99"))
                    continue;
                if (url == null)
                    continue;
                if (!sb.toString().isEmpty())
                    sb.append("\n");
                // Commas in the URL become "@@" so the line keeps four fields.
                url = url.replace(",", "@@");
                sb.append(title + "," + url + "," + lat + "," + lng);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();

    }

    /**
     * Both files have a header line that is skipped. For a repeated id in the dynamic file the
     * later URL wins. Static lines without a URL, or without exactly 7 columns, are skipped.
     * Column 6 is written before column 5.
     */
    public String parseKSCCTVFile2(String staticFile, String dynamicFile) {
        String output = "";
        try {
            // parse dynamic
            HashMap imageMap = new HashMap();
            String[] dynamicLines = FileUtil.readLine(dynamicFile);
            for (int i = 1; i < dynamicLines.length; ++ i) {
                String[] column = dynamicLines[i].split(",");
                imageMap.put(column[0], column[1]);
            }
            // parse static
            String[] staticLines = FileUtil.readLine(staticFile);
            for (int i = 1; i < staticLines.length; ++ i) {
                String[] column = staticLines[i].split(",");
                String url = (String) imageMap.get(column[0]);
                if (url == null) {
                    System.err.println("cant find url: " + column[0]);
                    continue;
                }
                if (column.length != 7) {
                    System.err.println("Invalid line: " + i);
                    continue;
                }
                String outLine = column[1] + "," + url + "," + column[6] + "," + column[5];
                if (!output.isEmpty())
                    output += "\n";
                output += outLine;
            }
            output = sortCSV(output);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return output;
    }

    public String parseKSCCTVOpenData(String staticFile, String dynamicFile) {
        String output = "";
        try {
            String[] staticArray = FileUtil.readLine(staticFile);
            HashMap map = new HashMap();
            for (int i = 1; i < staticArray.length; ++ i) {
                String[] arr = staticArray[i].split(",");
                if (arr.length != 7) {
                    System.out.println("LineFormatError KS StaticCCTV: " + staticArray[i]);
                    continue;
                }

                String key = arr[0];
                arr[1] = arr[1] + "@" + arr[6] + "@" + arr[5];
                map.put(key, arr[1]);
            }
            String[] dynamicArray = FileUtil.readLine(dynamicFile);
            StringBuilder sb = new StringBuilder();
            for (int i = 1; i < dynamicArray.length; ++ i) {
                String[] arr = dynamicArray[i].split(",");
                if (arr.length != 3) {
                    System.out.println("LineFormatError KS DynamicCCTV: " + dynamicArray[i]);
                    continue;
                }

                String staticInfo = (String) map.get(arr[0]);
                if (staticInfo == null) {
                    System.out.println("Can't find staticInfo for KS dyanmicInfo: " + dynamicArray[i]);
                    continue;
                }
                String[] staticInfoAry = staticInfo.split("@");
                if (!sb.toString().isEmpty())
                    sb.append("\n");
                sb.append(staticInfoAry[0] + "," + arr[1] + "," + staticInfoAry[1] + "," + staticInfoAry[2]);
            }
            output = sortCSV(sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return output;
        }
        return output;
    }

    
    /**
     * Expects lines of id,name,address,lat,lng, with "@@" in the address restored to ",". Any
     * malformed line makes the whole call return null.
     */
    public NearbyQueryInfo parseNearbyAttraction( String title, String content) {
        ArrayList<NearbyInfo> niList = new ArrayList<NearbyInfo>();

        try {
            String[] lines = content.split("\n");
            for (int ih = 0; ih < lines.length; ++ ih) {
                String[] info = lines[ih].split(",");
                String uname = info[0];                
                double lat = Double.parseDouble(info[3]);
                double lng = Double.parseDouble(info[4]);
                String nearbyID = title + ":" + uname;
                String address = info[2].replace("@@", ",");            
                String name = info[1];
                NearbyInfo e = new NearbyInfo(lat, lng, name, address, nearbyID, 0.0, "");
                niList.add(e);
            }

            NearbyQueryInfo nqi = new NearbyQueryInfo(null, niList);
            return nqi;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Output lines are title,website,lat,lng,id, sorted. A missing Website gives an empty field.
     */
    public String parseNearbyAttractionFile(String src) {
        String dest = "";
        try {
            String json = FileUtil.read(src,"UTF-8");
            // Drops exactly one leading character, such as a UTF-8 BOM, when the text does not
            // start with "{".
            if (!json.startsWith("{"))
                json = json.substring(1);

            JSONObject obj = new JSONObject(json);
            JSONArray data_array = obj.getJSONObject("XML_Head").getJSONObject("Infos").getJSONArray("Info");
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < data_array.length(); ++ i) {
                JSONObject obj2 = data_array.getJSONObject(i);
                double lng = obj2.getDouble("Px");
                double lat = obj2.getDouble("Py");
                String title = obj2.getString("Name");
                title = title.replace("\r\n", "").replace("\n", "").replace(",", "");
                String id = obj2.getString("Id");
                String website = "";
                try {
                	website = obj2.get("Website").toString();
                }catch(Exception e) {}
                
                if (!sb.toString().isEmpty())
                    sb.append("\n");
                sb.append(title + "," + website + "," + lat + "," + lng + "," + id);
            }
            dest = sb.toString();
            dest = sortCSV(dest);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return dest;
    }

    
    /**
     * Reads the parseOilFile layout. Address and phone go into the description, and the address
     * field is left empty. Any malformed line returns null.
     */
    public NearbyQueryInfo parseOilData(String content) {
        ArrayList<NearbyInfo> niList = new ArrayList<NearbyInfo>();
        try {
            String[] lines = content.split("\n");
            for (int ih = 0; ih < lines.length; ++ ih) {
                String[] info = lines[ih].split(",");
                String uname = info[0];                
                double lat = Double.parseDouble(info[2]);
                double lng = Double.parseDouble(info[3]);
                String nearbyID = "TAIWANOIL" + ":" + uname;
                String phone = info[5];
                String address = info[4];
                String name = info[1];
                String descirp = "地址:"+address+"\n"+"電話:"+phone;
                NearbyInfo e = new NearbyInfo(lat, lng, name, "", nearbyID, 0.0, descirp);
                niList.add(e);
            }

            NearbyQueryInfo nqi = new NearbyQueryInfo(null, niList);
            return nqi;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;        
    }
    
    /**
     * Output lines are id,name,lat,lng,address,phone, sorted. A missing or empty phone or address
     * becomes "-". Any exception returns "" rather than partial output.
     */
    public String parseOilFile(String src){
        StringBuilder rtn = new StringBuilder();
        try {
            String[] lines = FileUtil.readLine(src);
            for (int i = 0; i < lines.length; ++ i)
                rtn.append(lines[i]);
            JSONObject xmlJSONObj = XML.toJSONObject(rtn.toString());
            if (DEBUG)
                System.out.println(xmlJSONObj);
            JSONArray data_array = xmlJSONObj.getJSONObject("Dataset").getJSONArray("Table");
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < data_array.length(); ++ i) {
                JSONObject obj = data_array.getJSONObject(i);
                double lng = obj.getDouble("經度");
                double lat = obj.getDouble("緯度");
                String title = obj.getString("站名").replace(",", "");
                String id = obj.getString("站代號");
                String tel;
                String address = "-";
                try{
                    tel = obj.getString("電話");
                }catch(Exception e){
                    tel = "-";
                }
                if (tel.isEmpty()){
                    tel = "-";
                }
                try{
                    // Address is county + district + street. If county or district is missing, the
                    // street alone is kept.
                    address = obj.getString("地址").replace(",", " ");
                    String county = obj.getString("縣市").replace(",", " ");
                    String town = obj.getString("鄉鎮區").replace(",", " ");
                    address = county + town + address;
                }catch(Exception e){
                }
                if (address.isEmpty())
                    address = "-";
                if (!sb.toString().isEmpty())
                    sb.append("\n");
                sb.append(id + "," + title + "," + lat + "," + lng + "," + address +","+tel);
            }
            rtn = new StringBuilder(sortCSV(sb.toString()));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return rtn.toString();
    }

    public String parseSpeedCameraFile(String src) {
        StringBuilder sb = new StringBuilder();
        try {
            String[] lines = FileUtil.readLine(src);
            for (int i = 0; i < lines.length; ++ i)
                sb.append(lines[i]);
            String json = sb.toString();
            json = parseSpeedCameraJson(json);
            return json;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * Skips the first two lines and any line that does not split into exactly 9 columns. A quoted
     * field containing a comma therefore drops its line. Column 2 is the address, 5 the longitude,
     * 6 the latitude, 7 the direction and 8 the limit. Coordinates are copied as text, latitude
     * first.
     */
    public String parseSpeedCameraFileNew(String src) {
        StringBuilder sb = new StringBuilder();
        String address;
        String limit;
        String py,px;
        String direct;
        try {
            String[] lines = FileUtil.readLine(src);
            for (int i = 2; i < lines.length; ++ i) {
                String[] columns = lines[i].split(",");
                if (columns.length != 9)
                    continue;
                direct = columns[7];
                limit = columns[8];
                address = columns[2];
                py = columns[6];
                px = columns[5];
                if (direct.isEmpty())
                    direct = "雙向";
                direct = direct + " 速限:" + limit;
                if (!sb.toString().isEmpty())
                    sb.append("\n");
                if (!address.isEmpty() && !direct.isEmpty()) {
                    address = address.replace(",", "").replace("\n", "").replace("\r", "");
                    direct = direct.replace(",", "").replace("\n", "").replace("\r", "");
                    sb.append(address + "," + direct + "," + py + "," + px);
                }
            }
        } catch (Exception e) {
        }

        return sb.toString();
    }
    
    /**
     * Expects id,name,brand,address,lat,lng. The shown name is the brand followed by the name. Any
     * malformed line returns null.
     */
    public NearbyQueryInfo parseSuperMarket(String content){
        ArrayList<NearbyInfo> niList = new ArrayList<NearbyInfo>();
        try {
            String[] lines = content.split("\n");
            for (int ih = 0; ih < lines.length; ++ ih) {
                String[] info = lines[ih].split(",");
                String uname = info[0];                
                String brand = info[2];
                double lat = Double.parseDouble(info[4]);
                double lng = Double.parseDouble(info[5]);
                String nearbyID = "TWSUPERMART" + ":" + uname;
                String descrip = "地址:"+info[3];
                String name = info[1];
                NearbyInfo e = new NearbyInfo(lat, lng, brand+name, "", nearbyID, 0.0, descrip);
                niList.add(e);
            }

            NearbyQueryInfo nqi = new NearbyQueryInfo(null, niList);
            return nqi;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Read as Big5. The header is skipped and only 4-column lines are kept, reordered from
     * name,lng,lat,url to name,url,lat,lng.
     */
    public String parseTainanCCTVFile(String src) {
        StringBuilder sb = new StringBuilder();
        try {
            String[] lines = FileUtil.readBig5String(src);
            String lng_string, lat_string, title, url;
            String[] columns;
            sb = new StringBuilder();
            for (int i = 1; i < lines.length; ++ i) {
                columns = lines[i].split(",");
                if (columns.length != 4)
                    continue;
                lng_string = columns[1];
                lat_string = columns[2];
                title = columns[0];
                url = columns[3];

                if (!sb.toString().isEmpty())
                    sb.append("\n");
                sb.append(title + "," + url + "," + lat_string + "," + lng_string);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

   /**
    * Coordinates are copied as text without parsing. Commas are removed from the name only.
    */
   public String parseTainanCCTVFile202405(String src) {
        StringBuilder sb = new StringBuilder();
        try {
            String json = FileUtil.read(src, "UTF-8");
            JSONObject obj = new JSONObject(json);
            JSONArray dataList = obj.getJSONArray("data");
            String lng_string, lat_string, title, url;
            sb = new StringBuilder();
            for (int i = 0; i < dataList.length(); ++ i) {
                JSONObject obj2 = dataList.getJSONObject(i);
                lng_string = obj2.getString("坐標經度");
                lat_string = obj2.getString("坐標緯度");
                title = obj2.getString("位置名稱").replace(",", "");
                url = obj2.getString("影像連結");
                if (!sb.toString().isEmpty())
                    sb.append("\n");
                sb.append(title + "," + url + "," + lat_string + "," + lng_string);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }   

    /**
     * The IDs are 1-based line numbers, so they change whenever lines are added, removed or
     * re-sorted. Any malformed line returns null for the whole content.
     */
    public NearbyQueryInfo parseTrafficImage( String content) {
        ArrayList<NearbyInfo> niList = new ArrayList<NearbyInfo>();

        try {
            String[] lines = content.split("\n");
            for (int ih = 0; ih < lines.length; ++ ih) {
                String[] info = lines[ih].split(",");
                String uname = "" + (ih+1);
                double lat = Double.parseDouble(info[2]);
                double lng = Double.parseDouble(info[3]);
                String nearbyID = "trafficcamera" + ":" + uname;
                String address = info[1].replace("@@", ",");
                String name = info[0];
                NearbyInfo e = new NearbyInfo(lat, lng, name, address, nearbyID, 0.0, "");
                niList.add(e);
            }

            NearbyQueryInfo nqi = new NearbyQueryInfo(null, niList);
            return nqi;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
