package com.calretro.busquery.prepareData;

import java.util.concurrent.Callable;

import org.json.JSONObject;

class StopInfoDownloadTask implements Callable
{
	final BusIdMapper owner;
	
	String stopId;

	public StopInfoDownloadTask(BusIdMapper in0, String id)
	{
		this.owner = in0;
		this.stopId = id;
		
	}
	
	public String downloadStop()
	{   
		String stopUrl = BusIdMapper.citybusApiBase + "/stop/" + stopId;
		// The cache is keyed by the full stop URL, and a hit skips the download.
		JSONObject stopJson = (JSONObject) owner.stopCache.get(stopUrl);
		try 
		{
			if (stopJson == null)
			{	
			    String content = owner.downloadCachedWithRetry( stopUrl,"get",null, "1", 3 );
				
				// A null or empty response returns null, the same as a failed parse.
				if ( content == null || content.isEmpty() ) return null;
				
				stopJson = new JSONObject(content);
			}	
			
			JSONObject a; 
			a = stopJson;
            a = a.getJSONObject("data");		
            String id = a.getString("stop");
            String nameTc = a.getString("name_tc");
            
            // Missing or non-numeric coordinates leave 0.0, and the stop is still recorded.
            double lat = 0.0;
            double lon = 0.0;
            try {
            	lat = a.getDouble("lat");
            	lon = a.getDouble("long");
            }
            catch( Exception ex) {} // ignore 
            
            // Commas are stripped because the result is joined with commas below. Spaces go too,
            // so the patterns that follow must contain neither.
            nameTc = nameTc.replace(",","");                              
            nameTc = nameTc.replace(" ","");
            
            // Each replacement sees the output of the earlier ones, so reordering can change
            // results.
            nameTc = nameTc.replace("恆","恒");
            
            nameTc = nameTc.replace("滙","匯"); 
            
            nameTc = nameTc.replace("海傍道","海旁道");
            nameTc = nameTc.replace("寶林邨","寶琳邨");
            nameTc = nameTc.replace("桂華山中學雲景道","桂華山書院雲景道");
            
            nameTc = nameTc.replace("光明臺","光明台");          
            nameTc = nameTc.replace("MEGAPlus","MEGAPLUS");
            
            nameTc = nameTc.replace("堅彌地","堅尼地");
            nameTc = nameTc.replace("薄扶林道遊樂場","薄扶林遊樂場");
            
            nameTc = nameTc.replace("璧峰路","壁峰路");
            nameTc = nameTc.replace("東頭邨偉東樓東頭村道","偉東樓東頭村道");
            nameTc = nameTc.replace("美東邨美東樓東頭村道","美東樓東頭村道");
            nameTc = nameTc.replace("牽晴間一鳴路","牽晴間一嗚路");
            
            nameTc = nameTc.replace("黃竹坑老人服務大樓南風道","黃竹坑老人服務綜合大樓南風道");
            
            nameTc = nameTc.replace("城巴柴灣車廠盛泰道","城巴車廠盛泰道");
                      
            // The full-width "，" inserted here is not the ASCII comma stripped above, so it
            // survives into the comma-joined output.
            nameTc = nameTc.replace("承景街承豐道","承景街，承豐道");
            nameTc = nameTc.replace("聖保羅男女中學麥當勞道","聖保羅男女校麥當勞道");
                       
            nameTc = nameTc.replace("聖嘉勒女書院摩星嶺道","聖嘉勒女校摩星嶺道");   
            nameTc = nameTc.replace("赤柱觀音寺環角道","觀音廟環角道");
            nameTc = nameTc.replace("粉嶺公路巴士轉乘站","粉嶺公路轉車站");
            nameTc = nameTc.replace("傲璇司徒拔道","傲旋司徒拔道");
            nameTc = nameTc.replace("沙田圍路","沙田圍道");
            
            
            // For example, id "X1", name "N" and lat 22.3, long 114.2 give "X1@N,22.3,114.2".
            String eachInfo = nameTc + "," + lat + "," + lon;
            // stopNameById is shared by every task, so writes go through owner.lock.
            synchronized (owner.lock)
            {
                owner.stopNameById.put(id, nameTc);
            }
			
			return id + "@" + eachInfo;
		}
		catch (Exception e) 
		{   System.err.println("Failed to download StopID: " + stopId);
		}
		
		// Any exception ends here with null, and callers must skip null results.
		return null;
	}
	
	
	
	@Override
	public Object call() 
	{
		return downloadStop();
	}
}
