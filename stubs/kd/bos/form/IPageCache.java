// Stand-in for the platform's page cache: strings kept per page.
package kd.bos.form;

import java.util.Map;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void put(Map<String, String> values);

    void remove(String key);

    Map<String, String> getAll();

    /** A large value (such as serialized data) kept under a key. */
    void putBigObject(String key, String value);

    String getBigObject(String key);
}
