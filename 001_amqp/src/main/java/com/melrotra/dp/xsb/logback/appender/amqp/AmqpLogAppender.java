/*
 * Sends job log events from Logback to an AMQP broker as Java-serialized LoggingEventVO objects.
 * start() hands the connection work to a shared background thread, which retries every minute. The
 * appender is marked started only once the connection, channel, exchange, queue and binding all
 * exist. append() publishes only events whose MDC has LOGCLASS equal to JOB and a non-blank
 * JOBSESSIONID. JOB events without a session ID are logged locally and dropped. stop() cancels any
 * pending connection attempt and closes the channel and the connection.
 */
package com.melrotra.dp.xsb.logback.appender.amqp;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.LoggingEventVO;
import ch.qos.logback.core.UnsynchronizedAppenderBase;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.MessageProperties;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AMQP Log Appender
 *
 */
public class AmqpLogAppender  extends UnsynchronizedAppenderBase<ILoggingEvent>
{
	/**
	 * One shared daemon thread for all instances, so it does not keep the JVM alive; connection
	 * attempts of several appenders run one after another, never in parallel.
	 */
	private final static ExecutorService connectionDispatcher = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable);
		thread.setDaemon(true);
		return thread;
	});
	private final static Logger logger  = LoggerFactory.getLogger(AmqpLogAppender.class);

	private final static String JOB_LOG_CLASS = "JOB";
	private final static String LOG_CLASS_KEY = "LOGCLASS";
	private final static String JOB_SESSION_ID_KEY = "JOBSESSIONID";
	private final static String DEFAULT_EXCHANGE = "log";
	private final static String DEFAULT_QUEUE = "logqueue";
	private final static String DEFAULT_EXCHANGE_TYPE = "topic";
	private final static String Q_BIND_KEY = "LOGQUEUE_MSG.#";
	private final static int SECOND = 1000;
		
	private final static int MINUTE = SECOND * 60;
	private final static int RECOVERY_INTERVAL = MINUTE;
	private final static int CONNECTION_RETRY_INTERVAL = MINUTE;
	/**
	 * This is a count of failed attempts between warning logs, not a time in milliseconds.
	 */
	private final static int CONNECTION_RETRY_LOG_INTERVAL = 30;
	
	private String host;
	private int port;
	private String username;
	private String password;
	private String exchange = DEFAULT_EXCHANGE;
	private String queue = DEFAULT_QUEUE;
	private Connection connection;
	private Channel connChannel;
	/**
	 * Only stop() uses this, to cancel a connection attempt that is queued or still running.
	 */
	private Future<?> connectionTask;

	@Override
	public void start() {	
		connectionTask = connectionDispatcher.submit(
			() -> {
				try {
					// super.start runs on the dispatcher thread after a successful connect; until
					// then, the base class's doAppend drops every event because the appender is
					// not started.
					connectToAmqpWithRetryAndThen(super::start);
				} catch (Exception e) {
					addError("An exception occurred while trying to connect to AMQP server: " + toString(e), e);
				}
			}
		);
	}
	
	private void connectToAmqpWithRetryAndThen(Runnable onConnectCallback) throws IOException, TimeoutException {
		RetryCounter counter = RetryCounter.withMaximum(CONNECTION_RETRY_LOG_INTERVAL);
		logger.info("Attempting to connect to AMQP server...");

		// Retries until a connection succeeds or stop() interrupts this thread; the dispatcher
		// thread is occupied for as long as the server is unreachable.
		while (!Thread.currentThread().isInterrupted()) {
			try {
				initAmqpConnection();
				// stop() may call cancel(true) while initAmqpConnection is blocked, so the
				// interrupt flag is checked again here before the appender is marked started.
				if (Thread.currentThread().isInterrupted()) {
					// stopped while connecting: the appender stays stopped
					connection.abort();
					break;
				}
				logger.info("Connection successfully established to AMQP server" );
				onConnectCallback.run();
				break;
			} catch (Exception e) {
				// A connection whose channel or declarations failed is not left open
				if (connection != null) {
					connection.abort();
				}
				// With a maximum of 30, the warning is logged on failures 1, 31, 61 and so on,
				// because the counter returns to zero after every 30 increments.
				if (counter.isZero()) {
					logger.warn("Failed to establish connection to AMQP server. Will continue to retry every " + CONNECTION_RETRY_INTERVAL + " ms...");
				}
				logger.info("Connecting to  AMQP server  failed . Retry Count  " + counter.getValue() + " Reason :" +  e.toString());
				counter.increment();
				counter.resetIfMaximumReached();
				// If the thread is interrupted while sleeping, sleepFor sets the interrupt flag
				// again, and the loop condition then ends the retries.
				sleepFor(CONNECTION_RETRY_INTERVAL);
			}
		}
	}

	private void sleepFor(long milliseconds) {
		try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException e) {
			logger.error("Failed to sleep for " + milliseconds + " ms (" + toString(e) + ")");
			// Catching InterruptedException clears the flag, and the retry loop's condition
			// depends on it being set.
			Thread.currentThread().interrupt();
		}
	}

	private static String toString(Exception e) {
		return "<" + e.getClass().getName() + ">: " + e.getMessage();
	}

	private void initAmqpConnection() throws IOException, TimeoutException {	
		logger.info("Connecting to  AMQP server  on : " + host + " on port " + port);
		ConnectionFactory connectionFactory = new ConnectionFactory();
		connectionFactory.setHost(host);
		connectionFactory.setPort(port);
		connectionFactory.setUsername(username);
		connectionFactory.setPassword(password);
		// After the first successful connect, the client library reconnects by itself every 60000
		// ms; the retry loop only covers the first connection.
		connectionFactory.setAutomaticRecoveryEnabled(true);
		connectionFactory.setNetworkRecoveryInterval(RECOVERY_INTERVAL);
		connection = connectionFactory.newConnection();
		logger.info("Init  AMQP server connection :  Creating Channel ");
		connChannel = connection.createChannel();
		logger.info("Init  AMQP server connection :  Channel Created ");
		// These are a durable topic exchange and a durable, non-exclusive, non-auto-delete queue.
		// If they clash with existing declarations, the server throws, and the retry loop aborts
		// the connection and tries again.
		connChannel.exchangeDeclare(exchange, DEFAULT_EXCHANGE_TYPE, true);
		connChannel.queueDeclare(queue, true, false, false, null);
		connChannel.queueBind(queue, exchange, Q_BIND_KEY);
		logger.info("Init  AMQP server connection :  Done ");
	}
	
	@Override
	public void stop() {
		if (connectionTask != null) {
			// cancel(true) interrupts the dispatcher thread if the task is running, which ends the
			// retry loop; a task that is still queued never runs.
			connectionTask.cancel(true);
		}
		try
		{
			// If no connection was ever made, these fields are unset, and any resulting exception
			// is reported through addError rather than thrown.
			connChannel.close();
		} catch (Exception e) {
			addError("Failed to close AMQP connection channel ", e);
		}
		try
		{
			connection.close();
		} catch (Exception e) {
			addError("Failed to close AMQP connection ", e);
		}

		// Call the superclass's implementation of stop()
		super.stop();
	}	
	
	
	// synchronized: the one channel must not publish from several threads at once
	@Override
	protected synchronized void append(ILoggingEvent message) {				  			
		try {
			if (isJobLogMessage(message)) {
				// The routing key is the binding pattern itself; in a topic exchange its trailing
				// "#" matches, so the message lands in the declared queue.
				connChannel.basicPublish(
					exchange,
					Q_BIND_KEY,
					MessageProperties.PERSISTENT_BASIC,
					getAmqpMessageObjectForQueue(message)
				);
			} else if (hasJobLogClass(message) && !hasJobSessionId(message)) {
				logger.info("Not added to job log: Missing job session ID: " + message.getMessage());
			}
		} catch (Exception e) {
			addError("Failed to send message to  AMQP  ", e);
		}		
	}

	private static boolean isJobLogMessage(ILoggingEvent message) {
		return hasJobLogClass(message) && hasJobSessionId(message);
	}
	
	private static boolean hasJobLogClass(ILoggingEvent message) {
		// The match is exact and case-sensitive, so a value such as "job" is not treated as a job
		// log.
		String logClass = message.getMDCPropertyMap().get(LOG_CLASS_KEY);
		return logClass != null && logClass.equals(JOB_LOG_CLASS);
	}
	
	private static boolean hasJobSessionId(ILoggingEvent message) {
		String jobSessionId = message.getMDCPropertyMap().get(JOB_SESSION_ID_KEY);
		// A session ID made only of whitespace counts as missing.
		return jobSessionId != null && !jobSessionId.trim().isEmpty();
	}
	
	private byte[] getAmqpMessageObjectForQueue(ILoggingEvent queueMessage) throws IOException {
		// This builds a serializable snapshot of the event, so the bytes can be written with
		// ObjectOutputStream.
		LoggingEventVO eventVO = LoggingEventVO.build(queueMessage);

		try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
			// Each message gets its own ObjectOutputStream and stream header, so each one can be
			// decoded on its own with an ObjectInputStream.
			writeEventObject(eventVO, baos);
			return baos.toByteArray();
		}	
	}

	private void writeEventObject(LoggingEventVO eventVO, ByteArrayOutputStream baos) throws IOException {
		// Closing the object stream flushes its buffered data into baos, which must happen before
		// toByteArray is called.
		try (ObjectOutputStream oos = new ObjectOutputStream(baos)) {
			oos.writeObject(eventVO);
		}
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	
    public String getExchange() {
		return exchange;
	}

	public void setExchange(String exchange) {
		this.exchange = exchange;
	}
	
    public String getQueue() {
		return queue;
	}

	public void setQueue(String queue) {
		this.queue = queue;
	}	
}
