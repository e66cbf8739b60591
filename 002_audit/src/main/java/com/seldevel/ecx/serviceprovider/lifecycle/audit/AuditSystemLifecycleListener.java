/*
 * Writes system audit entries when the system starts and when it begins stopping, by overriding
 * two callbacks of the lifecycle adapter it extends.
 */
package com.seldevel.ecx.serviceprovider.lifecycle.audit;

import com.seldevel.ecx.serviceprovider.common.audit.logger.system.SystemAuditLogger;
import com.seldevel.ecx.serviceprovider.lifecycle.system.service.SystemLifecycleAdapter;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.support.SpringBeanAutowiringSupport;

public class AuditSystemLifecycleListener extends SystemLifecycleAdapter {

    @Autowired
    private SystemAuditLogger systemAuditLogger;

    @PostConstruct
    public void initialize() {
        // Fills the autowired logger from the current web application context, so it is set even
        // when this object is not created by Spring itself.
        SpringBeanAutowiringSupport
                .processInjectionBasedOnCurrentContext(
                        this);

    }


    @Override
    public void onStart() {
        systemAuditLogger.log(
                "",
                "Starting ECX"
        );
    }

    @Override
    public void onStopping() {
        systemAuditLogger.log(
                "",
                "Stopping ECX"
        );
    }

}
