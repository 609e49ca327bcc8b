// kd.bos 平台的替身：应用参数，存于内存。
package kd.bos.servicehelper.parameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {
    private static final Map<AppParam, Map<String, Object>> PARAMS = new ConcurrentHashMap<>();

    public static Map<String, Object> loadAppParameterFromCache(AppParam appParam) {
        return PARAMS.get(appParam);
    }

    public static void saveAppParameter(AppParam appParam, Map<String, Object> parameter) {
        PARAMS.put(appParam, parameter);
    }
}
