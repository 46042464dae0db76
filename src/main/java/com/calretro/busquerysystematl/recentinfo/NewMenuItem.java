package com.calretro.busquerysystematl.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystematl.Config;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds every line of the file named by Config.newmenuitemfile, with no cap.
 */
public class NewMenuItem {



	public static String favoriteStopFile = Config.newmenuitemfile;			

	public static String DISPLAYFONT = "displayfont";
	
	public static void setfile(String x){
		favoriteStopFile = x;
	}

	public static ArrayList<String> readFile(){
		ArrayList<String>result = new ArrayList<String>();
		String[] output = FileUtil.readLine(favoriteStopFile);
		if(output==null){
			return result;
			
		}else{
			result.addAll(Arrays.asList(output));	
			
		}
		return result;
	}
	public static void writeFavoriteStop(ArrayList<String>input){

		String[] output = new String[input.size()];
		int index = 0;
		for(String key:input){
			output[index] = key;
						
			index++;
		}
		FileUtil.writeLine(favoriteStopFile, output);
	}
	public static void remove(String k){
		ArrayList<String> input = readFile();
		// Only the first equal line is removed, so duplicates remain in the file.
		input.remove(k);
		writeFavoriteStop(input);
	}
}
