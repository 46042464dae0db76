package com.calretro.busquerysystematl;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.util.FileUtil;

import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;

/**
 * 存低底盤公車和公車公司資訊
 *
 */
public class LowFloorBus {
    /**
     * Holds process-wide static caches that nothing here clears. Reading the low-floor file again
     * adds to the existing set.
     */
    private static HashSet<String> lowFloorBus = new HashSet<>();
    /**
     * operatorName：營運商資訊。鍵：城市代碼加營運商代碼
     */
    private static HashMap<String, OperatorInfo> operatorName = new HashMap<>();
    /**
     * operatorInfo：營運商資訊。鍵：RouteId@語系
     */
    public static HashMap<String, String> operatorInfo = new HashMap<>();

    public static void readLowFloorBus(InputStream is) {
        String[] listLowFloorBus = FileUtil.readLine(is);
        if (listLowFloorBus == null)
            return;
        for (String s : listLowFloorBus)
            lowFloorBus.add(s);
    }

    public static boolean isLowFloorBus(String routeId) {
        return lowFloorBus.contains(routeId);
    }

    /**
     * Each line has the form key|name^englishName^email^tel^url. Lines with fewer parts are
     * skipped, and a later line with the same key replaces the earlier one. Any exception stops
     * parsing but keeps the entries already stored.
     */
    public static void readOperatorName(InputStream is, String locale) {
        try {
            String[] data = FileUtil.readLine(is);
            if (data == null)
                return;
            for (int i = 0; i < data.length; i++) {
                String[] entry = data[i].split("\\|");// 鍵和營運商資訊
                if (entry.length < 2)
                    continue;
                String[] info = entry[1].split("\\^");// 營運商資訊
                if (info.length < 5)
                    continue;
                String name = info[0];
                if (locale != null && locale.toLowerCase().contains("en"))// 要英文名稱
                    name = info[1];
                String email = info[2];
                String tel = info[3];
                String url = info[4];
                operatorName.put(entry[0], new OperatorInfo(name, email, tel, url));
            }
        } catch (Exception e) {
        }
    }

    /**
     * 得到某一路線的營運商名字
     *
     * @param routeId RouteId
     * @return routeId對應的營運商名字
     */
    public static String getOperatorName(String routeId) {
        try {
            RouteInfo temp = ReadBusInfoDB.getRouteInfo(routeId);
            if (temp == null || temp.companyName == null
                    || temp.companyName.isEmpty())
                return null;
            // The lookup key is the first three characters of the routeId plus each '&'-separated
            // company code. For example, "TPE123" with "A&B" looks up "TPEA" and "TPEB". A routeId
            // shorter than 3 characters throws and yields null.
            String city = routeId.substring(0, 3);
            String[] operator = temp.companyName.split("&");
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < operator.length; i++) {
                OperatorInfo info = operatorName.get(city + operator[i]);
                if (info == null || (info.name == null) || (info.name.isEmpty()))
                    continue;
                if(!sb.toString().isEmpty())
                    sb.append(",");
                sb.append(info.name);
            }
            // Returns "" when no operator matches, and null when the route is unknown.
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 得到某一路線的營運商資訊
     *
     * @param routeId RouteId
     * @return routeId對應的營運商資訊
     */
    public static String getOperatorInfo(String routeId, String locale) {
        try {
            // Unknown routes are cached as "", so only the first call for them returns null and
            // later calls return "".
            String result = operatorInfo.get(routeId + "@" + locale);
            if(result != null)
                return result;
            RouteInfo temp = ReadBusInfoDB.getRouteInfo(routeId);
            if (temp == null || temp.companyName == null
                    || temp.companyName.isEmpty()) {
                operatorInfo.put(routeId + "@" + locale, "");
                return null;
            }
            String city = routeId.substring(0, 3);
            String[] operator = temp.companyName.split("&");
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < operator.length; i++) {
                OperatorInfo info = operatorName.get(city + operator[i]);
                if (info == null || (info.name == null) || (info.name.isEmpty()))
                    continue;
                // Blocks are joined by "&&". Each block is HTML followed by ^url^name, so readers
                // split on "&&" and then on "^".
                if(!sb.toString().isEmpty())
                    sb.append("&&");
                sb.append("<b>" + info.name + "</b><br>");
                sb.append(Translation.translation(locale, "電話: ", "Tel: ") + info.phone + "<br>");
                sb.append(Translation.translation(locale, "Email: ", "Email: ") + info.email + "<br>");
                sb.append(Translation.translation(locale, "網站: ", "Url: ") + info.url);
                sb.append("^" + info.url);
                sb.append("^" + info.name);
            }
            result = sb.toString();
            operatorInfo.put(routeId + "@" + locale, result);
            return result;
        } catch (Exception e) {
            operatorInfo.put(routeId + "@" + locale, "");
            return null;
        }
    }

    public static class OperatorInfo {
        public String name;
        public String phone;
        public String email;
        public String url;

        /**
         * The argument order is name, email, phone, url, which differs from the field order.
         */
        public OperatorInfo(String name, String email, String phone, String url) {
            this.name = name;
            this.phone = phone;
            this.email = email;
            this.url = url;
        }
    }

    /**
     * Records are separated by "@@" and have the form key^name^email^phone^url. An existing
     * operator is updated in place. Strings already cached in operatorInfo keep their earlier
     * values.
     */
    public static void setOperatorInfo(String query) {
        try {
            String[] data = query.split("@@");
            for (int i = 0; i < data.length; i++) {// 鍵^營運商名字^email^電話^url
                String[] entry = data[i].split("\\^");
                // Extra fields beyond the fifth are ignored.
                if (entry.length < 5)
                    continue;
                OperatorInfo operator = operatorName.get(entry[0]);
                if (operator == null) {
                    operator = new LowFloorBus.OperatorInfo(entry[1], entry[2],
                            entry[3], entry[4]);
                    operatorName.put(entry[0], operator);
                } else {
                    operator.name = entry[1];
                    operator.email = entry[2];
                    operator.phone = entry[3];
                    operator.url = entry[4];
                }
            }
        } catch (Exception e) {
        }
    }
}
