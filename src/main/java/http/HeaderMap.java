/*
 * Wraps a LinkedHashMap, so headers keep insertion order. A null name or value is dropped, and
 * putting a name again replaces its value in its first position.
 */
package http;

import java.util.LinkedHashMap;
import java.util.Map;

/** Request headers in the order they were put. */
public class HeaderMap {
    private final LinkedHashMap<String, String> headers = new LinkedHashMap<>();

    public void put(String name, String value) {
        if (name != null && value != null) {
            headers.put(name, value);
        }
    }

    public Map<String, String> asMap() {
        return headers;
    }

    @Override
    public String toString() {
        return headers.toString();
    }
}
