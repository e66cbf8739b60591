/*
 * Holds the audit lifecycle listener and the system audit logger, both passed to the constructor
 * and checked there; it keeps them but calls neither.
 */
package com.seldevel.ecx.serviceprovider.lifecycle.audit;

import com.seldevel.ecx.serviceprovider.common.audit.logger.system.SystemAuditLogger;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;

public class LifecycleAuditLogInitiator {

    @Autowired
    AuditSystemLifecycleListener auditLogListener;
    @Autowired
    private SystemAuditLogger systemAuditLogger;

    public LifecycleAuditLogInitiator(AuditSystemLifecycleListener auditLogListener,SystemAuditLogger systemAuditLogger) {
        // requireNonNull throws NullPointerException on a null argument, so construction fails
        // instead of storing null.
        this.auditLogListener = Objects.requireNonNull(auditLogListener);
        this.systemAuditLogger=Objects.requireNonNull(systemAuditLogger);
    }
}
