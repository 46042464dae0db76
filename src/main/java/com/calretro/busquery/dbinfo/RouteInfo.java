package com.calretro.busquery.dbinfo;

import java.util.ArrayList;

/**
 * Plain route record with public fields. nameSrc, companyNameEn, weekday and shortName are set
 * only from outside the constructors.
 */
public class RouteInfo {
    public String name;
    public String nameSrc;
    public String routeId;
    public String departure;
    public String destination;
    public String nameEng;
    public String departureEng;
    public String destinationEng;
    public String color;
    public String longName;
    public String headSign;
    public String agencyId;
    public boolean startWithDigit;
    public String shortName;
    public String extracRouteInfo;
    public String bufferInfo;
    public String companyName;
    public String companyNameEn;
    public String weekday;
    public ArrayList routeSchedule;

    public RouteInfo(String routeId, String name, String departure, String destination
            , String nameEng, String departureEng, String destinationEng, String bufferInfo, String longName) {
        // No color and no schedule, and the company name is empty.
        initialize(routeId, name, departure, destination, nameEng, departureEng, destinationEng, bufferInfo, longName, null, null, "");
    }

    public RouteInfo(String routeId, String name, String departure, String destination
            , String nameEng, String departureEng, String destinationEng, String bufferInfo, String longName, String color, String schedule, String company) {
        initialize(routeId, name, departure, destination, nameEng, departureEng, destinationEng, bufferInfo, longName, color, schedule, company);
    }

    private void initialize(String routeId, String name, String departure, String destination
            , String nameEng, String departureEng, String destinationEng, String bufferInfo, String longName, String color, String schedule, String company) {
        this.color = color;
        this.name = name;
        this.routeId = routeId;
        this.departure = departure;
        this.destination = destination;
        this.nameEng = nameEng;
        this.departureEng = departureEng;
        this.destinationEng = destinationEng;
        this.bufferInfo = bufferInfo;
        this.longName = longName;
        this.companyName = company;
        // Without a schedule string, routeSchedule stays null.
        if (schedule != null && schedule.isEmpty() == false) {
            parseRouteSchedule(routeId, schedule);
        }
        this.extracRouteInfo = null;
        this.agencyId = null;
        this.headSign = null;
        this.startWithDigit = false;
    }

    /**
     * Expects exactly four '$' sections of '@'-separated times. "06:00@07:00$-$$08:00" gives
     * [[06:00,07:00],[],[],[08:00]]. "-", empty and "null" entries yield nothing. Any other
     * section count, including a trailing empty section that split drops, leaves routeSchedule
     * null.
     */
    private void parseRouteSchedule(String routeId, String schedule) {
        try {
            String[] item = schedule.split("\\$");
            if (item.length == 4) {
                ArrayList newSchedule = new ArrayList();
                for (String currentTime : item) {
                    String[] times = currentTime.split("@");
                    ArrayList newTime = new ArrayList();
                    if (!currentTime.equals("-")) {
                        for (String time : times) {
                            if(!time.isEmpty() && !time.equals("null")) {
                                newTime.add(time);
                            }
                        }
                    }
                    newSchedule.add(newTime);
                }
                this.routeSchedule = newSchedule;
            }
        } catch (Exception e) {
        }
    }

    /**
     * May be null; see parseRouteSchedule.
     */
    public ArrayList getSchedule() {
        return this.routeSchedule;
    }

    public void setAgencyId(String agencyId) {
        this.agencyId = agencyId;
    }

    public void setNameSrc(String nameSrc) {
        this.nameSrc = nameSrc;
    }

    public void setCompanyNameEn(String companyNameEn) {
        this.companyNameEn = companyNameEn;
    }

    public void setWeekday(String weekday) {
        this.weekday = weekday;
    }

    public String getCompanyName() {
        return this.companyName;
    }

    public void setExtracRouteInfo(String extracRouteInfo) {
        this.extracRouteInfo = extracRouteInfo;
    }

    public String getExtraRouteInfo() {
        return this.extracRouteInfo;
    }

    public String getNameSrc() {
        return this.nameSrc;
    }
}
