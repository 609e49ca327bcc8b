// kd.bos 平台的替身：查询条件，"=" 或 "in"，按字符串形式比较。
package kd.bos.orm.query;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public boolean matches(DynamicObject obj) {
        String actual = obj.getString(property);
        if ("in".equals(cp)) {
            return ((Collection<?>) value).stream().anyMatch(v -> String.valueOf(v).equals(actual));
        }
        // Any other operator is tested as equality here, unlike the platform's QFilter.
        return String.valueOf(value).equals(actual);
    }
}
