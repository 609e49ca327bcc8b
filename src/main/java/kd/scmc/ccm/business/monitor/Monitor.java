/*
 * Keeps a per-thread list of trace lines: add appends to the calling thread's list, and clear logs
 * the whole list at info level when it holds any line, then removes it so the next add starts with
 * an empty list.
 */
package kd.scmc.ccm.business.monitor;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 当前线程一次信用调用的轨迹：检查或更新了哪些档案。
 */
public class Monitor {
    private static final Log logger = LogFactory.getLog(Monitor.class);
    private static final ThreadLocal<List<String>> TRACE = ThreadLocal.withInitial(ArrayList::new);

    public static void add(String line) {
        TRACE.get().add(line);
    }

    public static void clear() {
        if (!TRACE.get().isEmpty()) {
            logger.info("ccm monitor: {}", TRACE.get());
        }
        TRACE.remove();
    }
}
