package com.calretro.busquery.googleplace;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

class PlaceDetailThread extends Thread
{
	final NearbyAPI api;
	String reference;
	String placeId;
	public PlaceDetailThread(NearbyAPI instance, String placeId_, String reference_)
	{
		api = instance;
		reference = reference_;
		placeId = placeId_;
	}

	@Override
	public void run()
	{
		try
		{
			// When the API is disabled, the result is an empty JSON object, and nothing is
			// downloaded.
			if (NearbyAPI.apiEnableFlag == false)
			{
				api.placeDetail = new JSONObject();
				return;
			}

			String url = api.buildPlaceDetailUrl(placeId, reference);
			String downloadText = api.downloadUrlText(url);
			api.placeDetail = new JSONObject(downloadText);
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

	}

}
