package com.calretro.busquerysystematl.recentinfo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;

import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.PrepareDataHelper;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystematl.ArrivalTimeColor;
import com.calretro.busquerysystematl.Config;
import com.calretro.busquerysystematl.R;
import com.calretro.busquerysystematl.ShowDetailInfo;

import java.io.File;
import java.util.Calendar;

/**
 * Holds the display-style settings as static tables. A font index runs 0–29 and equals style * 3 +
 * size, where size is 0 small, 1 medium or 2 large. So index / 3 picks one of 10 styles and index
 * % 3 picks the size. Tables with 30 entries are read by font index and tables with 10 entries by
 * style. The colour and background tables have 40 entries and are read by style * 4 + slot (0–3).
 */
public class RecentFontSize {

	/**
	 * Font index used when no font has been saved: 13 is medium6 (style 4, medium).
	 */
	public static int defaultIndex = 13;
	public static int defaultHkWholeRouteIndex = 16;
	/**
	 * 16 is medium11. Its style group, 5, is the only one applyCustomColor and
	 * applyCustomColorRuntime recolour.
	 */
	public static int customIndex = 16;
	public static int defaultSinNoRouteStopIndex = 7;

	/**
	 * 21 is small8, style 7. isSupportedRouteId divides it by 3.
	 */
	public static int horizontalStyleIndex = 21;
	public static float plateNumLighterScale = 0.4f;

	/**
	 * The paths are built from Config.rootPath when the class loads. Call this after rootPath
	 * changes so reads and writes go to the new folder.
	 */
	public static void resetfile(){
		recentLanguageFile = Config.rootPath + "/" + "recentFontSize2.txt";
		recentSuperLargeFile = Config.rootPath + "/" + "recentFontSupperLarge.txt";
	};
	public static String recentLanguageFile = Config.rootPath + "/" + "recentFontSize2.txt";
	public static String recentSuperLargeFile = Config.rootPath + "/" + "recentFontSupperLarge.txt";

	/**
	 * Read the recent font setting from file
	 */
	public static String readRecentLanguage2() {
		String [] s = FileUtil.readLine(recentLanguageFile);
		if (s != null && s.length > 0)
			return s[0];
		return null;
	}

	/**
	 * Write the recent font setting to file
	 */
	public static void writeRecentLanguage2(String tcl) {
		String [] s = new String[1];
		s[0] = tcl;
		FileUtil.writeLine(recentLanguageFile, s);
	}

	public static void writeRecentSuperLargeFile(String tcl) {
		String [] s = new String[1];
		s[0] = tcl;
		FileUtil.writeLine(recentSuperLargeFile, s);
	}
	
	/**
	 * With both files gone, getFontIndex returns defaultIndex and the super-large flag reads
	 * false. Delete failures are ignored.
	 */
	public static void deleteSettingFile(){
		try{
			File f = new File(recentLanguageFile);
			if(f.exists()){
				f.delete();
			}
			f = new File(recentSuperLargeFile);
			if(f.exists()){
				f.delete();
			}
		}catch(Exception e){}
	}
	
	/**
	 * Number of styles: 30 names / 3 sizes = 10. Tables read by style need this many entries.
	 */
	public static int getNType(){
		return fontName.length / 3;
	}
	
	/**
	 * Reads both settings files on every call. As a side effect it refreshes bIsSuperLargeFont,
	 * which the int overloads of getFontSize, getCircleDigitFontSize and getTrainFontSize read, so
	 * this must run first for a changed setting to show. With no saved name the result is
	 * defaultIndex (13, medium6). A saved name not found in fontName gives 0.
	 */
	public static int getFontIndex() {
		int index = defaultIndex;

		try{
			// Cleared first, so a missing or unreadable file means "not super large" instead of
			// keeping the previous value.
			bIsSuperLargeFont = false;
			String [] s = FileUtil.readLine(recentSuperLargeFile);
			if (s != null && s.length > 0) {
				bIsSuperLargeFont = s[0].equals("1");
			}
		}catch(Exception e){}

		// Get the most recent font setting; an unknown name falls back to the first font
		String font = readRecentLanguage2();
		if (font != null) {
			index = 0;
			for (int i = 0; i < fontName.length; i++) {
				if (font.equals(fontName[i])) {
					index = i;
					break;
				}
			}
		} 
		if (index >= fontName.length || index < 0)
			index = 0;
		return index;
	}
	public static int getFontIcon(String lan){
		int index = getFontIndex();
		if (lan.toLowerCase().startsWith("en"))
			return fontIconEn[index];
		else 
			return fontIcon[index];		
	}
	public static boolean bIsSuperLargeFont = false;
	/**
	 * Returns a dimension resource id, not pixels. For the large size of a style (index % 3 == 2)
	 * the super-large flag swaps in bigheadline. The flag holds whatever the last getFontIndex
	 * call read.
	 */
	public static int getFontSize(int index){
		if (index % 3 == 2 && bIsSuperLargeFont)
			return R.dimen.abc_text_size_bigheadline_material;
		else
			return fontSizeList[index];
	}
	public static void setCustomFontSize(String s){
		try {
			setCustomFontSize(s, customFontSize);
		}catch(Exception e){}
	}
	/**
	 * Returns pixels. A custom dp size for this font index takes priority over the resource
	 * dimension. Any failure, such as an index outside 0–29, yields 44 pixels.
	 */
	public static float getFontSize(Context context, int index){
		try{
			Integer dp = customFontSize[index];
			if (dp != null)
				return ShowDetailInfo.toPixel(context, dp);
			else {
				int id = getFontSize(index);
				return context.getResources().getDimension(id);
			}
		}catch(Exception e){
			return 44f;
		}
	}
    /**
     * One custom size in dp per font index, filled by setCustomFontSize. Null means the resource
     * size is used.
     */
    public static  Integer[] customFontSize = {null, null, null,    null, null, null,    null, null, null, null, null, null, null, null, null,   null, null, null, null, null, null, null, null, null, null, null, null, null, null, null};
    
    public static int getCircleDigitFontSize(int index){
		if (index % 3 == 2 && bIsSuperLargeFont)
			return R.dimen.abc_text_size_bigheadline_material;
		else
			return circleDigitFontSizeList[index];
    }
	public static void setCustomCircleDigitFontSize(String s){
		try {
			setCustomFontSize(s, customCircleDigitFontSize);
		}catch(Exception e){}
	}
	public static float getCircleDigitFontSize(Context context, int index){
		try{
			Integer dp = customCircleDigitFontSize[index];
			if (dp != null)
				return ShowDetailInfo.toPixel(context, dp);
			else {
				int id = getCircleDigitFontSize(index);
				return context.getResources().getDimension(id);
			}
		}catch(Exception e){
			return 44f;
		}
	}
    public static  Integer[] customCircleDigitFontSize = {null, null, null,    null, null, null,    null, null, null, null, null, null, null, null, null,   null, null, null, null, null, null, null, null, null, null, null, null, null, null, null};
    
    public static int getTrainFontSize(int index){
		if (index % 3 == 2 && bIsSuperLargeFont)
			return R.dimen.abc_text_size_bigheadline_material;
		else
			return fontSizeTrain[index];
    }
	public static void setCustomTrainFontSize(String s){
		try {
			setCustomFontSize(s, customTrainFontSize);
		}catch(Exception e){}
	}
	public static float getTrainFontSize(Context context, int index){
		try{
			Integer dp = customTrainFontSize[index];
			if (dp != null)
				return ShowDetailInfo.toPixel(context, dp);
			else {
				int id = getTrainFontSize(index);
				return context.getResources().getDimension(id);
			}
		}catch(Exception e){
			return 44f;
		}
	}
    public static  Integer[] customTrainFontSize = {null, null, null,    null, null, null,    null, null, null, null, null, null, null, null, null,   null, null, null, null, null, null, null, null, null, null, null, null, null, null, null};

    public static Integer[] fontSizeList =  { R.dimen.abc_text_size_medium_material  , R.dimen.abc_text_size_large_material , R.dimen.abc_text_size_headline_material , 
    			R.dimen.abc_text_size_medium_material  , R.dimen.abc_text_size_large_material , R.dimen.abc_text_size_headline_material ,
    			R.dimen.abc_text_size_medium_material  , R.dimen.abc_text_size_large_material , R.dimen.abc_text_size_headline_material ,
    			R.dimen.abc_text_size_medium_material  , R.dimen.abc_text_size_large_material , R.dimen.abc_text_size_headline_material ,
    			R.dimen.abc_text_size_medium_material  , R.dimen.abc_text_size_large_material , R.dimen.abc_text_size_headline_material , 
    			R.dimen.abc_text_size_medium_material  , R.dimen.abc_text_size_large_material , R.dimen.abc_text_size_headline_material , 
    			R.dimen.abc_text_size_medium_material  , R.dimen.abc_text_size_large_material , R.dimen.abc_text_size_headline_material , 
    			R.dimen.abc_text_size_medium_material  , R.dimen.abc_text_size_large_material , R.dimen.abc_text_size_headline_material ,
    			R.dimen.abc_text_size_medium_material  , R.dimen.abc_text_size_large_material , R.dimen.abc_text_size_headline_material ,
    			R.dimen.abc_text_size_medium_material  , R.dimen.abc_text_size_large_material , R.dimen.abc_text_size_headline_material
    		                            };
    public static  Integer[] circleDigitFontSizeList =  { R.dimen.abc_text_size_medium_material  , R.dimen.abc_text_size_large_material , R.dimen.abc_text_size_headline_material , 
    			R.dimen.abc_text_size_medium_material  , R.dimen.abc_text_size_large_material , R.dimen.abc_text_size_headline_material ,
    			R.dimen.abc_text_size_medium_material  , R.dimen.abc_text_size_large_material , R.dimen.abc_text_size_headline_material ,
    			R.dimen.abc_text_size_medium_material  , R.dimen.abc_text_size_large_material , R.dimen.abc_text_size_large_material ,
    			R.dimen.abc_text_size_medium_material  , R.dimen.abc_text_size_large_material , R.dimen.abc_text_size_headline_material , 
    			R.dimen.abc_text_size_medium_material  , R.dimen.abc_text_size_large_material , R.dimen.abc_text_size_headline_material , 
    			R.dimen.abc_text_size_medium_material  , R.dimen.abc_text_size_large_material , R.dimen.abc_text_size_headline_material , 
    			R.dimen.abc_text_size_medium_material  , R.dimen.abc_text_size_large_material , R.dimen.abc_text_size_headline_material ,
    			R.dimen.abc_text_size_medium_material  , R.dimen.abc_text_size_large_material , R.dimen.abc_text_size_headline_material ,
    			R.dimen.abc_text_size_medium_material  , R.dimen.abc_text_size_large_material , R.dimen.abc_text_size_headline_material
    		                            };
    public static Integer[] fontSizeTrain =  { R.dimen.abc_text_size_medium_material  , R.dimen.abc_text_size_large_material , R.dimen.abc_text_size_largest_material , 
    			R.dimen.abc_text_size_medium_material  , R.dimen.abc_text_size_large_material , R.dimen.abc_text_size_largest_material ,
    			R.dimen.abc_text_size_medium_material  , R.dimen.abc_text_size_large_material , R.dimen.abc_text_size_largest_material ,
    			R.dimen.abc_text_size_medium_material  , R.dimen.abc_text_size_large_material , R.dimen.abc_text_size_largest_material ,
    			R.dimen.abc_text_size_medium_material  , R.dimen.abc_text_size_large_material , R.dimen.abc_text_size_largest_material , 
    			R.dimen.abc_text_size_medium_material  , R.dimen.abc_text_size_large_material , R.dimen.abc_text_size_largest_material , 
    			R.dimen.abc_text_size_medium_material  , R.dimen.abc_text_size_large_material , R.dimen.abc_text_size_largest_material , 
    			R.dimen.abc_text_size_medium_material  , R.dimen.abc_text_size_large_material , R.dimen.abc_text_size_largest_material ,
    			R.dimen.abc_text_size_medium_material  , R.dimen.abc_text_size_large_material , R.dimen.abc_text_size_largest_material ,
    			R.dimen.abc_text_size_medium_material  , R.dimen.abc_text_size_large_material , R.dimen.abc_text_size_largest_material
    		                            };
    
    public static void setCustomTimeDigitFontSize(String s){
		try {
			setCustomFontSize(s, customTimeDigitFontSize);
		}catch(Exception e){}
	}
	/**
	 * Unlike getFontSize, there is no resource fallback here. Null means no custom size was set,
	 * and the caller must choose its own size.
	 */
	public static Float getTimeDigitFontSize(Context context, int index){
		try{
			Integer dp = customTimeDigitFontSize[index];
			if (dp != null)
				return (float)ShowDetailInfo.toPixel(context, dp);
		}catch(Exception e){}
		return null;
	}
    public static  Integer[] customTimeDigitFontSize = {null, null, null,    null, null, null,    null, null, null, null, null, null, null, null, null,   null, null, null, null, null, null, null, null, null, null, null, null, null, null, null};
    
    public static void setCustomButtonFontSize(String s){
		try {
			setCustomFontSize(s, customButtonFontSize);
		}catch(Exception e){}
	}
	public static Float getButtonFontSize(Context context, int index){
		try{
			Integer dp = customButtonFontSize[index];
			if (dp != null)
				return (float)ShowDetailInfo.toPixel(context, dp);
		}catch(Exception e){}
		return null;
	}
    public static  Integer[] customButtonFontSize = {null, null, null,    null, null, null,    null, null, null, null, null, null, null, null, null,   null, null, null, null, null, null, null, null, null, null, null, null, null, null, null};
    
    /**
     * Parses entries "start,size1,size2,size3" separated by '@' into three consecutive slots
     */
    public static void setCustomFontSize(String s, Integer [] CustomFontSize){
		try{
			String [] sP = s.split("@");
			for(int i = 0; i < sP.length; i++){
				String [] sB = sP[i].split(",");
				// Entries that do not have exactly four comma-separated parts are skipped.
				if (sB.length == 4){
					// Each entry fills slots start, start + 1 and start + 2. Example:
					// "3,14,16,20@9,12,14,18" sets slots 3–5 to 14, 16, 20 and slots 9–11 to 12,
					// 14, 18. The start is not trimmed, so a space before it fails the parse. A
					// bad number, or a start above 27, throws and stops the remaining entries.
					// Slots already written stay set.
					int index = Integer.parseInt(sB[0]);
					for(int j = 0; j < 3; j++)
						CustomFontSize[index + j] = Integer.parseInt(sB[j + 1].trim());
				}
			}
		}catch(Exception e){
		}
	}
    
    /**
     * One flag per font index (30 entries), so the three sizes of a style share a value.
     */
    public static Boolean[] bIsExtraStyle = {false,false,false,    false,false,false,   true,true,true,   false,false,false,    true,true,true,  true,true,true,   true,true,true, true,true,true,true,true,true,true,true,true};
    public static Boolean[] bIsBubbleType = {false,false,false,    true,true,true,   false,false,false,    false,false,false,    false,false,false,  false,false,false,   false,false,false, false,false,false,false,false,false,false,false,false};
    public static Boolean[] bIsMiddleType = {false,false,false,    false,false,false,   false,false,false,   true,true,true,    false,false,false,  false,false,false,   false,false,false, false,false,false,false,false,false,false,false,false};
    public static boolean isExtraStyle(int index)  { return bIsExtraStyle[index]; }    
    public static boolean isBubbleType(int index)  { return bIsBubbleType[index]; }    
    public static boolean isMiddleType(int index)  { return bIsMiddleType[index]; }
    
    /**
     * One entry per style (10), read with styleIndex / 3.
     */
    public static Boolean[] bIsImgLineVisible = {false, false, true,   false, false, false,   false, false, false,   false};
    public static Integer[] verticalImgLine = {null, null, null, null, null,     null, R.drawable.linklineverticallong, R.drawable.linklineverticallong, R.drawable.linklineverticallong,    null,
												null, null, R.drawable.linklineverticalveryshort, R.drawable.linklineverticalmiddle, R.drawable.linklineverticalshort,  R.drawable.linklineverticalveryshort, R.drawable.linklineverticalmiddle, R.drawable.linklineverticalshort,  R.drawable.linklineverticalveryshort, R.drawable.linklineverticalmiddle, R.drawable.linklineverticalshort,
												R.drawable.linklineverticalveryshort, R.drawable.linklineverticalmiddle, R.drawable.linklineverticalshort,  R.drawable.linklineverticalveryshort, R.drawable.linklineverticalmiddle, R.drawable.linklineverticalshort,  R.drawable.linklineverticalveryshort, R.drawable.linklineverticalmiddle, R.drawable.linklineverticalshort};
	

    public static Integer [] shengxiaicon = {R.drawable.busshengxia42su, R.drawable.busshengxia42niu, R.drawable.busshengxia42hu, R.drawable.busshengxia42tu,
                                             R.drawable.busshengxia42long, R.drawable.busshengxia42she, R.drawable.busshengxia42ma, R.drawable.busshengxia42yang,
                                             R.drawable.busshengxia42ho, R.drawable.busshengxia42ji, R.drawable.busshengxia42go, R.drawable.busshengxia42zhu};
    public static  Integer[] fontIcon = {R.drawable.themerect,R.drawable.themerect,R.drawable.themerect, R.drawable.themepointer,R.drawable.themepointer,R.drawable.themepointer, R.drawable.themeround,R.drawable.themeround,R.drawable.themeround,
													R.drawable.themevertical,R.drawable.themevertical,R.drawable.themevertical,  R.drawable.themedefault,R.drawable.themedefault,R.drawable.themedefault, R.drawable.themeuser,R.drawable.themeuser,R.drawable.themeuser, R.drawable.themefill,R.drawable.themefill,R.drawable.themefill,
													R.drawable.themehorizontal,R.drawable.themehorizontal,R.drawable.themehorizontal,  R.drawable.themeblue,R.drawable.themeblue,R.drawable.themeblue,  R.drawable.themenewyear,R.drawable.themenewyear,R.drawable.themenewyear};
    public static  Integer[] fontIconEn = {R.drawable.themetitleen,R.drawable.themetitleen,R.drawable.themetitleen, R.drawable.themetitleen,R.drawable.themetitleen,R.drawable.themetitleen, R.drawable.themetitleen,R.drawable.themetitleen,R.drawable.themetitleen, 
    																R.drawable.themetitleen,R.drawable.themetitleen,R.drawable.themetitleen, R.drawable.themetitleen,R.drawable.themetitleen,R.drawable.themetitleen, R.drawable.themetitleen,R.drawable.themetitleen,R.drawable.themetitleen, R.drawable.themetitleen,R.drawable.themetitleen,
    																R.drawable.themetitleen,R.drawable.themetitleen,R.drawable.themetitleen, R.drawable.themetitleen,R.drawable.themetitleen,R.drawable.themetitleen, R.drawable.themetitleen,R.drawable.themetitleen,R.drawable.themetitleen,R.drawable.themetitleen};
    
    public static  Integer[] demoPhoto2 = { R.drawable.normal2, R.drawable.bubble2, R.drawable.circle2, R.drawable.link2, R.drawable.oval2, R.drawable.usercolor, R.drawable.ovalfill2, R.drawable.horizontal2 , R.drawable.ovalblue, R.drawable.newyear};
    public static  Integer[] demoPhotoEn2 = { R.drawable.normal2, R.drawable.bubble2, R.drawable.circle2, R.drawable.link2, R.drawable.oval2, R.drawable.usercolor, R.drawable.ovalfill2, R.drawable.horizontal2 , R.drawable.ovalblue, R.drawable.newyear};

    public static  String[] demoText = { "方形\n主題", "Theme\nRectangle", "指標\n主題", "Theme\nPointer", "圓形\n主題", "Theme\nRound", "直向\n主題",  "Theme\nVertical", "預設\n主題", "Theme\nDefault", 
    		"自訂\n主題", "User\nDefined", "實心\n主題", "Theme\nOval Fill", "橫向\n主題", "Theme\nHorizontal", "藍色\n主題", "Theme\nBlue", "新年\n主題", "Theme\nNew Year"};
    public static String [] fontName = {"small", "medium", "large", "small2", "medium2", "large2", "small3", "medium3", "large3", "small4", "medium4", "large4", "small6", "medium6", "large6", 
    		"small11", "medium11", "large11", "small7", "medium7", "large7", "small8", "medium8", "large8", "small9", "medium9", "large9", "small10", "medium10", "large10"};
	public static String [] fontDesc = {"小字型", "中字型", "大字型", "小字型箭頭到站時間", "中字型箭頭到站時間", "大字型箭頭到站時間", "小字型圓型到站時間", "中字型圓型到站時間", "大字型圓型到站時間",
										"小字型圓形中間間隔到站時間", "中字型中間圓形間隔到站時間", "大字型中間圓形間隔到站時間", "小字型橢圓型到站時間",  "中字型橢圓型到站時間",   "大字型橢圓型到站時間",
										"小字型橢圓型到站時間", "中字型橢圓型到站時間",   "大字型橢圓型到站時間", "小字型橢圓型到站時間實心", "中字型橢圓型到站時間實心",   "大字型橢圓型到站時間實心", 
										"小字型橫排顯示", "中字型橫排顯示",   "大字型橫排顯示",
										"小字型橢圓型到站時間實心", "中字型橢圓型到站時間實心",  "大字型橢圓型到站時間實心",
										"小字型橢圓型到站時間實心", "中字型橢圓型到站時間實心",  "大字型橢圓型到站時間實心"};
	
	public static String [] fontDescEn = {"Small Font", "Medium Font", "Large Font", "Small Font(Bubble)", "Medium Font(Bubble)", "Large Font(Bubble)", "Small Font(Circle)", "Medium Font(Circle)", "Large Font(Circle)",
									"Small Font(Middle Circle)", "Medium Font(Middle Circle)", "Large Font(Middle Circle)", "Small Font(Oval)", "Medium Font(Oval)", "Large Font(Oval)", 
									"Small Font(Oval)", "Medium Font(Oval)", "Large Font(Oval)", "Small Font(Oval Fill)", "Medium Font(Oval Fill)", "Large Font(Oval Fill)",  
									"Small Font(Horizontal Display)", "Medium Font(Horizontal Display)", "Large Font(Horizontal Display)",  
									"Small Font(Oval Fill)", "Medium Font(Oval Fill)", "Large Font(Oval Fill)",
									"Small Font(Oval Fill)", "Medium Font(Oval Fill)", "Large Font(Oval Fill)"
									};
	
	public static boolean [] bShowSeqCircle = {false, false, false, false, false, false, false, false, false, false};
	public static boolean [] bShowSeqCircleFilled = {false, false, false, false, false, false, false, false, false, false};
	public static boolean [] bFlashPlateNum = {false, false, false, true, false, false, false, false, false, false};
	
	public static Integer [] backgroundDrawableBusStop = {	R.drawable.arrivaltimebggray, R.drawable.arrivaltimebgorange, R.drawable.arrivaltimebgdarker, R.drawable.arrivaltimebgblack, 
																				R.drawable.arrivaltimebggray, R.drawable.arrivaltimebgorange, R.drawable.arrivaltimebgdarker, R.drawable.arrivaltimebgblack, 
																				R.drawable.circlebackgroundarrivaltimegray, R.drawable.circlebackgroundarrivaltimeorange, R.drawable.circlebackgroundarrivaltimedarker, R.drawable.circlebackgroundarrivaltimeblack,
																				null, null, null, null, 
																				R.drawable.arrivaltimeovalbggray, R.drawable.arrivaltimeovalbgorange, R.drawable.arrivaltimeovalbgdarker, R.drawable.arrivaltimeovalbgblack,
																				R.drawable.arrivaltimeovalbgusergray, R.drawable.arrivaltimeovalbguserorange, R.drawable.arrivaltimeovalbguserdarker, R.drawable.arrivaltimeovalbguserblack,
																				R.drawable.arrivaltimeovalfillbggray, R.drawable.arrivaltimeovalfillbgorange, R.drawable.arrivaltimeovalfillbgdarker, R.drawable.arrivaltimeovalfillbgblack,
																				R.drawable.arrivaltimeovalbggray, R.drawable.arrivaltimeovalbgorange, R.drawable.arrivaltimeovalbgdarker, R.drawable.arrivaltimeovalbgblack, 
																				R.drawable.arrivaltimeovalfillbgbluegray, R.drawable.arrivaltimeovalfillbgblue, R.drawable.arrivaltimeovalfillbgbluedarker, R.drawable.arrivaltimeovalfillbgblueblack, 
																				R.drawable.arrivaltimeovalfillbgredgray, R.drawable.arrivaltimeovalfillbgred, R.drawable.arrivaltimeovalfillbgreddarker, R.drawable.arrivaltimeovalfillbgredblack};
	
	
	public static Integer [] backgroundDrawableNearestArrivalAndNearestStop = {	R.drawable.arrivaltimebggray, R.drawable.arrivaltimebgorange, R.drawable.arrivaltimebgdarker, R.drawable.arrivaltimebgblack, 
																				R.drawable.arrivaltimebggray, R.drawable.arrivaltimebgorange, R.drawable.arrivaltimebgdarker, R.drawable.arrivaltimebgblack, 
																				R.drawable.circlebackgroundarrivaltimegray, R.drawable.circlebackgroundarrivaltimeorange, R.drawable.circlebackgroundarrivaltimedarker, R.drawable.circlebackgroundarrivaltimeblack,
																				R.drawable.arrivaltimebggray, R.drawable.arrivaltimebgorange, R.drawable.arrivaltimebgdarker, R.drawable.arrivaltimebgblack, 
																				R.drawable.arrivaltimeovalshadowbggray, R.drawable.arrivaltimeovalshadowbgorange, R.drawable.arrivaltimeovalshadowbgdarker, R.drawable.arrivaltimeovalshadowbgblack,
																				R.drawable.arrivaltimeovalshadowbgusergray, R.drawable.arrivaltimeovalshadowbguserorange, R.drawable.arrivaltimeovalshadowbguserdarker, R.drawable.arrivaltimeovalshadowbguserblack,
																				R.drawable.arrivaltimeovalfillbggray, R.drawable.arrivaltimeovalfillbgorange, R.drawable.arrivaltimeovalfillbgdarker, R.drawable.arrivaltimeovalfillbgblack,
																				R.drawable.arrivaltimeovalshadowbggray, R.drawable.arrivaltimeovalshadowbgorange, R.drawable.arrivaltimeovalshadowbgdarker, R.drawable.arrivaltimeovalshadowbgblack, 
																				R.drawable.arrivaltimeovalfillbgbluegray, R.drawable.arrivaltimeovalfillbgblue, R.drawable.arrivaltimeovalfillbgbluedarker, R.drawable.arrivaltimeovalfillbgblueblack, 
																				R.drawable.arrivaltimeovalfillbgredgray, R.drawable.arrivaltimeovalfillbgred, R.drawable.arrivaltimeovalfillbgreddarker, R.drawable.arrivaltimeovalfillbgredblack};
	
	
	/**
	 * The Src tables hold the defaults that applyCustomColor copies when a key has no saved value.
	 * The tables without Src are the live ones the setters overwrite. Layout: 40 entries, style *
	 * 4 + slot.
	 */
	public static Integer [] arrivalTimeColorBusStopSrc = {Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE,
																							Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK,
																							null, null, null, null, Color.parseColor("#aaaaaa"), Color.parseColor("#f27d0c"), Color.parseColor("#62222f"), Color.parseColor("#32001f"),
																							Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE, null, null, null, null,
																							Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE,
																							Color.parseColor("#ec351b"), Color.WHITE}; // Red color
	
																									 
	public static Integer [] arrivalTimeColorBusStop = 				{Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE,
																							Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK,
																							null, null, null, null, Color.parseColor("#aaaaaa"), Color.parseColor("#f27d0c"), Color.parseColor("#62222f"), Color.parseColor("#32001f"),
																							Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE, null, null, null, null,
																							Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE,
																								Color.parseColor("#ec351b"), Color.WHITE}; // Red color
  
	public static Integer [] arrivalTimeColorNearestArrivalAndNearestStop = {Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE,
																							Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE,
																							null, null, null, null, Color.parseColor("#aaaaaa"), Color.parseColor("#f27d0c"), Color.parseColor("#62222f"), Color.parseColor("#32001f"),
																							Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE, null, null, null, null,
																							Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE,
																								Color.parseColor("#ec351b"), Color.WHITE}; // Red color

  	public static Integer [] arrivalTimeBackgroundColorSrc = {null, null, null, null, null, null, null, null,
  																							  null, null, null, null, null, null, null, null,
  																							null, null, null, null, Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE,
  																								null, null, null, null, null, null, null, null,
																							null, null, null, null, null, null,
																							null, null};
  
  	public static Integer [] arrivalTimeBackgroundColor =  {null, null, null, null, null, null, null, null,
			  											      null, null, null, null, null, null, null, null,
																	null, null, null, null, Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE,
																		null, null, null, null, null, null, null, null,
																		null, null, null, null, null, null,
																		null, null};
  
  	public static Integer [] stopNameBackgroundColorSrc = {null, null, null, null, null, null, null, null, null,  null};
  	public static Integer [] stopNameBackgroundColor = {null, null, null, null, null, null, null, null, null, null};
	public static Integer [] stopNameColorSrc = {null, null, null, null, null, null, null, null,  null, null};;
  	public static Integer [] stopNameColor = {null, null, null, null, null, null, null,  null, null, null};
  
	/**
	 * One row of seven texts per style, read with index / 3.
	 */
	public static String [][] arrivalTimeText= { {null, null,  null, null,  null, null, null},	    {null, null,  null, null,  null, null, null},   {null, null,  null, null,  null, null, null},   {null, null,  null, null,  null, null, null},
													{"未發車", "不停靠", "末班已過", "今日停駛", "未營運", "即將進站", "下載中"},   {"未發車", "不停靠", "末班已過", "今日停駛", "未營運", "即將進站", "下載中"},  {"未發車", "不停靠", "末班已過", "今日停駛", "未營運", "即將進站", "下載中"},
													{"未發車", "不停靠", "已末班", "今停駛", "未營運", "將進站", "下載中"},  {"未發車", "不停靠", "已末班", "今停駛", "未營運", "將進站", "下載中"},
													{"開車大吉", "不停靠", "末班已過", "今天暫停", "未營運", "吉將進站", "下載中"}};
	
	public static String [][] arrivalTimeTextEn= { {null, null,  null, null, null, null, null},	    {null, null,  null, null, null, null, null},   {null, null,  null, null, null, null, null},   {null, null,  null, null, null, null, null},
													{"未發車", "不停靠", "末班已過", "今日停駛", "未營運", "即將進站", "下載中"},   {"未發車", "不停靠", "末班已過", "今日停駛", "未營運", "即將進站", "下載中"},  {"未發車", "不停靠", "末班已過", "今日停駛", "未營運", "即將進站", "下載中"},
													{"NoInfo", "不停靠", "LastBus", "NoServ", "NoOpera", "Arriving", "Reading"},  {"未發車", "不停靠", "末班已過", "今日停駛", "未營運", "即將進站", "下載中"},
													{"開車大吉", "不停靠", "末班已過", "今天暫停", "未營運", "吉將進站", "下載中"}};

	
	/**
	 * One row per style, read with i / 3.
	 */
	public static Integer[][] trianglePointerType = {{0, 0, 0, 0},  {1, 1, 1, 1},  {0, 2, 0, 0},  {1, 1, 1, 1},  {0, 1, 0, 0},  {0, 0, 0, 0},
			 																				 {0, 1, 0, 0},	 {0, 1, 0, 0},  {0, 0, 0, 0},  {0, 0, 0, 0}};
	
	
	public static Integer[] borderBackground = {null, null, null,    null, null, R.drawable.border_rectangle_user,  null,null, null, null};
	
	// Cities supported per style; null means every city
	public static  String[] supportedCity = {null, null, null,    null, null, null,  null, "@kee@tpe@tao@hsn@tch@tan@ksn@yil@kin@int@any@twn@sin@lon" , null, null};
	
	
	/**
	 * Style used in place of one that does not support a route; see getSupportedRouteStyleIndex.
	 */
	static int notSupportedStyleIndex = 4;
	// Route prefixes not supported per style; null means every route
	public static String[] notSupportedRoute = {null, null, null,    null, null, null,  null, "@smr@lot@hkb@hkb@hkg@hkt@hkf@cta@losgroup@bar@bru@dub@nyc@ire@ptl@rom@war@wdc@wil@wdt@octgroup@ctagroup" , null, null};
	
	public static Integer [] plateNumBackground = {null, null, null,     null, null, R.drawable.roundcornerplatenumuser,    null, null, R.drawable.gradientbuttonblueplatenum,    null};
	
	public static Integer [][] plateNumDrawable = {null, null, null,      null, null, null,   null, null, null,    {R.drawable.busflower42, R.drawable.bustsung42, R.drawable.busji42, R.drawable.busxiang42, R.drawable.busshu42, R.drawable.busfu42}};
	public static Integer [][] plateNumDrawableLowFloor = {null, null, null,      null, null, null,   null, null, null,    {R.drawable.busflower42, R.drawable.bustsung42, R.drawable.busji42, R.drawable.busxiang42, R.drawable.busshu42, R.drawable.busfu42}};
	public static Integer [] plateNumBackgroundColorSrc = {null, null, null,      null, null, Color.parseColor("#cf0000"),   null, null, null,    null};
	public static Integer [] plateNumBackgroundColor = {null, null, null,      null, null, Color.parseColor("#cf0000"),   null, null, null,    null};
	public static Integer [] plateNumTextColorSrc = {null, null, null,      null, null, Color.WHITE,   null, null, null,    null};
	public static Integer [] plateNumTextColor = {null, null, null,      null, null, Color.WHITE,   null, null, null,    null};
	
	
	public static Integer [] fixedFontIndex = {null, null, null,  null, null, null,  null, null, null, null};
	



	public static String getFontName() {

		int index = getFontIndex();


		return fontName[index];
	}

	/**
	 * Steps through all 30 indices, crossing style boundaries, and wraps from 29 back to 0.
	 */
	public static int getNextFontIndex(){
		int index = getFontIndex();	
		index = (index + 1) % fontName.length;
		return index;
	}
	public static String getNextFont(){
		int index = getNextFontIndex();	
		return fontName[index];
	}
	public static String setNextFont(){
		String font = getNextFont();
		writeRecentLanguage2(font);
		return font;
	}
	/**
	 * index must be 0–29, or the call throws before anything is written. Both files are written,
	 * and the new values take effect at the next getFontIndex.
	 */
	public static String setFontSize(int index, boolean bIsSuperLarge) {
		//Set the font
		String font = fontName[index];
		writeRecentLanguage2(font);
		writeRecentSuperLargeFile(bIsSuperLarge? "1" : "0");
		
		return font;
	}

	public static String getFontDesc(String lan){
		int index = getFontIndex();
		
		if (lan.toLowerCase().startsWith("en"))
			return fontDescEn[index];
		else 
			return fontDesc[index];

	}	
	public static String getFontDesc(String lan, int index){
		if (lan.toLowerCase().startsWith("en"))
			return fontDescEn[index];
		else 
			return fontDesc[index];
	}	
	public static Integer getDemoPhoto2(String lan, int index){
		try {
			if (lan.toLowerCase().startsWith("en"))
				return demoPhotoEn2[index];
			else 
				return demoPhoto2[index];
		}catch(Exception e){}
		return null;
	}	
		
	
	/**
	 * index is a style number here, and the result is a copy of its four slots. Null is returned
	 * for style 3, whose first slot is null, and for an index past the table.
	 */
	public static Integer []  getBackgroundDrawableBusStop(int index){
		try {
			index *= 4;
			if (backgroundDrawableBusStop[index] == null)
				return null;
			
			Integer [] R = new Integer[4];
			R[0] = backgroundDrawableBusStop[index + 0];
			R[1] = backgroundDrawableBusStop[index + 1];
			R[2] = backgroundDrawableBusStop[index + 2];
			R[3] = backgroundDrawableBusStop[index + 3];
			return R;
		}catch(Exception e){}
		return null;
	}
	/**
	 * Same layout and null rules as getBackgroundDrawableBusStop, but this table has no null
	 * group.
	 */
	public static Integer []  getBackgroundDrawableNearestArrivalAndNearestStop(int index){

		try {
			index *= 4;
			if (backgroundDrawableNearestArrivalAndNearestStop[index] == null)
				return null;
			
			
			Integer [] R = new Integer[4];
			R[0] = backgroundDrawableNearestArrivalAndNearestStop[index + 0];
			R[1] = backgroundDrawableNearestArrivalAndNearestStop[index + 1];
			R[2] = backgroundDrawableNearestArrivalAndNearestStop[index + 2];
			R[3] = backgroundDrawableNearestArrivalAndNearestStop[index + 3];
			return R;
		}catch(Exception e){}
		return null;
	}
	/**
	 * Two-stop gradient from the colour to a copy lightened by plateNumLighterScale (0.4).
	 */
	public static int [] plateNumGradientColor(int color){
		int [] R = new int[2]; 
		R[0] = color;
		R[1] = lighter(color, plateNumLighterScale);
		return R;
	}
	/**
	 * Moves each colour channel toward 255 by fraction f and keeps alpha: new = c * (1 - f) + 255
	 * * f, truncated. Example: with f = 0.4, a channel of 0 becomes 102. f = 0 leaves the colour
	 * unchanged and f = 1 gives white. The int cast truncates, so results can land one below the
	 * exact value.
	 */
	public static int lighter(int color, float f){
		try {
			int alpha = Color.alpha(color);
			int red = Color.red(color);
			int blue = Color.blue(color);
			int green = Color.green(color);

			red = (int) ((red * (1 - f) / 255 + f) * 255);
			green = (int) ((green * (1 - f) / 255 + f) * 255);
			blue = (int) ((blue * (1 - f) / 255 + f) * 255);
			return Color.argb(alpha, red, green, blue);
		}catch(Exception e){}
		return color;
	}
	/**
	 * Picks one of the four slots of a style group from the arrival time. Example: styleIndex 16
	 * gives group start 16 / 3 * 4 = 20. If the entry at 20 is null, ArrivalTimeColor decides.
	 * Otherwise -98 gives slot 3, -9999..-1 gives slot 0, 30..119 gives slot 2, 120 and above
	 * gives slot 3, and 0..29 or anything below -9999 gives slot 1. -98 is tested before the
	 * negative range, so it lands in slot 3, not slot 0.
	 */
	public static Integer getArrivalTimeBackgroundColor(Integer [] customBgColorList, int styleIndex, int arrivalTime){

		int index = styleIndex / 3;	index *= 4;
		// A group that would run past the end of the list falls back to group 0 instead of
		// throwing.
		if (index > customBgColorList.length - 4 )
			index = 0;
		
		Integer bg = customBgColorList[index];
		if (bg == null){
			return ArrivalTimeColor.getArrivalTimeBackgroundColor(arrivalTime);
		}else if (arrivalTime == -98)
		    bg = customBgColorList[index + 3];
		else if (arrivalTime < 0 && arrivalTime >= -9999){
    		bg = customBgColorList[index + 0];
    	}else if (arrivalTime >= 30 && arrivalTime >= -9999){
        	if (arrivalTime < 2 * 60)
        		bg = customBgColorList[index + 2];
    		else
    			bg = customBgColorList[index + 3];
        }else 
    		bg = customBgColorList[index + 1];

		return bg;
	}
	public static Integer getArrivalTimeColorBusStop(int styleIndex, int arrivalTime){
		return getArrivalTimeBackgroundColor(arrivalTimeColorBusStop, styleIndex, arrivalTime);
	}
	public static Integer getArrivalTimeColorNearestArrivalAndNearestStop(int styleIndex, int arrivalTime){
		return getArrivalTimeBackgroundColor(arrivalTimeColorNearestArrivalAndNearestStop, styleIndex, arrivalTime);
	}
	public static boolean isImgLineVisible(int styleIndex){
		styleIndex /= 3;
		return bIsImgLineVisible[styleIndex];
	}
	/**
	 * English is chosen when the argument contains "en" anywhere, not only as a prefix as in
	 * getFontDesc. Rows are per style (index / 3).
	 */
	public static String [] getArrivalTimeText( String fontName, int index) {
		if (fontName.toLowerCase().contains("en"))
			return arrivalTimeTextEn[index / 3];
		else 
			return arrivalTimeText[index / 3];
	}
	public static Integer[] getTrianglePointerType(int i){
		return trianglePointerType[i / 3];
	}
	/**
	 * verticalImgLine has one entry per font index, so i is not divided by 3 as in the
	 * neighbouring getters.
	 */
	public static Integer getVerticalImgLine(int i){
		return verticalImgLine[i];
	}
	public static Integer getBorderBackground(int i){
		return borderBackground[i / 3];
	}
	public static Integer getStopNameColor(int i){
		return stopNameColor[i / 3];
	}
	public static Integer getStopNameBackgroundColor(int i){
		return stopNameBackgroundColor[i / 3];
	}
	public static Integer getPlateNumTextColor(int i){
		return plateNumTextColor[i / 3];
	}
	public static Integer getPlateNumBackgroundColor(int i){
		return plateNumBackgroundColor[i / 3];
	}
	/**
	 * True only for names containing "8", which are small8, medium8 and large8 (style 7, the style
	 * of horizontalStyleIndex). Any failure gives false.
	 */
	public static boolean getHorizontalFlag(){
		try {
			String fontName = getFontName();
			if (fontName.contains("8"))
				return true;
		}catch(Exception e){};
		
		return false;
	}
	/**
	 * index is a style number (0–9) and is used as is, unlike isSupportedRouteId, which takes a
	 * font index. An out-of-range index gives false. The test is a substring match on "@" + city,
	 * so a city code that begins a listed code also matches.
	 */
	public static boolean isSupportedCity(String city, int index){
		try {
			if (index >= 0 && index < supportedCity.length){
				if (supportedCity[index] == null)
					return true;
				else if (supportedCity[index].contains("@" + city))
					return true;
			}
		}catch(Exception e){};
		return false;
	}
	/**
	 * index is a font index and is divided by 3 here. Only the first three characters of the route
	 * id are compared. These all count as supported: ids shorter than three characters, a style
	 * with no list, and any exception. The group tokens are tested before the plain "@" + prefix
	 * match.
	 */
	public static boolean isSupportedRouteId(int index, String routeId){
		try {
			if (routeId.length() < 3)
				return true;
			
			routeId = routeId.substring(0, 3);
			
			index /= 3;
			if (notSupportedRoute[index] == null)
				return true;
			
			if (PrepareDataHelper.isLOSGroupCity(routeId) && notSupportedRoute[index].contains("@losgroup"))
				return false;
			if (DownloadEstimateTime.isCTAGroupCity(routeId) && notSupportedRoute[index].contains("@ctagroup"))
				return false;
			if (DownloadEstimateTime.isOCTGroupCity(routeId) && notSupportedRoute[index].contains("@octgroup"))
				return false;
			if (notSupportedRoute[index].contains("@" + routeId))
				return false;

		}catch(Exception e){};
		return true;
	}
	/**
	 * A route this style does not support falls back to style notSupportedStyleIndex at the same
	 * size. Example: index 22 (medium8) becomes 4 * 3 + 22 % 3 = 13 (medium6).
	 */
	public static int getSupportedRouteStyleIndex(int index, String routeId){
		if (isSupportedRouteId(index, routeId))
			return index;
		else 
			return notSupportedStyleIndex * 3 + index % 3;
	}
	public static boolean isSupportedHorizontalRouteId(String routeId){
		return isSupportedRouteId(horizontalStyleIndex, routeId);
	}
	/**
	 * Picks an icon by summing the plate's character codes modulo the icon count, so a given plate
	 * always gets the same icon. Example: "AB" sums to 65 + 66 = 131, and 131 % 6 = 5 selects
	 * busfu42. An empty plate gives slot 0. A null plate, or a style with no icon row, gives null.
	 */
	public static Integer getPlateNumDrawableInside(Integer [][] pDList, int styleIndex, String plateNum){
		try {
			Integer [] pD = pDList[styleIndex / 3];
			if (pD == null)
				return null;
			
			int sum = 0;
			for(int i = 0; i < plateNum.length(); i++)
				sum+= plateNum.charAt(i);
			
			Integer drawable = pD[sum % pD.length];
			try {
				// Replace with the zodiac icon of the current year
				if (drawable == R.drawable.busshu42){
					int shengxia = Calendar.getInstance().get( Calendar.YEAR );
					// Example: 2024 gives (2024 - 2022 + 2) % 12 = 4. For a year before 2020 the
					// remainder is negative, the lookup throws, and the inner catch keeps
					// busshu42.
					shengxia = (shengxia - 2022 + 2) % 12;
					drawable = shengxiaicon[shengxia];
				}
			}catch(Exception e){};

			return drawable;
		}catch(Exception e){}
		return null;
	}
	public static Integer getPlateNumDrawable(int styleIndex, String plateNum){
		return getPlateNumDrawableInside(plateNumDrawable, styleIndex, plateNum);
	}
	public static Integer getPlateNumDrawableLowFloor(int styleIndex, String plateNum){
		return getPlateNumDrawableInside(plateNumDrawableLowFloor, styleIndex, plateNum);
	}
	/**
	 * closedType picks slot 0–3 within the style's group of four. A null entry means white.
	 */
	public static int getArrivalTimeBackgroundColor(int styleIndex, int closedType) {
		int index = styleIndex / 3;
		Integer color = arrivalTimeBackgroundColor[index * 4 + closedType];
		if (color == null) // Default to white
			color = Color.WHITE;
		
		return color;

	}
	/**
	 * styleIndex here is a flat slot in the 40-entry tables (group * 4 + slot), not a font index.
	 * Example: 21 is slot 1 of group 5. The colours are saved under key styleIndex % 4, which is
	 * the key applyCustomColor reads back into index + i.
	 */
	public static void setCustomTextColor(int styleIndex, int textColor, int bgColor) {
		arrivalTimeColorBusStop[styleIndex] = textColor;
		arrivalTimeColorNearestArrivalAndNearestStop[styleIndex] = textColor;
		arrivalTimeBackgroundColor[styleIndex] = bgColor;
		
		RecentCustomColor.writeRecentLanguage(styleIndex % 4, textColor, bgColor);
	}
	/**
	 * styleIndex is a style number for the 10-entry tables. The colours are saved under key 4.
	 */
	public static void setStopNameColor(int styleIndex, int textColor, int bgColor) {
		stopNameColor[styleIndex] = textColor;
		stopNameBackgroundColor[styleIndex] = bgColor;
		RecentCustomColor.writeRecentLanguage(4, textColor, bgColor);
	}
	/**
	 * styleIndex is a style number for the 10-entry tables. The colours are saved under key 5.
	 */
	public static void setPlateNumColor(int styleIndex, int textColor, int bgColor) {
		plateNumTextColor[styleIndex] = textColor;
		plateNumBackgroundColor[styleIndex] = bgColor;
		RecentCustomColor.writeRecentLanguage(5, textColor, bgColor);
	}
	/**
	 * An out-of-range style throws on the first assignment, so nothing is saved. The flags are
	 * saved under key 6 as 1 or 0.
	 */
	public static void setShowSeqCircle(int styleIndex, boolean bShowSeqCircleItem, boolean bShowSeqCircleItemFilled){
		try {
			bShowSeqCircle[styleIndex] = bShowSeqCircleItem;
			bShowSeqCircleFilled[styleIndex] = bShowSeqCircleItemFilled;
			RecentCustomColor.writeRecentLanguage(6, bShowSeqCircleItem? 1 : 0, bShowSeqCircleItemFilled? 1 : 0);
		}catch(Exception e){}
	}
	public static boolean getShowSeqCircle(int index){
		try { 
			return bShowSeqCircle[index];
		}catch(Exception e){}
		return false;
	}
	public static boolean getShowSeqCircleFilled(int index){
		try { 
			return bShowSeqCircleFilled[index];
		}catch(Exception e){}
		return false;
	}
	public static boolean getFlashPlateNum(int index){
		try {
			return bFlashPlateNum[index];
		}catch(Exception e){}
		return false;
	}
	/**
	 * Only acts for the custom style group, customIndex / 3 (group 5). It reloads seven saved
	 * keys: 0–3 for the arrival-time slots, 4 for the stop name, 5 for the plate number and 6 for
	 * the sequence-circle flags. A key with nothing saved falls back to its *Src default; key 6
	 * falls back to both flags off. An exception aborts all remaining keys.
	 */
	public static void applyCustomColor(Activity a, int styleIndex){
		try {
			if (styleIndex / 3 != customIndex / 3)
				return;
			
			int index = styleIndex / 3; index *= 4;
			for(int i = 0; i < 7; i++){
					Integer bgColor, textColor;
					String rc = RecentCustomColor.readRecentLanguage(i);
					if (rc != null){
						String [] s = rc.split(" ");
						textColor = Integer.parseInt(s[0]);
						bgColor = Integer.parseInt(s[1]);
					}else  if (i == 6) {
						textColor = 0;
						bgColor = 0;
					}else  if (i == 5 ) {
						textColor = plateNumTextColorSrc[index/4];
						bgColor = plateNumBackgroundColorSrc[index/4];
					}else if (i == 4) {
						textColor = stopNameColorSrc[index/4];
						bgColor = stopNameBackgroundColorSrc[index/4];
					}else { // Bus stop, near arrival, nearest bus stop
						textColor = arrivalTimeColorBusStopSrc[index + i];	
						bgColor = arrivalTimeBackgroundColorSrc[index + i];	
					}

						
					if (i == 6){
						bShowSeqCircle[index/4] = textColor == 1;
						bShowSeqCircleFilled[index/4] = bgColor == 1;
					}else if (i == 5){ 
						plateNumBackgroundColor[index/4] = bgColor;
						plateNumTextColor[index/4] = textColor;
						if (plateNumBackground[index/4] != null)
							setSelectorPlatenumBackground(a, a.getResources().getDrawable(plateNumBackground[index/4]), bgColor);
					}else if (i == 4){ // Stop name
							stopNameBackgroundColor[index/4] = bgColor;
							stopNameColor[index/4] = textColor;
					}else { // Bus stop, near arrival, nearest bus stop
						arrivalTimeBackgroundColor[index + i] = bgColor;
						arrivalTimeColorBusStop[index + i] = textColor;	
						arrivalTimeColorNearestArrivalAndNearestStop[index + i] = textColor;
						
						// Change the background color of the bus stop
						GradientDrawable gradientdrawable = (GradientDrawable)a.getResources().getDrawable(backgroundDrawableBusStop[index + i]);
						gradientdrawable.setColor(bgColor);
						if (bgColor != Color.WHITE)
							gradientdrawable.setStroke(1, bgColor);
						else 
							gradientdrawable.setStroke(1, textColor);

						try { // Bus stop nearest bus stop and near arrival time
							// Failures here have their own catch, so the bus-stop drawable
							// coloured above keeps its colour and the loop goes on.
							LayerDrawable layerDrawable = (LayerDrawable)a.getResources().getDrawable(backgroundDrawableNearestArrivalAndNearestStop[index + i]);
							GradientDrawable gDShadow = (GradientDrawable) layerDrawable.findDrawableByLayerId (R.id.outerShadow);
							if (bgColor == Color.WHITE)
								gDShadow.setColor(textColor);
							else 
								gDShadow.setColor(bgColor);
							if (bgColor == Color.WHITE)
								gDShadow.setStroke(1, textColor);
							else 
								gDShadow.setStroke(1, bgColor);
							
							
							GradientDrawable gDOuter = (GradientDrawable) layerDrawable.findDrawableByLayerId (R.id.outerRectangle);
							gDOuter.setColor(bgColor);
							if (bgColor != Color.WHITE)
								gDOuter.setStroke(1, bgColor);
							else 
								gDOuter.setStroke(1, textColor);
							
						}catch(Exception e){};
					}
			}
			
			

		}catch(Exception e){}
	}
	/**
	 * Same as stage 0: only the bus-stop drawables are recoloured.
	 */
	public static void applyCustomColorRuntime(Activity a, int styleIndex){
		applyCustomColorRuntime(a, styleIndex, 0);
	}
	/**
	 * @param stage : 0 -> bus stop background only, otherwise the near arrival background is updated where it differs
	 */
	public static void applyCustomColorRuntime(Activity a, int styleIndex, int stage){
		try {
	
			if (styleIndex / 3 != customIndex / 3)
				return;
			
			int index = styleIndex / 3; index *= 4;
			for(int i = 0; i < 4; i++){
				
					/** Read the colors from the static arrays */
					int textColor = arrivalTimeColorBusStop[index + i];	
					int bgColor = arrivalTimeBackgroundColor[index + i];
					

					
					// Change the background color
					// If "near arrival" station, change color
					if (stage != 0 && backgroundDrawableBusStop[index + i] != backgroundDrawableNearestArrivalAndNearestStop[index + i]){
						LayerDrawable layerDrawable = (LayerDrawable)a.getResources().getDrawable(backgroundDrawableNearestArrivalAndNearestStop[index + i]);
						GradientDrawable gDShadow = (GradientDrawable) layerDrawable.findDrawableByLayerId (R.id.outerShadow);
						if (bgColor == Color.WHITE)
							gDShadow.setColor(textColor);
						else 
							gDShadow.setColor(bgColor);
						
						if (bgColor == Color.WHITE)
							gDShadow.setStroke(1, textColor);
						else 
							gDShadow.setStroke(1, bgColor);
						
						GradientDrawable gDOuter = (GradientDrawable) layerDrawable.findDrawableByLayerId (R.id.outerRectangle);
						gDOuter.setColor(bgColor);
						if (bgColor != Color.WHITE)
							gDOuter.setStroke(1, bgColor);
						else 
							gDOuter.setStroke(1, textColor);
						
					}else {
						GradientDrawable gradientdrawable = (GradientDrawable)a.getResources().getDrawable(backgroundDrawableBusStop[index + i]);
						gradientdrawable.setColor(bgColor);
						if (bgColor != Color.WHITE)
							gradientdrawable.setStroke(1, bgColor);
						else 
							gradientdrawable.setStroke(1, textColor);
					}
					
			}
		
	
		}catch(Exception e){}
	}
	/**
	 * Replaces the gradient colours and stroke of a plate-number background. If pb is not a
	 * GradientDrawable, the cast fails and nothing changes. The stroke is lightened by 0.9, almost
	 * to white.
	 */
	public static void setSelectorPlatenumBackground(Activity a, Drawable pb , int color){
		try { 
			GradientDrawable gD = (GradientDrawable)pb;
			int [] color2light = plateNumGradientColor(color);
			gD.setColors(color2light);
			
			// Stoke color
			int stoke = lighter(color, 0.9f);
			gD.setStroke(1, stoke);	
		}catch(Exception e){}
	}
	/**
	 * Returns defaultHkWholeRouteIndex clamped to a valid font index. No saved setting is read.
	 */
	public static int getHkWholeRouteFontIndex(){
		int index = RecentFontSize.defaultHkWholeRouteIndex;
		if (index >= fontName.length || index < 0)
			index = 0;
		return index;
	}
	public static int getSinSequenceRouteStopFontIndex(){
		int index = RecentFontSize.defaultSinNoRouteStopIndex;
		if (index >= fontName.length || index < 0)
			index = 0;
		return index;
	}
}
