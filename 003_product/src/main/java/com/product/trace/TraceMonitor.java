/*
 * Logs the current thread's call stack at info level, one frame per line in the usual "at" layout.
 */
package com.product.trace;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 请求调用跟踪(aop.trace.enable=true时在请求结束打印)
 */
@Component
public class TraceMonitor {
	private static final Logger log = LoggerFactory.getLogger(TraceMonitor.class);

	/**
	 * 打印当前请求线程的调用栈
	 */
	public void printTrace() {
		// skip(2) drops the frames for getStackTrace and printTrace itself, so the first logged
		// frame is the caller.
		log.info("调用跟踪:\n{}", Arrays.stream(Thread.currentThread().getStackTrace()).skip(2).map(String::valueOf)
				.collect(Collectors.joining("\n\tat ")));
	}
}
