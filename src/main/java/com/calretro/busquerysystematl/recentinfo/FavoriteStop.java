package com.calretro.busquerysystematl.recentinfo;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.dbinfo.StopLocation;
import com.calretro.busquery.prepareData.PrepareDataFacade;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystematl.Config;
import com.calretro.busquerysystematl.DBResource;
import com.calretro.busquerysystematl.R;
import com.calretro.busquerysystematl.ShowDetailInfo;
import com.calretro.busquerysystematl.Translation;
import com.calretro.busquerysystematl.WidgetFavoriteStop;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class FavoriteStop 
{
	public static final int MAXRECENTQUERY = 10;

 	public static String favoriteStopFile = Config.rootPath + "/favoriteStop.txt";
 	public static String favoriteStopDeletedGroupFile = Config.rootPath + "/deletedStopGroup.txt";  //已被刪除的分類名稱
 	public static String favoriteStopGroupOrderFile = Config.rootPath + "/StopGroupOrder.txt";  //所有群組的順序
 	public static String favoriteStopOrderFile = Config.rootPath + "/StopOrderFavoriteStop.txt";  //各個公車站的顯示順序
 	public static String favoriteStopAliasFile = Config.rootPath + "/aliasfavoriteStop.txt"; 
 	public static String favoriteStopIconFile = Config.rootPath + "/iconfavoriteStop.txt"; 
 	public static String favoriteStopUseAllFile = Config.rootPath + "/useAllfavoriteStop.txt"; //是否顯示所有的最愛公車站群組
 	public static String favoriteStopIconPositionFile = Config.rootPath + "/iconPositionfavoriteStop.txt"; //顯示Icon是在左邊還是右邊
 	public static String favoriteStopDefaultGroupFile = Config.rootPath + "/defaultGroupfavoriteStop.txt"; //是否包含預設群組
 	public static String favoriteStopPackageSchedule = Config.rootPath + "/PackageScheduleFavoriteStop.txt"; //最愛公車站中會在某時間提醒的公車站群組資訊

 	public static String favoriteStopExtraInfoFile = Config.rootPath + "/FavoroteStopExtrainfo.txt";
 	public static String favoriteStopShortCutFile = Config.rootPath + "/FavoroteStopShortCut.txt";
 	
 	/**
 	 * Folder names must not contain this separator. getFolder keeps only the text between its
 	 * first and second occurrence when it rebuilds a folder key from a file name.
 	 */
 	public static String folderSpliter = "__";
 	/**
 	 * Folder key of the group stored in the bare favorites file, which has no separator suffix.
 	 */
 	public static String anyGroupFolderName = "@@";
 	
 	public static boolean bShowAllFavoriteStops = true;
 	public static boolean bShowIconOnLeft = true;
 	public static boolean bShowDefaultGroup = false;
 	
 	/**
 	 * Per-folder route lists for default groups, cleared by setfile.
 	 */
 	public static HashMap<String, ArrayList<RouteInfo>> cachedRiListMap = new HashMap<String, ArrayList<RouteInfo>>();

	/**
	 * Points the favorites file at file and re-derives the settings paths from the current
	 * Config.rootPath. The route cache is dropped because its lists belong to the previous data.
	 */
	public static void setfile(String file, String outputFileSurfix)
	{
		FavoriteStop.favoriteStopFile = file;
		
		favoriteStopDeletedGroupFile = Config.rootPath + "/deletedStopGroup.txt";
		favoriteStopGroupOrderFile = Config.rootPath + "/StopGroupOrder.txt";
		favoriteStopOrderFile = Config.rootPath + "/StopOrderFavoriteStop.txt";
		favoriteStopPackageSchedule = Config.rootPath + "/PackageScheduleFavoriteStop.txt";
		favoriteStopAliasFile = Config.rootPath + "/aliasfavoriteStop.txt";
	 	favoriteStopIconFile = Config.rootPath + "/iconfavoriteStop.txt";
	 	favoriteStopUseAllFile = Config.rootPath + "/useAllfavoriteStop.txt";
	 	favoriteStopIconPositionFile = Config.rootPath + "/iconPositionfavoriteStop.txt";
	 	setFavoriteStopExtraInfoFile(Config.rootPath, outputFileSurfix);
	 	
	 	cachedRiListMap = new HashMap<String, ArrayList<RouteInfo>>();
	}
	
	public static void setFavoriteStopExtraInfoFile(String path, String outputFileSurfix)
	{
		// The extension comes from outputFileSurfix, e.g. "dat" gives "FavoroteStopExtrainfo.dat".
		favoriteStopExtraInfoFile = path + "/FavoroteStopExtrainfo." + outputFileSurfix;  //額外資訊先存起來
		favoriteStopShortCutFile = path + "/FavoroteStopShortCut.txt"; 	
	}
 	
 	/**
 	 * Merges all folders except translated default groups. A stop held in several folders keeps
 	 * the value from the last folder listed.
 	 */
 	public static HashMap<String, String> readFavoriteStop()
 	{
 		HashMap<String, String> value = new HashMap<String, String>();
 		
 		ArrayList<FavoriteStopFolderInfo> folders = getFolder(false);
 		   	
		for (FavoriteStopFolderInfo folder : folders)
		{
			HashMap<String, String> temp = FavoriteStop.readFavoriteStop(folder.getFolder());

			for (String key : temp.keySet())
			{
				value.put(key, temp.get(key));
			}
    	}
  		 		
 		return value;
 	}
 	
 	public static void remove(String stopId)
 	{
 		ArrayList<FavoriteStopFolderInfo> folders = getFolder();
		for (FavoriteStopFolderInfo folder : folders)
		{		
			FavoriteStop.remove(folder.getFolder(), stopId);
		}
 	}
 	
 	/**
 	 * Deletes every folder file and then every settings file. The first exception silently ends
 	 * the sequence.
 	 */
 	public static void deleteSettingFile()
 	{
 		try
 		{
	 		ArrayList<FavoriteStopFolderInfo> folders = getFolder();
			for (FavoriteStopFolderInfo folder : folders)
			{
				FavoriteStop.deleteSettingFile(folder.getFolder());
			}
			
			File delete1 = new File(FavoriteStop.favoriteStopDeletedGroupFile);
			if (delete1.exists())
			{
				delete1.delete();
			}	
			File delete2 = new File(FavoriteStop.favoriteStopGroupOrderFile);
			if (delete2.exists())
			{
				delete2.delete();
			}			
			File delete3 = new File(FavoriteStop.favoriteStopAliasFile);
			if (delete3.exists())
			{
				delete3.delete();
			}			
			File delete4 = new File(FavoriteStop.favoriteStopIconFile);
			if (delete4.exists())
			{
				delete4.delete();
			}
			File delete5 = new File(FavoriteStop.favoriteStopUseAllFile);
			if (delete5.exists())
			{
				delete5.delete();
			}
			File delete6 = new File(FavoriteStop.favoriteStopIconPositionFile);
			if (delete6.exists())
			{
				delete6.delete();
			}
			File delete7 = new File(FavoriteStop.favoriteStopDefaultGroupFile);
			if (delete7.exists())
			{
				delete7.delete();
			}
			
			File delete8 = new File(FavoriteStop.favoriteStopOrderFile);
			if (delete8.exists())
			{
				delete8.delete();
			}	
			
			File delete9 = new File(FavoriteStop.favoriteStopPackageSchedule);
			if (delete9.exists())
			{
				delete9.delete();
			}	
			
			File delete10 = new File(FavoriteStop.favoriteStopExtraInfoFile);
			if (delete10.exists())
			{
				delete10.delete();
			}	
			
			File delete11 = new File(FavoriteStop.favoriteStopShortCutFile);
			if (delete11.exists())
			{
				delete11.delete();
			}	
 		}
 		catch (Exception ex)
 		{
 			
 		}
 	}
 	
 	/**
 	 * "@@" is the folder key of the bare favorites file. Any other folder lives in
 	 * "<favoriteStopFile>__<folder>", e.g. folder "work" gives "favoriteStop.txt__work".
 	 */
 	public static String getFileName(String folder)
 	{
 		if (folder.equals(anyGroupFolderName))
 		{
 			return FavoriteStop.favoriteStopFile;
 		}
 		else
 		{
 			return FavoriteStop.favoriteStopFile + folderSpliter + folder;
 		}
 	}
 	
 	public static HashMap<String, String> readFavoriteStop(String folder)
 	{
 		HashMap<String, String> value = new HashMap<String, String>();
 		
 		// bShowDefaultGroup is only refreshed by getFolder, so it reflects the last folder
 		// listing.
 		if (bShowDefaultGroup)
 		{
 			try
 	 		{
	 			ArrayList<String> rList = Translation.getFavoriteStopGroupRoutes(folder);
	 			// With no patterns for this folder, the file-backed path below is used even when
	 			// default groups are shown.
	 			if (rList == null || rList.size() <= 0 || cachedRiListMap == null)
	 			{
	 				//do nothing
	 			}
	 			else
	 			{	 			
		 			// Route lists are built once per folder and kept until setfile replaces the
		 			// map. A later change to the route table is not picked up until then.
		 			ArrayList<RouteInfo> allRouteList = cachedRiListMap.get(folder);
		
		 			if (allRouteList == null)
		 			{
		 				allRouteList = new ArrayList<RouteInfo>();
		 				
			 			for (String s : rList)
				 		{
				 			s = s.toLowerCase();
				 			// Each group pattern is an operator character followed by a route
				 			// name, compared in lower case. "&" is an exact match, "%" a substring
				 			// and "$" a prefix. E.g. "$30" matches "300" and "30a", while "&30"
				 			// matches only "30". Any other operator matches nothing.
				 			String opr = s.substring(0, 1);           		
				 			String name = s.substring(1);
		
				 			for (String rn : ReadBusInfoDB.routeInfoMapByName.keySet())
				 			{
				 				ArrayList<RouteInfo> rlist = ReadBusInfoDB.routeInfoMapByName.get(rn);
				 				if (rlist == null)
				 				{
				 					continue;
				 				}
				 				
				 				try
				 				{
					 				// For city "ptl" only the text before the first space of a
					 				// route name is compared.
					 				if (Config.cityId != null && Config.cityId.size() > 0 && Config.cityId.get(0).equals("ptl"))
					 				{
					 					rn = rn.split(" ")[0];
				 					}
				 				}
				 				catch (Exception eIgnore)
				 				{
				 					
				 				}
				 				
				 				rn = rn.toLowerCase();     				
				 				
				                if (opr.equals("&") && rn.equals(name))
			    				{
				    				allRouteList.addAll(rlist);
				    			}                  
				    			else if (opr.equals("%") && rn.contains(name))
				    			{
				    				allRouteList.addAll(rlist);
				    			}
				    			else if (opr.equals("$") && rn.startsWith(name))
				    			{
				    				allRouteList.addAll(rlist);
				    			}              			
			                }      
		                }  
		 				
		 				cachedRiListMap.put(folder, allRouteList);
	 				}
		 			
		 			if (allRouteList != null)
		 			{
			 			for (RouteInfo ri : allRouteList)
			 			{
			 				// Default groups are not file-backed. Entries are synthesised as
			 				// "ROUTENAME:<routeId>" -> "<name>:0", the shape getExtraInformation
			 				// parses for "routename" keys, and the folder's file is not read.
			 				value.put("ROUTENAME:" + ri.routeId, ri.name + ":" + "0");
			 			}
		 			}
		 			
		 			return value;
	 			}
	 		}
 	 		catch (Exception e)
	 		{
	 			
	 		}	
 		}
 		
 		String[] lines = FileUtil.readLine(getFileName(folder));
 		
 		if (lines == null)
 		{
 			return value;
 		}
 				
 		for (int i = 0; i < lines.length; ++i)
 		{
 			String[] data = lines[i].split(",");
 			// A line needs at least "key,value". Text after a second comma is dropped, and a
 			// literal "null" key is skipped.
 			if (data.length > 1 && data[0].equals("null") == false)
 			{
 				value.put(data[0], data[1]);
 			}
 		}
 		
 		return value;
 	}
 	
 	/**
 	 * Replaces the file with one "key,value" line per entry, in HashMap order.
 	 */
 	public static void writeFavoriteStop(String folder, HashMap<String, String> favoriteStop)
 	{
 		String[] text = new String[favoriteStop.size()];
 		
 		int counter = 0;
 		for (String key : favoriteStop.keySet())
 		{
 			text[counter] = key + "," + favoriteStop.get(key);
 			
 			++counter;
 		}
 		
 		FileUtil.writeLine(getFileName(folder), text);
 	}
 	
 	/**
 	 * The schedule entry is cleared for this folder only. The extra info and shortcut entries are
 	 * cleared for the stop everywhere, even if another folder still holds it.
 	 */
 	public static void remove(String folder, String stopId)
 	{
 		HashMap<String, String> favoriteStop = FavoriteStop.readFavoriteStop(folder);
 		favoriteStop.remove(stopId);
 		writeFavoriteStop(folder, favoriteStop);
 		
 		FavoriteStop.writePackageSchedule(folder, stopId, ""); //刪除提醒資訊
 		
 		try
 		{
 			HashMap<String, String> favoriteStopExtraInfoMap = readExtraInfoMap();
 			favoriteStopExtraInfoMap.remove(stopId);
 			writeExtraInfoMap(favoriteStopExtraInfoMap);
 			
 			removeShortCut(stopId);
 		}
 		catch (Exception ex)
 		{
 			
 		}
 	}
 	
 	/**
 	 * Builds the "::"-separated display line kept in the extra info file, with a layout chosen by
 	 * the stopId prefix. Unresolvable data gives null, but the rail branch gives "" instead.
 	 */
 	public static String getExtraInformation(String stopId, String stopIndex)
 	{
 		try
 		{
 			String fgColor = "#ffffff";
			String bgColor = "#55aabb";
 		
	 		if (stopId.toLowerCase().startsWith("tra") || stopId.toLowerCase().startsWith("thsr"))
	 		{
	 			try
	 			{
	 				// Rail keys look like "TRA|A@B@C#D#E" and give
	 				// "<name>::A::B::C::E::#ffffff::#55aabb", with "%" in E shown as ":". The name
	 				// stays "-" unless the prefix is exactly "TRA" or "THSR".
	 				String[] data = stopId.split("\\|");
		 			String[] data2 = data[1].split("@");
		 			String[] data3 = data2[2].split("#");
		 			String name = "-";
		 			if (data[0].equals("TRA"))
		 			{
		 				name = Translation.translation(stopIndex, "台鐵", "TRA");
		 			}
		 			else if (data[0].equals("THSR"))
		 			{
		 				name = Translation.translation(stopIndex, "高鐵", "THSR");
		 			}
		 			return name + "::" + data2[0] + "::" + data2[1] + "::" + data3[0] + "::" + data3[2].replace("%", ":") + "::#ffffff::#55aabb";
	 			}
	 			catch (Exception eTry)
	 			{
	 				return "";
	 			}
	 		}
	 		else if (stopId.toLowerCase().startsWith("stopname"))
	 		{
	 			// A key "stopname:<name>" with stopIndex "a@@b@@c" gives "<name>::a::b::c" plus
	 			// the default colours.
	 			String[] data = stopId.split(":");
	 			if (data.length < 2)
	 			{
	 				return null;
	 			}
	 			String[] stopIdAndLocation = stopIndex.split("@@");
	 			if (stopIdAndLocation.length < 3)
	 			{
	 				return null;
	 			}
	 			
	 			return data[1] + "::" + stopIdAndLocation[0] + "::" + stopIdAndLocation[1] + "::" + stopIdAndLocation[2] + "::#ffffff::#55aabb";
	 		}
	 		else if (stopId.toLowerCase().startsWith("routename"))
	 		{
	 			// The key is "routename:<routeId>" and stopIndex is "<stop>:<direction>". The
	 			// result is null when the route has no destination text for that direction.
	 			String[] data = stopId.split(":");
	 			String routeId = data[1];
	 			
	 			String colorData = ShowDetailInfo.getRouteFgBgColor(routeId);
				if (colorData.isEmpty() == false)
				{
					// Route colour data has the form "fg@bg".
					fgColor = colorData.split("@")[0];
					bgColor = colorData.split("@")[1];
				}
	 			
	 			String[] stopIndexData = stopIndex.split(":");
	 			
	 			String routeIdName = routeId;  
				String stopName = stopIndexData[0];
				String direction = stopIndexData[1];
				String goText = ShowDetailInfo.getRouteDestinationFinal(routeId, direction, false);
				if (goText == null || goText.isEmpty())
				{
					return null;
				}			
				
				return routeIdName + "::" + stopName + "::" + direction + "::" + goText + "::" + fgColor + "::" + bgColor;
	 		}
	 		else
	 		{
	 			StopLocation sl = ReadBusInfoDB.stopLocationIdMap.get(stopIndex);
	 			if (sl == null)
	 			{
	 				return null;
	 			}
	 			
	 			// Other keys are "<stopId>:<routeId>", and stopIndex is a stop location id.
	 			String[] searchData = stopId.split(":");
	 			
	 			String colorData = ShowDetailInfo.getRouteFgBgColor(searchData[1]);
				if (colorData.isEmpty() == false)
				{
					fgColor = colorData.split("@")[0];
					bgColor = colorData.split("@")[1];
				}
	 			
	 			RouteInfo ri = ReadBusInfoDB.getRouteInfo(searchData[1]);
	 			if (ri == null)
	 			{
	 				return null;
	 			}
	 			
	 			// Stays "0" when the stop is not found on the route.
	 			String goText = "0";
	 			ArrayList<StopInfo> stopList = ReadStopInfo.getStopInfoByRouteId(searchData[1]);
	 			
	 			for (StopInfo stop : stopList)
            	{
            		if(stop.stopId.equals(searchData[0]))
            		{
            			goText = "" + stop.goBack;
            			break;
            		}
            	}
	 			
	 			String direction = ShowDetailInfo.getRouteDestinationFinal(searchData[1], goText, false);
				if (direction == null || direction.isEmpty())
				{
					return null;
				}			
				
				return stopIndex + "::" + sl.name + "::" + ri.name + "::" + goText + "::" + direction + "::" + fgColor + "::" + bgColor;
	 		} 		
 		} 		
 		catch (Exception e)
 		{
 			return null;
 		}
 	}
 	
 	public static HashMap<String, String> readExtraInfoMap()
 	{
 		HashMap<String, String> value = new HashMap<String, String>();
 		
 		try
	 	{
	 		String[] lines = FileUtil.readLine(favoriteStopExtraInfoFile);
	 		
	 		if (lines == null)
	 		{
	 			return value;
	 		}
	 		
	 		for (int i = 0; i < lines.length; ++i)
	 		{
	 			String[] data = lines[i].split(",");
	 			// A line needs exactly two comma fields, so a value containing a comma is skipped.
	 			if (data.length == 2)
	 			{
	 				value.put(data[0], data[1]);
	 			}
	 		}
	 	}
	 	catch (Exception e)
	 	{
	 		
	 	}
 		
 		return value;
 	}
 	
 	public static void writeExtraInfoMap(HashMap<String, String> extraInfo)
 	{
 		String[] text = new String[extraInfo.size()];
 		
 		int counter = 0;
 		for (String key : extraInfo.keySet())
 		{
 			text[counter] = key + "," + extraInfo.get(key);
 			
 			++counter;
 		}
 		
 		FileUtil.writeLine(favoriteStopExtraInfoFile, text);
 	}
 	
 	public static void addShortCut(String stopId)
 	{
 		try
 		{
 			HashSet<String> shortCutList = readShortCut();
	 		shortCutList.add(stopId);
	 		writeShortCut(shortCutList);
 		}
 		catch (Exception ex)
 		{
 			
 		}
 	}
 	
 	public static void removeShortCut(String stopId)
 	{
 		try
 		{
 			HashSet<String> shortCutList = readShortCut();
	 		shortCutList.remove(stopId);
	 		writeShortCut(shortCutList);
 		}
 		catch (Exception ex)
 		{
 			
 		}
 	}
 	
 	public static HashSet<String> readShortCut()
 	{
 		HashSet<String> value = new HashSet<String>();
 		
 		try
 		{
 			String[] lines = FileUtil.readLine(favoriteStopShortCutFile);
 			if (lines == null)
 			{
 				return value;
 			}
 			
 			for (int i = 0; i < lines.length; ++i)
 			{
 				if (lines[i].isEmpty() == false)
 				{
 					value.add(lines[i]);
 				}
 			}
 		}
 		catch (Exception ex)
 		{
 			
 		}
 		
 		
 		return value;
 	}
 	
 	public static void writeShortCut(HashSet<String> shortCutList)
 	{
 		String[] text = new String[shortCutList.size()];
 		
 		int counter = 0;
 		for (String stopId : shortCutList)
 		{
 			text[counter] = stopId;
 			
 			++counter;
 		}
 		
 		FileUtil.writeLine(favoriteStopShortCutFile, text);
 	}

 	/**
 	 * Rebuilds the extra info file from the current favorites, dropping stops that yield no info.
 	 * If no stop yields info, the old file is kept. Shortcuts are then pruned to stops still
 	 * present in some folder. With no favorites at all, the method returns before either step.
 	 */
 	public static void checkAndCreatExtraInfoMapFile()
 	{
  		try
  		{
 			HashMap<String, String> favoriteStopMap = FavoriteStop.readFavoriteStop();
 			if (favoriteStopMap.size() == 0)
 			{
 				return;
 			}
 			
 			HashMap<String, String> favoriteStopExtraInfoMap = new HashMap<String, String>();
 			
 			boolean bChanged = false;
 			for (String key : favoriteStopMap.keySet())
 			{
 				String info = getExtraInformation(key, favoriteStopMap.get(key));
 				
 				if (info == null || info.isEmpty())
 				{
 					continue;
 				}
 				
 				bChanged = true;
 				
 				favoriteStopExtraInfoMap.put(key, info);
 			}
 			
 			if (bChanged)
 			{
 				writeExtraInfoMap(favoriteStopExtraInfoMap);
 			}
 			
 			//修正short cut
 			HashSet<String> favoriteStopShortCutList = readShortCut();
 			HashSet<String> fixedFavoriteStopShortCutList = new HashSet<String>();
 			for (String s : favoriteStopShortCutList)
 			{
 				if (favoriteStopMap.keySet().contains(s))
 				{
 					fixedFavoriteStopShortCutList.add(s);
 				}
 			}
 			writeShortCut(fixedFavoriteStopShortCutList);
 			
 		}
 		catch (Exception ex)
 		{
 			
 		}
 	}
 	
 	/**
 	 * Writes the stop into the folder file, refreshes its extra info and gives it the next display
 	 * order. An existing stopId is overwritten with the new stopIndex.
 	 */
 	public static void add(String folder, String stopId, String stopIndex)
 	{
 		HashMap<String, String> favoriteStop = FavoriteStop.readFavoriteStop(folder);
 		
 		favoriteStop.put(stopId, stopIndex);
 		
 		FavoriteStop.writeFavoriteStop(folder, favoriteStop);
 		
		// Only null skips storing. A rail key that fails to parse stores "" here.
		String extraInfo = getExtraInformation(stopId, stopIndex);
		if (extraInfo != null)
		{
			HashMap<String, String> favoriteStopExtraInfoMap = readExtraInfoMap();
			favoriteStopExtraInfoMap.put(stopId, extraInfo);
			writeExtraInfoMap(favoriteStopExtraInfoMap);
		}
 		
 		addFavoriteStopOrder(stopId);
 	}
 	
 	public static void deleteSettingFile(String folder)
 	{
 		try
 		{
 			File delete = new File(getFileName(folder));
 			if (delete.exists())
 			{
 				delete.delete();
 			}
 		}
 		catch (Exception ex)
 		{
 			
 		}
 	}
 	
 	
 	public static ArrayList<FavoriteStopFolderInfo> getFolder()
 	{
 		return FavoriteStop.getFolder(true);
 	}
 	
 	/**
 	 * Also reloads the three display flags from their files, so code reading those flags depends
 	 * on this having run. The list is built in this order: built-in folders (minus deleted ones),
 	 * one folder per "favoriteStop*__<name>" file, then translated default groups when enabled and
 	 * requested. Duplicate folder keys are dropped. Folders named in the group order file come
 	 * first in that order, and the rest follow in discovery order.
 	 */
 	public static ArrayList<FavoriteStopFolderInfo> getFolder(boolean bIncludeDefaultGroup)
 	{
 		ArrayList<FavoriteStopFolderInfo> folderInfo = new ArrayList<FavoriteStopFolderInfo> ();
 		ArrayList<FavoriteStopFolderInfo> folderInfo2 = new ArrayList<FavoriteStopFolderInfo> ();

 		try
 		{
 			HashMap<String, String> alias = FavoriteStop.readAlias();
 			HashMap<String, String> icon = FavoriteStop.readIcon();
 			bShowAllFavoriteStops = FavoriteStop.readUseAllGroup();
 			bShowIconOnLeft = FavoriteStop.readIconPosition();
 			bShowDefaultGroup = FavoriteStop.readDefaultGroup();

	 		File root = new File(Config.rootPath); 
	    	File[] list = root.listFiles(new FilenameFilter()
	    	{ 
	    		public boolean accept(File dir, String name) 
	    		{
	    			return name.startsWith("favoriteStop");
	    		} 
	    	} ); 
	    	
	    	// defaultFavoriteStopFolder is a flat list of (Chinese label, English label, folder
	    	// key) triples. icon[i] is the fallback for the i-th triple, so both arrays must grow
	    	// together.
	    	for (int i = 0; i < defaultFavoriteStopFolder.length / 3; ++i)
	    	{
	    		if (isDeletedGroupFolder(defaultFavoriteStopFolder[i * 3 + 2]))
	    		{
	    			continue;
	    		}
	    		
	    		String a = getAlias(alias, defaultFavoriteStopFolder[i * 3 + 2]);
	    		String e = a;
	    		// An alias replaces both the Chinese and the English label.
	    		if (a == null)
	    		{
	    			a = defaultFavoriteStopFolder[i * 3 + 0];
	    			e = defaultFavoriteStopFolder[i * 3 + 1];
	    		}
	    		
	    		Integer ic = getIcon(icon, defaultFavoriteStopFolder[i * 3 + 2]);
	    		if (ic == null)
	    		{
	    			ic = FavoriteStop.icon[i];
	    		}

	    		folderInfo.add(new FavoriteStopFolderInfo(a, e, defaultFavoriteStopFolder[i * 3 + 2], ic));
	    	}
	    	
	    	for(int i = 0; i < list.length; ++i)
	    	{
	    		String folder = list[i].getName();
	    		
	    		// The bare favorites file has no separator and is already covered by the "@@"
	    		// built-in entry.
	    		if (folder.contains(folderSpliter) == false)
	    		{
	    			continue;
	    		}
	    		
	    		folder = folder.split(folderSpliter)[1];
	    		
	    		boolean skip = false;
				for (FavoriteStopFolderInfo fd : folderInfo)
				{
					if (fd.getFolder().equals(folder))
					{
						skip = true;
						break;
					}
				}
				if (skip)
				{
					continue;
				}
	    		
	    		String a = getAlias(alias, folder);
	    		if (a == null)
	    		{
	    			a = folder;
	    		}
	    		
	    		Integer ic = getIcon(icon, folder);
	    		if (ic == null)
	    		{
	    			if (Config.isPackageFolder(folder))
	    			{
	    				ic = userIconPackage;
	    			}
	    			else
	    			{
	    				ic = userIcon;
	    			}
	    		}
	    		
	    		folderInfo.add(new FavoriteStopFolderInfo(a, a, folder, ic));
	    	}
	    	
	    	if (bShowDefaultGroup && bIncludeDefaultGroup)
	    	{
	    		ArrayList<String> temp = Translation.getFavoriteStopGroups();
				for (int i = 0; i < temp.size(); ++i)
	    		{
	    			String folder = temp.get(i);
	    			
	    			if (folder.contains(folderSpliter) == false)
		    		{
		    			continue;
		    		}
		    		
		    		folder = folder.split(folderSpliter)[1];
		    		
					if (isDeletedGroupFolder(folder))
					{
						continue;
					}
	    			
	    			boolean skip = false;
					for (FavoriteStopFolderInfo fd : folderInfo)
					{
						if (fd.getFolder().equals(folder))
						{
							skip = true;
							break;
						}
					}
										
					if (skip)
					{
						continue;
					}
		    				    			
		    		String a = getAlias(alias, folder);
		    		if (a == null)
		    		{
		    			a = folder;
		    		}
		    		
		    		Integer ic = getIcon(icon, folder);
		    		if (ic == null)
		    		{
		    			if (Config.isPackageFolder(folder))
		    			{
		    				ic = userIconPackage;
		    			}
		    			else
		    			{
		    				ic = userIcon;
		    			}
		    		}

		    		folderInfo.add(new FavoriteStopFolderInfo(a, a, folder, ic));
	    		}
	    	}
	    	
	    	ArrayList<String> folderOrders = FavoriteStop.readGroupOrder();
	    	for (int i = 0; i < folderOrders.size(); ++i)
	    	{
	    		 for (int d = 0; d < folderInfo.size(); ++d)
	    		 {
	    			 if (folderInfo.get(d).getFolder().equals(folderOrders.get(i)))
	    			 {
	    				 folderInfo2.add(folderInfo.get(d));
	    				 // Removing at d and then breaking keeps the index loop valid. Each
	    				 // ordered name claims at most one folder, and unknown names are ignored.
	    				 folderInfo.remove(d);
	    				 break;
	    			 }
	    		 }
	    	}
	    	
	    	for (int i = 0; i < folderInfo.size(); ++i)
	    	{
	    		folderInfo2.add(folderInfo.get(i));
	    	}
 		}
 	 	catch (Exception e)
 		{
 			
 		}
 	 	
		return folderInfo2;
 	}
 	
 	public static void addNewFolder(String folder)
 	{
 		try
 		{
 			// Maps "@@" to the bare file. The empty file is created so getFolder discovers the
 			// folder from the file listing.
 			if (folder.equals(anyGroupFolderName))
 			{
 				folder = "";
 			}
 			
 			String file = folder.isEmpty() ? FavoriteStop.favoriteStopFile : FavoriteStop.favoriteStopFile + FavoriteStop.folderSpliter + folder;
 			
 			FileUtil.writeFile(file, "");
 		}
 		catch (Exception ex)
 		{
 			
 		}
 	}
 	
 	public static void deleteFolder(String folder)
 	{
 		try
 		{
 			// Records the folder as deleted so a built-in folder does not come back.
 			addToDeletedFolder(folder);
 			FavoriteStop.removeGroupFromGroupOrder(folder);
 			
 			if (folder.equals(anyGroupFolderName))
 			{
 				folder = "";
 			}
 			
 			String file = folder.isEmpty() ? FavoriteStop.favoriteStopFile : FavoriteStop.favoriteStopFile + FavoriteStop.folderSpliter + folder;
 			File delete = new File(file);
 			if (delete.exists())
 			{
 				delete.delete();
 			}
 			
 			FavoriteStop.deleteFolderPackageSchedule(folder); //資料夾的自動通知也要刪除
 		}
 		catch (Exception ex)
 		{
 			
 		}
 	}
 	
 	public static void addToDeletedFolder(String folder)
 	{
 		try
 		{
	 		ArrayList<String> fList = new ArrayList<String>();
	 		
	 		String[] lines = FileUtil.readLine(favoriteStopDeletedGroupFile);
	 		if (lines != null)
	 		{
	 			fList.addAll(Arrays.asList(lines));
	 		}
	 		
	 		if (fList.contains(folder) == false)
	 		{
	 			fList.add(folder);
	 		}
	 		
	 		String[] value = new String[fList.size()];
	 		for (int i = 0; i < value.length; ++i)
	 		{
	 			value[i] = fList.get(i);
	 		}
	 		
	 		FileUtil.writeLine(favoriteStopDeletedGroupFile, value);
 		}
 		catch (Exception ex)
 		{
 			
 		}
 	}
 	
 	public static boolean isDeletedGroupFolder(String folder)
 	{
 		try
 		{
 			String[] lines = FileUtil.readLine(favoriteStopDeletedGroupFile);
	 		if (lines != null)
	 		{
	 			for (int i = 0; i < lines.length; ++i)
	 			{
	 				if (folder.equals(lines[i]))
	 				{
	 					return true;
	 				}
	 			}
	 		}
 		}
 		catch (Exception ex)
 		{
 			
 		}
 		
 		return false;
 	}
 	
 	/**
 	 * Creates any missing file as empty so every backup holds the same set of files. Translated
 	 * default groups are skipped because they have no file.
 	 */
 	public static ArrayList<String> readFavoriteStopFiles()
 	{
 		ArrayList<String> files = new ArrayList<String>();
 		
		ArrayList<FavoriteStopFolderInfo> folderList = FavoriteStop.getFolder();
		for (FavoriteStopFolderInfo f : folderList)
		{
			if (Translation.isDefaultGroup(f.getFolder()))
			{
				continue;
			}
			
			String file = FavoriteStop.getFileName(f.getFolder());
			if (new File(file).exists() == false)
			{
				FileUtil.writeFile(file, "");
			}
			
			files.add(file);
		}
		
		if (new File(favoriteStopDeletedGroupFile).exists() == false)
		{
			FileUtil.writeFile(favoriteStopDeletedGroupFile, "");
		}
		files.add(favoriteStopDeletedGroupFile);
		
		if (new File(favoriteStopGroupOrderFile).exists() == false)
		{
			FileUtil.writeFile(favoriteStopGroupOrderFile, "");
		}
		files.add(favoriteStopGroupOrderFile);
		
		if (new File(favoriteStopAliasFile).exists() == false)
		{
			FileUtil.writeFile(favoriteStopAliasFile, "");
		}
		files.add(favoriteStopAliasFile);
		
		if (new File(favoriteStopIconFile).exists() == false)
		{
			FileUtil.writeFile(favoriteStopIconFile, "");
		}
		files.add(favoriteStopIconFile);
				
		if (new File(favoriteStopUseAllFile).exists() == false)
		{
			FileUtil.writeFile(favoriteStopUseAllFile, "");
		}
		files.add(favoriteStopUseAllFile);
		
		if (new File(favoriteStopDefaultGroupFile).exists() == false)
		{
			FileUtil.writeFile(favoriteStopDefaultGroupFile, "");
		}
		files.add(favoriteStopDefaultGroupFile);
		
		if (new File(favoriteStopIconPositionFile).exists() == false)
		{
			FileUtil.writeFile(favoriteStopIconPositionFile, "");
		}
		files.add(favoriteStopIconPositionFile);
		
		if (new File(favoriteStopOrderFile).exists() == false)
		{
			FileUtil.writeFile(favoriteStopOrderFile, "");
		}
		files.add(favoriteStopOrderFile);
		
		if (new File(favoriteStopPackageSchedule).exists() == false)
		{
			FileUtil.writeFile(favoriteStopPackageSchedule, "");
		}
		files.add(favoriteStopPackageSchedule);
		
		String[] languages = {"Zh_tw", "En"};
 		for (String language : languages)
 		{
 			// One favorite-train file per language suffix.
 			String file = FavoriteTrain.favoriteTrainFile + language;
			 
 			if (new File(file).exists() == false)
 			{
 				FileUtil.writeFile(file, "");
 			}
 			
 			files.add(file);
 		}
 	
 		if (new File(favoriteStopExtraInfoFile).exists() == false)
 		{
 			FileUtil.writeFile(favoriteStopExtraInfoFile, "");
 		}
 		files.add(favoriteStopExtraInfoFile);
 		
 		if (new File(favoriteStopShortCutFile).exists() == false)
 		{
 			FileUtil.writeFile(favoriteStopShortCutFile, "");
 		}
 		files.add(favoriteStopShortCutFile);
 		
		return files;
 	}
 	
 	public static void zipFavoriteStopFiles(String file)
 	{
 		ArrayList<String> files = readFavoriteStopFiles();
 		 		
 		PrepareDataFacade.compFiles(files, file);
 	}
 	
 	/**
 	 * Serialises every backed-up file as a "FILENAME:" header with the path relative to rootPath,
 	 * followed by its contents. A file that fails to read still gets its header, with an empty
 	 * body.
 	 */
 	public static String favoriteStopAsString()
 	{
 		ArrayList<String> files = readFavoriteStopFiles();
 				
 		String value = "";
 		
 		for (String file : files)
 		{
 			value += "FILENAME:" + file.replace(Config.rootPath, "") + "\n";
 			
 			String favoriteStop = "";
 			try
 			{
 				favoriteStop = FileUtil.read(file, "utf-8");
 			}
 			catch (Exception ex)
 			{
 				
 			}
 			
 			// stringToFavoriteStop turns "$$" back into "%".
 			favoriteStop = favoriteStop.replace("%", "$$"); 
 			
 			value += favoriteStop + "\n";
 		}
 		
 		return value;
 	}
 	
 	/**
 	 * Parses the text made by favoriteStopAsString: a "FILENAME:<path>" line followed by that
 	 * file's lines, repeated. Each named file is overwritten whole.
 	 */
 	public static void stringToFavoriteStop(String value)
 	{
 		String[] values = value.split("\n");
 		
 		String contents = "";
 		String file = "";
 		for (String v : values)
 		{
 			if (v.startsWith("FILENAME:"))
 			{
 				// A file is written only when the next header arrives or the input ends. Lines
 				// before the first header belong to no file and are dropped.
 				if (file.isEmpty() == false && isInsideRootPath(file))
 				{
 					FileUtil.writeFile(Config.rootPath + file, contents);
 				}
 				contents = "";
 				// 9 is the length of "FILENAME:", which leaves the path relative to
 				// Config.rootPath.
 				file = v.substring(9);
 			}
 			else
 			{
 				if (contents.isEmpty() == false)
 				{
 					contents += "\n";
 				}
 				
 				// Reverses the "%" to "$$" encoding. Blank lines at the start of a file's body are
 				// lost, because an empty buffer gets no leading newline.
 				contents += v.replace("$$", "%");
 			}
 		}
 		
 		if (file.isEmpty() == false && isInsideRootPath(file))
		{
			FileUtil.writeFile(Config.rootPath + file, contents);
		}
 	}
 	
 	/**
 	 * Accepts a relative path only if one of the canonical ancestors of its target equals the
 	 * canonical root. This refuses "../" segments or links that resolve outside the root. The walk
 	 * starts at the parent, so a path naming the root itself is refused, and any I/O error also
 	 * gives false.
 	 */
 	private static boolean isInsideRootPath(String file)
 	{
 		try
 		{
 			File base = new File(Config.rootPath + File.separator).getCanonicalFile();
 			File parent = new File(Config.rootPath + file).getCanonicalFile().getParentFile();
 			while (parent != null)
 			{
 				if (parent.equals(base))
 				{
 					return true;
 				}
 				parent = parent.getParentFile();
 			}
 		}
 		catch (Exception ex)
 		{
 			
 		}
 		
 		return false;
 	}
 	
 	public static void exportFavoriteStop(String exportName)
 	{
 		try
 		{
	 		File file = new File(backupFolder());
			 
	        if(!file.exists())
	        {
	            file.mkdir();
	        }
	        
	        FavoriteStop.zipFavoriteStopFiles(backupFolder() + "/" + exportName + ".zip");
 		}
		catch (Exception ex)
		{
			
		}
 	}
 	
 	public static void deleteBackupFile(String importName)
 	{
 		try
 		{
	 		File file = new File(backupFolder());
			 
	        if(!file.exists())
	        {
	            file.mkdir();
	        }
	        
	        String path = backupFolder() + "/" + importName + ".zip";
	 		File zipFile = new File(path);
	 		if (zipFile.exists())
	 		{
	 			zipFile.delete();
	 		}
 		}
		catch (Exception ex)
		{
			
		}
 	}
 	
 	public static boolean importFavoriteStop(String importFileName)
 	{
 		try
 		{
	 		File file = new File(backupFolder());
			 
	        if(!file.exists())
	        {
	            file.mkdir();
	        }
	        
	        String path = backupFolder() + "/" + importFileName + ".zip";
	 		File zipFile = new File(path);	 		
	 		if (zipFile.exists() == false)
	 		{
	 			return false;
	 		}
	 		
	 		// Settings are deleted before extraction so files absent from the archive do not
	 		// survive from the previous setup.
	 		FavoriteStop.deleteSettingFile();
	 		
	 		DBResource.extractZipFile(path, new File(Config.rootPath).getCanonicalPath());
 		}
		catch (Exception ex)
		{
			return false;
		}
 		
 		return true;
 	}
 	
 	public static ArrayList<String> getFavoriteStopBackupList()
 	{
 		ArrayList<String> backupList = new ArrayList<String>();
 		
 		try
 		{
		 	File file = new File(backupFolder());
		 
	        if(!file.exists())
	        {
	            file.mkdir();
	        }
	        
	        File[] files = file.listFiles(new FilenameFilter()
	    	{ 
	    		public boolean accept(File dir, String name) 
	    		{
	    			return name.contains(".zip");
	    		} 
	    	});
		 	for(int i=0;i<files.length;i++)
		 	{				
		 		// replace strips every ".zip" in the name, not only the extension.
		 		backupList.add(files[i].getName().replace(".zip", ""));
		 	}
 		}
		catch (Exception ex)
		{
			
		}
	 	return backupList;
 	}
 	
 	public static String backupFolder()
 	{
 		String folder = "";
 		
 		try
 		{
	 		// This is evaluated on every API level, so an empty cityId list makes the method
	 		// return "" even on API 29 and later.
	 		String cityId = Config.cityId.get(0);
	     	// From API 29 backups live under Config.rootPath. Earlier versions use
	     	// "/favoriteStop<cityId>" under external storage, e.g. cityId "abc" gives
	     	// ".../favoriteStopabc".
	     	if (Build.VERSION.SDK_INT >= 29)
	     	{
	     		folder = Config.rootPath;
	     	}
	     	else
	     	{
	     		folder = Environment.getExternalStorageDirectory() +
				 		getExportDirectory(cityId);
	     	}
	    }
		catch (Exception ex)
		{
			
		}
		 
	    return folder;
 	}
 	
 	public static String getExportDirectory(String cityId)
 	{
 		return "/favoriteStop" + cityId;
 	}
 	
 	public static Integer userIcon = R.drawable.userdefine48;
 	public static Integer userIconPackage = R.drawable.luggage48;
 	public static Integer[] icon = {R.drawable.gotowork48, R.drawable.offwork48, R.drawable.takebus48, R.drawable.travel48};
 	/**
 	 * Saved icon settings store an index into this array (see getIcon), so entries may only be
 	 * appended. Inserting or reordering changes every saved group icon.
 	 */
 	public static int iconPool[] = 
 	{
 		R.drawable.unknown48,
 		R.drawable.advantage48,
 		R.drawable.delivery48,
 		R.drawable.security48,
 		R.drawable.halicopter48,
 		R.drawable.travelvehicle48,
 		R.drawable.employeework48,
 		R.drawable.briefcase48,
 		R.drawable.briefcase482,
 		R.drawable.gradute48,
 		R.drawable.jobseek48,
 		R.drawable.airplane48,
  		R.drawable.alarm48,
  		R.drawable.alarmfill40,
  		R.drawable.arrivalbus56,
  		R.drawable.aqurium32,
  		R.drawable.bakery32,
  		R.drawable.bar32,
  		R.drawable.bank32,
  		R.drawable.beautysolon32, 		
  		R.drawable.bike32orange,
  		R.drawable.bike48,
  		R.drawable.busflower42,
  		R.drawable.busfu42,
  		R.drawable.busji42,
  		R.drawable.busmap48,
  		R.drawable.busmapicon48,
  		R.drawable.busroute48,
  		R.drawable.busstop48,
  		R.drawable.bustsung42,
  		R.drawable.busxiang42,
  		R.drawable.camera32,
  		R.drawable.car42,
  		
  		
  		R.drawable.circlegreen,
  		R.drawable.circleorange,
  		R.drawable.circlered,
  		R.drawable.clock48,
  		R.drawable.clothes32,
  		R.drawable.coffee32,
  		R.drawable.delete48,
  		R.drawable.delete248,
  		R.drawable.direction48,
  		R.drawable.downarrow48,
  		R.drawable.easycard,
  		R.drawable.facility48,
  		R.drawable.favorite48,
  		R.drawable.favoriteempty48,
  		R.drawable.ferry32,
  		R.drawable.flower32,
  		R.drawable.food48,
  		R.drawable.fullscreen48,
  		R.drawable.furniture32,
  		R.drawable.gas32,
  		R.drawable.gotowork48,
  		R.drawable.gps32,
  		R.drawable.hospital32,
  		R.drawable.hotel32,
  		R.drawable.hsr48,
  		R.drawable.iconset48,
  		R.drawable.idcard,
  		R.drawable.laundry32,
  		R.drawable.library32,
  		R.drawable.luggage48,
  		R.drawable.map32,
  		R.drawable.marker48,
  		R.drawable.markerhere48,
  		R.drawable.microphone48,
  		R.drawable.mylocation48,
  		R.drawable.next32,
  		R.drawable.offwork48,
  		R.drawable.pet32,
  		R.drawable.phamacy32,
  		R.drawable.photo32,
  		R.drawable.predictdepart32,
  		R.drawable.restaurant32,
  		R.drawable.refresh48,
  		R.drawable.roadmap48,
  		R.drawable.school32,
  		R.drawable.search48,
  		R.drawable.share48,
  		R.drawable.shoe32,
  		R.drawable.sound48,
  		R.drawable.star48,
  		R.drawable.street48,
  		R.drawable.supermarket32,
  		R.drawable.takebus48,
  		R.drawable.taxistandicon48,
  		R.drawable.theater32,
  		R.drawable.ticket48,
  		R.drawable.toilet32,
  		R.drawable.traffic48,
  		R.drawable.train48,
  		R.drawable.train64,
  		R.drawable.transfer32,
  		R.drawable.travel48,
  		R.drawable.uparrow48,
  		R.drawable.userdefine48,
  		R.drawable.walk32,
  		R.drawable.wheelchair,
  		
  		R.drawable.elephant48,
  		R.drawable.leao48,
  		R.drawable.catsmall48,
  		R.drawable.cachrror48,
  		R.drawable.pato48,
  		R.drawable.t9foxy48,
  		R.drawable.catheart48,
  		R.drawable.touro48,
  		R.drawable.girafa48,
  		R.drawable.lobo48,
  		R.drawable.lion48,
  		R.drawable.bullfinch48,
  		
  		
  		R.drawable.camera36,
  		R.drawable.camerared36
 	};
 	/**
 	 * Flat triples of (Chinese label, English label, folder key). The third triple maps to the
 	 * bare file through anyGroupFolderName.
 	 */
 	public static String[] defaultFavoriteStopFolder = 
 		{
 		"上班", "Work", "gotowork",
 		"下班", "GoHome", "offwork",
 		"外出", "GoOut", anyGroupFolderName,
 		"旅遊", "Travel", "travel",
 		};
 	
    public static HashMap<String, String> readAlias()
	{
    	HashMap<String, String> value = new HashMap<String, String>();
    	
    	try
    	{
    		String[] lines = FileUtil.readLine(favoriteStopAliasFile);
    		if (lines != null)
    		{
	    		for (int i = 0; i < lines.length; ++i)
	    		{
	    			// Lines are "key##value". A line with a second "##" is skipped.
	    			String[] data = lines[i].split("##");
	    			if (data.length == 2)
	    			{
	    				value.put(data[0], data[1]);
	    			}
	    		}
    		}
    	}
    	catch (Exception e2)
    	{
    		
    	}
    	
    	return value;
	}
	
    public static void writeAlias(HashMap<String, String> data)
	{ 
		try
		{
			StringBuilder text = new StringBuilder();		
			for (String key : data.keySet())
			{
				if (text.toString().isEmpty() == false)
				{
					text.append("\n");
				}
				
				String value = data.get(key);
				text.append(key + "##" + value);
				
			}
			FileUtil.writeFile(favoriteStopAliasFile, text.toString());
		}
		catch (Exception e2)
		{
			
		}
	}
	
    public static void setFavoriteStopAlias(String ori, String alias)
	{
		try
		{
			HashMap<String, String> data = FavoriteStop.readAlias();
			data.put(ori, alias);
			FavoriteStop.writeAlias(data);
		}
		catch (Exception ex2)
		{
			
		}
	}
	
	public static String getAlias(HashMap<String, String> alias, String name)
	{
		
		if (alias != null)
		{
			String s = alias.get(name);
			if (s != null)
			{
				return s;
			}			
		}

		return null;
	}
	
	public static HashMap<String, String> readIcon()
	{
    	HashMap<String, String> value = new HashMap<String, String>();
    	
    	try
    	{
    		String[] lines = FileUtil.readLine(favoriteStopIconFile);
    		if (lines != null)
    		{
	    		for (int i = 0; i < lines.length; ++i)
	    		{
	    			String[] data = lines[i].split("##");
	    			if (data.length == 2)
	    			{
	    				value.put(data[0], data[1]);
	    			}
	    		}
    		}
    	}
    	catch (Exception e2)
    	{
    		
    	}
    	
    	return value;
	}
	
    public static void writeIcon(HashMap<String, String> alias)
	{ 
		try
		{
			StringBuilder text = new StringBuilder();		
			for (String key : alias.keySet())
			{
				if (text.toString().isEmpty() == false)
				{
					text.append("\n");
				}
				
				String value = alias.get(key);
				// Values are iconPool indexes stored as text.
				text.append(key + "##" + value);				
			}
			FileUtil.writeFile(favoriteStopIconFile, text.toString());
		}
		catch (Exception e2)
		{
			
		}
	}
	
    public static void setFavoriteStopIcon(String ori, String icon)
	{
		try
		{
			HashMap<String, String> data = FavoriteStop.readIcon();
			data.put(ori, icon);			
			writeIcon(data);
		}
		catch (Exception ex2)
		{
			
		}
	}
    
	/**
	 * Returns the drawable for a stored iconPool index. A missing, non-numeric or out-of-range
	 * value gives null, so the caller falls back to its default icon.
	 */
	public static Integer getIcon(HashMap<String, String> icon, String name)
	{
		if (icon != null)
		{
			try
			{
				String s = icon.get(name);
				if (s != null)
				{
					int id = Integer.parseInt(s);
					if (id >= 0 && id < iconPool.length)
					{
						return iconPool[id];
					}
				}				
			}
			catch (Exception ex4)
			{
				
			}
		}

		return null;
	}
	
	public static boolean readUseAllGroup()
	{
		try
		{
			String[] s = FileUtil.readLine(favoriteStopUseAllFile);
			if (s != null && s.length > 0)
			{
				// A missing or empty file means true. Otherwise only "1" reads as true.
				if (s[0].equals("1"))
				{
					return true;
				}
				else
				{
					return false;
				}
			}
		}
		catch (Exception e)
		{
			
		}
		return true;
	}
	
	public static void writeUseAllGroup(boolean value)
	{
		try
		{
			String text = "0";
			if (value)
			{
				text = "1";
			}
			FileUtil.writeFile(favoriteStopUseAllFile, text);
		}
		catch (Exception e)
		{
			
		}
	}
		
	public static boolean readIconPosition()
	{
		try
		{
			String[] s = FileUtil.readLine(favoriteStopIconPositionFile);
			if (s != null && s.length > 0)
			{
				if (s[0].equals("1"))
				{
					return true;
				}
				else
				{
					return false;
				}
			}
		}
		catch (Exception e)
		{
			
		}
		return true;
	}
	
	public static void writeIconPosition(boolean value)
	{
		try
		{
			String text = "0";
			if (value)
			{
				text = "1";
			}
			FileUtil.writeFile(favoriteStopIconPositionFile, text);
		}
		catch (Exception e)
		{
			
		}
	}
		
	public static boolean readDefaultGroup()
	{
		try
		{
			String[] s = FileUtil.readLine(favoriteStopDefaultGroupFile);
			if (s != null && s.length > 0)
			{
				if (s[0].equals("1"))
				{
					return true;
				}
				else
				{
					return false;
				}
			}
		}
		catch (Exception e)
		{
			
		}
		// Unlike the other two flags, this one defaults to false.
		return false;
	}
	
	public static void writeDefaultGroup(boolean value)
	{
		try
		{
			String text = "0";
			if (value)
			{
				text = "1";
			}
			FileUtil.writeFile(favoriteStopDefaultGroupFile, text);
		}
		catch (Exception e)
		{
			
		}
	}
	
	//新增最愛站
	public static void addFavoriteStopOrder(String stopId)
	{
		// A new stop gets MaxOrder + 1, e.g. existing orders 0..4 give 5. MaxOrder is a
		// pseudo-entry from readFavoriteStopOrder and is removed before writing so it is not saved
		// as a stop. Re-adding an existing stop moves it to the end.
		try
		{
			HashMap<String, Integer> map = FavoriteStop.readFavoriteStopOrder();
			
			Integer maxIndex = map.get("MaxOrder");
			// This is absent only when reading failed, and then nothing is written.
			if (maxIndex != null)
			{
				map.put(stopId, maxIndex + 1);
				map.remove("MaxOrder");
				FavoriteStop.writeFavoriteStopOrder(map);
			}
		}
		catch (Exception e2)
		{
			
		}
	}
	
	public static HashMap<String, Integer> readFavoriteStopOrder()
	{
		HashMap<String, Integer> value = new HashMap<String, Integer>();
		try
		{
			String[] lines = FileUtil.readLine(favoriteStopOrderFile);
			
			if (lines == null)
			{
				// With no order file yet, the current favorites are numbered instead.
				return createFavoriteStopOrder();
			}

			// Stays -1 when no line parses, so the first added stop gets order 0.
			int maxOrder = -1;
			for (int i = 0; i < lines.length; ++i)
			{
				String[] data = lines[i].split(",");
				if (data.length > 1 && data[0].equals("null") == false)
				{
					try
					{
						int order = Integer.parseInt(data[1]);
						if (order > maxOrder)
						{
							maxOrder = order;
						}
						value.put(data[0], order);
					}
					catch (Exception ex2)
					{
						
					}
				}
			}
			value.put("MaxOrder", maxOrder);
		}
		catch (Exception e1)
		{
			
		}
		
		return value;
	}
	
	public static void writeFavoriteStopOrder(HashMap<String, Integer> data)
	{
		try
		{
			String[] lines = new String[data.size()];
			
			int counter = 0;
			for (String key : data.keySet())
			{
				lines[counter] = key + "," + data.get(key);
				
				++counter;
			}
			
			FileUtil.writeLine(favoriteStopOrderFile, lines);
		}
		catch (Exception e)
		{
			
		}
	}
	
	public static HashMap<String, Integer> createFavoriteStopOrder()
	{
		HashMap<String, Integer> value = new HashMap<String, Integer>();
		
		try
		{
			// Favorites are numbered 0..n-1 in HashMap iteration order, e.g. 3 stops get 0, 1, 2
			// and MaxOrder 2. MaxOrder is added after writing, so it is not saved. With no
			// favorites nothing is written and MaxOrder is -1.
			HashMap<String, String> fs = readFavoriteStop();
			Iterator it = fs.keySet().iterator();
				
			int index = 0;
			while (it.hasNext())
			{
				String stopId = (String)it.next();
				
				value.put(stopId, index);		
				index++;
			}
			
			if (value.size() > 0)
			{
				FavoriteStop.writeFavoriteStopOrder(value);
				
				value.put("MaxOrder", index - 1);
			}
			else
			{
				value.put("MaxOrder", -1);
			}
		}
		catch (Exception ex)
		{
			
		}

		return value;
	}

	/**
	 * Keys in the schedule file are "<group>@<stopId>". An empty groupName returns the full keys.
	 * Otherwise only that group's entries are returned, keyed by the text between the first and
	 * second "@".
	 */
	public static HashMap<String, String> readPackageSchedule(String groupName)
	{
		HashMap<String, String> value = new HashMap<String, String>();
		try
		{
			String[] lines = FileUtil.readLine(favoriteStopPackageSchedule);
			if (lines == null)
			{
				return value;
			}
			
			for (int i = 0; i < lines.length; ++i)
			{
				String[] data = lines[i].split(",");
				if (data.length > 1)
				{
					if (groupName.isEmpty())
					{
						value.put(data[0], data[1]);
					}
					else
					{
						String[] data0 = data[0].split("@");
						if (data0.length > 1 && groupName.equals(data0[0]))
						{
							value.put(data0[1], data[1]);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			
		}
		
		return value;
	}
	
	//text為空字串代表刪除該筆資料
	public static void writePackageSchedule(String groupName, String stopId, String text)
	{
		try
		{
			HashMap<String, String> lines = FavoriteStop.readPackageSchedule(""); //讀全部出來
			
			String key = groupName + "@" + stopId;
			
			for (String s : lines.keySet())
			{
				if (key.equals(s))
				{
					// Breaking right after the removal stops iteration over the modified key set.
					lines.remove(s);
					break;
				}
			}
			
			if (text.isEmpty() == false)
			{
				lines.put(key, text);
			}
			
			FavoriteStop.writePackageSchedule(lines);
		}
		catch (Exception ex)
		{
			
		}		
	}
	
	public static void writePackageSchedule(HashMap<String, String> text)
	{
		try
		{	
			// An empty map deletes the file rather than writing an empty one.
			if (text.size() == 0)
			{
				File delete1 = new File(FavoriteStop.favoriteStopPackageSchedule);
				if (delete1.exists())
				{
					delete1.delete();
				}	
			}
			else
			{
				String[] line = new String[text.size()];
				
				int counter = 0;
		 		for (String key : text.keySet())
		 		{
		 			line[counter] = key + "," + text.get(key);
		 			
		 			++counter;
		 		}
		 		
		 		FileUtil.writeLine(FavoriteStop.favoriteStopPackageSchedule, line);
			}
		}
		catch (Exception ex)
		{
			
		}		
	}
	
	public static void deleteFolderPackageSchedule(String groupName)
	{
		try
		{
			HashMap<String, String> lines = FavoriteStop.readPackageSchedule(""); //讀全部出來
			
			ArrayList<String> removeKeyList = new ArrayList<String>();
			// Keys are copied first so entries can be removed from the map inside the loop.
			removeKeyList.addAll(lines.keySet());
			
			for (String key : removeKeyList)
			{
				// The prefix includes "@" so group "a" does not also clear group "ab".
				if (key.startsWith(groupName + "@"))
				{
					lines.remove(key);
				}
			}
			FavoriteStop.writePackageSchedule(lines);
		}
		catch (Exception ex)
		{
			
		}		
	}
	
	/**
	 * Sends the update broadcast, then marks the collection view R.id.widgetContent stale. Nothing
	 * happens when no widget is placed. The inner try lets the data refresh run even if the
	 * broadcast fails.
	 */
	public static void updateFavoriteStopWidget(Context context)
	{
		try
		{
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			int[] widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetFavoriteStop.class));
		    
			if (widgetIds != null && widgetIds.length > 0)
			{
				try
				{
					Intent updateIntent = new Intent(context, WidgetFavoriteStop.class); 
			        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE); 
			        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds); 
			        context.sendBroadcast(updateIntent);
				}
				catch (Exception e2)
				{
					
				}
				
				appWidgetManager.notifyAppWidgetViewDataChanged(widgetIds, R.id.widgetContent);
			}
		}
		catch (Exception ex)
		{
			
		}
	}
	
	public static boolean getFavoriteStopWidgetExist(Context context)
	{
		try
		{
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			int[] widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetFavoriteStop.class));
			if (widgetIds != null && widgetIds.length > 0)
			{
				return true;
			}
		}
		catch (Exception ex)
		{
			
		}
		
		return false;
	}
	
	public static ArrayList<String> readGroupOrder()
	{
		ArrayList<String> value = new ArrayList<String>();
		
		try
		{
			String[] lines = FileUtil.readLine(favoriteStopGroupOrderFile);
			if (lines != null)
			{
				value.addAll(Arrays.asList(lines));
			}
		}
		catch (Exception ex)
		{
			
		}
		
		return value;
	}
	
	public static void writeGroupOrder(ArrayList<FavoriteStopFolderInfo> folders)
	{
		try
		{
			String[] values = new String[folders.size()];
			
			for (int i = 0; i < folders.size(); ++i)
			{
				values[i] = folders.get(i).getFolder();
			}
			
			FileUtil.writeLine(favoriteStopGroupOrderFile, values);
		}
		catch (Exception e)
		{
			
		}
	}
	
	public static void removeGroupFromGroupOrder(String folder)
	{
		ArrayList<String> folders = readGroupOrder(); 
		// Only the first occurrence is removed. This is not wrapped in try, so errors reach the
		// caller.
		folders.remove(folder);
		
		String[] values = new String[folders.size()];
		
		for (int i = 0; i < folders.size(); ++i)
		{
			values[i] = folders.get(i);
		}
		
		FileUtil.writeLine(favoriteStopGroupOrderFile, values);
	}
	
	/**
	 * Holds the display labels, the folder key used for file names and settings, and a drawable
	 * resource id.
	 */
	public static class FavoriteStopFolderInfo
	{
		String chinese;
		String english;
		String folder;	
		Integer icon;
		
		public FavoriteStopFolderInfo(String c, String d, String f, Integer i)	
		{
			this.chinese = c;
			this.english = d;
			this.folder = f;	
			this.icon = i;	
		}		
		
		public String getChinese()
		{
			return this.chinese;
		}
		
		public String getEnglish()
		{
			return this.english;
		}
		
		public String getFolder()
		{
			return this.folder;
		}
		
		public Integer getIcon()
		{
			return this.icon;
		}
	}
}
