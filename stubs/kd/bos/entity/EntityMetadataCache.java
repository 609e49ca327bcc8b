// kd.bos 平台的替身：实体元数据，读类路径上所有 metadata.properties（每行 实体=字段,字段，另有 id）。
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityMetadataCache {
    private static final Map<String, DynamicObjectType> TYPES = new HashMap<>();

    static {
        try {
            for (URL url : Collections.list(EntityMetadataCache.class.getClassLoader()
                .getResources("metadata.properties"))) {
                Properties entities = new Properties();
                try (InputStream in = url.openStream()) {
                    entities.load(in);
                }
                entities.forEach((name, fields) -> TYPES.put((String) name,
                    new DynamicObjectType((String) name, Arrays.asList((fields + ",id").split(",")))));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static DynamicObjectType getDataEntityType(String name) {
        return TYPES.get(name);
    }
}
