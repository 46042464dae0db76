package com.calretro.busquerysystematl;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.prepareData.PrepareDataFacade;

public class BusRouteMap {
	/**
	 * The first three characters of routeId pick the region and the rest is the route number.
	 * Returns "" when no branch matches.
	 */
	public static String getUrl(String routeId, String routeName)
	{	
		// Ids of three characters or fewer have no number part, and returning here keeps substring
		// from running on them.
		if(routeId.length() <= 3)
			return "";
		String strMap = "";
		try
		{
			// A link from the server wins. An empty result or an exception falls back to the
			// prefix table below.
			if(Config.isRouteMapUrlFromServer(routeId))
			{
				strMap = PrepareDataFacade.getRouteMapOrScheduleUrl(routeId, routeName, "0");
				if(strMap != null && !strMap.isEmpty())
					return strMap;
			}
		}catch(Exception ex)
		{
			
		}
		String strCityUpper = routeId.substring(0,3);
		String strNo = routeId.substring(3);

		if(strCityUpper.equals("klr"))
        {			
			strMap = PrepareDataFacade.dec(1) + "www.krtc.com.tw/KLRT/";
        }		
		else if(strCityUpper.equals("dlr"))
        {			
			strMap = PrepareDataFacade.dec(1) + "www.ntmetro.com.tw/content/?parent_id=10425&type_id=10425";
        }		
		else if(strCityUpper.equals("alr"))
        {			
			strMap = PrepareDataFacade.dec(1) + "www.ntmetro.com.tw/basic/?node=10071";
        }				
		else if(strCityUpper.equals("kee"))
        {		
			// Keeps text through the first run of digits: "103A" gives "103". Names without digits
			// stay unchanged.
			String tmpName = routeName.replaceAll("^(.*?\\d+).*","$1");
			strMap = PrepareDataFacade.dec(1) + "www.klcba.gov.tw/bus_route.aspx?no=4&busno="+tmpName;
        }
		else if(strCityUpper.equals("int")
			|| strCityUpper.equals("tai")
			|| strCityUpper.equals("hua")
			|| strCityUpper.equals("yil")
			|| strCityUpper.equals("nan")
			|| strCityUpper.equals("chc")
			|| strCityUpper.equals("cyc")
			|| strCityUpper.equals("cyi")
			|| strCityUpper.equals("yun")
			|| strCityUpper.equals("mia")
			|| strCityUpper.equals("hsn")
			|| strCityUpper.equals("hsc")
			|| strCityUpper.equals("pin") )
		{
			// Drops the last character of the number: "12340" gives "1234". Needs a non-empty
			// number part.
			String tmpNo = strNo.substring(0,strNo.length()-1);
			strMap = PrepareDataFacade.dec(1) + "web.taiwanbus.tw/TMSData/Schematic/file/"+tmpNo+".jpg";
		}	
		else if(strCityUpper.equals("tpe")
			|| strCityUpper.equals("ntp") )
		{
			// Ids missing from the map give "".
			String londonNo = ReadBusInfoDB.londonLaptIdStopId.get(routeId);
			if(londonNo!=null)
			{
				strMap = PrepareDataFacade.dec(1) + "ebus.gov.taipei/MapOverview?nid="+londonNo;
			}
        }
		
		else if( strCityUpper.equals("ksn") )
		{
			strMap = PrepareDataFacade.dec(1) + "ibus.tbkc.gov.tw/ibus/driving-map/"+strNo;

        }
		else if( strCityUpper.equals("tao") )
		{
			strMap = PrepareDataFacade.dec(1) + "ebus.tycg.gov.tw/cms/api/route/"+strNo+"/map/latest";
        }
		else if( strCityUpper.equals("tmr") )
		{
			strMap = PrepareDataFacade.dec(1) + "www.metro.taipei/";
		}
		else if( strCityUpper.equals("kmr") )
		{
			strMap = PrepareDataFacade.dec(1) + "www.krtc.com.tw/Guide/guide_map";
		}
		else if( strCityUpper.equals("tam") )
		{
			strMap = PrepareDataFacade.dec(1) + "www.tymetro.com.tw/tymetro-new/tw/_pages/travel-guide/road.html";
		}				
		else if( strCityUpper.equals("tcr") )
		{
			strMap = PrepareDataFacade.dec(1) + "www.tmrt.com.tw/metro-life/map";
		}
		else if( strCityUpper.equals("lat") )
		{
			strMap = PrepareDataFacade.dec(1) + "media.metro.net/documents/8f0fe43e-da3b-4a10-bd8e-4cfd54e30eb3.pdf";
		}
		else if( strCityUpper.equals("cta") && routeId.startsWith("ctaL"))
		{
			strMap = PrepareDataFacade.dec(1) + "www.transitchicago.com/maps/";
		}		
		else if( strCityUpper.equals("edb") )
		{
			strMap = PrepareDataFacade.dec(1) + "www.lothianbuses.com/maps-and-times/network-maps/?service_name="+routeName;
		}		
		else if( routeId.startsWith("smr") )
		{
			strMap = PrepareDataFacade.dec(1) + "www.lta.gov.sg/content/ltaweb/en/public-transport/mrt-and-lrt-trains/train-system-map.html";
		}		
		else if( routeId.startsWith("ttc") )
		{
			try
			{
				// The route name must parse as an integer and is padded to three digits: 7 gives
				// "007". Otherwise the result is "".
				int busId = Integer.parseInt(routeName);
				strMap = PrepareDataFacade.dec(1) + "www.ttc.ca/images/Route_maps/"+String.format("%03d", busId)+"map.gif";
			}catch(Exception ex)
			{
				
			}
		}		
		else if( strCityUpper.equals("htp") )
		{
			// The part before '@' is split on '|', and the third field is the info id. Fewer than
			// three fields gives "".
			String strHtpRouteId = routeId.split("@")[0];
			String[] tmpId = strHtpRouteId.split("\\|");
			String infoId = "";
			if(tmpId.length > 2)
			{				
				infoId = tmpId[2];
				strMap = PrepareDataFacade.dec(1) + "traffic.sipa.gov.tw/info/"+infoId+".pdf";
			}
			
				
		}		
		return strMap;
	}	
}
