package com.calretro.busquerysystematl.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystematl.Config;

import java.io.File;
import java.util.ArrayList;

/**
 * Recent queries per (cId, sId) pair, newest first, at most 20.
 */
public class FavoriteTrainStop {



	private static int MAXRECENTQUERY = 20;
	public static String favoriteTrainFile = Config.rootPath+"/favoriteTrainStop" ;
	
	public static void resetfile(){
		favoriteTrainFile = Config.rootPath+"/favoriteTrainStop" ;
		
	}
	
	public static ArrayList<String> readFavoriteTrainStop(String cId, String sId){
		ArrayList<String>result = new ArrayList<String>();
		try{
		// cId follows the base name with no separator, so a file name looks like
		// favoriteTrainStopC1_S2.
		String[] output = FileUtil.readLine(favoriteTrainFile+cId+"_"+sId);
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
	public static void writeFavoriteTrainStop(ArrayList<String>input, String cId,String sId){

		String[] output = new String[input.size()];
		int index = 0;
		for(String key:input){
			output[index] = key;
						
			index++;
		}
		FileUtil.writeLine(favoriteTrainFile+cId+"_"+sId, output);
	}


	public static void add(String s, String cId,String sId){
		try{
		ArrayList<String> input = readFavoriteTrainStop(cId,sId);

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
			
			writeFavoriteTrainStop(input,cId,sId);
		}catch(Exception e){
			
		}
	}


	public static void deleteSettingFile(){
		try{
		File file = new File(favoriteTrainFile);
		if(file.exists()){
		        	            	        		            	  
		    file.delete(); 			        	        		            	  
		           		        
		}
		File dir = file.getParentFile();
		File[] files = dir == null ? null : dir.listFiles();
		if(files != null){
			for(File f : files){
				// Deletes any file that starts with the base name and has '_' after it. This
				// covers every base+cId+"_"+sId file.
				if(f.getName().startsWith(file.getName()) && f.getName().indexOf('_', file.getName().length()) >= 0)
					f.delete();
			}
		}
		}catch(Exception ex){
			
		}

	}
}
