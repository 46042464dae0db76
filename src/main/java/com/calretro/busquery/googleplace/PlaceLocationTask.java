package com.calretro.busquery.googleplace;

import java.io.IOException;

class PlaceLocationTask extends Thread
{
	final PlaceAPI api;
	String language;
	String placeId;
	
	public PlaceLocationTask(PlaceAPI instance, String language_, String placeId_)
	{
		api = instance;
		language = language_;
		placeId = placeId_;
	}
	
	@Override
	public void run()
	{
		try
		{
			String url = api.buildDetailsUrl(language, placeId);
			if (api.DEBUG)
				System.out.println(url);
			// api.placeLocation changes only on success; an IOException keeps the earlier value.
			api.placeLocation = api.parsePlaceLocationJson(api.fetchContent(url));
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
