package com.calretro.busquerysystematl;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calretro.busquerysystematl.recentinfo.RecentFilterNearStopHint;
import com.calretro.busquerysystematl.recentinfo.RecentFontSize;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FontFace {
	public static String[] fontName0 = {"預設","Sansation一般","Colabrate細體","Alegreya一般","Caviar一般","NegaraserifHairline","BadComic","RomanSerif一般", "Aller一般"};
	public static String[] fontNameEn0 = {"Defafult", "Sansation Regular", "Colabrate Thin", "Alegreya Regular", "Caviar", "NegaraserifHairline", "BadComic", "RomanSerif", "Aller"};
	public static String[] textViewFont0 = {"default", "fonts/Sansation-Regular.ttf", "fonts/ColabThi.otf", "fonts/Alegreya-Regular.otf", "fonts/CaviarDreams.ttf", "fonts/NegaraserifHairlineitalic-nRgjJ.otf", "fonts/BadComic-VGD90.ttf", "fonts/RomanSerif.ttf", "fonts/Aller_Rg.ttf"};
	public static int[] textViewFontType0 = {0, 0, 0, 0, 0, 0, 0, 0, 0};//0 from asset file, 1 from file

	//refresh when reading extra font from font file dir
	public static String[] fontName = {"預設","Sansation一般","Colabrate細體","Alegreya一般","Caviar一般","NegaraserifHairline","BadComic","RomanSerif一般", "Aller一般"};
	public static String[] fontNameEn = {"Defafult", "Sansation Regular", "Colabrate Thin", "Alegreya Regular", "Caviar", "NegaraserifHairline", "BadComic", "RomanSerif", "Aller"};
	public static String[] textViewFont = {"default", "fonts/Sansation-Regular.ttf", "fonts/ColabThi.otf", "fonts/Alegreya-Regular.otf", "fonts/CaviarDreams.ttf", "fonts/NegaraserifHairlineitalic-nRgjJ.otf", "fonts/BadComic-VGD90.ttf", "fonts/RomanSerif.ttf", "fonts/Aller_Rg.ttf"};
	public static int[] textViewFontType = {0, 0, 0, 0, 0, 0, 0, 0, 0};//0 from asset file, 1 from file

	public static Typeface systemDefaultFont = null;
	public static boolean bFirstTime = true;
	public static int fontIndex = 0;//not depends on language
	public static Context mContext = null;
	public static Typeface [] fontList = null;
	public static Typeface fontAller=null;
	/**
	 * This indexes the built-in order and stays valid after merging, because built-ins always come
	 * first.
	 */
	public static int EstimateTimeFontIndex=4; // font: Caviar
	public static int defaultFontIndex = -1;
	public static String defaultFontName = null;
	public static String extraFontDir = "fontextra";

	/**
	 * Non-numeric input throws before resetFontIndex, so defaultFontIndex keeps its old value.
	 */
	public static void setDefaultFontFaceIndex(String s){
		try{
			defaultFontIndex = Integer.parseInt(s);
			resetFontIndex();
		}catch(Exception e){
		}
	}

	public static void setDefaultFontName(String s){
		try{
			defaultFontName = s;
			resetFontIndex();
		}catch(Exception e){
		}
	}

	//因為使用者可自行copy字型檔到指定資料夾 因此字型資料會以動態取出合併原本內建字型
	public static void prepareExtraFont(){	
		// listFiles returns null when the folder does not exist. The loop then throws and the
		// working arrays stay as they were, but fontList below is still rebuilt.
		try {
			String extraFontFolder = Config.rootPath + "/" + extraFontDir;
			File[] fileFontList = new File(extraFontFolder).listFiles();

			
			ArrayList<String> fontFileList = new ArrayList<String>();
			ArrayList<String> fontNameList = new ArrayList<String>();
			for (int i = 0; i < fileFontList.length; i++) {
				String fn = fileFontList[i].getName();
				// This is a substring test, not a suffix test, so any name containing .otf or .ttf
				// is taken.
				if (fn.contains(".otf") || fn.contains(".ttf")) {
					fontFileList.add(fn);
				}
			}
			
			// Plain case-sensitive String order, so the same folder contents always yield the same
			// indexes.
			Collections.sort(fontFileList, new Comparator<String>() {
			    @Override
			    public int compare(String str1, String str2) {
			        return str1.compareTo(str2);
			    }
			});
			
			
			for (int i = 0; i < fontFileList.size() ; i++) {
				String fileName = fontFileList.get(i);

				// The bare name is swapped for the full path only after the label has been taken
				// from fileName.
				fontFileList.set(i, extraFontFolder + "/"+fileName);
				String[] namePart = fileName.split("\\.");
				
				String header = fileName;
				// Only a name with exactly one dot loses its extension. "Roboto.ttf" becomes
				// "Roboto", while "My.Font.ttf" splits into 3 parts and keeps the whole name.
				if (namePart.length == 2) {
					header = namePart[0];
				}
				
				fontNameList.add(header);
			}
			
			if (fontFileList.size() > 0) {
				String[] listTextViewFont = new String[textViewFont0.length + fontFileList.size()];
				int[] listViewFontType = new int[listTextViewFont.length];
				String[] listFontName = new String[listTextViewFont.length];
				String[] listFontNameEn = new String[listTextViewFont.length];

				// Built-ins keep their indexes and extras follow. For example, 9 built-ins plus 2
				// files give 11 entries, with the extras at 9 and 10.
				int w = 0;

				for (int i = 0; i < textViewFont0.length; i++) {
					listTextViewFont[w] = textViewFont0[i];
					listViewFontType[w] = textViewFontType0[i];
					listFontName[w] = fontName0[i];
					listFontNameEn[w] = fontNameEn0[i];
					w++;
				}
				
				for (int i = 0; i < fontFileList.size() ; i++) {
					listTextViewFont[w] = fontFileList.get(i);
					listViewFontType[w] = 1;

					listFontName[w] = fontNameList.get(i);
					listFontNameEn[w] = fontNameList.get(i);
					w++;
				}
				
				textViewFont = listTextViewFont;
				textViewFontType = listViewFontType;
				fontName = listFontName;
				fontNameEn = listFontNameEn;
			}else {
				// With no extra files, the working fields point at the built-in arrays themselves.
				textViewFont = textViewFont0;
				textViewFontType = textViewFontType0;
				fontName = fontName0;
				fontNameEn = fontNameEn0;
			}
		}catch(Exception e){
			
		}
		
		try {
			// fontList is a lazy cache parallel to textViewFont. A new array drops every typeface
			// loaded before, and null slots are filled by createFont on first use. Slot 0 is the
			// system default, so "default" is never opened as a path.
			fontList = new Typeface[textViewFont.length];
			for (int i = 0; i < fontList.length ; i++) {	
				if (i == 0) {
					fontList[i] = Typeface.DEFAULT;
				} else  {
					fontList[i] = null;
				}
			}
		}catch(Exception e){
			
		}
	}
	
	/**
	 * prepareExtraFont must run first so saved paths are matched against the merged list. mContext
	 * set here is the context every setFont uses for createFont.
	 */
	public static void init(Context context, String language){
		prepareExtraFont();
		fontAller = Typeface.createFromAsset(context.getAssets(), "fonts/Aller_Rg.ttf");
		mContext=context;
		int lang = 0;
		if(language.toLowerCase().contains("en")){
			lang = 0;
		}else{
			lang = 0;
		}
		fontIndex = lang;
		resetFontIndex();
	}
	
	/**
	 * Priority: fixed index from RecentFontSize, then the saved file path, then defaultFontName,
	 * then defaultFontIndex. If none applies, fontIndex is left as it was. An out-of-range fixed
	 * index becomes 0.
	 */
	public static void resetFontIndex(){
			try{
				int newoptionsCount = RecentFontSize.getFontIndex();
				if (RecentFontSize.fixedFontIndex[newoptionsCount/3] != null) {
					fontIndex = RecentFontSize.fixedFontIndex[newoptionsCount/3];
	        		if (fontIndex >= FontFace.textViewFont.length) {
	        			fontIndex = 0;
	            	}
					return;
				}
			}catch(Exception e){
				
			}
			
			//restore the saved font file
			boolean bFind = false;
			// Once a path is saved, the default name and index are never consulted. A saved path
			// no longer in the list resets to 0 and deletes the saved setting.
			String fnSaved = RecentFilterNearStopHint.readRecentMode(31);		
			if(fnSaved!=null){
				for(int i=0;i<textViewFont.length;i++){
					if(textViewFont[i].equals(fnSaved)){
						fontIndex = i;
						return;	
					}
				}
				if(!bFind){
					fontIndex = 0;
					RecentFilterNearStopHint.deleteSettingFile(31);
				}
				return;
			}
			
			
			// Matches only the local-language names, not fontNameEn.
			if(defaultFontName!=null){
				String defaultFontNameLower = defaultFontName.toLowerCase();
				for(int i=0;i<fontName.length;i++){
					if(fontName[i].toLowerCase().equals(defaultFontNameLower)){
						fontIndex = i;
						bFind = true;
						break;
					}
				}
			}
			if(!bFind){
				if(defaultFontIndex!=-1 && defaultFontIndex < textViewFont.length){
					fontIndex = defaultFontIndex;
				}
			}
	}
	
	/**
	 * Only an exact "en", in any case, picks the English name. Returns "" when fontIndex is out of
	 * range.
	 */
	public static String getCurrentFont(String language){
		try{
			if(language.toLowerCase().equals("en")){
				return fontNameEn[fontIndex];
			}else{
				return fontName[fontIndex];
			}
		}catch(Exception e){
			return "";
		}
	}
	
	/**
	 * A fixed index pins the choice instead of advancing. Either way the chosen font's path is
	 * saved, so resetFontIndex restores it by path even if indexes shift. Returns null on failure.
	 */
	public static String getNextFont(String language){
		try{
			int newoptionsCount = RecentFontSize.getFontIndex();
			if (RecentFontSize.fixedFontIndex[newoptionsCount/3] != null) {
				fontIndex = RecentFontSize.fixedFontIndex[newoptionsCount/3];
        		if (fontIndex >= FontFace.textViewFont.length) {
        			fontIndex = 0;
            	}

        		RecentFilterNearStopHint.writeRecentMode(textViewFont[fontIndex],31);

				if(language.toLowerCase().equals("en")){
					return fontNameEn[fontIndex];
				}else{
					return fontName[fontIndex];
				}
			}
		}catch(Exception e){
			
		}

		try{
			fontIndex++;
			if(fontIndex>=textViewFont.length){
				fontIndex = 0;
			}
			
			RecentFilterNearStopHint.writeRecentMode(textViewFont[fontIndex],31);
			if(language.toLowerCase().equals("en")){
				return fontNameEn[fontIndex];
			}else{
				return fontName[fontIndex];
			}
		}catch(Exception e){
			return null;
		}
	}
	
	public static void setFont(String language, Context context, TextView tv){
		try{
			setFont(language,context,tv,false);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static void setFont(String language, Context context, TextView tv, boolean bold){
		try{
			// Fonts load lazily on first use and are cached in fontList. createFont never returns
			// null, so a font that fails to load is cached as Typeface.DEFAULT and is not retried.
			if(fontList!=null){//set up by prepareExtraFont
				if(fontList[fontIndex]==null){
					fontList[fontIndex] = createFont(mContext, fontIndex);
				}
				
				if (fontList[FontFace.fontIndex] != null) {
					if(bold)
						tv.setTypeface(fontList[FontFace.fontIndex], Typeface.BOLD);
					else
						tv.setTypeface(fontList[FontFace.fontIndex], Typeface.NORMAL);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static void setFont(String language, Context context, EditText tv){
		try{
			if(fontList!=null){//set up by prepareExtraFont
				if(fontList[fontIndex]==null){
					fontList[fontIndex] = createFont(mContext, fontIndex);
				}				
				if (fontList[FontFace.fontIndex] != null) {
					tv.setTypeface(fontList[FontFace.fontIndex]);
				}
			}

		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * The parameter shadows the static fontIndex, so the given font is applied without changing
	 * the current selection.
	 */
	public static void setFont(Context context, TextView tv, int fontIndex){
		try{
			if(fontList!=null){//set up by prepareExtraFont
				if(fontList[fontIndex]==null){
					fontList[fontIndex] = createFont(mContext, fontIndex);
				}
				
				if (fontList[fontIndex] != null) {
					tv.setTypeface(fontList[fontIndex]);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static void setFont(String language, Context context, Button tv){
		try{
			if(fontList!=null){//set up by prepareExtraFont
				if(fontList[fontIndex]==null){
					fontList[fontIndex] = createFont(mContext, fontIndex);
				}
				
				if (fontList[FontFace.fontIndex] != null) {
					tv.setTypeface(fontList[FontFace.fontIndex]);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static void setFontAller(String language, Context context, TextView tv){
		try{
			if(!language.toLowerCase().contains("en")){
				return;
			}
			if (fontAller != null) {
				tv.setTypeface(fontAller);
			}
		
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static void setFontAller(String language, Context context, Button tv){
		try{
			if (fontAller != null) {
				tv.setTypeface(fontAller);
			}
		
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	//指定字型
	public static void setFont(Context context, TextView tv, String fontName, boolean bold){
		try{
			int index = -1;
			if(fontName !=null){
				index = getFontIndex(fontName);
			}
			if(index==-1){
				index = fontIndex;
			}
			if(index==-1){
				return;
			}
			if(fontList!=null){//set up by prepareExtraFont
				if(fontList[index]==null){
					fontList[index] = createFont(mContext, index);
				}
				
				if (fontList[index] != null) {
					tv.setTypeface(fontList[index]);
					if(bold)
						tv.setTypeface(fontList[index], Typeface.BOLD);
					else
						tv.setTypeface(fontList[index], Typeface.NORMAL);
				}
			}
		
		}catch(Exception e){
		}
	}
	
	
	/**
	 * Matches either language case-insensitively, and the first match wins. Returns -1 when
	 * nothing matches or the name is null.
	 */
	public static int getFontIndex(String fontName){
		try{
			fontName = fontName.toLowerCase();
			for(int i=0;i<FontFace.fontName.length;i++){
				if(FontFace.fontName[i].toLowerCase().equals(fontName) || 
						FontFace.fontNameEn[i].toLowerCase().equals(fontName)){
					return i;
				}
			}
		}catch(Exception e){
		}
		return -1;
	}
	
	/**
	 * Never returns null. An index past the end or a failed load gives Typeface.DEFAULT.
	 */
	public static Typeface createFont(Context context, int index){
		try{
			Typeface font;
			if(index>=textViewFontType.length ){
				return Typeface.DEFAULT;
			}
			if(textViewFontType[index]==0){
				font = Typeface.createFromAsset(context.getAssets(), FontFace.textViewFont[index]);
			} else{
				font = Typeface.createFromFile(FontFace.textViewFont[index]);
			} 
				
			if(font==null){
				return Typeface.DEFAULT;
			}
			return font;
		}catch(Exception e){
			return Typeface.DEFAULT;
		}
	}
}
