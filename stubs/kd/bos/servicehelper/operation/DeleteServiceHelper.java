// kd.bos 平台的替身：从内存中的表删除符合条件的数据。
package kd.bos.servicehelper.operation;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DeleteServiceHelper {
    public static void delete(String entity, QFilter[] filters) {
        Map<String, DynamicObject> table = BusinessDataServiceHelper.table(entity);
        for (DynamicObject obj : BusinessDataServiceHelper.load(entity, "id", filters)) {
            table.remove(obj.getString("id"));
        }
    }
}
