/*
 * Times a named block of work.
 */
package kd.scmc.ccm.common.apm;

import kd.bos.audit.Auditable;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 性能审计：关闭时记录名称和耗时。
 */
public class Audit {
    private static final Log logger = LogFactory.getLog(Audit.class);

    public static Auditable audit(String name) {
        // The lambda captures this start time, so the logged cost runs from this call to whenever
        // the returned Auditable is invoked.
        long startTime = System.currentTimeMillis();
        return () -> logger.info("{}: costtime={} ms", name, System.currentTimeMillis() - startTime);
    }
}
