// Stands in for the vendor's messaging-service client library (com.adventnet.wms.common): turns the
// JSON text of a messaging-service reply into Java collections (objects become Hashtable, arrays
// ArrayList).
package com.adventnet.wms.common;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpDataWraper {

    /**
     * Text that is not a JSON object or array is returned as it is. JSON null values are left
     * out of a Hashtable (it takes no nulls) and kept as null in an ArrayList.
     */
    public static Object getObject(String data) {
        String text = data.trim();
        if (text.startsWith("{")) {
            return toJava(new JSONObject(text));
        }
        if (text.startsWith("[")) {
            return toJava(new JSONArray(text));
        }
        return data;
    }

    private static Object toJava(Object value) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Hashtable table = new Hashtable();
            for (Iterator<String> keys = object.keys(); keys.hasNext();) {
                String key = keys.next();
                Object converted = toJava(object.get(key));
                if (converted != null) {
                    table.put(key, converted);
                }
            }
            return table;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayList list = new ArrayList();
            for (int i = 0; i < array.length(); i++) {
                list.add(toJava(array.get(i)));
            }
            return list;
        }
        return JSONObject.NULL.equals(value) ? null : value;
    }
}
