/* Stand-in for the kd.bos host platform: resource texts; here every text is its own default. */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return text;
    }
}
