package net.syrolix.common;

public class StringUtil {

    /**
     * Escapes the characters that are special in HTML and XML text and attributes. Null stays
     * null, so callers can still tell a missing request parameter apart.
     */
    public static String htmlEscape(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '&' -> escaped.append("&amp;");
                case '<' -> escaped.append("&lt;");
                case '>' -> escaped.append("&gt;");
                case '"' -> escaped.append("&quot;");
                case '\'' -> escaped.append("&#39;");
                default -> escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /** Gives back the text that htmlEscape was given; null stays null. */
    public static String htmlUnescape(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&amp;", "&");
    }
}
