// Stands in for the host platform: gives the default text, with %1..%n and %s filled.
package kd.bos.dataentity.resource;

public final class ResManager {

    private ResManager() {
    }

    /**
     * resId and project are ignored here; the platform uses them to look up the text in the user's
     * language.
     */
    public static String loadKDString(String text, String resId, String project, Object... args) {
        return format(text, args);
    }

    public static String loadResFormat(String text, String resId, String project, Object... args) {
        return format(text, args);
    }

    public static String getLocaleString(String text, String resId, String project) {
        return text;
    }

    static String format(String text, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        String result = text;
        for (int i = args.length; i >= 1; i--) {
            result = result.replace("%" + i + "$s", String.valueOf(args[i - 1])).replace("%" + i, String.valueOf(args[i - 1]));
        }
        int next = 0;
        StringBuilder sb = new StringBuilder();
        int at;
        while ((at = result.indexOf("%s")) >= 0 && next < args.length) {
            sb.append(result, 0, at).append(args[next++]);
            result = result.substring(at + 2);
        }
        return sb.append(result).toString();
    }
}
