package com.calretro.busquerysystematl.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystematl.Config;

import java.io.File;
import java.util.HashMap;

/**
 * Maps "routeId:providerId" keys to a bare numeric notify id, one "key,value" line per entry.
 */
public class CarTracking {

	public static String busArrivalStopFile =   Config.rootPath+"/cartracking.txt";
	
	public static void setfile(String x){

		CarTracking.busArrivalStopFile = x;
	}
	
	public static HashMap<String,String>readBusArrivalStop(){
		HashMap<String,String>result = new HashMap<String,String>();
		String[] output = FileUtil.readLine(busArrivalStopFile);
		if(output==null){
			return result;
			
		}else{
				
			for(int i=0;i<output.length;i++){
				String[] line = output[i].split(",");
				if(line.length>1)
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
		FileUtil.writeLine(CarTracking.busArrivalStopFile, output);
	}
	public static void remove(String k){
		HashMap<String,String> input = readBusArrivalStop();
			input.remove(k);
		writeBusArrivalStop(input);
	}
	
	/**
	 * Returns the largest stored id plus one. For example, ids 2 and 5 give 6, and an empty map
	 * gives 1. The first non-numeric value stops the scan.
	 */
	static public int getNotifyId(HashMap<String,String>input){
		
		int maxId = 0;
		
		try{
			for(String key:input.keySet()){
				String temp = input.get(key);
				int id = Integer.parseInt(temp);
				if(id>maxId)maxId = id;
			}
		}catch(Exception e){
			
		}
		maxId++;
		return maxId;
	}
	public static void add(String msg,String providerId){
		HashMap<String,String>input = readBusArrivalStop();
		
		// The same route and provider pair keeps its existing id.
		if(input.containsKey(msg+":"+providerId))return;
		int id = getNotifyId(input);
		
		
		input.put(msg+":"+providerId, id+"");
		
		writeBusArrivalStop(input);
	}
	/**
	 * Matches only the route prefix before ':', whatever the provider. If one route has several
	 * providers, the one HashMap iteration reaches first is returned. Returns null when nothing
	 * matches or reading fails.
	 */
	public static String getNotifyIDByRouteId(String routeId){
		
		try{
			HashMap<String,String>input = readBusArrivalStop();
			
			for(String key:input.keySet()){
				if(key.startsWith(routeId+":"))return input.get(key);
			}
		}catch(Exception e){
			
		}
		
		return null;
	}	
	public static void removePossibleId(String routeId){
		
		try{
			HashMap<String,String>input = readBusArrivalStop();
			
			for(String key:input.keySet()){
				if(key.startsWith(routeId+":"))
				{
					// The break has to follow the remove, because the next iteration step would
					// throw ConcurrentModificationException. As a result, at most one matching
					// entry is removed per call.
					input.remove(key);
					break;
				}
				
			}
			writeBusArrivalStop(input);
		}catch(Exception e){
			
		}
		
		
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
