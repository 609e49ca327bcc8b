// kd.bos 平台的替身：应用参数的定位（应用、视图、组织、账簿）。
package kd.bos.entity.param;

import java.util.Arrays;
import java.util.List;

public class AppParam {
    private final List<Object> key;

    public AppParam(String appId, String viewType, long orgId, long actBookId) {
        key = Arrays.asList(appId, viewType, orgId, actBookId);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof AppParam && key.equals(((AppParam) obj).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
