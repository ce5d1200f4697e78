/*
 * Logs how long a bill operation took: call start() before the operation and pass its value to
 * record() after.
 */
package kd.scmc.im.common.mdc.utils;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 单据操作性能监控：记录操作耗时。
 */
public class BillOperPerfMetricsHelper {
    private static final Log logger = LogFactory.getLog(BillOperPerfMetricsHelper.class);

    public static long start() {
        return System.currentTimeMillis();
    }

    public static void record(String metricName, String entityName, String operation, long startTime, int count,
        boolean success) {
        // Elapsed time is measured when record runs, so call it right after the operation ends.
        logger.info("[PerfMetrics] {}, entityName={}, operation={}, 数量={}, 成功={}, 耗时={}ms", metricName, entityName,
            operation, count, success, System.currentTimeMillis() - startTime);
    }
}
