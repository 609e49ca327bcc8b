// kd.bos 平台的替身：业务数据的读取，数据存于内存中的表，取回的就是存入的对象。
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    private static final AtomicLong IDS = new AtomicLong(100000L);
    private static final Map<String, Map<String, DynamicObject>> TABLES = new ConcurrentHashMap<>();

    // 实体的内存表，以id的字符串形式为键
    public static Map<String, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    public static DynamicObject newDynamicObject(String entity) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        obj.set("id", IDS.incrementAndGet());
        return obj;
    }

    /**
     * selectProperties is ignored, so every field comes back; the platform loads only the listed
     * fields.
     */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return table(entity).values().stream()
            .filter(obj -> Stream.of(filters).allMatch(filter -> filter.matches(obj)))
            .toArray(DynamicObject[]::new);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        Map<String, DynamicObject> table = table(type.getName());
        return Stream.of(pks).map(pk -> table.get(String.valueOf(pk))).filter(Objects::nonNull)
            .toArray(DynamicObject[]::new);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return table(entity).get(String.valueOf(pk));
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectProperties, QFilter[] filters) {
        DynamicObject[] objs = load(entity, selectProperties, filters);
        return objs.length == 0 ? null : objs[0];
    }
}
