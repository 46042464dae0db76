package com.calretro.busquerysystematl.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystematl.Config;

import java.io.File;
import java.util.ArrayList;

/**
 * Most-recent-first list of favorite train queries, capped at 20. The suffix argument is appended
 * directly to the base path, giving one file per suffix.
 */
public class FavoriteTrain {



	private static int MAXRECENTQUERY = 20;
	public static String favoriteTrainFile = Config.rootPath+"/favoriteTrain.txt" ;
	
	public static void resetfile(){
		favoriteTrainFile = Config.rootPath+"/favoriteTrain.txt" ;
		
	}
	public static void setfile(String x){
		favoriteTrainFile = x;
	}

	public static ArrayList<String> readFavoriteTrain(String addition){
		ArrayList<String>result = new ArrayList<String>();
		String[] output = FileUtil.readLine(favoriteTrainFile+addition);
		if(output==null){
			return result;
			
		}else{
				
			// Lines past MAXRECENTQUERY are not loaded, so they are lost on the next write.
			for(int i=0;i<output.length && i<MAXRECENTQUERY;i++){
				
				result.add(output[i]);
				
			}
		}
		return result;
	}
	public static void writeFavoriteTrain(ArrayList<String>input, String addition){

		String[] output = new String[input.size()];
		int index = 0;
		for(String key:input){
			output[index] = key;
						
			index++;
		}
		FileUtil.writeLine(favoriteTrainFile+addition, output);
	}
	public static void remove(String k, String net){
			ArrayList<String> input = readFavoriteTrain(net);
				for(String x:input){
					if(k.equals(x)){
						// Breaking right after the remove avoids ConcurrentModificationException
						// from the for-each iterator. Only the first equal entry goes.
						input.remove(x);
						break;
					}
				}
				
				writeFavoriteTrain(input,net);
	}
	public static void add(String s, String net){
		ArrayList<String> input = readFavoriteTrain(net);

			for(String x:input){
				if(x.equals(s))
				{
					input.remove(x);
					break;
				}
			}
		
			// Re-adding moves an entry to the front, keeping newest first. Dropping the last item
			// keeps the size at 20.
			input.add(0, s);
			
			if(input.size()>MAXRECENTQUERY)
				input.remove(input.size()-1);
			
			writeFavoriteTrain(input,net);

	}



	public static void deleteSettingFile(String addition){
		try{
		File file = new File(favoriteTrainFile+addition);
		if(file.exists()){
		        	            	        		            	  
		    file.delete(); 			        	        		            	  
		           		        
		}
		}catch(Exception ex){
			
		}

	}
	
	
	/**
	 * Entries for other routes, and malformed entries, are skipped.
	 */
	public static ArrayList<String>getFavoriteStopList(String cityId,String routeId){
		ArrayList<String> input = readFavoriteTrain(cityId);
		ArrayList<String> result = new ArrayList<String>();
		try{
			for(String line:input){
				String data =encodeTrainFavoriteString(routeId, line);
				
				if(data==null)continue;
				result.add(data);
				
			}
		}catch(Exception e){
			
		}
		return result;
	}


	// if we find the input, return a normalized string else return null
	public static String encodeTrainFavoriteString(String matchString, String oldString){
		// Expects "routeId|stop@dest@type". For example, "R1|A@B@1" matched with "R1" gives
		// "A@B@1$對號列車". Type 2 gets 非對號列車 and any other type gets 所有車種. A matchString containing
		// "air" gets a single space as the label.
		try{
			String[] token = oldString.split("\\|");
			if(token.length!=2)return null;
			
			if(!token[0].equals(matchString)) return null;
			
			String[] details = token[1].split("@");
			if(details.length!=3)return null;
			
			String stop = details[0];
			String dest = details[1];
			String trainType = details[2];
			String trainstring = "所有車種";
			if(trainType.equals("1")){
				trainstring = "對號列車";
			}else if(trainType.equals("2")){
				trainstring = "非對號列車";
			}
			if(matchString.toLowerCase().contains("air")){
				trainstring = " ";
			}
			
		
			return stop+"@"+dest+"@"+trainType+"$"+trainstring;
			
		}catch(Exception ex){
			
		}
		
		return null;
	}
}
