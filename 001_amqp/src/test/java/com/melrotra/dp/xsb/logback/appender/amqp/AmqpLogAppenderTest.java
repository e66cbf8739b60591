/*
 * Tests the AMQP log appender against a live local broker. Each test uses a random name for both
 * the exchange and the queue, configures the appender through Joran XML, then reads messages back
 * over a separate client channel and deserializes each one into a logging event. Setup polls until
 * the appender reports started. Cleanup stops the context, clears the MDC and deletes the queue
 * and exchange. The later tests build appenders through setters and watch the appender's own log
 * output for a failed first connection attempt.
 */
package com.melrotra.dp.xsb.logback.appender.amqp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import ch.qos.logback.core.status.Status;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Runs against the RabbitMQ broker on localhost:5672 (guest/guest).
 */
public class AmqpLogAppenderTest {
	/**
	 * A fresh random name per test instance keeps runs from reading each other's queue or
	 * exchange.
	 */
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
		// The wait gives up after ten seconds without failing. A start that never happens surfaces
		// later, when nextEvent finds no message and getBody is called on null.
		long deadline = System.currentTimeMillis() + 10 * 1000;
		while (!context.getLogger(Logger.ROOT_LOGGER_NAME).getAppender("AMQP").isStarted() && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		// The client's defaults are localhost:5672 with guest/guest, matching the appender's
		// configuration.
		ConnectionFactory factory = new ConnectionFactory();
		connection = factory.newConnection();
		channel = connection.createChannel();
	}

	@AfterEach
	public void cleanUp() throws Exception {
		// The context is stopped first, so the appender lets go of the exchange and queue before
		// they are deleted.
		context.stop();
		MDC.clear();
		channel.queueDelete(name);
		channel.exchangeDelete(name);
		connection.close();
	}

	/**
	 * These two MDC keys decide publication: only class "JOB" with a non-blank session id reaches
	 * the queue, as the drop test checks.
	 */
	private void logJobLine(String logClass, String sessionId, String line) {
		MDC.put("LOGCLASS", logClass);
		MDC.put("JOBSESSIONID", sessionId);
		context.getLogger("job").info(line);
	}

	private ILoggingEvent nextEvent() throws Exception {
		GetResponse response = null;
		// This polls up to 100 times at 50 ms, about five seconds. Auto-acknowledge removes each
		// fetched message, and there is no sleep once a message has arrived.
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
		// The queue is FIFO, so if either of the first two lines had been published, nextEvent
		// would return it instead of "job line". The final null check shows nothing else was
		// queued.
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
		// Stopping an appender that never started must record exactly two ERROR statuses in its
		// context's status manager.
		assertEquals(2, unconnected.getStatusManager().getCopyOfStatusList().stream().filter(s -> s.getLevel() == Status.ERROR).count());
	}

	/**
	 * Each call uses its own new LoggerContext, so its status messages stay apart from the test
	 * context's.
	 */
	private AmqpLogAppender startAppender(int port, String exchange) {
		AmqpLogAppender appender = new AmqpLogAppender();
		appender.setContext(new LoggerContext());
		appender.setHost("localhost");
		appender.setPort(port);
		appender.setUsername("guest");
		appender.setPassword("guest");
		appender.setExchange(exchange);
		appender.setQueue(name);
		appender.start();
		return appender;
	}

	/** Starts an appender on the broker's host and waits until its first connection attempt has failed. */
	private AmqpLogAppender startFailingAppender(int port, String exchange) throws Exception {
		// The appender reports its connection attempts through the SLF4J logger named after its
		// class, so a list appender attached there captures them.
		Logger appenderLogger = (Logger) LoggerFactory.getLogger(AmqpLogAppender.class);
		ListAppender<ILoggingEvent> attempts = new ListAppender<>();
		attempts.start();
		appenderLogger.addAppender(attempts);
		AmqpLogAppender appender = startAppender(port, exchange);
		// This waits up to 200 times 50 ms, ten seconds, for the first failure to be logged.
		for (int i = 0; i < 200 && !hasFailedAttempt(attempts); i++) {
			Thread.sleep(50);
		}
		appenderLogger.detachAppender(attempts);
		assertTrue(hasFailedAttempt(attempts));
		return appender;
	}

	private static boolean hasFailedAttempt(ListAppender<ILoggingEvent> attempts) {
		// Logback's AppenderBase.doAppend synchronizes on the appender, so holding the same lock
		// stops the list from changing during the scan.
		synchronized (attempts) {
			// The text "Retry Count  0", with two spaces, marks the first failed attempt.
			return attempts.list.stream().anyMatch(e -> e.getFormattedMessage().contains("Retry Count  0"));
		}
	}

	/**
	 * Live threads named like the RabbitMQ client's connection threads stand in for open
	 * connections.
	 */
	private static long openAmqpConnections() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("AMQP Connection")).count();
	}

	@Test
	public void failedDeclarationClosesTheOpenedConnection() throws Exception {
		// Pre-declaring the exchange as direct makes the appender's attempt fail at declaration,
		// after its connection is already open.
		channel.exchangeDeclare(name + "-direct", "direct");
		long before = openAmqpConnections();
		AmqpLogAppender appender = startFailingAppender(5672, name + "-direct");
		// This waits up to five seconds for the thread count to fall back to its earlier value.
		for (int i = 0; i < 100 && openAmqpConnections() > before; i++) {
			Thread.sleep(50);
		}
		assertEquals(before, openAmqpConnections());
		appender.stop();
		channel.exchangeDelete(name + "-direct");
	}

	@Test
	public void stopEndsTheRetryLoop() throws Exception {
		int closedPort;
		// Port 0 gets a free port. Closing the socket leaves nothing listening there, so every
		// connection attempt is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		AmqpLogAppender stopped = startFailingAppender(closedPort, name);
		stopped.stop();
		// The connection dispatcher is shared: another appender only connects once the loop has ended.
		AmqpLogAppender next = startAppender(5672, name);
		// This waits up to ten seconds. The check only passes if the stopped appender's retry loop
		// has ended.
		for (int i = 0; i < 200 && !next.isStarted(); i++) {
			Thread.sleep(50);
		}
		assertTrue(next.isStarted());
		assertFalse(stopped.isStarted());
		next.stop();
	}
}
