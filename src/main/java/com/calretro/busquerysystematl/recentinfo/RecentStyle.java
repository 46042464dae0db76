package com.calretro.busquerysystematl.recentinfo;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;
import android.widget.TextView;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystematl.Config;
import com.calretro.busquerysystematl.R;

import java.io.File;
import java.io.InputStream;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Style settings are kept in three files under Config.rootPath, with built-in styles loaded from a
 * raw resource. jStyle caches the parsed style and is cleared on every write or delete.
 */
public class RecentStyle
{
    public static String recentLanguageFile = Config.rootPath + "/recentstyle.txt";
    public static String userSelectedStyle = Config.rootPath + "/recentuserselectedstyle.txt";
    public static String hintCount = Config.rootPath + "/recentuserstylehintcount5.txt";
    static public JSONObject jStyle = null;

    /**
     * The static paths are computed once from Config.rootPath, so call this after rootPath
     * changes.
     */
    public static void resetfile()
    {
        recentLanguageFile = Config.rootPath + "/recentstyle.txt";
        userSelectedStyle = Config.rootPath + "/recentuserselectedstyle.txt";
        hintCount = Config.rootPath + "/recentuserstylehintcount5.txt";
    }

    public static void writeHintCount(String strText)
    {
        try {
            FileUtil.writeFile(hintCount, strText);
        }catch (Exception ex)
        {

        }
    }

    /**
     * Returns 0 when the file is missing or does not hold a plain integer.
     */
    public static int readHintCount()
    {
        try
        {
            String strRead = FileUtil.read(hintCount, "UTF-8");
            if(strRead == null)return 0;

            return Integer.parseInt(strRead);
        }catch (Exception ex)
        {

        }

        return 0;
    }

    public static void writeUserSelectedStyle(String data)
    {
        try {
            FileUtil.writeFile(userSelectedStyle, data);

            jStyle = null;

        }catch (Exception ex)
        {

        }
    }

    /**
     * Only the first line counts; returns null when the file is absent or empty.
     */
    public static String readUserSelectedStyle()
    {
        try
        {
            String[] lines = FileUtil.readLine(userSelectedStyle);
            if(lines != null && lines.length>0)
                return lines[0];
        }catch (Exception ex)
        {

        }

        return null;
    }

    public static void clearUserSelectedStyle()
    {
        try
        {
            File file = new File(userSelectedStyle);

            file.delete();

            jStyle = null;
        }catch (Exception ex)
        {

        }
    }

    static public JSONArray defaultStyle = null;

    /**
     * Lines are joined without separators. Any failure, including a missing "defaultstyle"
     * resource, leaves defaultStyle null.
     */
    static public void readDefaultStyle(Context context)
    {
        try
        {
            defaultStyle = null;
            int rawId = context.getResources().getIdentifier("defaultstyle", "raw", context.getPackageName());
            InputStream inputStream = context.getResources().openRawResource(rawId);
            String lines[] = FileUtil.readLine(inputStream);
            if(lines != null)
            {
                StringBuilder data = new StringBuilder();
                for(String str:lines)data.append(str);
                defaultStyle = new JSONArray(data.toString());
            }
        }catch (Exception ex)
        {
            defaultStyle = null;
        }
    }

    /**
     * Returns the first entry with exactly that name and skips entries without "name". Returns
     * null when nothing matches or defaultStyle is null.
     */
    static public JSONObject useDefaultStyle(String name)
    {
        try
        {
            for(int i=0;i<defaultStyle.length();i++)
            {
                JSONObject jo = defaultStyle.getJSONObject(i);
                if(jo.has("name") == false)continue;

                String strName = jo.getString("name");
                if(strName.equals(name))return jo;
            }
        }catch (Exception ex)
        {

        }

        return null;
    }

    static public JSONObject readRecentLanguage()
    {
        return readRecentLanguage(false);
    }

    /**
     * Precedence is as follows. A user-selected built-in style wins unless bReadFileOnly is set.
     * Next comes the file's style, swapped for the built-in entry of the same name when one
     * exists. Returns null when the file is missing or anything fails.
     */
    static public JSONObject readRecentLanguage(boolean bReadFileOnly)
    {
        try
        {
            String strStyle = FileUtil.read(recentLanguageFile, "UTF-8");
            if(strStyle != null)
            {
                // This must run before the name lookups below so they see the patched built-in
                // styles.
                strStyle = updateDefaultStyleAndNewStyle(strStyle);
            }

            if(bReadFileOnly == false) {
                String usFile = readUserSelectedStyle();
                if (usFile != null) {
                    JSONObject jUserStyle = useDefaultStyle(usFile);
                    if (jUserStyle != null)
                        return jUserStyle;
                }
            }

            if(strStyle != null) {

                // This local shadows the static cache; only readValue sets the cache.
                JSONObject jStyle = new JSONObject(strStyle);
                if(jStyle.has("name") && defaultStyle != null)//對於在這個名字的設定，使用內建檔案
                {
                    String strName = jStyle.getString("name");
                    JSONObject jDefaultStyle = useDefaultStyle(strName);
                    if(jDefaultStyle != null)
                        return jDefaultStyle;
                }
                return jStyle;
            }else
                return null;
        }catch(Exception ex)
        {
            return null;
        }
    }

    /**
     * Every value is stored as its string form, so numbers and nested objects become strings.
     * Existing keys are overwritten, including "name" and "update" themselves.
     */
    static public void updateJson(JSONObject jo,JSONObject joNewUpdate)
    {
        try
        {
            Iterator keys = joNewUpdate.keys();
            while(keys.hasNext())
            {
                String key = (String)keys.next();
                String strValue = joNewUpdate.get(key).toString();
                jo.put(key, strValue);
            }
        }catch (Exception ex)
        {

        }
    }

    /**
     * The recent file holds a JSON array. Entries with "update" or "replace" patch the built-in
     * style of the same name in defaultStyle in place. "replace" wins if both keys are present,
     * and entries naming no built-in style are ignored. Any other entry is the user's own style;
     * the last one wins, and "{}" is used if there is none. Returns null on bad JSON, on a patch
     * entry without "name", or when defaultStyle is null and a patch entry is present.
     */
    static public String updateDefaultStyleAndNewStyle(String recentStyle)
    {
        try
        {
            JSONArray jStyles = new JSONArray(recentStyle);
            String strUserStyle = "{}";

            for(int i=0;i<jStyles.length();i++)
            {
                JSONObject jUserStyle = jStyles.getJSONObject(i);
                if(jUserStyle.has("update") == false && jUserStyle.has("replace") == false)
                {
                    strUserStyle = jUserStyle.toString();
                    continue;
                }

                String strName = jUserStyle.getString("name");
                for(int j=0;j<defaultStyle.length();j++)
                {
                    JSONObject jo = defaultStyle.getJSONObject(j);
                    String strDefaultStyleName = jo.getString("name");
                    if(strDefaultStyleName.equals(strName))
                    {
                        if(jUserStyle.has("replace")) {
                            defaultStyle.put(j, jUserStyle);
                        }
                        else if(jUserStyle.has("update"))
                        {
                            updateJson(jo,jUserStyle);
                        }
                        break;
                    }
                }
            }

            return strUserStyle;
        }catch (Exception ex)
        {

        }

        return null;
    }

    static public void writeRecentLanguage(String strJsonContent)
    {
        try
        {
            // The stored text encodes '!' as a double quote and ';' as a line break, so every '!'
            // and ';' in the input is converted.
            strJsonContent = strJsonContent.replace("!","\"");
            strJsonContent = strJsonContent.replace(";","\n");

            FileUtil.writeFile(recentLanguageFile, strJsonContent);

            jStyle = null;
        }catch (Exception ex)
        {

        }
    }

    /**
     * defaultStyle is left as is, so patches already applied stay until readDefaultStyle runs
     * again.
     */
    static public void deleteSettingFile()
    {
        try
        {
            File file = new File(recentLanguageFile);
            if(file.exists()) {
                file.delete();
            }

            file = new File(userSelectedStyle);
            if(file.exists()) {
                file.delete();
            }

            file = new File(hintCount);
            if(file.exists()) {
                file.delete();
            }

            jStyle = null;
        }catch (Exception ex)
        {

        }
    }

    /**
     * Loads the style once and caches it. Writers clear jStyle so the next call reloads, and a
     * null load is retried on every call.
     */
    static public String readValue(String key,String strDefault)
    {
        try
        {
            if(jStyle == null)
                jStyle = readRecentLanguage();
            if(jStyle != null) {
                if (jStyle.has(key)) {
                    String strValue = jStyle.getString(key);
                    if(strValue.equals("-") || strValue.equals("#"))//沒用到的設定值
                        return strDefault;
                    else
                        return jStyle.getString(key);
                }
            }
        }catch (Exception ex)
        {

        }

        return strDefault;
    }

    /**
     * Falls back to strDefault when the stored value is not a valid color, and to white when
     * strDefault fails too. For example, value "abc" with default "#000000" gives black.
     */
    static public Integer readColor(String key,String strDefault)
    {
        try {
            String def = readValue(key, strDefault);
            Integer color = null;

            try {
                if (def != null)
                    color = Color.parseColor(def);
            } catch (Exception ex) {
            }

            if (color == null)
                return Color.parseColor(strDefault);
            else
                return color;
        }catch (Exception ex)
        {
            return Color.parseColor("#ffffff");
        }
    }

    /**
     * Needs both colors configured. The drawable itself is not applied here. Because mutate() is
     * not called, the new colors go into the state shared by every drawable loaded from this
     * resource.
     */
    static public boolean setupGradientColor(Context context)
    {
        try
        {
            String startColor = readValue("routestopbuttonstartcolor", null);
            String endColor = readValue("routestopbuttonendcolor", null);
            if(startColor == null || endColor == null)
                return false;

            GradientDrawable drawable = (GradientDrawable)context.getResources().getDrawable(R.drawable.roundcornerroutestopgoback);

            int[] colors = {Color.parseColor(startColor),Color.parseColor(endColor)};

            drawable.setColors(colors);
            drawable.setStroke(1,Color.parseColor(endColor));

            return true;
        } catch (Exception ex) {

        }
        return false;
    }

    /**
     * Leaves the buttons untouched when either color is missing or not parseable.
     */
    static public void updateBlueButtonBackground(Context context,Button[] btn)
    {
        try {
            if (setupGradientColor(context)) {
                for (Button b : btn) {
                    b.setBackground(context.getResources().getDrawable(R.drawable.selectorroutestopgoback));
                }
            }
        }catch (Exception ex)
        {

        }
    }

    static public void updateBlueButtonBackground(Context context,TextView[] textView)
    {
        try {
            if (setupGradientColor(context)) {
                for (TextView b : textView) {
                    b.setBackground(context.getResources().getDrawable(R.drawable.selectorroutestopgoback));
                }
            }
        }catch (Exception ex)
        {

        }
    }


}
