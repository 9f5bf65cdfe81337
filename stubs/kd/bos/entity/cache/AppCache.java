// Stand-in for the platform's application cache: values kept per region (a page id) for the life of the process.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache {
    private static final Map<String, IAppCache> REGIONS = new ConcurrentHashMap<>();

    public static IAppCache get(String region) {
        return REGIONS.computeIfAbsent(region, k -> new IAppCache());
    }

    /** One region's values. */
    public static class IAppCache {
        private final Map<String, Object> values = new ConcurrentHashMap<>();

        public void put(String key, Object value) {
            values.put(key, value);
        }

        public <T> T get(String key, Class<T> type) {
            return type.cast(values.get(key));
        }

        public void remove(String key) {
            values.remove(key);
        }

        public void clear() {
            values.clear();
        }
    }
}
