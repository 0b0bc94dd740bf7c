// Platform stand-in: texts by key; there are no translations here, so the text given is returned.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
