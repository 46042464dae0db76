package com.calretro.busquery.prepareData;

import java.io.File;
import java.io.FilenameFilter;

// the font files that downloadFontFile unpacks (".ttf;.otf")
class FontFileFilter implements FilenameFilter {
    @Override
    public boolean accept(File dir, String name) {
        // Case-sensitive, so names ending in ".TTF" or ".OTF" are not accepted.
        return name.endsWith(".ttf") || name.endsWith(".otf");
    }
}
