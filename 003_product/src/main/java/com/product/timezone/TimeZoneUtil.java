/*
 * Holds a per-thread time zone id and turns it into the forms other code needs: a "+HH:MM" offset
 * string for the database session and a Spring LocaleContextHolder zone for Java code. A request
 * thread calls initTimeZone first, later readers call getCurrentTimeZone, and
 * removeCurrentTimeZone clears it; a pooled thread keeps its previous value until it is removed.
 */
package com.product.timezone;

import com.product.util.SpringContext;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.util.StringUtils;

public class TimeZoneUtil {

	private static final Logger log = LoggerFactory.getLogger(TimeZoneUtil.class);
	
	/**
	 * 当前线程的时区标识
	 */
	public static ThreadLocal<String> timeZoneThreadLocal = new ThreadLocal<String>();
	
	public static void initTimeZone(String curTimeZone) {
		// Nothing is stored unless db.cross_timezone.enabled is exactly "true"; with the flag off,
		// getCurrentTimeZone stays null and the data source skips SET time_zone, only logging an
		// error.
		if("true".equals(SpringContext.getEnvironment().getProperty("db.cross_timezone.enabled"))) {
			log.info("### 客户端当前时区:{}", curTimeZone);
			if(StringUtils.isEmpty(curTimeZone)) {
				log.error("【Serious】当前HTTP URL中未设置时区参数timeZone!");
			}else {
				setCurrentTimeZone(curTimeZone);
			}
		}
	}
	
	public static void setCurrentTimeZone(String curtimeZone) {
		timeZoneThreadLocal.set(curtimeZone);
	}
	
	public static String getCurrentTimeZone() {
		return timeZoneThreadLocal.get();
	}
	
	public static void removeCurrentTimeZone() {
		if("true".equals(SpringContext.getEnvironment().getProperty("db.cross_timezone.enabled"))) {
			timeZoneThreadLocal.remove();
		}
	}

	public static String getTimeZoneOffSet(String curtimeZone) {
	    // 根据给定的时区标识获取时区对象
	    ZoneId zoneId = ZoneId.of(curtimeZone);
	    // 获取当前时间与指定时区的偏移量
	    ZonedDateTime now = ZonedDateTime.now(zoneId);
	    // ZoneId.of above throws DateTimeException for an unknown id, which
	    // TimeZoneHikariDataSource catches as a RuntimeException.
	    long offsetMillis = now.getOffset().getTotalSeconds() * 1000;
	    // 转换为小时和分钟，并保持正负号一致
	    int offsetHours = (int) (offsetMillis / (60 * 60 * 1000)) % 24;
	    int offsetMinutes = (int) (offsetMillis / (60 * 1000)) % 60;
	    // 格式化偏移量
	    String formattedOffset = String.format("%s%02d:%02d",
	    		offsetHours >= 0 ? "+" : "-", Math.abs(offsetHours), Math.abs(offsetMinutes));
	    log.info("当前时区:" +  curtimeZone + ", 与UTC时区的偏移量：" + formattedOffset);
		return formattedOffset;
	}
	
	/**
	 * 为JavaThread制定当前时区
	 */
	public static void setJavaThreadTimeZone() {
		String curtimeZone = TimeZoneUtil.getCurrentTimeZone();
		if(StringUtils.isEmpty(curtimeZone)) {
			log.error("【Serious】从线程变量中获取时区错误!");
		}else {
			TimeZone timeZone = TimeZone.getTimeZone(curtimeZone);    
			LocaleContextHolder.setTimeZone(timeZone);
			Date currentDate = new Date();
			String formattedDate = currentDate.toString();
			log.info("设置java线程当前时区(" + curtimeZone + "), 日期：" + formattedDate);
		}
	}
}
