package com.calretro.busquerysystematl.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystematl.Config;

import java.io.File;
import java.util.HashMap;

/**
 * Persists a map from message key to "providerId:notifyId", one "key,value" line per entry.
 */
public class BusArrivalTimeStop {

	public static String busArrivalStopFile =   Config.rootPath+"/busArrivalStop.txt";
	
	public static void setfile(String x){

		BusArrivalTimeStop.busArrivalStopFile = x;
	}
	
	public static HashMap<String,String>readBusArrivalStop(){
		HashMap<String,String>result = new HashMap<String,String>();
		String[] output = FileUtil.readLine(busArrivalStopFile);
		if(output==null){
			return result;
			
		}else{
				
			for(int i=0;i<output.length;i++){
				String[] line = output[i].split(",");
				// Lines with no second field or no ':' in the value are dropped, so every loaded
				// value can be split on ':' by getNotifyId.
				if(line.length>1 && line[1].contains(":"))
				result.put(line[0],line[1]);
				
			}
		}
		return result;
	}
	public static void writeBusArrivalStop(HashMap<String,String>input){
		
		String[] output = new String[input.size()];
		int index = 0;
		for(String key:input.keySet()){
			output[index] = key+","+input.get(key);
						
			index++;
		}
		FileUtil.writeLine(BusArrivalTimeStop.busArrivalStopFile, output);
	}
	public static void remove(String k){
		HashMap<String,String> input = readBusArrivalStop();
			input.remove(k);
		writeBusArrivalStop(input);
	}
	
	/**
	 * Returns the highest stored notify id plus one. For example, "p:3" and "p:7" give 8, and an
	 * empty map gives 1. A non-numeric id stops the scan, so only entries seen before it count.
	 */
	static public int getNotifyId(HashMap<String,String>input){
		
		int maxId = 0;
		
		try{
			for(String key:input.keySet()){
				String[] temp = input.get(key).split(":");
				if(temp.length<2)continue;
				int id = Integer.parseInt(temp[1]);
				if(id>maxId)maxId = id;
			}
		}catch(Exception e){
			
		}
		maxId++;
		return maxId;
	}
	public static void add(String msg,String providerId){
		HashMap<String,String>input = readBusArrivalStop();
		
		// A message that is already stored keeps its id, and the file is not rewritten.
		if(input.containsKey(msg))return;
	
		int id = getNotifyId(input);
		
		
		input.put(msg, providerId+":"+id);
		
		writeBusArrivalStop(input);
	}
	public static void deleteSettingFile(){
		try{
		File file = new File(busArrivalStopFile);
		if(file.exists()){
		        	            	        		            	  
		    file.delete(); 			        	        		            	  
		           		        
		}
		}catch(Exception ex){
			
		}

	}
}
