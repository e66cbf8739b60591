package com.melrotra.dp.xsb.logback.appender.amqp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.status.Status;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;

/**
 * Runs against the RabbitMQ broker on localhost:5672 (guest/guest).
 */
public class AmqpLogAppenderTest {
	private final String name = "test-" + UUID.randomUUID();
	private final LoggerContext context = new LoggerContext();
	private Connection connection;
	private Channel channel;

	@BeforeEach
	public void startAppender() throws Exception {
		JoranConfigurator configurator = new JoranConfigurator();
		configurator.setContext(context);
		configurator.doConfigure(new ByteArrayInputStream((
			"<configuration><appender name='AMQP' class='" + AmqpLogAppender.class.getName() + "'>"
			+ "<host>localhost</host><port>5672</port><username>guest</username><password>guest</password>"
			+ "<exchange>" + name + "</exchange><queue>" + name + "</queue></appender>"
			+ "<root level='INFO'><appender-ref ref='AMQP'/></root></configuration>"
		).getBytes(StandardCharsets.UTF_8)));
		long deadline = System.currentTimeMillis() + 10 * 1000;
		while (!context.getLogger(Logger.ROOT_LOGGER_NAME).getAppender("AMQP").isStarted() && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		ConnectionFactory factory = new ConnectionFactory();
		connection = factory.newConnection();
		channel = connection.createChannel();
	}

	@AfterEach
	public void cleanUp() throws Exception {
		context.stop();
		MDC.clear();
		channel.queueDelete(name);
		channel.exchangeDelete(name);
		connection.close();
	}

	private void logJobLine(String logClass, String sessionId, String line) {
		MDC.put("LOGCLASS", logClass);
		MDC.put("JOBSESSIONID", sessionId);
		context.getLogger("job").info(line);
	}

	private ILoggingEvent nextEvent() throws Exception {
		GetResponse response = null;
		for (int i = 0; i < 100 && response == null; i++) {
			response = channel.basicGet(name, true);
			Thread.sleep(response == null ? 50 : 0);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(response.getBody()))) {
			return (ILoggingEvent) in.readObject();
		}
	}

	@Test
	public void publishesJobEventWithItsSessionId() throws Exception {
		logJobLine("JOB", "session-1", "Job started");
		ILoggingEvent event = nextEvent();
		assertEquals("Job started", event.getMessage());
		assertEquals("session-1", event.getMDCPropertyMap().get("JOBSESSIONID"));
	}

	@Test
	public void dropsEventsThatAreNotJobLinesOrHaveNoSessionId() throws Exception {
		logJobLine("OTHER", "session-2", "not a job line");
		logJobLine("JOB", " ", "blank session");
		logJobLine("JOB", "session-2", "job line");
		assertEquals("job line", nextEvent().getMessage());
		assertNull(channel.basicGet(name, true));
	}

	@Test
	public void stopWithoutConnectionReportsErrorsToStatusManager() {
		LoggerContext unconnected = new LoggerContext();
		AmqpLogAppender appender = new AmqpLogAppender();
		appender.setContext(unconnected);
		appender.stop();
		assertEquals(2, unconnected.getStatusManager().getCopyOfStatusList().stream().filter(s -> s.getLevel() == Status.ERROR).count());
	}
}
