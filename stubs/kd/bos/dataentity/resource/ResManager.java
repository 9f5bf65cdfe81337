// Stand-in for the platform's resource manager: returns the given text, formatted with {0}-style arguments.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {
    /**
     * resId and project are ignored here, while the platform uses them to find the text in the
     * current language.
     */
    public static String loadKDString(String text, String resId, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        return MessageFormat.format(text.replace("'", "''"), args);
    }
}
