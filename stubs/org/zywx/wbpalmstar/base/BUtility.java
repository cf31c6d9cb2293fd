/*
 * Stand-in for the AppCan engine's string helper.
 */
package org.zywx.wbpalmstar.base;

public class BUtility {
    /** Makes text safe inside a single-quoted JavaScript string. */
    public static String transcoding(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : String.valueOf(text).toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
