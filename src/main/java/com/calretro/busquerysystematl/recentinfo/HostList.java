package com.calretro.busquerysystematl.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystematl.Config;

import java.io.File;

/**
 * Holds a single host string on the first line of hostlist.txt.
 */
public class HostList {

	public static String  recentLanguageFile =   Config.rootPath+"/hostlist.txt";
	
	public static void resetfile(){

		recentLanguageFile = Config.rootPath+"/hostlist.txt";
	}
	
	public static String read(){
		String[] output = FileUtil.readLine(recentLanguageFile);
		
		// A missing or empty file yields null, so callers must handle having no stored host.
		if(output!=null && output.length>0){
			return output[0];
		}
		
		return null;
	}
	public static void write(String s){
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
