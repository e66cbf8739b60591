/*
 * Adds the audit lifecycle listener to a lifecycle watcher when a service registers, and removes
 * it when the service unregisters; the listener comes from the current Spring web context after
 * construction.
 */
package com.seldevel.ecx.serviceprovider.lifecycle.audit;

import com.seldevel.ecx.serviceprovider.lifecycle.system.service.SystemLifecycleWatcher;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.support.SpringBeanAutowiringSupport;

public class LifecycleAuditLogListener {
    @Autowired
    AuditSystemLifecycleListener listener;

    @PostConstruct
    public void initialize() {
        SpringBeanAutowiringSupport
                .processInjectionBasedOnCurrentContext(
                        this);
    }

    public void onServiceRegistration(SystemLifecycleWatcher watcher) {
        // If injection found no listener, both callbacks do nothing rather than pass null to the
        // watcher.
        if(listener != null) {
            watcher.addLifecycleListener(listener);
        }
    }

    public void onServiceUnregistration(SystemLifecycleWatcher watcher) {
        if(listener != null) {
            watcher.removeLifecycleListener(listener);
        }
    }
}
