/*
 * Checks that TimeZoneHikariDataSource gives the connections it hands out the time zone
 * TimeZoneUtil holds for the current thread, but only while db.cross_timezone.enabled is true in
 * the context SpringContext holds. crossTimeZone installs a fresh context with that property.
 * cleanUp clears the thread's zone, restores the previous context and closes the pool. Zones are
 * read back from the database's time_zone variables, so the tests need a live database.
 */
package com.product.timezone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.product.util.SpringContext;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.mock.env.MockEnvironment;

/** With db.cross_timezone.enabled=true the request's timeZone becomes the time zone of the connections handed out. */
class TimeZoneHikariDataSourceTest {

	ApplicationContext previous;
	/**
	 * JUnit makes a new instance for each test, so each test has its own pool, which cleanUp
	 * closes.
	 */
	TimeZoneHikariDataSource datasource = new TimeZoneHikariDataSource();

	@BeforeEach
	void setUp() {
		previous = SpringContext.getContext();
		datasource.setJdbcUrl("jdbc:mysql://localhost:3306/dbtool?useSSL=false&allowPublicKeyRetrieval=true");
		datasource.setUsername("dbtool");
		datasource.setPassword("dbtool");
	}

	@AfterEach
	void cleanUp() {
		TimeZoneUtil.timeZoneThreadLocal.remove();
		new SpringContext().setApplicationContext(previous);
		datasource.close();
	}

	/**
	 * Installs a context whose environment holds only the cross-timezone property; refresh readies
	 * it for use.
	 */
	void crossTimeZone(String enabled) {
		GenericApplicationContext context = new GenericApplicationContext();
		context.setEnvironment(new MockEnvironment().withProperty("db.cross_timezone.enabled", enabled));
		context.refresh();
		new SpringContext().setApplicationContext(context);
	}

	/** the time zone of a connection handed out */
	String timeZone(String scope) throws Exception {
		// scope is session or global, and closing the connection returns it to the pool.
		try (Connection connection = datasource.getConnection();
				ResultSet rs = connection.createStatement().executeQuery("SELECT @@" + scope + ".time_zone")) {
			rs.next();
			return rs.getString(1);
		}
	}

	@Test
	void connectionTakesTheRequestsTimeZone() throws Exception {
		crossTimeZone("true");
		TimeZoneUtil.initTimeZone("Asia/Kolkata");

		// Asia/Kolkata is five and a half hours ahead of UTC, hence +05:30.
		assertEquals("+05:30", timeZone("session"));
	}

	@Test
	void aZoneTheDatabaseRejectsGivesTheConnectionBack() throws Exception {
		crossTimeZone("true");
		// With one connection and a one-second wait, the next timeZone call would time out if the
		// failed connection were kept out of the pool.
		datasource.setMaximumPoolSize(1);
		datasource.setConnectionTimeout(1000);
		TimeZoneUtil.initTimeZone("Pacific/Kiritimati");
		assertThrows(SQLException.class, () -> timeZone("session"));

		// This succeeds only if the connection of the failed call went back to the pool.
		TimeZoneUtil.initTimeZone("Asia/Kolkata");
		assertEquals("+05:30", timeZone("session"));
	}

	@Test
	void javaThreadZoneIsSetForTheThreadOnly() {
		TimeZone before = TimeZone.getDefault();
		// Chooses a zone different from the JVM default so the two can be told apart.
		TimeZoneUtil.setCurrentTimeZone(before.getID().equals("Asia/Kolkata") ? "Asia/Tokyo" : "Asia/Kolkata");
		// Sets the zone on LocaleContextHolder for this thread; the JVM default stays as it was.
		TimeZoneUtil.setJavaThreadTimeZone();
		assertEquals(TimeZoneUtil.getCurrentTimeZone(), LocaleContextHolder.getTimeZone().getID());
		assertEquals(before, TimeZone.getDefault());
		// Keeps this thread's locale context from reaching later tests.
		LocaleContextHolder.resetLocaleContext();
	}

	@Test
	void zoneIsKeptOnlyWhileEnabledAndGivenAndIsClearedAfterTheRequest() throws Exception {
		crossTimeZone("true");
		// An empty zone sets nothing, so the session zone equals the global one.
		TimeZoneUtil.initTimeZone("");
		assertEquals(timeZone("global"), timeZone("session"));

		// By the POSIX sign rule, Etc/GMT+3 is three hours behind UTC, hence -03:00.
		TimeZoneUtil.initTimeZone("Etc/GMT+3");
		assertEquals("-03:00", TimeZoneUtil.getTimeZoneOffSet(TimeZoneUtil.getCurrentTimeZone()));
		TimeZoneUtil.removeCurrentTimeZone();
		assertNull(TimeZoneUtil.getCurrentTimeZone());

		// With the property false, initTimeZone stores no zone.
		crossTimeZone("false");
		TimeZoneUtil.initTimeZone("Asia/Kolkata");
		assertNull(TimeZoneUtil.getCurrentTimeZone());
	}
}
