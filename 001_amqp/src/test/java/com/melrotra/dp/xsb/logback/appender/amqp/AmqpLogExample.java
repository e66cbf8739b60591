package com.melrotra.dp.xsb.logback.appender.amqp;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Example job: logs each argument after the first as one job log line of the session named by the
 * first argument.
 */
public class AmqpLogExample {
	public static void main(String[] args) throws InterruptedException {
		Logger logger = LoggerFactory.getLogger(AmqpLogExample.class);
		LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
		Appender<ILoggingEvent> appender = context.getLogger(Logger.ROOT_LOGGER_NAME).getAppender("AMQP");
		// Events sent before the appender is started are dropped.
		while (!appender.isStarted()) {
			Thread.sleep(100);
		}
		MDC.put("LOGCLASS", "JOB");
		MDC.put("JOBSESSIONID", args[0]);
		for (int i = 1; i < args.length; i++) {
			logger.info(args[i]);
		}
		context.stop();
	}
}
