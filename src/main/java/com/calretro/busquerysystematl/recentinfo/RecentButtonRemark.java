package com.calretro.busquerysystematl.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystematl.Config;

import java.io.File;

public class RecentButtonRemark {
	

	public static String recentLanguageFile =   Config.rootPath+"/recentbuttonremark";
	
	public static void resetfile(){

		recentLanguageFile = Config.rootPath+"/recentbuttonremark";
	}
	
	/**
	 * Each key gets its own file inside the recentbuttonremark directory, with newlines stripped
	 * from the key. A null key throws inside and is returned as null.
	 */
	public static String fileName(String k){
		try{
			k = recentLanguageFile+"/"+k.replace("\n", "");
		}catch(Exception e){
			
		}
		return k;
	}
	
	public static String readRecentLanguage(String k){
		String[] output = FileUtil.readLine(fileName(k));
		
		if(output!=null && output.length>0){
			return output[0];
		}
		
		return null;
	}
	public static void writeRecentLanguage(String k,String s){
		String[] output = new String[1];
		output[0] = s;
		
		// The directory must exist before the per-key file is written. mkdir creates only this
		// last level.
		File file = new File(recentLanguageFile);
		if(!file.exists())
			file.mkdir();
		
		FileUtil.writeLine(fileName(k), output);
	}
	
	
	
	public static void deleteSettingFile(){
		try{
		File file = new File(recentLanguageFile);
		if(file.exists()){
		        	            	        		            	  
			// The children are deleted first because File.delete does not remove a non-empty
			// directory.
			File[] listOfFiles2 = file.listFiles();
	        				        	 
	        for(File f:listOfFiles2){
	        	f.delete();
	        }
		    file.delete(); 			        	        		            	  
		           		        
		}
		}catch(Exception ex){
			
		}

	}
}
