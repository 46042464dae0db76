package com.calretro.busquery.prepareData;

class KeelungIntercityExporter {
    // Stamps the route counts and route tag of the buskeelungintercity data set (as it stands in cityDbDir)
    // and returns its folder name for the list of data sets to pack, as BusDataPreparer7.exportIntercityData does
    static String export(String cityDbDir, String timestamp) {
        BusDataPreparer7.writeRouteCounts(cityDbDir + "/" + "buskeelungintercity", timestamp);
        // Must name the folder stamped above; both use the same literal.
        return "buskeelungintercity";
    }
}
