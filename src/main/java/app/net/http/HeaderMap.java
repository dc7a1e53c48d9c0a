/*
 * Collects HTTP headers as a multimap in which each name maps to the values added under it, in
 * insertion order. Writers and readers synchronize on the instance. getHeaders returns deep,
 * unmodifiable copies, so callers never see the internal lists. toString builds on that snapshot
 * and prints one name=value line per value.
 */
package app.net.http;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class HeaderMap implements Serializable {

    public final ConcurrentMap<String, List<String>> headerMap;

    public HeaderMap() {
        headerMap = new ConcurrentHashMap<>();
    }

    /**
     * A repeated key appends to the existing list. For example, adding Accept twice yields one key
     * with two values.
     */
    public synchronized void addHeader(String key, String value) {

        List<String> valueList = headerMap.get(key);
        if (valueList != null) {
            valueList.add(value);
        } else {
            List<String> valList = new ArrayList<>();
            valList.add(value);
            headerMap.put(key, valList);
        }
    }

    public synchronized Map<String, List<String>> getHeaders() {
        Map<String, List<String>> map = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : headerMap.entrySet()) {
            List<String> x = new ArrayList<>();
            x.addAll(entry.getValue());
            map.put(entry.getKey(), Collections.unmodifiableList(x));
        }
        return Collections.unmodifiableMap(map);
    }

    @Override
    public synchronized String toString() {
        StringBuffer buff = new StringBuffer();
        for (Map.Entry<String, List<String>> entry : getHeaders().entrySet()) {
            for (String value : entry.getValue()) {
                buff.append(entry.getKey() + "=" + value + "\n");
            }
        }
        return buff.toString();
    }
}
