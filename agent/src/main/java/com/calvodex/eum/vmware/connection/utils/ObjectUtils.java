package com.calvodex.eum.vmware.connection.utils;

import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;

/**
 * Reads the properties that a property collector returned for one managed object.
 */
public class ObjectUtils {

    /**
     * The value of the property whose path is propPath, or null when it was not returned.
     */
    public static Object getPropertyObject(ObjectContent objectContent, String propPath) {
        for (DynamicProperty property : objectContent.getPropSet()) {
            if (propPath.equals(property.getName())) {
                return property.getVal();
            }
        }
        return null;
    }

    public static String getPropertyValue(ObjectContent objectContent, String propPath) {
        Object value = getPropertyObject(objectContent, propPath);
        return value == null ? null : value.toString();
    }

    public static ManagedObjectReference createMoRef(String type, String value) {
        ManagedObjectReference mor = new ManagedObjectReference();
        mor.setType(type);
        mor.setValue(value);
        return mor;
    }
}
