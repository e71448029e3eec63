/*
 * Writes diagnostic snapshots to the log at warn level. One method passes through Redis info and
 * slow-log text that the caller has already fetched. The other reads JVM memory, processor count,
 * system load and thread counts from the platform management beans. Neither method keeps state.
 */
package com.calnotor.sysmonitor;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadMXBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SysMonitorUtils {

    private static final Logger logger = LoggerFactory.getLogger(SysMonitorUtils.class);

    /**
     * logRedisInfo 记录redis的info信息和慢查询日志
     *
     * @param redisInfo redis info(json)
     * @param slowLog   SLOWLOG GET 10(json)
     */
    public static void logRedisInfo(String redisInfo, String slowLog) {
        logger.warn("redis info: {}", redisInfo);
        logger.warn("redis slowlog: {}", slowLog);
    }

    /**
     * logSystemInfo 记录JVM和操作系统的内存、CPU、线程信息
     */
    public static void logSystemInfo() {
        Runtime runtime = Runtime.getRuntime();
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        // Byte counts are divided by 1048576 with integer division, so 1.9 MiB logs as 1. The load
        // average is negative when the platform cannot supply it.
        logger.warn("system info: memory max={}MB total={}MB free={}MB, cpu processors={} loadAverage={}, threads live={} peak={}",
                runtime.maxMemory() / 1048576, runtime.totalMemory() / 1048576, runtime.freeMemory() / 1048576,
                os.getAvailableProcessors(), os.getSystemLoadAverage(),
                threads.getThreadCount(), threads.getPeakThreadCount());
    }
}
