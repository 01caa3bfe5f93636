/* Stand-in for the ERP platform (kd.bos): localised texts; the stand-in host has one language, the given text. */
package kd.bos.dataentity.resource;

public final class ResManager {

    private ResManager() {
    }

    /** The text untouched without args; otherwise {0}, {1}... replaced by the args (plain replace). */
    public static String loadKDString(String text, String key, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        String result = text;
        for (int i = 0; i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return result;
    }
}
