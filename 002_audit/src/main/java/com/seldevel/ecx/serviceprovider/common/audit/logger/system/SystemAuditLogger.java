package com.seldevel.ecx.serviceprovider.common.audit.logger.system;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes system audit entries through SLF4J, one entry per call.
 */
public class SystemAuditLogger {

    private static final Logger LOGGER = LoggerFactory.getLogger(SystemAuditLogger.class);

    public void log(String user, String message) {
        LOGGER.info("AUDIT user='{}' message='{}'", user, message);
    }
}
