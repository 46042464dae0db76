// Stand-in for org.json.XML (JSON-java), written over Android's org.json, which has none: toJSONObject(String)
// maps XML as JSON-java's does (elements and attributes become keys, repeated elements a JSONArray, text the value
// or its "content" key, numbers and booleans turned into values).
package org.json;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Only toJSONObject(String) is here. JSON-java's XML also has toJSONObject overloads that take
 * keepStrings or a parser configuration, and toString methods that write JSON back out as XML.
 * None of these exist in this stub.
 */
public class XML {
    private static final Character GT = '>';
    private static final Character SLASH = '/';
    private static final Character EQ = '=';
    private static final Character BANG = '!';
    private static final Character QUEST = '?';
    private static final Character LT = '<';

    private final String mSource;
    private int mPos;

    private XML(String source) {
        mSource = source;
    }

    public static JSONObject toJSONObject(String string) throws JSONException {
        JSONObject jo = new JSONObject();
        XML x = new XML(string);
        while (x.skipPast("<") && x.more())
            x.parse(jo, null);
        return jo;
    }

    // returns true when the close tag of `name` was read
    private boolean parse(JSONObject context, String name) throws JSONException {
        Object token = nextToken();
        if (BANG.equals(token)) {
            char c = next();
            if (c == '-') {
                if (next() == '-') {
                    skipPast("-->");
                    return false;
                }
                mPos--;
            } else if (c == '[') {
                if ("CDATA".equals(nextToken()) && next() == '[') {
                    int end = mSource.indexOf("]]>", mPos);
                    if (end < 0)
                        throw new JSONException("Unclosed CDATA");
                    String cdata = mSource.substring(mPos, end);
                    mPos = end + 3;
                    if (cdata.length() > 0)
                        context.accumulate("content", cdata);
                    return false;
                }
                throw new JSONException("Expected 'CDATA['");
            }
            // <!DOCTYPE ...> and the like, up to the matching '>'
            int depth = 1;
            while (depth > 0) {
                c = next();
                if (c == 0)
                    throw new JSONException("Missing '>' after '<!'");
                if (c == '"' || c == '\'') {
                    char q = c;
                    do {
                        c = next();
                    } while (c != q && c != 0);
                } else if (c == '<') {
                    depth++;
                } else if (c == '>') {
                    depth--;
                }
            }
            return false;
        }
        if (QUEST.equals(token)) {
            skipPast("?>");
            return false;
        }
        if (SLASH.equals(token)) {
            token = nextToken();
            if (name == null)
                throw new JSONException("Mismatched close tag " + token);
            if (!token.equals(name))
                throw new JSONException("Mismatched " + name + " and " + token);
            if (!GT.equals(nextToken()))
                throw new JSONException("Misshaped close tag");
            return true;
        }
        if (token instanceof Character)
            throw new JSONException("Misshaped tag");

        String tagName = (String) token;
        JSONObject jsonObject = new JSONObject();
        token = null;
        for (;;) {
            if (token == null)
                token = nextToken();
            if (token instanceof String) {
                String attribute = (String) token;
                token = nextToken();
                if (EQ.equals(token)) {
                    token = nextToken();
                    if (!(token instanceof String))
                        throw new JSONException("Missing value");
                    jsonObject.accumulate(attribute, stringToValue((String) token));
                    token = null;
                } else {
                    jsonObject.accumulate(attribute, "");
                }
            } else if (SLASH.equals(token)) {
                // empty element <.../>
                if (!GT.equals(nextToken()))
                    throw new JSONException("Misshaped tag");
                context.accumulate(tagName, jsonObject.length() > 0 ? jsonObject : "");
                return false;
            } else if (GT.equals(token)) {
                // content up to </tagName>
                for (;;) {
                    token = nextContent();
                    if (token == null)
                        throw new JSONException("Unclosed tag " + tagName);
                    if (token instanceof String) {
                        String text = (String) token;
                        if (text.length() > 0)
                            jsonObject.accumulate("content", stringToValue(text));
                    } else if (parse(jsonObject, tagName)) {
                        if (jsonObject.length() == 0)
                            context.accumulate(tagName, "");
                        else if (jsonObject.length() == 1 && jsonObject.opt("content") != null)
                            context.accumulate(tagName, jsonObject.opt("content"));
                        else
                            context.accumulate(tagName, jsonObject);
                        return false;
                    }
                }
            } else {
                throw new JSONException("Misshaped tag");
            }
        }
    }

    // "true"/"false"/"null" and numbers become values, as JSON-java's XML.stringToValue; all else stays a string
    private static Object stringToValue(String string) {
        if (string.isEmpty())
            return string;
        if ("true".equalsIgnoreCase(string))
            return Boolean.TRUE;
        if ("false".equalsIgnoreCase(string))
            return Boolean.FALSE;
        if ("null".equalsIgnoreCase(string))
            return JSONObject.NULL;
        char initial = string.charAt(0);
        if ((initial >= '0' && initial <= '9') || initial == '-') {
            try {
                return stringToNumber(string);
            } catch (NumberFormatException e) {
            }
        }
        return string;
    }

    private static Number stringToNumber(String val) {
        char initial = val.charAt(0);
        if (val.indexOf('.') > -1 || val.indexOf('e') > -1 || val.indexOf('E') > -1 || "-0".equals(val)) {
            try {
                BigDecimal bd = new BigDecimal(val);
                if (initial == '-' && BigDecimal.ZERO.compareTo(bd) == 0)
                    return -0.0;
                return bd;
            } catch (NumberFormatException e) {
                Double d = Double.valueOf(val);
                if (d.isNaN() || d.isInfinite())
                    throw new NumberFormatException(val);
                return d;
            }
        }
        // leading zeros (00, 01, -01) keep the text a string
        if (initial == '0' && val.length() > 1 && Character.isDigit(val.charAt(1)))
            throw new NumberFormatException(val);
        if (initial == '-' && val.length() > 2 && val.charAt(1) == '0' && Character.isDigit(val.charAt(2)))
            throw new NumberFormatException(val);
        BigInteger bi = new BigInteger(val);
        if (bi.bitLength() <= 31)
            return bi.intValue();
        if (bi.bitLength() <= 63)
            return bi.longValue();
        return bi;
    }

    private char next() {
        char c = mPos < mSource.length() ? mSource.charAt(mPos) : 0;
        mPos++;
        return c;
    }

    private boolean more() {
        return mPos < mSource.length();
    }

    private boolean skipPast(String to) {
        int i = mSource.indexOf(to, mPos);
        if (i < 0) {
            mPos = mSource.length();
            return false;
        }
        mPos = i + to.length();
        return true;
    }

    // inside a tag: a name or quoted value (String), or one of > / = ! ? (Character)
    private Object nextToken() throws JSONException {
        char c;
        do {
            c = next();
        } while (Character.isWhitespace(c));
        switch (c) {
            case 0:
                throw new JSONException("Misshaped element");
            case '<':
                throw new JSONException("Misplaced '<'");
            case '>':
            case '/':
            case '=':
            case '!':
            case '?':
                return c;
            case '"':
            case '\'':
                char q = c;
                StringBuilder value = new StringBuilder();
                for (;;) {
                    c = next();
                    if (c == 0)
                        throw new JSONException("Unterminated string");
                    if (c == q)
                        return value.toString();
                    if (c == '&')
                        value.append(nextEntity());
                    else
                        value.append(c);
                }
            default:
                StringBuilder name = new StringBuilder();
                for (;;) {
                    name.append(c);
                    c = next();
                    if (c == 0 || Character.isWhitespace(c))
                        return name.toString();
                    if (">/=!?[]".indexOf(c) >= 0) {
                        mPos--;
                        return name.toString();
                    }
                    if (c == '<' || c == '"' || c == '\'')
                        throw new JSONException("Bad character in a name");
                }
        }
    }

    // between tags: the trimmed text up to the next '<', LT for a '<', or null at the end
    private Object nextContent() throws JSONException {
        char c;
        do {
            c = next();
        } while (Character.isWhitespace(c));
        if (c == 0)
            return null;
        if (c == '<')
            return LT;
        StringBuilder text = new StringBuilder();
        for (;;) {
            if (c == 0)
                return text.toString().trim();
            if (c == '<') {
                mPos--;
                return text.toString().trim();
            }
            if (c == '&')
                text.append(nextEntity());
            else
                text.append(c);
            c = next();
        }
    }

    // after '&': &amp; &lt; &gt; &quot; &apos; and &#..; / &#x..; decoded, other entities kept as written
    private String nextEntity() throws JSONException {
        StringBuilder sb = new StringBuilder();
        for (;;) {
            char c = next();
            if (Character.isLetterOrDigit(c) || c == '#')
                sb.append(Character.toLowerCase(c));
            else if (c == ';')
                break;
            else
                throw new JSONException("Missing ';' in XML entity: &" + sb);
        }
        String entity = sb.toString();
        if (entity.isEmpty())
            return "";
        if (entity.charAt(0) == '#') {
            int cp = entity.charAt(1) == 'x' ? Integer.parseInt(entity.substring(2), 16) : Integer.parseInt(entity.substring(1));
            return new String(new int[] {cp}, 0, 1);
        }
        if (entity.equals("amp"))
            return "&";
        if (entity.equals("lt"))
            return "<";
        if (entity.equals("gt"))
            return ">";
        if (entity.equals("quot"))
            return "\"";
        if (entity.equals("apos"))
            return "'";
        return "&" + entity + ";";
    }
}
