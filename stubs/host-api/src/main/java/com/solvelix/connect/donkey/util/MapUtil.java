// Stand-in for the Solvelix Connect host: maps to and from XML text.
package com.solvelix.connect.donkey.util;

import com.solvelix.connect.model.converters.ObjectXMLSerializer;

import java.util.HashMap;
import java.util.Map;

public class MapUtil {

    private MapUtil() {
    }

    public static String serializeMap(ObjectXMLSerializer serializer, Map<String, Object> map) {
        return serializer.serialize(new HashMap<>(map));
    }

    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> deserializeMap(ObjectXMLSerializer serializer, String xml) {
        if (xml == null || xml.isBlank()) {
            return new HashMap<>();
        }
        return (Map<K, V>) serializer.deserialize(xml);
    }
}
