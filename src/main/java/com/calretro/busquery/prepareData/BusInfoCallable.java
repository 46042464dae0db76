package com.calretro.busquery.prepareData;

import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Runs on an executor as one route's bus-info request. call() returns the parsed JSONObject, or
 * null when nothing came back.
 */
class BusInfoCallable implements Callable
{
    String baseUrl;
    String cityCode;
    String routeId;
    
    public BusInfoCallable(final String baseUrl, final String cityCode, final String routeId) {
        this.baseUrl = baseUrl;
        this.cityCode = cityCode;
        this.routeId = routeId;
    }
    
    /**
     * Every Throwable is swallowed, including a JSON parse error, so callers only ever see a
     * JSONObject or null.
     */
    public JSONObject fetchBusInfo() {
        JSONObject jsonObject = null;
        try {
            final long millis = System.currentTimeMillis();
            final String tokenParam = BusDataClient.getTokenParam();
            // The token parameter is appended last, after citycode and routeId, so tokenParam must
            // carry its own leading separator.
            final String fetchUrl = BusDataClient.fetchUrl(BusDataClient.resolveUrl(String.valueOf(this.baseUrl) + BusDataClient.getPathSegmentOne() + "/getBusInfo.pl") + "?citycode=" + this.cityCode + "&routeId=" + this.routeId + tokenParam, 500, 20000);
            final long millis2 = System.currentTimeMillis();
            if (fetchUrl != null) {
                jsonObject = new JSONObject(fetchUrl);
            }
            System.out.println(fetchUrl);
        }
        catch (Throwable t) {}
        return jsonObject;
    }
    
    @Override
    public Object call() {
        return this.fetchBusInfo();
    }
}
