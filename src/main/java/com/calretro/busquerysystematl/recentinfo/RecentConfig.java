package com.calretro.busquerysystematl.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystematl.Config;

import java.util.Date;

public class RecentConfig {

	public static String recentLanguageFile =   Config.rootPath+"/recentconfig.txt";
	public static String recentLanguageFileTime =   Config.rootPath+"/recentconfigTime.txt";
	
	public static void resetfile(){

		recentLanguageFile =   Config.rootPath+"/recentconfig.txt";
		recentLanguageFileTime =   Config.rootPath+"/recentconfigTime.txt";
	}
	
	public static String readRecentLanguage(){
		String[] output = FileUtil.readLine(recentLanguageFile);
		
		if(output!=null && output.length>0){
			return output[0];
		}
		
		return null;
	}
	public static void writeRecentLanguage(String s){
		String[] output = new String[1];
		output[0] = s;
		FileUtil.writeLine(recentLanguageFile, output);
		// Every config write also records the current time, so getConfigDuration can report how
		// old the config is.
		writeRecentConfigTime();
		
	}
	public static void writeRecentConfigTime(){
		try{
			long x = new Date().getTime();
			FileUtil.writeFile(recentLanguageFileTime, x+"");
		}catch(Exception ex){
			
		}
	}
	/**
	 * Returns null if the time file is missing or its content does not parse as a long.
	 */
	public static Long getRecentConfigTime(){
		try{
			String res = FileUtil.read(recentLanguageFileTime,"UTF-8");
			if(res==null)
				return null;
			else
				return Long.parseLong(res);
		}catch(Exception ex){
			
		}
		return null;
	}
	public static long getConfigDuration(){
		Long time =getRecentConfigTime();
		if(time==null)
			return 0;
		// Converts elapsed milliseconds to whole seconds, truncating, so 90500 ms gives 90. With
		// no stored time the result is 0, the same as a config written just now.
		long duration = (new Date().getTime()-time)/1000;
		return duration;
	}

}
