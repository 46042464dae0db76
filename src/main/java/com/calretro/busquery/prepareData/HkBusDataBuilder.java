package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.Util;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Builds a stop-level mapping between route ids that share a route name by pairing stops across
 * the matched directions. It writes reports and appends the mapping to the idmap file in
 * outputDir.
 */
public class HkBusDataBuilder extends HkBusDataPreparer {
    public static String mrtFareName = "mrtfare";
    public HashSet otherRouteIds = new HashSet<>();

    public void buildIdMapFile(String outputDir) {
        try {
            // The temporary data must be written before initialize reads it alongside outputDir.
            // The static caches are cleared first so data from an earlier load does not mix in.
            buildBusData("tmp/buskmbtmp", true);
            ArrayList initData = new ArrayList();
            initData.add(outputDir);
            initData.add("tmp/buskmbtmp");
            ReadBusInfoDB.clear();
            ReadStopInfo.clear();
            ReadBusInfoDB.initialize(initData, "Zh_tw");
            // The loop polls every 500 ms with no upper limit, so it never returns if bInitialized
            // is never set.
            while (!ReadBusInfoDB.bInitialized) {
                Thread.sleep(500);
            }
            HashSet kmbRouteIds = ReadBusInfoDB.allRouteIdList;
            System.out.println("Processing " + this.companyIds.size() + " CTB/KMB/LWB routes");
            HashSet kmbRouteKeys = new HashSet();
            ArrayList ctbKmbAllRouteId = new ArrayList();
            for (String routeKey : (Set<String>) kmbRouteIds) {
                // Keys starting with "hkbK" form the comparison set. Other keys are kept only if
                // the text after the "hkb" prefix is one of companyIds; for example, "hkb1490" is
                // checked as "1490".
                if (routeKey.startsWith("hkbK")) {
                    kmbRouteKeys.add(routeKey);
                } else if (this.companyIds.contains(routeKey.substring(3))) {
                    ctbKmbAllRouteId.add(routeKey);
                }
            }
            HashSet matchedRouteNames = new HashSet();
            HashSet ctbKmbRouteNames = new HashSet();
            HashSet noMatchCtbRouteNames = new HashSet();
            HashMap stopMap = new HashMap();
            HashMap stopSimilarityScore = new HashMap();
            HashSet ctbKmbRouteIds = new HashSet();
            HashSet ctbKmbRouteCodes = new HashSet();
            int processCount = 0;
            int j = 0;
            while (true) {
                int j2 = j;
                if (j2 >= ctbKmbAllRouteId.size()) {
                    break;
                }
                boolean processed = false;
                String ctbKmbRouteKey = (String) ctbKmbAllRouteId.get(j2);
                RouteInfo ctbkmbRouteinfo = ReadBusInfoDB.getRouteInfo(ctbKmbRouteKey);
                // These specific rewrites must run before the parentheses are stripped, or the
                // bracketed text they keep would be removed. The lazy pattern removes each
                // ASCII-bracketed group separately, so "A(B)C(D)" becomes "AC".
                String ctbkmbDepartureName = ctbkmbRouteinfo.departure.replace("將軍澳 (康盛花園)", "康盛花園").replace("美田邨(美致樓)", "美田(美致樓)").replaceAll("\\(.*?\\)", "").trim();
                String ctbkmbDestinationName = ctbkmbRouteinfo.destination.replace("中環(交易廣場)(經禮頓道)", "中環(交易廣場)").replaceAll("\\(.*?\\)", "").trim();
                ctbKmbRouteNames.add(ctbkmbRouteinfo.name);
                ArrayList stops = ReadStopInfo.getStopInfoByRouteId(ctbKmbRouteKey);
                ArrayList ctbkmbOutboundStopInfo2Write = new ArrayList();
                ArrayList ctbkmbInboundStopInfo2Write = new ArrayList();
                String originalStopNames = "";
                for (int k = 0; k < stops.size(); k++) {
                    StopInfo stopInfo = (StopInfo) stops.get(k);
                    if (stopInfo.goBack.equals("0")) {
                        ctbkmbOutboundStopInfo2Write.add(stopInfo);
                    } else {
                        ctbkmbInboundStopInfo2Write.add(stopInfo);
                    }
                    // Only the part of each stop name before the first space is counted on this
                    // side. The other side, at 101, uses the whole name with its spaces removed.
                    originalStopNames = originalStopNames + stopInfo.name().split(" ")[0].replace(" ", "") + " ";
                }
                HashMap ctbkmbStopNameCount = Util.stringCount(originalStopNames);
                String maxMatchStopNameString = "";
                // each retry level applies a looser rule for pairing the directions of same-named routes
                int i = 0;
                // Levels run from 0 to 5. At the first level where any same-named route sets Done,
                // every same-named route that also passes at that level is mapped, and the
                // remaining levels are skipped.
                while (true) {
                    if (i >= 6) {
                        break;
                    }
                    // Every same-named route is recorded in ctbKmbRouteIds, whether or not it ends
                    // up matching, which is what the report at 468 relies on.
                    for (String ctbRouteKey : (Set<String>) kmbRouteKeys) {
                        RouteInfo ctbRouteInfo = ReadBusInfoDB.getRouteInfo(ctbRouteKey);
                        if (ctbkmbRouteinfo.name.equals(ctbRouteInfo.name)) {
                            ctbKmbRouteIds.add(ctbRouteInfo.routeId);
                            ArrayList ctbStops = ReadStopInfo.getStopInfoByRouteId(ctbRouteKey);
                            ArrayList ctbInboundStopInfo2Write = new ArrayList();
                            ArrayList ctbOutboundStopInfo2Write = new ArrayList();
                            String ctbOriginalStopNames = "";
                            for (int k2 = 0; k2 < ctbStops.size(); k2++) {
                                StopInfo stopInfo2 = (StopInfo) ctbStops.get(k2);
                                if (stopInfo2.goBack.equals("0")) {
                                    ctbInboundStopInfo2Write.add(stopInfo2);
                                } else {
                                    ctbOutboundStopInfo2Write.add(stopInfo2);
                                }
                                ctbOriginalStopNames = ctbOriginalStopNames + stopInfo2.name().replace(" ", "") + " ";
                            }
                            if (ctbOriginalStopNames.length() > maxMatchStopNameString.length()) {
                                maxMatchStopNameString = ctbOriginalStopNames;
                            }
                            HashMap kmbStopNameCount1 = Util.stringCount(ctbOriginalStopNames);
                            Util.stringSimilarity(ctbkmbStopNameCount, kmbStopNameCount1);
                            String departure = ctbRouteInfo.departure.replaceAll("\\(.*?\\)", "");
                            String destination = ctbRouteInfo.destination.replaceAll("\\(.*?\\)", "");
                            String ctbDepartureName = departure.trim();
                            String ctbDestinationName = destination.trim();
                            ArrayList allCtbStopInfos = new ArrayList();
                            ArrayList allWriteStopInfos = new ArrayList();
                            boolean Done = false;
                            // The direction lists and end names are swapped here and swapped again
                            // at 136, so for this route the net effect is that only the end names
                            // end up reversed. Both lists must be non-empty for the swap to
                            // happen.
                            if (ctbkmbRouteinfo.routeId.equals("hkb8194") && ctbInboundStopInfo2Write.size() > 0 && ctbOutboundStopInfo2Write.size() > 0) {
                                ArrayList tmp1 = ctbInboundStopInfo2Write;
                                ctbInboundStopInfo2Write = ctbOutboundStopInfo2Write;
                                ctbOutboundStopInfo2Write = tmp1;
                                String tmpff = ctbDestinationName;
                                ctbDestinationName = ctbDepartureName;
                                ctbDepartureName = tmpff;
                            }
                            // As at 115, the list swap here is undone at 136, so for these two
                            // routes under name 171 only the end names end up reversed. Unlike
                            // 115, this applies even when one list is empty.
                            if (ctbRouteInfo.name.equals("171") && (ctbkmbRouteinfo.routeId.equals("hkb8448") || ctbkmbRouteinfo.routeId.equals("hkb8449"))) {
                                ArrayList tmp = ctbOutboundStopInfo2Write;
                                ctbOutboundStopInfo2Write = ctbInboundStopInfo2Write;
                                ctbInboundStopInfo2Write = tmp;
                                String tmpff2 = ctbDestinationName;
                                ctbDestinationName = ctbDepartureName;
                                ctbDepartureName = tmpff2;
                            }
                            // For 106P under hkb1490 only the end names are swapped. The lists
                            // keep their crossed assignment, so the outbound list here holds the
                            // stops whose goBack is not "0".
                            if (ctbRouteInfo.name.equals("106P") && ctbkmbRouteinfo.routeId.equals("hkb1490")) {
                                String ff = ctbDestinationName;
                                ctbDestinationName = ctbDepartureName;
                                ctbDepartureName = ff;
                            } else {
                                ArrayList tmp2 = ctbOutboundStopInfo2Write;
                                ctbOutboundStopInfo2Write = ctbInboundStopInfo2Write;
                                ctbInboundStopInfo2Write = tmp2;
                            }
                            // For hkb8774 the outbound list is rebuilt by filterUnmatchedStops and
                            // the inbound list is emptied. The outer route's end names are also
                            // overwritten with this route's names, so the name checks at level 0
                            // compare equal. Those names are declared per outer route, so the
                            // overwrite carries over to later same-named routes and later levels.
                            if (ctbKmbRouteKey.equals("hkb8774")) {
                                ctbOutboundStopInfo2Write = filterUnmatchedStops(ctbInboundStopInfo2Write, ctbkmbOutboundStopInfo2Write, 99);
                                ctbInboundStopInfo2Write = new ArrayList();
                                ctbkmbDepartureName = ctbDepartureName;
                                ctbkmbDestinationName = ctbDestinationName;
                            }
                            // This prints diagnostics for one route only and has no effect on the
                            // mapping.
                            if (ctbkmbRouteinfo.routeId.equals("hkb1513") && i == 0) {
                                System.out.println("Retry: " + i + ctbkmbRouteinfo.routeId + " " + ctbRouteInfo.routeId);
                                int j3 = 0;
                                for (StopInfo ctbkmbOutboundStopInfo : (ArrayList<StopInfo>) ctbkmbOutboundStopInfo2Write) {
                                    PrintStream printStream = System.out;
                                    String stringBuilder = j3 == 0 ? "si" : new StringBuilder(String.valueOf(getStopDisplayName(ctbkmbOutboundStopInfo))).append(" ").toString();
                                    printStream.print(stringBuilder);
                                    j3++;
                                }
                                for (StopInfo ctbkmbInboundStopInfo2 : (ArrayList<StopInfo>) ctbkmbInboundStopInfo2Write) {
                                    System.out.print(new StringBuilder(String.valueOf(getStopDisplayName(ctbkmbInboundStopInfo2))).append(" ").toString());
                                }
                                System.out.println();
                                j3 = 0;
                                for (StopInfo stopInfow : (ArrayList<StopInfo>) ctbOutboundStopInfo2Write) {
                                    PrintStream printStream2 = System.out;
                                    String stringBuilder2 = j3 == 0 ? "ki" : new StringBuilder(String.valueOf(getStopDisplayName(stopInfow))).append(" ").toString();
                                    printStream2.print(stringBuilder2);
                                    j3++;
                                }
                                for (StopInfo stopInfow2 : (ArrayList<StopInfo>) ctbInboundStopInfo2Write) {
                                    System.out.print(new StringBuilder(String.valueOf(getStopDisplayName(stopInfow2))).append(" ").toString());
                                }
                                System.out.println();
                            }
                            // Level 0 requires exact end names after parentheses are stripped and
                            // equal stop counts in both directions. For 690S only one direction is
                            // paired, chosen by which end matches this route's departure.
                            if (i == 0) {
                                if (ctbRouteInfo.name.equals("690S")) {
                                    if (ctbkmbDepartureName.equals(ctbDepartureName)) {
                                        allCtbStopInfos.add(ctbkmbOutboundStopInfo2Write);
                                        allWriteStopInfos.add(ctbOutboundStopInfo2Write);
                                        if (ctbkmbDepartureName.equals(ctbDepartureName) && ctbkmbDestinationName.equals(ctbDestinationName) && ctbkmbOutboundStopInfo2Write.size() == ctbOutboundStopInfo2Write.size()) {
                                            Done = true;
                                        }
                                    } else if (ctbkmbDestinationName.equals(ctbDepartureName)) {
                                        allCtbStopInfos.add(ctbkmbInboundStopInfo2Write);
                                        allWriteStopInfos.add(ctbInboundStopInfo2Write);
                                        if (ctbkmbDepartureName.equals(ctbDestinationName) && ctbkmbDestinationName.equals(ctbDepartureName) && ctbkmbInboundStopInfo2Write.size() == ctbInboundStopInfo2Write.size()) {
                                            Done = true;
                                        }
                                        String ff2 = ctbDestinationName;
                                        ctbDestinationName = ctbDepartureName;
                                        ctbDepartureName = ff2;
                                    }
                                } else {
                                    allCtbStopInfos.add(ctbkmbOutboundStopInfo2Write);
                                    allCtbStopInfos.add(ctbkmbInboundStopInfo2Write);
                                    allWriteStopInfos.add(ctbOutboundStopInfo2Write);
                                    allWriteStopInfos.add(ctbInboundStopInfo2Write);
                                    if (ctbkmbDepartureName.equals(ctbDepartureName) && ctbkmbDestinationName.equals(ctbDestinationName)) {
                                        if (ctbkmbOutboundStopInfo2Write.size() == ctbOutboundStopInfo2Write.size() && ctbkmbInboundStopInfo2Write.size() == ctbInboundStopInfo2Write.size()) {
                                            Done = true;
                                        }
                                    }
                                }
                            }
                            // Level 1 only accepts routes with no inbound stops. The single
                            // direction may match the other route either as is (check1) or
                            // reversed (check2).
                            if (i == 1) {
                                boolean check1 = false;
                                if (ctbkmbDepartureName.equals(ctbDepartureName) && ctbkmbDestinationName.equals(ctbDestinationName) && ctbkmbOutboundStopInfo2Write.size() == ctbOutboundStopInfo2Write.size() && ctbkmbInboundStopInfo2Write.size() == 0) {
                                    check1 = true;
                                }
                                if (check1) {
                                    allCtbStopInfos.add(ctbkmbOutboundStopInfo2Write);
                                    allWriteStopInfos.add(ctbOutboundStopInfo2Write);
                                }
                                boolean check2 = false;
                                if (ctbkmbDepartureName.equals(ctbDestinationName) && ctbkmbDestinationName.equals(ctbDepartureName) && ctbkmbOutboundStopInfo2Write.size() == ctbInboundStopInfo2Write.size() && ctbkmbInboundStopInfo2Write.size() == 0) {
                                    check2 = true;
                                }
                                if (check2) {
                                    allCtbStopInfos.add(ctbkmbOutboundStopInfo2Write);
                                    allWriteStopInfos.add(ctbInboundStopInfo2Write);
                                }
                                if (check1 || check2) {
                                    Done = true;
                                }
                            }
                            // Level 2 ignores names completely and pairs a single-direction route
                            // with the opposite list of equal length.
                            if (i == 2) {
                                boolean check3 = false;
                                if (ctbkmbOutboundStopInfo2Write.size() == ctbInboundStopInfo2Write.size() && ctbkmbInboundStopInfo2Write.size() == 0) {
                                    check3 = true;
                                }
                                if (check3) {
                                    allCtbStopInfos.add(ctbkmbOutboundStopInfo2Write);
                                    allWriteStopInfos.add(ctbInboundStopInfo2Write);
                                }
                                boolean dBOut = false;
                                if (ctbkmbInboundStopInfo2Write.size() == ctbOutboundStopInfo2Write.size() && ctbkmbOutboundStopInfo2Write.size() == 0) {
                                    dBOut = true;
                                }
                                if (dBOut) {
                                    allCtbStopInfos.add(ctbkmbInboundStopInfo2Write);
                                    allWriteStopInfos.add(ctbOutboundStopInfo2Write);
                                }
                                if (check3 || dBOut) {
                                    Done = true;
                                }
                            }
                            // Level 3 compares the untrimmed-of-parentheses names by substring and
                            // requires equal stop counts in both directions.
                            if (i == 3) {
                                String ctbkmbDepartureName2 = ctbkmbRouteinfo.departure.trim();
                                String ctbkmbDestinationName2 = ctbkmbRouteinfo.destination.trim();
                                String ctbDepartureName2 = ctbRouteInfo.departure.trim();
                                String ctbDestinationName2 = ctbRouteInfo.destination.trim();
                                allCtbStopInfos.add(ctbkmbOutboundStopInfo2Write);
                                allCtbStopInfos.add(ctbkmbInboundStopInfo2Write);
                                allWriteStopInfos.add(ctbOutboundStopInfo2Write);
                                allWriteStopInfos.add(ctbInboundStopInfo2Write);
                                if ((ctbkmbDepartureName2.contains(ctbDepartureName2) || ctbDepartureName2.contains(ctbkmbDepartureName2)) && ((ctbkmbDestinationName2.contains(ctbDestinationName2) || ctbDestinationName2.contains(ctbkmbDestinationName2)) && ctbkmbOutboundStopInfo2Write.size() == ctbOutboundStopInfo2Write.size() && ctbkmbInboundStopInfo2Write.size() == ctbInboundStopInfo2Write.size())) {
                                    Done = true;
                                }
                            }
                            // MaxDiffAllowed is exclusive. The default of 2 allows a size gap of
                            // 1, hkb1453 allows 2, and hkb8448 allows 3 with its ends compared
                            // reversed.
                            int MaxDiffAllowed = 2;
                            // Keeps the list as it was before level 4 may replace
                            // ctbOutboundStopInfo2Write with a filtered copy. The tolerance checks
                            // at 317 and 330 use this unfiltered size.
                            ArrayList originalCtbOutboundStopInfo2Write = ctbOutboundStopInfo2Write;
                            if (i == 4) {
                                String ctbkmbDepartureName22 = ctbkmbRouteinfo.departure.trim();
                                String ctbkmbDestinationName22 = ctbkmbRouteinfo.destination.trim();
                                String ctbDepartureName22 = ctbRouteInfo.departure.trim();
                                String ctbDestinationName22 = ctbRouteInfo.destination.trim();
                                if (ctbkmbRouteinfo.routeId.equals("hkb1453")) {
                                    MaxDiffAllowed = 3;
                                }
                                if (ctbkmbRouteinfo.routeId.equals("hkb8448")) {
                                    // this route is compared against the reversed direction
                                    String tmpName = ctbDepartureName22;
                                    ctbDepartureName22 = ctbDestinationName22;
                                    ctbDestinationName22 = tmpName;
                                    MaxDiffAllowed = 4;
                                }
                                ArrayList ctbkmbOutboundFiltered = ctbkmbOutboundStopInfo2Write;
                                // Only the longer list is filtered toward the shorter one. Lists
                                // of equal size are passed through unchanged.
                                if (ctbkmbOutboundStopInfo2Write.size() > ctbOutboundStopInfo2Write.size()) {
                                    ctbkmbOutboundFiltered = filterUnmatchedStops(ctbkmbOutboundStopInfo2Write, ctbOutboundStopInfo2Write, MaxDiffAllowed);
                                } else if (ctbkmbOutboundStopInfo2Write.size() < ctbOutboundStopInfo2Write.size()) {
                                    ctbOutboundStopInfo2Write = filterUnmatchedStops(ctbOutboundStopInfo2Write, ctbkmbOutboundStopInfo2Write, MaxDiffAllowed);
                                }
                                ArrayList ctbkmbInboundFiltered = ctbkmbInboundStopInfo2Write;
                                ArrayList ctbInboundFiltered = ctbInboundStopInfo2Write;
                                if (ctbkmbInboundStopInfo2Write.size() > ctbInboundStopInfo2Write.size()) {
                                    ctbkmbInboundFiltered = filterUnmatchedStops(ctbkmbInboundStopInfo2Write, ctbInboundStopInfo2Write, MaxDiffAllowed);
                                } else if (ctbkmbInboundStopInfo2Write.size() < ctbInboundStopInfo2Write.size()) {
                                    ctbInboundFiltered = filterUnmatchedStops(ctbInboundStopInfo2Write, ctbkmbInboundStopInfo2Write, MaxDiffAllowed);
                                }
                                allCtbStopInfos.add(ctbkmbOutboundFiltered);
                                allCtbStopInfos.add(ctbkmbInboundFiltered);
                                allWriteStopInfos.add(ctbOutboundStopInfo2Write);
                                allWriteStopInfos.add(ctbInboundFiltered);
                                if (ctbkmbRouteinfo.routeId.equals("hkb1513") && i == 4) {
                                    System.out.println("RetryIn: " + i + " " + ctbRouteInfo.routeId);
                                    for (StopInfo stopInfow3 : (ArrayList<StopInfo>) ctbkmbOutboundFiltered) {
                                        System.out.print(new StringBuilder(String.valueOf(getStopDisplayName(stopInfow3))).append(" ").toString());
                                    }
                                    System.out.println();
                                    for (StopInfo stopInfow4 : (ArrayList<StopInfo>) ctbOutboundStopInfo2Write) {
                                        System.out.print(new StringBuilder(String.valueOf(getStopDisplayName(stopInfow4))).append(" ").toString());
                                    }
                                    System.out.println();
                                    for (StopInfo stopInfow5 : (ArrayList<StopInfo>) ctbkmbInboundStopInfo2Write) {
                                        System.out.print(new StringBuilder(String.valueOf(getStopDisplayName(stopInfow5))).append(" ").toString());
                                    }
                                    System.out.println();
                                    for (StopInfo stopInfow6 : (ArrayList<StopInfo>) ctbkmbInboundFiltered) {
                                        System.out.print(new StringBuilder(String.valueOf(getStopDisplayName(stopInfow6))).append(" ").toString());
                                    }
                                    System.out.println();
                                    for (StopInfo stopInfow7 : (ArrayList<StopInfo>) ctbInboundStopInfo2Write) {
                                        System.out.print(new StringBuilder(String.valueOf(getStopDisplayName(stopInfow7))).append(" ").toString());
                                    }
                                    System.out.println();
                                    for (StopInfo stopInfow8 : (ArrayList<StopInfo>) ctbInboundFiltered) {
                                        System.out.print(new StringBuilder(String.valueOf(getStopDisplayName(stopInfow8))).append(" ").toString());
                                    }
                                    System.out.println();
                                }
                                // Raw names are matched by substring in either direction, so a
                                // route end with a parenthesised suffix still matches the plain
                                // name. Any name contains the empty string, so an empty end
                                // matches anything. The size gap must be strictly below
                                // MaxDiffAllowed. For example, with the default of 2, 12 stops
                                // against 13 passes and 12 against 14 fails.
                                if ((ctbkmbDepartureName22.contains(ctbDepartureName22) || ctbDepartureName22.contains(ctbkmbDepartureName22)) && ((ctbkmbDestinationName22.contains(ctbDestinationName22) || ctbDestinationName22.contains(ctbkmbDestinationName22)) && Math.abs(ctbkmbOutboundStopInfo2Write.size() - originalCtbOutboundStopInfo2Write.size()) < MaxDiffAllowed && Math.abs(ctbkmbInboundStopInfo2Write.size() - ctbInboundStopInfo2Write.size()) < MaxDiffAllowed)) {
                                    Done = true;
                                }
                            }
                            if (i == 5) {
                                String ctbkmbDepartureName23 = ctbkmbRouteinfo.departure.trim();
                                String ctbkmbDestinationName23 = ctbkmbRouteinfo.destination.trim();
                                String ctbDepartureName23 = ctbRouteInfo.departure.trim();
                                String ctbDestinationName23 = ctbRouteInfo.destination.trim();
                                allCtbStopInfos.add(ctbkmbOutboundStopInfo2Write);
                                allCtbStopInfos.add(ctbkmbInboundStopInfo2Write);
                                allWriteStopInfos.add(originalCtbOutboundStopInfo2Write);
                                allWriteStopInfos.add(ctbInboundStopInfo2Write);
                                // Departure is compared with destination and destination with
                                // departure, which allows a reversed route to pass. The stop lists
                                // are still paired outbound with outbound and inbound with
                                // inbound.
                                if ((ctbkmbDepartureName23.contains(ctbDestinationName23) || ctbDestinationName23.contains(ctbkmbDepartureName23)) && ((ctbkmbDestinationName23.contains(ctbDepartureName23) || ctbDepartureName23.contains(ctbkmbDestinationName23)) && Math.abs(ctbkmbOutboundStopInfo2Write.size() - originalCtbOutboundStopInfo2Write.size()) < MaxDiffAllowed && Math.abs(ctbkmbInboundStopInfo2Write.size() - ctbInboundStopInfo2Write.size()) < MaxDiffAllowed)) {
                                    Done = true;
                                }
                            }
                            // Stops are paired by position, and only up to the length of the
                            // shorter list of each pair.
                            if (Done) {
                                for (int k3 = 0; k3 < allCtbStopInfos.size(); k3++) {
                                    ArrayList ctbkmbAllStopInfo2Write = (ArrayList) allCtbStopInfos.get(k3);
                                    ArrayList wtbAllStopInfo2Write = (ArrayList) allWriteStopInfos.get(k3);
                                    for (int j4 = 0; j4 < ctbkmbAllStopInfo2Write.size() && j4 < wtbAllStopInfo2Write.size(); j4++) {
                                        StopInfo ctbkmbStopInfo2Write = (StopInfo) ctbkmbAllStopInfo2Write.get(j4);
                                        StopInfo wtbStopInfo2Write = (StopInfo) wtbAllStopInfo2Write.get(j4);
                                        String ctbName = getStopDisplayName(ctbkmbStopInfo2Write);
                                        String kmbName = getStopDisplayName(wtbStopInfo2Write);
                                        // Pairs whose sequence numbers differ by more than 3 are
                                        // skipped, for example 5 against 9. hkb8774 is exempt
                                        // because its list was rebuilt by filtering at 141.
                                        if (!ctbKmbRouteKey.equals("hkb8774") && Math.abs(ctbkmbStopInfo2Write.sequenceNo - wtbStopInfo2Write.sequenceNo) > 3) {
                                            continue;
                                        }
                                        double similarity = calcSimilarity(ctbName, kmbName);
                                        // Pairs below 0.94 similarity are not mapped. Instead, a
                                        // name replacement statement is printed, ready to copy,
                                        // and the pair is skipped.
                                        if (similarity < 0.94d) {
                                            System.out.println("name1=name1.replace(\"" + ctbName + "\",\"" + wtbStopInfo2Write.name() + "\");");
                                            continue;
                                        }
                                        String ctbStopKey = new StringBuilder(String.valueOf(ctbkmbStopInfo2Write.routeId)).append("@").append(ctbkmbStopInfo2Write.stopId).toString();
                                        String kmbStopKey = new StringBuilder(String.valueOf(wtbStopInfo2Write.routeId)).append("@").append(wtbStopInfo2Write.stopId).toString();
                                        ctbKmbRouteCodes.add(wtbStopInfo2Write.routeId);
                                        String oldValue = (String) stopMap.get(ctbStopKey);
                                        Double score = (Double) stopSimilarityScore.get(ctbStopKey);
                                        // A stop already mapped to a different target keeps its
                                        // old mapping unless the new similarity is strictly
                                        // higher, so on a tie the first mapping found wins. A
                                        // score is always stored together with a mapping at 365,
                                        // so it is non-null whenever oldValue is.
                                        if (oldValue != null && !oldValue.equals(kmbStopKey)) {
                                            String oldKmbStopLocName = ReadBusInfoDB.getStopLocationIdName(ctbkmbStopInfo2Write.stopLocationId);
                                            String newKmbStopLoc = ReadBusInfoDB.getStopLocationIdName(wtbStopInfo2Write.stopLocationId);
                                            System.out.println("Mapping not consistence: " + ctbStopKey + " " + ctbkmbStopInfo2Write.routeId + " " + ctbkmbStopInfo2Write.stopLocationId + " " + oldKmbStopLocName + "(" + ctbkmbStopInfo2Write.sequenceNo + ") <-> " + wtbStopInfo2Write.stopLocationId + " " + newKmbStopLoc + "(newSeq:" + wtbStopInfo2Write.sequenceNo + ")," + oldValue + " newValue:" + kmbStopKey);
                                            if (!(similarity > score)) {
                                                continue;
                                            }
                                            System.out.println("UseNewMapping" + ctbStopKey + " " + ctbkmbStopInfo2Write.stopLocationId + " " + oldKmbStopLocName + "->" + newKmbStopLoc);
                                        }
                                        stopMap.put(ctbStopKey, kmbStopKey);
                                        stopSimilarityScore.put(ctbStopKey, Double.valueOf(similarity));
                                    }
                                }
                                // processCount is increased once for each same-named route that
                                // matched, so it can differ from the number of routes processed.
                                processCount++;
                                processed = true;
                            }
                        }
                    }
                    if (processed) {
                        matchedRouteNames.add(ctbkmbRouteinfo.name);
                        break;
                    }
                    i++;
                }
                if (!processed) {
                    noMatchCtbRouteNames.add(ctbkmbRouteinfo.name);
                    System.out.println("RouteName Not Matched: " + ctbkmbRouteinfo.name);
                }
                j = j2 + 1;
            }

            HashSet notFoundStopKeys = new HashSet();
            HashSet notFoundStopLocationKeys = new HashSet();
            HashSet notFoundRouteNames = new HashSet();
            StringBuilder sbrInfo = new StringBuilder();
            int totalStopCount = 0;
            for (String companyId : (Set<String>) this.companyIds) {
                String routeKey = "hkb" + companyId;
                RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeKey);
                for (StopInfo stopInfo : (ArrayList<StopInfo>) ReadStopInfo.getStopInfoByRouteId(routeKey)) {
                    String stopKey = routeInfo.routeId + "@" + stopInfo.stopId;
                    if (!stopMap.containsKey(stopKey)) {
                        String notMatched = "Not matched: " + routeInfo.routeId + " " + routeInfo.name + " " + stopInfo.sequenceNo + " " + stopInfo.stopId + " " + stopInfo.name();
                        System.out.println(notMatched);
                        sbrInfo.append(notMatched + "\n");
                        notFoundStopKeys.add(stopKey);
                        notFoundRouteNames.add(routeInfo.name);
                    }
                    boolean stopLocationFound = false;
                    for (String mappedKey : (Set<String>) stopMap.keySet()) {
                        // Compares the part of a mapped stop id before "_" with the stop's
                        // location id; for example, "r@123_4" yields "123". The whole map is
                        // scanned for every stop.
                        if (mappedKey.split("@")[1].split("_")[0].equals(stopInfo.stopLocationId)) {
                            stopLocationFound = true;
                        }
                    }
                    if (!stopLocationFound) {
                        notFoundStopLocationKeys.add(stopKey);
                    }
                    totalStopCount++;
                }
            }
            StringBuilder ctbNameMaps = new StringBuilder();
            StringBuilder kmbNameMaps = new StringBuilder();
            HashMap kmb2ctbRouteId = new HashMap();
            int lineNo = 1;
            // For each target route, the source route with the most stops is kept. On a tie the
            // first one reached in HashMap order wins, and that order is unspecified.
            for (String ctbStopKey : (Set<String>) stopMap.keySet()) {
                String ctbRouteId = ctbStopKey.split("@")[0];
                String ctbStopId = ctbStopKey.split("@")[1];
                String kmbRoute = (String) stopMap.get(ctbStopKey);
                String kmbRouteId = kmbRoute.split("@")[0];
                String kmbStopId = kmbRoute.split("@")[1];
                String mappedCtbRouteId = (String) kmb2ctbRouteId.get(kmbRouteId);
                ArrayList stopList1 = ReadStopInfo.getStopInfoByRouteId(ctbRouteId);
                if (mappedCtbRouteId != null) {
                    ArrayList stopList2 = ReadStopInfo.getStopInfoByRouteId(mappedCtbRouteId);
                    if (stopList1.size() > stopList2.size()) {
                        kmb2ctbRouteId.put(kmbRouteId, ctbRouteId);
                    }
                } else {
                    kmb2ctbRouteId.put(kmbRouteId, ctbRouteId);
                }
                StopInfo ctbStopInfo = findStopInfo(ctbRouteId, ctbStopId, -1);
                RouteInfo ctbRouteInfo2 = ReadBusInfoDB.getRouteInfo(ctbStopInfo.routeId);
                RouteInfo kmbRouteInfo = ReadBusInfoDB.getRouteInfo(kmbRouteId);
                int kmbStopSeq = ctbStopInfo.sequenceNo;
                if (ctbRouteInfo2.routeId.equals("hkb8774")) {
                    kmbStopSeq = -1;
                }
                StopInfo kmbStopInfo = findStopInfo(kmbRouteId, kmbStopId, kmbStopSeq);
                String kmbLine;
                if (kmbStopInfo == null) {
                    // The two namemap files are aligned by lineNo, so line N in one corresponds to
                    // line N in the other. They are written relative to the working directory, not
                    // outputDir.
                    ctbNameMaps.append(lineNo + ":" + getStopDisplayName(ctbStopInfo) + "\n");
                    kmbLine = lineNo + ":NoFound KMB with seq " + ctbStopInfo.sequenceNo + "of routename/stopid: " + kmbRouteInfo.name + "/" + kmbStopId + "\n";
                } else {
                    String ctbSeqSeq;
                    String kmbSeqSeq;
                    if (Math.abs(ctbStopInfo.sequenceNo - kmbStopSeq) >= 4 && !ctbRouteId.equals("hkb8774")) {
                        ctbSeqSeq = ctbStopInfo.sequenceNo + ":" + ctbStopInfo.routeId + ":" + ctbRouteInfo2.name;
                        kmbSeqSeq = kmbStopInfo.sequenceNo + ":" + kmbStopInfo.routeId + ":" + kmbRouteInfo.name;
                    } else {
                        ctbSeqSeq = "0";
                        kmbSeqSeq = "0";
                    }
                    ctbNameMaps.append(lineNo + ":" + getStopDisplayName(ctbStopInfo) + ":" + ctbSeqSeq + "\n");
                    kmbLine = lineNo + ":" + getStopDisplayName(kmbStopInfo) + ":" + kmbSeqSeq + "\n";
                }
                kmbNameMaps.append(kmbLine);
                lineNo++;
            }
            String routeIdSizeInfo = "HasCTBKMB KMB RouteId Size: " + ctbKmbRouteIds.size();
            System.out.println(routeIdSizeInfo);
            sbrInfo.append(routeIdSizeInfo + "\n");
            int notProcessedCount = 1;
            for (String ctbKmbRouteId : (Set<String>) ctbKmbRouteIds) {
                if (!ctbKmbRouteCodes.contains(ctbKmbRouteId)) {
                    String notProcessed = "Not processed KMB RouteId: " + notProcessedCount + " " + ctbKmbRouteId;
                    System.out.println(notProcessed);
                    sbrInfo.append(notProcessed + "\n");
                    notProcessedCount++;
                }
            }
            String routeMapSizeInfo = "KMB2CTBRouteMapSize: " + kmb2ctbRouteId.size();
            System.out.println(routeMapSizeInfo);
            sbrInfo.append(routeMapSizeInfo + "\n");
            FileUtil.writeFile("namemap_ctb.txt", ctbNameMaps.toString());
            FileUtil.writeFile("namemap_kmb.txt", kmbNameMaps.toString());
            String notFoundRouteNameInfo = "NotFoundRouteName: " + notFoundRouteNames.size();
            sbrInfo.append(notFoundRouteNameInfo + "\n");
            System.out.println(notFoundRouteNameInfo);
            String notFoundRouteInfo = "NotFoundRoute: " + notFoundStopKeys.size() + "/" + totalStopCount;
            sbrInfo.append(notFoundRouteInfo + "\n");
            System.out.println(notFoundRouteInfo);
            String notFoundStopIdInfo = "NotFoundRouteStopId: " + notFoundStopLocationKeys.size();
            sbrInfo.append(notFoundStopIdInfo + "\n");
            System.out.println(notFoundStopIdInfo);
            ArrayList allCtbKmbCodes = new ArrayList();
            // A copy is iterated so that removing from noMatchCtbRouteNames does not disturb the
            // loop. A name stays unmatched only if no route with that name matched.
            allCtbKmbCodes.addAll(noMatchCtbRouteNames);
            for (String code : (ArrayList<String>) allCtbKmbCodes) {
                if (matchedRouteNames.contains(code)) {
                    noMatchCtbRouteNames.remove(code);
                }
            }
            String codeMappingInfo = "CodeMappingSize:" + stopMap.size();
            sbrInfo.append(codeMappingInfo + "\n");
            System.out.println(codeMappingInfo);
            System.out.println("Tobe Matched KMB route name:" + ctbKmbRouteNames.size());
            String matchedInfo = "Matched KMB route name:" + matchedRouteNames.size();
            System.out.println(matchedInfo);
            sbrInfo.append(matchedInfo + "\n");
            String noMatchedInfo = "No Matched KMB route name:" + noMatchCtbRouteNames.size() + " " + noMatchCtbRouteNames.toString();
            System.out.println(noMatchedInfo);
            sbrInfo.append(noMatchedInfo + "\n");
            String completeInfo = "Process complete:" + processCount + "/" + this.companyIds.size() + "(Total Ctb+KMB routeIds)";
            sbrInfo.append(completeInfo);
            System.out.println(completeInfo);
            FileUtil.writeFile(outputDir + "/ctb2kmbresult", sbrInfo.toString());
            StringBuilder sb1 = new StringBuilder();
            System.out.println("Writing ctb2kmb stopid mapping to idmap");
            ArrayList newList = new ArrayList();
            HashMap ctb2kmbRouteId = new HashMap();
            for (String ctbStopKey : (Set<String>) stopMap.keySet()) {
                String kmbStopKey = (String) stopMap.get(ctbStopKey);
                // Each line has the form "kmb<route>@<stop>,<route>@<stop>".
                newList.add("kmb" + ctbStopKey + "," + kmbStopKey);
                // If a route maps into several targets, the last one reached in HashMap order is
                // kept.
                ctb2kmbRouteId.put(ctbStopKey.split("@")[0], kmbStopKey.split("@")[0]);
            }
            Collections.sort(newList, new CodeMappingComparator(this));
            for (String block : (ArrayList<String>) newList) {
                // Newlines go only between entries, so the block has no trailing newline.
                if (!sb1.toString().isEmpty()) {
                    sb1.append("\n");
                }
                sb1.append(block);
            }
            String k2c = buildCodeMappingText(kmb2ctbRouteId, "k2c");
            if (!k2c.isEmpty()) {
                if (!sb1.toString().isEmpty()) {
                    sb1.append("\n");
                }
                sb1.append(k2c);
            }
            String c2k = buildCodeMappingText(ctb2kmbRouteId, "c2k");
            if (!c2k.isEmpty()) {
                if (!sb1.toString().isEmpty()) {
                    sb1.append("\n");
                }
                sb1.append(c2k);
            }
            // Existing idmap lines are kept and sorted, then the new block is appended after them
            // without being merged into that order, and the whole file is rewritten.
            if (!sb1.toString().isEmpty()) {
                String[] lines = FileUtil.readLine(outputDir + "/idmap");
                ArrayList<String> aList_idmap = new ArrayList<>(Arrays.asList(lines));
                Collections.sort(aList_idmap, new IdMapLineComparator(this));
                String existingLines = "";
                for (String l : aList_idmap) {
                    if (!existingLines.isEmpty()) {
                        existingLines = existingLines + "\n";
                    }
                    existingLines = existingLines + l;
                }
                String resultBlock = !sb1.toString().isEmpty() ? existingLines + "\n" + sb1.toString() : existingLines;
                FileUtil.writeFile(outputDir + "/idmap", resultBlock);
            }
        } catch (Exception exc) {
            // any failure ends the build and is passed on to the caller
            throw new RuntimeException(exc);
        }
    }

    /**
     * Builds one "prefix+key,value" line per map entry, sorted and joined by newlines. An empty
     * map gives an empty string, which the callers then skip.
     */
    public String buildCodeMappingText(HashMap map, String prefix) {
        ArrayList list = new ArrayList();
        for (String key : (Set<String>) map.keySet()) {
            list.add(prefix + key + "," + map.get(key));
        }
        Collections.sort(list, new CodeMappingComparator(this));
        StringBuilder sb = new StringBuilder();
        for (String line : (ArrayList<String>) list) {
            if (!sb.toString().isEmpty()) {
                sb.append("\n");
            }
            sb.append(line);
        }
        return sb.toString();
    }
}
