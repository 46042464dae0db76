package com.calretro.busquerysystematl.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystematl.Config;

import java.io.File;

public class RecentArrivalOverlayWindow {
	
	public static String recentLanguageFile = Config.rootPath+"/recentArrivalOverlay.txt";
	public static boolean bDefaultShowOverlay = false;
	
	public static void resetfile(){
		recentLanguageFile = Config.rootPath+"/recentArrivalOverlay.txt";
	}
	
	/**
	 * The stored value is used only while Config.bShowRadioGroupShowOverlay is set, and a first
	 * line starting with "1" means show. A missing file, an empty file, a read failure or the flag
	 * being off all fall back to bDefaultShowOverlay.
	 */
	public static boolean readRecentLanguage(){
		try{
			if(Config.bShowRadioGroupShowOverlay){
		String[] output = FileUtil.readLine(recentLanguageFile);
		
		if(output!=null && output.length>0){
			return output[0].startsWith("1");
		}}
		}catch(Exception ex){
			
		}
		return bDefaultShowOverlay;
	}
	public static void writeRecentLanguage(String s){
		String[] output = new String[1];
		output[0] = s;
		FileUtil.writeLine(recentLanguageFile, output);
	}
	
	
	
	public static void deleteSettingFile(){
		try{
		File file = new File(recentLanguageFile);
		if(file.exists()){
		        	            	        		            	  
		    file.delete(); 			        	        		            	  
		           		        
		}
		}catch(Exception ex){
			
		}

	}
}
