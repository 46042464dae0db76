package com.calretro.busquerysystematl.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystematl.Config;

import java.io.File;
import java.util.ArrayList;

/**
 * Most-recent-first list of masked route ids. Unlike the favorite lists, it has no size cap.
 */
public class MaskedRouteId {



	public static String favoriteTrainFile = Config.rootPath+"/maskedRouteId.txt" ;
	
	public static void resetfile(){
		favoriteTrainFile = Config.rootPath+"/maskedRouteId.txt" ;
		
	}

	public static ArrayList<String> readFile(){
		
		ArrayList<String>result = new ArrayList<String>();
		try{
			// For a city id containing "ire", the file is ignored and a fixed list is returned.
			// add and remove then rewrite the file from that list. If this check throws, the file
			// is read instead.
			if(Config.cityId.contains("ire")){
				result.add("ireIREL");						
				return result;
			}
		}catch(Exception e){
			
		}
		String[] output = FileUtil.readLine(favoriteTrainFile);
		if(output==null){
			return result;
			
		}else{
				
			for(int i=0;i<output.length;i++){				
				result.add(output[i]);				
			}
		}
		return result;
		
		
	}
	public static void writeFile(ArrayList<String>input){

		String[] output = new String[input.size()];
		int index = 0;
		for(String key:input){
			output[index] = key;
						
			index++;
		}
		FileUtil.writeLine(favoriteTrainFile, output);
		
		
	}


	public static void remove( String k){
			ArrayList<String> input = readFile();
				for(String x:input){
					if(k.equals(x)){
						input.remove(x);
						break;
					}
				}
				
				writeFile(input);
	}
	public static void add(String s){
		ArrayList<String> input = readFile();

			for(String x:input){
				if(x.equals(s))
				{
					// Breaking after the remove avoids ConcurrentModificationException. The entry
					// is then reinserted at the front.
					input.remove(x);
					break;
				}
			}
		
			input.add(0, s);
			
			
			writeFile(input);

	}



	public static void deleteSettingFile(){
		try{
		File file = new File(favoriteTrainFile);
		if(file.exists()){
		        	            	        		            	  
		    file.delete(); 			        	        		            	  
		           		        
		}
		}catch(Exception ex){
			
		}

	}

}
