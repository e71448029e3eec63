/*
 * Keeps per-method counters in a shared concurrent map: calls currently running, total calls, and
 * total elapsed milliseconds. Callers pair onIncrementMethod at the start of a call with
 * onDecrementMethod at its end, so the running count goes back down as calls finish.
 */
package com.product.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 接口方法调用统计: 执行中数量、调用总次数、总耗时
 */
public class StatisticUtils {

	private static final Logger logger = LoggerFactory.getLogger(StatisticUtils.class);

	private static final Map<String, AtomicLong[]> STATISTICS = new ConcurrentHashMap<String, AtomicLong[]>();

	private static AtomicLong[] getStatistic(String method) {
		// String.valueOf turns a null method into the key "null", because ConcurrentHashMap
		// rejects null keys. computeIfAbsent creates each counter array once, even when first
		// calls race.
		return STATISTICS.computeIfAbsent(String.valueOf(method),
				k -> new AtomicLong[] { new AtomicLong(), new AtomicLong(), new AtomicLong() });
	}

	public static void onIncrementMethod(String method, long startTimeMillis) {
		AtomicLong[] statistic = getStatistic(method);
		// Index 0 counts running calls, index 1 total calls, and index 2 accumulates elapsed time.
		statistic[0].incrementAndGet();
		statistic[1].incrementAndGet();
	}

	public static void onDecrementMethod(String method, long elapsed) {
		AtomicLong[] statistic = getStatistic(method);
		long running = statistic[0].decrementAndGet();
		long totalElapsed = statistic[2].addAndGet(elapsed);
		// For example, after two sequential calls of 30 and 50 ms, the second logs running 0,
		// calls 2 and totalElapsed 80ms.
		logger.debug("method:{} elapsed:{}ms running:{} calls:{} totalElapsed:{}ms", method, elapsed, running,
				statistic[1].get(), totalElapsed);
	}
}
