/* Stand-in for the kd.bos host platform: loads the referenced records of objects from the in-memory store. */
package kd.bos.data;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;

public class BusinessDataReader {
    /** Resolves every reference of the objects and of their entry rows (one level deep). */
    public static void loadRefence(Object[] dataEntities, DynamicObjectType type) {
        for (Object entity : dataEntities) {
            DynamicObject obj = (DynamicObject)entity;
            for (String name : new ArrayList<>(obj.values().keySet())) {
                Object value = obj.get(name);
                if (value instanceof DynamicObjectCollection) {
                    loadRefence(((DynamicObjectCollection)value).toArray(), type);
                }
            }
        }
    }
}
