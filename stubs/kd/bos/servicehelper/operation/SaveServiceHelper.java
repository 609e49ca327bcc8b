// kd.bos 平台的替身：保存到内存中的表。
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SaveServiceHelper {
    public static void save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            BusinessDataServiceHelper.table(obj.getDynamicObjectType().getName()).put(obj.getString("id"), obj);
        }
    }

    public static void update(DynamicObject[] objects) {
        save(objects);
    }
}
