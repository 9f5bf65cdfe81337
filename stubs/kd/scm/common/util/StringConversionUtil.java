// Stand-in for the SCM common module's string conversions: a comma separated list into its items.
package kd.scm.common.util;

import java.util.ArrayList;

public class StringConversionUtil {
    /** The non-blank, trimmed items of a comma separated string. */
    public static ArrayList<String> conversion(String text) {
        ArrayList<String> items = new ArrayList<>();
        if (text != null) {
            for (String s : text.split(",")) {
                if (!s.trim().isEmpty()) {
                    items.add(s.trim());
                }
            }
        }
        return items;
    }
}
