package com.calretro.busquerysystematl.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystematl.Config;

import java.io.File;

public class RecentBoldFace {
	
	public static String recentLanguageFile = Config.rootPath+"/recentBoldFace.txt";
	
	public static boolean defaultBoldFace = false;
	
	public static void resetfile(){
		recentLanguageFile = Config.rootPath+"/recentBoldFace.txt";
	}
	/**
	 * Only the exact string "1" turns the default on. null or any other value turns it off.
	 */
	public static void setDefaultBoldFace(String x){
		if(x==null){   defaultBoldFace = false;return;}
		
		if(x.equals("1")){
			defaultBoldFace = true;
		}else{
			defaultBoldFace = false;
		}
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
	
	/**
	 * With no stored value, the default applies. A stored value means not bold only when it is
	 * exactly "0". Any other text, including an empty line, means bold.
	 */
	public static boolean getBoldFace(){
		String s = readRecentLanguage();
		if(s==null)
			return defaultBoldFace;
		
		if(s.equals("0")){
			return false;
		}else{
			return true;
		}
	}
}
