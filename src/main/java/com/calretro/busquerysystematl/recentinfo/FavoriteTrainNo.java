package com.calretro.busquerysystematl.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystematl.Config;

import java.io.File;
import java.util.ArrayList;

/**
 * Recent train-number queries per network, newest first, at most 20. They are stored in files
 * named base+"_"+addition.
 */
public class FavoriteTrainNo {



	private static int MAXRECENTQUERY = 20;
	public static String favoriteTrainFile = Config.rootPath+"/favoriteTrainNo" ;
	
	public static void resetfile(){
		favoriteTrainFile = Config.rootPath+"/favoriteTrainNo" ;
		
	}
	public static ArrayList<String> readFavoriteTrainNo(String addition){
		ArrayList<String>result = new ArrayList<String>();
		try{
		String[] output = FileUtil.readLine(favoriteTrainFile+"_"+addition);
		if(output==null){
			return result;
			
		}else{
				
			for(int i=0;i<output.length && i<MAXRECENTQUERY;i++){
				
				result.add(output[i]);
				
			}
		}
		}catch(Exception e){}
		return result;
	}
	public static void writeFavoriteTrainNo(ArrayList<String>input, String addition){

		String[] output = new String[input.size()];
		int index = 0;
		for(String key:input){
			output[index] = key;
						
			index++;
		}
		FileUtil.writeLine(favoriteTrainFile+"_"+addition, output);
	}
	
	public static void add(String s, String addition){
		try{
		ArrayList<String> input = readFavoriteTrainNo(addition);

			for(String x:input){
				if(x.equals(s))
				{
					input.remove(x);
					break;
				}
			}
		
			input.add(0, s);
			
			if(input.size()>MAXRECENTQUERY)
				input.remove(input.size()-1);
			
			writeFavoriteTrainNo(input,addition);
		}catch(Exception e){
			
		}
	}
	public static void logFavoriteTrainNo(String net, String start
			,String stop
			, String date,String trainId){
		try{
			
			// A name containing one of these three markers becomes the marker itself. Otherwise,
			// unless net contains "air", only the first two characters are kept, e.g. "AB123"
			// becomes "AB".
			if(trainId.contains("區間快"))trainId = "區間快";
			else if(trainId.contains("普悠瑪"))trainId = "普悠瑪";
			else if(trainId.contains("太魯閣"))trainId = "太魯閣";
			else if(!net.toLowerCase().contains("air")){
				if(trainId.length()>=2){
					trainId = trainId.substring(0,2);
				}
			}
			
			// Entries have the form start@stop@date@trainId. add removes any duplicate and puts
			// this entry at the front.
			add(start+"@"+stop+"@"+date+"@"+trainId, net);
		}catch(Exception ex){
			
		}
		
		
	}
	public static void deleteSettingFile(){
		try{
		File file = new File(favoriteTrainFile);
		File dir = file.getParentFile();
		File[] files = dir == null ? null : dir.listFiles();
		if(files != null){
			for(File f:files){
				// Deletes every per-network file named with the base name plus "_", then the bare
				// base file if it exists.
				if(f.getName().startsWith(file.getName()+"_"))
					f.delete();
			}
		}
		if(file.exists()){
		        	            	        		            	  
		    file.delete(); 			        	        		            	  
		           		        
		}
		}catch(Exception ex){
			
		}

	}
}
