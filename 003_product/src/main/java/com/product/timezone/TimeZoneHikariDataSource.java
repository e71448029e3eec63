/*
 * Hikari connection pool that, for each connection it hands out, sets the database session time
 * zone to the offset of the zone id stored for the current thread in TimeZoneUtil. Without a
 * stored zone it logs an error and returns the connection unchanged.
 */
package com.product.timezone;

import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class TimeZoneHikariDataSource extends HikariDataSource{

	private static final Logger log = LoggerFactory.getLogger(TimeZoneHikariDataSource.class);

    @Override
    public Connection getConnection() throws SQLException {
    	Connection connection = super.getConnection();
		String curTimeZone = TimeZoneUtil.getCurrentTimeZone();
		if(StringUtils.isEmpty(curTimeZone)) {
			log.error("【Serious】当前HTTP URL中未设置时区参数timeZone!");
		}else {
			try {
				String timeZoneOffSet = TimeZoneUtil.getTimeZoneOffSet(curTimeZone);
				log.info("getConnection timezone:{}, timeZoneOffSet:{}", curTimeZone, timeZoneOffSet);
				// The offset is bound as a parameter, e.g. "+08:00" for Asia/Shanghai.
				try (PreparedStatement prst = connection.prepareStatement("SET time_zone=?")) {
					prst.setString(1, timeZoneOffSet);
					prst.execute();
				}
			} catch (SQLException | RuntimeException e) {
				// 设置失败时归还连接
				connection.close();
				// The original exception is rethrown after the close, so the caller sees the
				// failure and gets no connection.
				throw e;
			}
		}
        return connection;
    }
	
}
