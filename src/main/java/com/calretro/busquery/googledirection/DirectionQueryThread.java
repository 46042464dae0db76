package com.calretro.busquery.googledirection;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Runs one direction query and writes the result to the static
 * QueryDirection.directionRouteInfoList shared by all queries.
 */
class DirectionQueryThread extends Thread
{
	final QueryDirection query;
	String language;
	double startLatitude;
	double startLongitude;
	double destLatitude;
	double destLongitude;
	String method;
	boolean alternative;
	String customMethod;
	
	public DirectionQueryThread(QueryDirection instance, String language_, double startLatitude_, double startLongitude_,
			double destLatitude_, double destLongitude_, String method_, boolean alternative_, String customMethod_)
	{
		query = instance;
		language = language_;
		startLatitude = startLatitude_;
		startLongitude = startLongitude_;
		destLatitude = destLatitude_;
		destLongitude = destLongitude_;
		method = method_;
		alternative = alternative_;
		customMethod = customMethod_;
	}
	
	@Override
	public void run()
	{
		// With the API disabled the list becomes empty, so readers see no routes rather than the
		// previous result.
		if (QueryDirection.apiEnableFlag == false)
		{
			QueryDirection.directionRouteInfoList = new ArrayList();
			return;
		}
		
		try
		{
			String url = query.buildRequestUrl(language, startLatitude, startLongitude, destLatitude, destLongitude, method, alternative, customMethod);
			if (query.DEBUG)
				System.out.println(url);
			// An IOException leaves the previous list in place.
			QueryDirection.directionRouteInfoList = query.parseJson(query.fetchUrl(url));
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
