package com.calretro.busquerysystematl;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import com.calretro.busquery.train.SynonymProcess;
import com.calretro.busquerysystematl.recentinfo.RecentFilterNearStopHint;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import taobe.tec.jcc.JChineseConvertor;

/**
 * Static dictionary and language state shared by the app. Every lookup reads mSpTranslation, which
 * readDict sets.
 */
public class Translation {
	
	public static SynonymProcess mSpTranslation;
	
	public static String mLanguage="Zh_tw";
	public static String mEncoding="tw";

	public static JChineseConvertor jcc ;
	static{
		try {
			jcc = JChineseConvertor.getInstance();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prefers the stream from recent-mode slot 80 and falls back to the raw resource named
	 * filename. Returns false only when neither exists. Exceptions while reading are swallowed and
	 * it still returns true.
	 */
	public static boolean readDict(Context context,String filename){
	  	try{
	  	    InputStream mInputStream=RecentFilterNearStopHint.readRecentModeInputStream(context, 80);
			int resource_id;
			
			if(mInputStream==null){
				resource_id=context.getResources().getIdentifier(filename,"raw",context.getPackageName());
				if( resource_id == 0) return false;
				mInputStream=context.getResources().openRawResource(resource_id);
			}
	  	    mSpTranslation=new SynonymProcess();
	  	    mSpTranslation.readSynonym(mInputStream);
	  	
	  	 }catch(Exception e){
	  	}
	  	
	  	return true;
	}

	public static void setEncoding(String encoding_style)
	{
		mEncoding=encoding_style;
	}
		
	public static void setLanguage(String language)
	{
		mLanguage=language;
	}
	
	
	public static String translation(String original_word)
	{
		return translation(original_word,mSpTranslation);
	}
	
	/**
	 * Joins the word's values with spaces and splits on "@". Under Zh_tw the part after the first
	 * "@" is returned, otherwise the part before it. "-" on either side yields an empty string.
	 * Example: values ["A@B", "C"] join to "A@B C", giving "B C" under Zh_tw and "A" otherwise.
	 */
	public static String translation(String original_word,SynonymProcess mSPProcess)
	{
		String word=original_word;
		String wordenglish="";
		if(mSPProcess != null){
			ArrayList<String> mSetArray=(ArrayList<String>)mSPProcess.getSynonymSet().get(original_word);
			
			if(mSetArray!=null)
			{
				StringBuilder sbSynonymSet=new StringBuilder();
				for(String str:mSetArray)
				{
					if(!sbSynonymSet.toString().isEmpty())
						sbSynonymSet.append(" ");
					sbSynonymSet.append(str);
				}
				// 原字 - @ -英文
				String splitspace[]=sbSynonymSet.toString().split("@");
				
				// split drops trailing empty strings, so a joined value like "A@" has one part and
				// the looked-up word itself is used.
				if(splitspace.length>1)
				{
					wordenglish=splitspace[1];
				}
				else
				{
					// no synonym replace keep original value
					wordenglish=word;
				}
				
				if(splitspace.length>0)
					word=splitspace[0];
				
				if(wordenglish.equals("-"))
				{
					wordenglish="";
				}
				
				if(word.equals("-"))
				{
					word="";
				}	
			}
			else{
				// With no entry, words starting with "保留" come out empty in both languages. Any
				// other word passes through unchanged.
				if(word.startsWith("保留")){
					word="";
					wordenglish=word;
				}else{
					wordenglish=word;
				}
			}
		}else{
			wordenglish=word;
		}
		
		// "&&" becomes a line break in both languages. Simplified conversion applies only under
		// Zh_tw with encoding "cn".
		if(mLanguage.equals("Zh_tw"))
		{
			//中繁
			wordenglish=wordenglish.replace("&&", "\n");
			if(mEncoding.equals("cn"))
			{
				wordenglish=jcc.t2s(wordenglish);
				
			}
			return wordenglish;
		}
		else
		{
			word=word.replace("&&", "\n");
			return word;
		}
	}
	
	public static void translateMenu(Menu menu)
	{
	  	   for(int index_opt=0;index_opt<menu.size();index_opt++)
	  	   {
	  		   MenuItem mitem=menu.getItem(index_opt);
	  		   CharSequence title=mitem.getTitle();
	  		   mitem.setTitle(translation(title.toString()));
	  	   }

	}
	
	/**
	 * Any language string containing "en", in any case, picks enMessage. A failed conversion falls
	 * back to the unconverted cnMessage.
	 */
	public static String translation(String mLang,String cnMessage,String enMessage)
	{
		if(mLang.toLowerCase().contains("en"))
		{
			return enMessage;
		}
		try{
			if(mEncoding.equals("cn"))
				return jcc.t2s(cnMessage);
			else
				return cnMessage;
		}catch(Exception e)
		{
			return cnMessage;
		}
	}
	
	public static final String DEFAULTGROUPTAG="@__";
	
	public static ArrayList<String> getGroupRouteNames(String header_str,String header_stop_name)
	{
		if(mSpTranslation==null)
			return null;
		HashMap<String, ArrayList<String>> hashSet=(HashMap<String, ArrayList<String>>)mSpTranslation.getSynonymSet();
		if(hashSet==null)
			return null;
		ArrayList<String> mGroupRoutes= hashSet.get(header_str+header_stop_name);
	
		if(mGroupRoutes==null)
		{
			return null;
		}
		else
		{
			return mGroupRoutes;
		}
	}


	public static ArrayList<String> getGroupContainRouteNames(String header_stop_name)
	{
		return getGroupRouteNames("%",header_stop_name);
	}
	
	public static ArrayList<String> getGroupRouteNames(String header_stop_name)
	{
		return getGroupRouteNames("@",header_stop_name);
	}

	public static ArrayList<String> getExactGroupRouteNames(String header_stop_name)
	{
		return getGroupRouteNames("@@",header_stop_name);
	}
	
	public static ArrayList<String> getPossibleRouteNames(String header_stop_name)
	{
		return getGroupRouteNames("@%",header_stop_name);
	}

	public static ArrayList<String> getPOIStopNames(String header_poi_text)
	{
		return getGroupRouteNames("$",header_poi_text);
	}
	
	
	public static ArrayList<String> getExactGroupRouteIds(String header_stop_name)
	{
		return getGroupRouteNames("@@@",header_stop_name);
	}
	
	public static ArrayList<String> getGroupCompanyNames(String header_route_name)
	{
		return getGroupRouteNames("@@Co.",header_route_name);
	}
	
	/**
	 * Only the first value is used, with "<sp>" turned into a space. Returns null when the entry
	 * is missing or empty, or when anything throws.
	 */
	public static String getRegularExpressionRouteName(String route_id)
	{
		try{
			ArrayList<String> list_route=getGroupRouteNames("@RE",route_id);
			if(list_route==null || list_route.size()==0)
			{
				return null;				
			}
			else{
				return list_route.get(0).replace("<sp>", " ");
			}
		}catch(Exception e){
			return null;
		}
	}
	
	
	public static ArrayList<String> getStartswithGroupRouteIds(String header_stop_name)
	{
		return getGroupRouteNames("@@%",header_stop_name);
	}
	
	public static ArrayList<String> getGroupStopNames(String header_stop_name)
	{
		return getGroupRouteNames("@@@@",header_stop_name);
	}
	
	public static ArrayList<String> getFavoriteStopGroups()
	{
		ArrayList<String> arraylist_fav_stops=new ArrayList<String>();
		try{

			HashMap<String, ArrayList<String>> hashSet=(HashMap<String, ArrayList<String>>)mSpTranslation.getSynonymSet();
			if(hashSet==null)
				return arraylist_fav_stops;
			Set<String> fav_sets=hashSet.keySet();
			for(String str:fav_sets)
			{
				if(str.startsWith(Translation.DEFAULTGROUPTAG))
					arraylist_fav_stops.add(str);
			}
		
		}catch(Exception e)
		{
			
		}
		
		return arraylist_fav_stops;
	}
	
	/**
	 * Returns an empty list when no dictionary is loaded, but null when the group key is absent.
	 */
	public static ArrayList<String> getFavoriteStopGroupRoutes(String favorite_stopname)
	{
		ArrayList<String> list_result=new ArrayList<String>();
		try{
			HashMap<String, ArrayList<String>> hashSet=(HashMap<String, ArrayList<String>>)mSpTranslation.getSynonymSet();
			if(hashSet==null)
				return list_result;
			list_result=hashSet.get(Translation.DEFAULTGROUPTAG+favorite_stopname);
		}catch(Exception e){
			
		}
		return list_result;
	}
	
	public static boolean isDefaultGroup(String groupName)
	{
		try{
			HashMap<String, ArrayList<String>> hashSet=(HashMap<String, ArrayList<String>>)mSpTranslation.getSynonymSet();
		
			if(hashSet==null)
				return false;
			if(hashSet.get(Translation.DEFAULTGROUPTAG+groupName)!=null)
				return true;
		}catch(Exception e){
			
		}
		return false;
		
	}
	
	/**
	 * Each "&"-separated entry is "key value value ..." and replaces that key's whole list. An
	 * entry with only a key deletes it. "^*" stands for a literal "&", and "^" in a value stands
	 * for a space. Example: "K a^b c&L" sets K to ["a b", "c"] and removes L.
	 */
	public static void updateDict(String update_content)
	{
		try{
			if(mSpTranslation==null)
				return;
			HashMap<String, ArrayList<String>> hashSet=(HashMap<String, ArrayList<String>>)mSpTranslation.getSynonymSet();
			String zsplit[]=update_content.split("&");
			for(String puresinglecompoundstr:zsplit)
			{
				if(puresinglecompoundstr.isEmpty())
					continue;
				puresinglecompoundstr=puresinglecompoundstr.replace("^*", "&");
				String zsplit2[]=puresinglecompoundstr.split(" ");
				
				// An entry made only of spaces splits to an empty array.
				if(zsplit2.length<1)
					continue;
				
				ArrayList<String> arraylist;
				hashSet.remove(zsplit2[0]);
				for(int index=1;index<zsplit2.length;index++)
				{
					zsplit2[index]=zsplit2[index].replace("^", " ");
					arraylist=hashSet.get(zsplit2[0]);
					if(arraylist==null)
					{
						arraylist=new ArrayList<String>();
						arraylist.add(zsplit2[index]);
						hashSet.put(zsplit2[0], arraylist);
					}
					else
					{
						arraylist.add(zsplit2[index]);
					}
				}
			}
		}catch(Exception e){
			
		}
	  }
	
	  public static String s2t(String zh_cn)
	  {
		  try{
			  return jcc.s2t(zh_cn);
		  }catch(Exception e)
		  {
			  return zh_cn;
		  }
	  }

	  public static String getButtonRemark(String button_id)
	  {
		  String result=null;

		  try{
			  if(mSpTranslation==null)
					return result;
			  HashMap<String, ArrayList<String>> hashSet=(HashMap<String, ArrayList<String>>)mSpTranslation.getSynonymSet();
			  if(hashSet==null)
				  return result;
			  ArrayList<String> remark_list=hashSet.get("@@REMARK"+button_id);
			  if(remark_list==null)
				  return result;
			  StringBuilder sbSynonymSet=new StringBuilder();
			  for(String str:remark_list)
				{
					if(!sbSynonymSet.toString().isEmpty())
						sbSynonymSet.append(" ");
					sbSynonymSet.append(str);
				}
			  return sbSynonymSet.toString();
		  }catch(Exception e)
		  {
			  
		  }
		  
		  return result;		  
	  }
	
	}
