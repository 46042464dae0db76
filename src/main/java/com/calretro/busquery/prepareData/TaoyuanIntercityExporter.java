package com.calretro.busquery.prepareData;

class TaoyuanIntercityExporter {
    // Stamps the route counts and route tag of the bustaoyuanintercity data set (as it stands in cityDbDir)
    // and returns its folder name for the list of data sets to pack, as BusDataPreparer7.exportIntercityData does
    static String export(String cityDbDir, String timestamp) {
        BusDataPreparer7.writeRouteCounts(cityDbDir + "/" + "bustaoyuanintercity", timestamp);
        // Must name the same folder passed to writeRouteCounts above.
        return "bustaoyuanintercity";
    }
}
