package com.calretro.busquerysystematl;

import android.content.Context;
import android.os.Build;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.prepareData.GetWillingtonBusData;
import com.calretro.busquery.prepareData.PrepareDataFacade;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystematl.recentinfo.BusArrivalTimeStop;
import com.calretro.busquerysystematl.recentinfo.CarTracking;
import com.calretro.busquerysystematl.recentinfo.FavoriteStop;
import com.calretro.busquerysystematl.recentinfo.HostList;
import com.calretro.busquerysystematl.recentinfo.MaskedRouteId;
import com.calretro.busquerysystematl.recentinfo.NewMenuItem;
import com.calretro.busquerysystematl.recentinfo.RecentFilterNearStopHint;
import com.calretro.busquerysystematl.recentinfo.RecentHpt;
import com.calretro.busquerysystematl.recentinfo.RecentMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Startup sequence for bus data: reads the config, picks a server index, checks whether the
 * bundled data version differs from the installed one, and re-extracts the bundled zip resources
 * only when it does.
 */
public class DBResource {
	/**
	 * Set by readConfigAndNewVersion. installResource re-extracts only when this is true, so it
	 * must be computed before initialKernel runs.
	 */
	public static boolean bNewVersion = false;
	/**
	 * Reset before the main extraction loop and set by any failing extractZipFile(Context, ...)
	 * call. It is checked once after all main files, so a single failure blocks writing the
	 * version file.
	 */
	private static boolean extractFailed = false;
	
	/**
	 * Returns true when the installed version file is missing or its text differs from the bundled
	 * "version" resource.
	 */
	public static boolean readConfigAndNewVersion(Context context) {
		readConfig(context, true);
		boolean randomSvr = true;
		try {
			String hosts = HostList.read();
			if (hosts != null) {
				// Hosts are stored space-separated, and each one gets the suffix appended before
				// it is passed to BusQueryFacade.
				String[] hostsA = hosts.split(" ");
				for (int i =0; i<hostsA.length; i++) {
					hostsA[i] = hostsA[i] + "yy*";
				}
				BusQueryFacade.resetHosts(hostsA);
			}
		} catch (Exception e) {
		}
		// A stored testing server takes precedence over any other choice. Taking the value modulo
		// the host count maps it into range, e.g. 7 with 3 hosts selects index 1.
		try {
			String svrS = RecentMode.getTestingServer();
			if (svrS != null) {
				int svr1=Integer.parseInt(svrS) % BusQueryFacade.getNumHosts();
				BusQueryFacade.setSvr(svr1);
				randomSvr = false;
			}
		} catch (Exception e) {
		}
		
		// Without a testing server, a stored choice is reused, and a random one is drawn only when
		// nothing is stored. An unparsable stored value leaves the current server unchanged.
		if (randomSvr) {
			String svrS = RecentFilterNearStopHint.readRecentMode(41);
			if (svrS == null) {
				BusQueryFacade.setSvr(BusQueryFacade.getRandomSvr());
			} else {
				try {
					int svr1=Integer.parseInt(svrS) % BusQueryFacade.getNumHosts();
					BusQueryFacade.setSvr(svr1);
				} catch (Exception e) {
				}
			}
		}
		
		bNewVersion = isNewVersion(context);
		
		return bNewVersion;
	}
	/**
	 * Two stored config streams are tried in order before falling back to the bundled raw resource
	 * named by config_file. An IOException is only printed, and pName is then not passed to
	 * PrepareDataFacade for this call.
	 */
	public static void readConfig(Context context, boolean first) {
		try {
       	 String fName = context.getResources().getString(R.string.config_file);
       	 InputStream is = RecentFilterNearStopHint.readRecentModeInputStream(context, 77);
       	 if (is == null) {
	       	 is = RecentFilterNearStopHint.readRecentModeInputStream(context, 79);
	       	 if (is == null) {
	       		is = context.getResources().openRawResource(
	       			      context.getResources().getIdentifier(fName,
	       			        "raw", context.getPackageName()));
	       	 }
       	 }
			Config.readConfig(context, is, first);
			is.close();
			try {
				Config.pName = context.getPackageName();
			} catch (Exception e) {
			}
			PrepareDataFacade.setPName(Config.pName);
        } catch (IOException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * A missing version file counts as new, so a fresh install always extracts.
	 */
	private static boolean isNewVersion(Context context) {
		
		if (!new File(Config.versionFile).exists()) {
			return true;
		}
		
		String cur = FileUtil.readBig5File(Config.versionFile);
		
	    InputStream is = context.getResources().openRawResource(
			      context.getResources().getIdentifier("version",
			        "raw", context.getPackageName()));
	    String v = FileUtil.readBig5Stream(is);
	    
	    // Any textual difference counts as new, not only a higher version.
	    if (!cur.equals(v)) {
	    	return true;
	    }
	    
		return false;
	}
	
	/**
	 * Rebuilds the route database list and the per-city files. It must run after
	 * readConfigAndNewVersion, because installResource depends on bNewVersion.
	 */
	public static void initialKernel(Context context, String runmode) {
		
		installResource(context, runmode);
		
		try {
			
			ReadBusInfoDB.enableLog = Config.bDEBUG;
			if (Build.VERSION.SDK_INT < 29) {
				ReadBusInfoDB.logFolder = Config.externalStorageRootPath;
			} else {
				ReadBusInfoDB.logFolder = Config.rootPath;
			}
			
			String rm = RecentFilterNearStopHint.readRecentMode(23);
			// Diff folders are used unless the stored mode is exactly "0"; a missing value enables
			// them.
			boolean bUseDiffCity = rm == null || !rm.equals("0");
			ArrayList<String> sqlDBFile = new ArrayList<String>();
			// Config.sqlDBFile and Config.diffBusFolders are indexed in parallel, so skipping an
			// "/any" entry still advances i for both. A kept entry becomes "db" or "db;diffPath".
			for (int i=0; i<Config.sqlDBFile.size(); i++) {
				String dbf = Config.sqlDBFile.get(i);
				if (dbf.contains("/any")) {
					continue;
				}
				String diffPath = Config.diffBusFolders.get(i) + Config.dbRouteInfo(dbf);
				if (bUseDiffCity && BusQueryFacade.isValidDiffFolder(diffPath)) {
					dbf = dbf + ";" + diffPath;
				}
				sqlDBFile.add(dbf);
			}
			ArrayList<String> maskedRouteId = MaskedRouteId.readFile();
			// An empty mask list is treated the same as no mask.
			if (maskedRouteId != null && maskedRouteId.size() == 0) {
				maskedRouteId = null;
			}
			// When Config.cityId holds the entry "wil", today's mask list replaces the stored one.
			if (Config.cityId.contains("wil")) {
				maskedRouteId = GetWillingtonBusData.getMaskedRouteIdToday();
			}
			
			// Both readers are cleared before initialize so that nothing from an earlier load
			// remains.
			ReadBusInfoDB.clear();
			ReadStopInfo.clear();
			
			ReadBusInfoDB.initialize(sqlDBFile, runmode, maskedRouteId);
    		// Per-city files are keyed by appending the first city id to the base path.
    		FavoriteStop.setfile(Config.favoriteStopFile + Config.cityId.get(0), Config.cityId.get(0));
    		try {
        		importOldConfigFile(Config.favoriteStopFileOld + Config.cityId.get(0),
        				Config.favoriteStopFile + Config.cityId.get(0));
    		} catch (Exception e2) {}
      		BusArrivalTimeStop.setfile(Config.busArrivalAlertFile + Config.cityId.get(0));
      		CarTracking.setfile(Config.carTackeringFile + Config.cityId.get(0));
      		RecentFilterNearStopHint.setfile(Config.recentXiaoMiServiceAlertFile + Config.cityId.get(0), 14);
      		// The arrival folder is deleted and recreated empty on every start, before the
      		// scheduled download writes "estimate" into it.
      		String zipDelPath = Config.busArrivalZipFile.get(0);
      		if (new File(zipDelPath).exists()) {
      			FileUtil.delete(zipDelPath, true);
      		}
      		new File(zipDelPath).mkdirs();
      		String cityStr = "";
      		// Joins all city ids with ";", e.g. ["a","b"] gives "a;b".
      		for (int i=0; i<Config.cityId.size(); i++) {
      			if (!cityStr.isEmpty()) {
      				cityStr += ";";
      			}
      			cityStr += Config.cityId.get(i);
      		}
			Config.downloadEstimateTime.scheduleDownloadArrivalInfo(cityStr, Config.busArrivalZipFile.get(0) + "/" + "estimate", Config.RefreshTime);
			Config.getDBOldStatus();
	        
      		try {
		        InputStream is = context.getResources().openRawResource(
					      context.getResources().getIdentifier("citycenter",
					        "raw", context.getPackageName()));
		        String[] cc = FileUtil.readLine(is);
		        NearbyAPI.setCityCenter(cc);
      		} catch (Exception e2) {}
      		
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * The low-floor and operator tables load on every start. Everything after the bNewVersion
	 * check runs only for new data.
	 */
	private static void installResource(Context context, String runmode) {
		try {

			InputStream is = context.getResources().openRawResource(
				      context.getResources().getIdentifier("lowfloorbus",
				        "raw", context.getPackageName()));
			
			LowFloorBus.readLowFloorBus(is);
			is.close();
			
			is = context.getResources().openRawResource(
			      context.getResources().getIdentifier("operatorinfo",
			        "raw", context.getPackageName()));
			
			LowFloorBus.readOperatorName(is, runmode);
			is.close();
		} catch (Exception e2) {
		}
		
		if (bNewVersion == false) return;

        try {
        	
        	// The old bus tree is removed wholesale so that no files from the previous data
        	// survive.
        	if (new File(Config.rootBusPath).exists()) {
        		FileUtil.delete(Config.rootBusPath, true);
        	}
        	File busDir = new File(Config.rootBusPath);
			busDir.mkdirs();
        	// The path must be canonical because extractZipFile compares each entry's canonical
        	// path against it with startsWith.
        	String destinationPath = busDir.getCanonicalPath();
        	extractFailed = false;
        	for (int i=0; i<Config.dbMainFile.size(); i++) {
            	
                extractZipFile(context, Config.dbMainFile.get(i), destinationPath);
                
           	}
        	
        	
	        // Throwing here skips writing the version file, so the next start still sees a new
	        // version and retries extraction.
	        if (extractFailed) throw new IOException("extract failed");
	        File versionFile = new File(Config.versionFile);
	        
        	// The version file is written only after successful extraction; it is the marker that
        	// isNewVersion compares.
        	FileOutputStream fos = new FileOutputStream(versionFile);
	    	
	        InputStream is = context.getResources().openRawResource(
				      context.getResources().getIdentifier("version",
				        "raw", context.getPackageName()));
	        copyStream(is, fos);
	        fos.close();
	        is.close();


	        File introMainFile = new File(Config.introFile);
        	fos = new FileOutputStream(introMainFile);
	    	
	        is = context.getResources().openRawResource(
				      context.getResources().getIdentifier(Config.introMainFile,
				        "raw", context.getPackageName()));
	        copyStream(is, fos);
	        fos.close();
	        is.close();

	        File newMenuItemlFile = new File(Config.newmenuitemfile);
        	fos = new FileOutputStream(newMenuItemlFile);
	    	
	        is = context.getResources().openRawResource(
				      context.getResources().getIdentifier(Config.newmenuitemMainFile,
				        "raw", context.getPackageName()));
	        copyStream(is, fos);
	        fos.close();
	        is.close();
	        NewMenuItem.setfile(Config.newmenuitemfile);

	        
	        Config.writeTimeTag();
        	
        	Config.clearDBStatus();
        	Config.resetfile();
        	Config.clearAllDiffDB();
			
			File rootWidget = new File(Config.rootWidgetImagePath);
			if (!rootWidget.exists()) {
				rootWidget.mkdirs();
			}
			String destinationPathWidget = rootWidget.getCanonicalPath();
			// The widget images are extracted after the version file is written, so a failure here
			// does not cause a retry on the next start.
			extractZipFile(context, "bussimple", destinationPathWidget);

        } catch(IOException e) {
        	e.printStackTrace();
        } 
	}
	
	/**
	 * Copies until end of stream and closes neither stream, so the caller closes them. On a
	 * ZipInputStream, reading ends at the end of the current entry.
	 */
	private static void copyStream(InputStream in, OutputStream out) throws IOException  {
			byte[] buffer = new byte[1024];
		    int read;
		    try {
		    	while((read = in.read(buffer)) != -1){
		    		out.write(buffer, 0, read);
			    }
		    } catch (IOException e) {
		    	e.printStackTrace();
		    	throw e;
		    }
	}
	
	/**
	 * A resource that is not found returns without setting extractFailed. Any exception during
	 * reading sets it.
	 */
	public static void extractZipFile(Context context, String name, String destinationPath) {
		int resId = -1;
		try {
			resId = context.getResources().getIdentifier(name, "raw", context.getPackageName());
		} catch (Exception e) {}
		
		if (resId <= 0) return;
    	
        InputStream is = context.getResources().openRawResource(resId);
        if (is == null) return;
		try
        {
            ZipInputStream zis = new ZipInputStream(is);
            ZipEntry ze = null;
            while((ze = zis.getNextEntry()) != null)
            {
                String zipName = ze.getName();
            	File newFile = new File(destinationPath, zipName);
            	String destDirPath = newFile.getCanonicalPath();
            	// skip entries that would land outside the destination folder
            	if (!destDirPath.startsWith(destinationPath)) {
            		System.out.println("Not Correct Path");
            		continue;
            	}
            	if (ze.isDirectory()) {
                    if(!newFile.exists())
                    {
                        newFile.mkdirs();
                    }
            	} else {
	                //create directories for sub directories in zip
	            	File dir = new File(newFile.getParent());
	                if(!dir.exists()) dir.mkdirs();
	                FileOutputStream fout = new FileOutputStream(newFile);
	                copyStream(zis, fout);
		            fout.close();
            	}
            }
            zis.close();
        }
        catch(Exception e)
        {
        	extractFailed = true;
        }
	}
	
	/**
	 * The destination gets a trailing separator so that the prefix check cannot accept a sibling
	 * folder such as "dest2". Failures are ignored without any flag.
	 */
	public static void extractZipFile(String fileZip, String destinationPath) {
        try
        {
            destinationPath = new File(destinationPath).getCanonicalPath() + File.separator;
            FileInputStream fis = new FileInputStream(fileZip);
            ZipInputStream zis = new ZipInputStream(fis);
            ZipEntry ze = null;
            while((ze = zis.getNextEntry()) != null)
            {
                String zipName = ze.getName();
            	File newFile = new File(destinationPath, zipName);

            	String destDirPath = newFile.getCanonicalPath();

            	if (!destDirPath.startsWith(destinationPath)) {
            		System.out.println("Not Correct Path");
            		continue;
            	}
            	if (ze.isDirectory()) {
                    if(!newFile.exists())
                    {
                        newFile.mkdirs();
                    }
            	} else {
	                //create directories for sub directories in zip
	            	File dir = new File(newFile.getParent());
	                if(!dir.exists()) dir.mkdirs();
	                FileOutputStream fout = new FileOutputStream(newFile);
	                copyStream(zis, fout);
		            fout.close();
            	}
            }
            zis.close();
        }
        catch(Exception e)
        {
        }
	}


	/**
	 * Blocks the calling thread. It waits up to 200 × 100 ms = 20 s for the database and up to 20
	 * × 100 ms = 2 s for event setup, and proceeds on timeout either way.
	 */
	public static void initialAll(Context context, String runmode) {

		try {
			readConfigAndNewVersion(context);
			RecentHpt.setHpt();
			ShowEventAndMotcSourceType showEvent = new ShowEventAndMotcSourceType();
			
			showEvent.downloadConfigOnly(context, runmode, "INI");
			initialKernel(context, runmode);

			
			{
				int count = 0;
				while (true) {
					if (ReadBusInfoDB.isInitialized()) {
						break;
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
					if (++count >= 200) {
						break;
					}
				}
			}
			{
				int count = 0;
				while (true) {
					if (ShowEventAndMotcSourceType.bInitialized) {
						break;
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
					if (++count >= 20) {
						break;
					}
				}
			}
		} catch (Exception e) {}

	}
	
	/**
	 * The language comes from the stored value, else the resource default. The dictionary comes
	 * from the configured file, falling back to "translationglobal". If the stored lookup throws,
	 * "Zh_tw" is returned.
	 */
	public static String getLanguageAndSetTranslationEncoding(Context context) {
		String lang = "Zh_tw";
		try {
			lang = RecentFilterNearStopHint.readRecentMode(30);
			
			if (lang == null) {
				lang = context.getResources().getString(R.string.language);
			}
			
			String trFile = context.getResources().getString(R.string.translation);
			boolean loaded = false;
			if (trFile != null && !trFile.isEmpty()) {
				loaded = Translation.readDict(context, trFile);
				if (!loaded) {
					loaded = Translation.readDict(context, "translationglobal");
				}
			} else {
				loaded = Translation.readDict(context, "translationglobal");
			}
			
			Translation.setLanguage(lang);
			
			String encoding = context.getResources().getString(R.string.chineseencoding);
			if (encoding != null && !encoding.isEmpty()) {
				Translation.setEncoding(encoding);
			}
		} catch (Exception e) {
		}
		return lang;
	}
	
	public static String getAppName(Context context, String lang) {
		// Only exactly "En" selects the English title; any other value gets the Chinese one.
		if (lang.equals("En")) {
			return context.getResources().getString(R.string.languagetitleen);
		} else {
			return context.getResources().getString(R.string.languagetitlezh);
		}
	}
	
	/**
	 * Moves the old file to the new path once, and an existing destination always wins. On a copy
	 * failure the partial destination is deleted so a later call retries. The source is deleted
	 * only after success.
	 */
	public static void importOldConfigFile(String favoriteStopFileOld, String favoriteStopFile) {
		try {
			File fSrc = new File(favoriteStopFileOld);
			File fDst = new File(favoriteStopFile);
			if (fDst.exists()) return;
			if (!fSrc.exists()) return;
			FileInputStream fis = new FileInputStream(fSrc);
			FileOutputStream fos = new FileOutputStream(fDst);
			try {
				copyStream(fis, fos);
			} catch (IOException e) {
				fos.close();
				fDst.delete();
				throw e;
			}
			fis.close();
			fos.close();
			fSrc.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
