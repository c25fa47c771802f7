// Stand-in for the Solvelix Connect host: turns objects into XML and back (java.beans XML form).
package com.solvelix.connect.model.converters;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class ObjectXMLSerializer {

    private static final ObjectXMLSerializer INSTANCE = new ObjectXMLSerializer();

    public static ObjectXMLSerializer getInstance() {
        return INSTANCE;
    }

    public String serialize(Object object) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (XMLEncoder encoder = new XMLEncoder(out, "UTF-8", true, 0)) {
            encoder.writeObject(object);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    public <T> T deserialize(String xml, Class<T> expectedType) {
        return expectedType.cast(deserialize(xml));
    }

    public Object deserialize(String xml) {
        try (XMLDecoder decoder = new XMLDecoder(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))) {
            return decoder.readObject();
        }
    }
}
