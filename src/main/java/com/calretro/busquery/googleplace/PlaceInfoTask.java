package com.calretro.busquery.googleplace;

import java.io.IOException;

class PlaceInfoTask extends Thread
{
	final PlaceAPI api;
	String language;
	String keyword;
	String cCode;
	
	public PlaceInfoTask(PlaceAPI instance, String language_, String keyword_, String cCode_)
	{
		api = instance;
		language = language_;
		keyword = keyword_;
		cCode = cCode_;
	}
	
	@Override
	public void run()
	{
		try
		{
			String url = api.buildAutocompleteUrl(language, keyword, cCode);
			if (api.DEBUG)
				System.out.println(url);
			// Writes straight into api.placeInfoList; an IOException leaves the previous list
			// there.
			api.placeInfoList = api.parseJson(api.fetchContent(url));
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
