// kd.bos 平台的替身：实体类型，名称和属性名。
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class DynamicObjectType {
    private final String name;
    private final Set<String> properties;

    public DynamicObjectType(String name, Collection<String> properties) {
        this.name = name;
        this.properties = new HashSet<>(properties);
    }

    public String getName() {
        return name;
    }

    public String getProperty(String name) {
        return properties.contains(name) ? name : null;
    }
}
