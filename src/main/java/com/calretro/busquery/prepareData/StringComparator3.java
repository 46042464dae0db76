package com.calretro.busquery.prepareData;

import java.util.Comparator;

class StringComparator3 implements Comparator {
    final WdcDownloader owner;

    StringComparator3(WdcDownloader downloader) {
        owner = downloader;
    }

    public int compareStrings(String paramString1, String paramString2) {
        return paramString1.compareTo(paramString2);
    }

    @Override
    public int compare(Object o, Object o1) {
        // Both arguments must be Strings or the cast throws ClassCastException; a null throws
        // NullPointerException.
        return compareStrings((String) o, (String) o1);
    }
}
