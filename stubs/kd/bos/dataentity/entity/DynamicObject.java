// kd.bos 平台的替身：按实体类型取值、赋值的动态对象，类型中没有的属性抛 ORMDesignException。
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot > 0) {
            // 如 scheme.id：经引用的对象取值
            DynamicObject ref = (DynamicObject) get(name.substring(0, dot));
            return ref == null ? null : ref.get(name.substring(dot + 1));
        }
        checkProperty(name);
        return values.get(name);
    }

    public void set(String name, Object value) {
        checkProperty(name);
        values.put(name, value);
    }

    private void checkProperty(String name) {
        if (type.getProperty(name) == null) {
            throw new ORMDesignException("实体" + type.getName() + "中不存在属性" + name);
        }
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        return value == null ? 0L : ((Number) value).longValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null ? BigDecimal.ZERO : (BigDecimal) value;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        DynamicObjectCollection rows = (DynamicObjectCollection) get(name);
        if (rows == null) {
            rows = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(type.getName() + "." + name));
            values.put(name, rows);
        }
        return rows;
    }
}
