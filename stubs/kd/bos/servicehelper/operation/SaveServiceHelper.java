/* Stand-in for the kd.bos host platform: writes records back to the in-memory store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class SaveServiceHelper {
    public static void update(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            Store.current().put(obj);
        }
    }
}
