// Stand-in for the platform's temporary file cache: files kept in memory under a download URL
// ("tempfile/download.do?configKey=...&id=..."); a URL is read by its id, other parameters ignored.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TempFileCache {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** Keeps the bytes and returns the URL they are downloaded by; the timeout (seconds) is not enforced. */
    public String saveAsUrl(String name, byte[] data, int timeout) {
        String id = "tempfile-" + UUID.randomUUID();
        files.put(id, data.clone());
        return "tempfile/download.do?configKey=redis.serversession&id=" + id;
    }

    public InputStream getInputStream(String url) {
        byte[] data = files.get(idOf(url));
        if (data == null) {
            throw new IllegalArgumentException("No temporary file at " + url);
        }
        return new ByteArrayInputStream(data);
    }

    private static String idOf(String url) {
        int q = url.indexOf('?');
        for (String param : url.substring(q + 1).split("&")) {
            if (param.startsWith("id=")) {
                return param.substring(3);
            }
        }
        return url;
    }
}
