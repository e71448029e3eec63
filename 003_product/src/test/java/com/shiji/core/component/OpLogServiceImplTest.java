package com.shiji.core.component;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.product.component.ILogFileRecoderServiceImpl;
import com.product.component.TestRowService;
import com.product.model.ServiceSession;
import com.product.util.SpringContext;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

class OpLogServiceImplTest {

	@Test
	void writeIsLoggedToFileRecoder() {
		ListAppender<ILoggingEvent> appender = new ListAppender<>();
		appender.start();
		((Logger) LoggerFactory.getLogger(ILogFileRecoderServiceImpl.class)).addAppender(appender);

		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
			context.registerBean(SpringContext.class);
			context.registerBean("test.row", TestRowService.class);
			context.registerBean(OpLogServiceImpl.class);
			context.registerBean(ILogFileRecoderServiceImpl.class);
			context.refresh();
			ServiceSession session = JSON.parseObject("{\"ent_id\":5,\"user_name\":\"u1\",\"moduleCode\":\"m1\"}", ServiceSession.class);

			context.getBean(TestRowService.class).onInsert(session, JSON.parseObject("{\"name\":\"a\"}"));
		}

		assertThat(appender.list).hasSize(1);
		String log = appender.list.get(0).getFormattedMessage();
		JSONObject opLog = JSON.parseObject(log.substring(log.indexOf('{')));
		assertThat(opLog.getString("operType")).isEqualTo("Insert");
		assertThat(opLog.getString("tableKey")).isEqualTo("TestRow");
		assertThat(opLog.getString("operator")).isEqualTo("u1");
		assertThat(opLog.getString("moduleCode")).isEqualTo("m1");
		assertThat(opLog.getJSONObject("nContent")).containsEntry("name", "a").containsEntry("entId", 5);
		assertThat(opLog.containsKey("oContent")).isFalse();
		assertThat(opLog.getLong("opId")).isPositive();
	}
}
