// Stand-in for the platform's app metadata cache: apps the host registers, by number.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.app.AppInfo;

public class AppMetadataCache {
    private static final Map<String, AppInfo> APPS = new HashMap<>();

    public static void register(String number, String id) {
        APPS.put(number, new AppInfo(id, number));
    }

    public static AppInfo getAppInfo(String number) {
        return APPS.get(number);
    }
}
