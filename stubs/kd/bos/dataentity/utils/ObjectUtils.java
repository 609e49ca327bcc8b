// kd.bos 平台的替身：判空工具。
package kd.bos.dataentity.utils;

import java.lang.reflect.Array;
import java.util.Collection;

public class ObjectUtils {
    public static boolean isEmpty(Object obj) {
        return obj == null || obj.getClass().isArray() && Array.getLength(obj) == 0
            || obj instanceof Collection && ((Collection<?>) obj).isEmpty();
    }
}
