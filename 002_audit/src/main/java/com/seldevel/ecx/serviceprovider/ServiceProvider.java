/*
 * Starts the service: an embedded Jetty server loads a Spring web context with the audit logger,
 * the audit lifecycle listener and the initiator. The audit log listener is then initialized,
 * registers on the watcher, and the watcher signals start. stop runs the reverse: stopping signal,
 * unregistration, then server shutdown.
 */
package com.seldevel.ecx.serviceprovider;

import com.seldevel.ecx.serviceprovider.common.audit.logger.system.SystemAuditLogger;
import com.seldevel.ecx.serviceprovider.lifecycle.audit.AuditSystemLifecycleListener;
import com.seldevel.ecx.serviceprovider.lifecycle.audit.LifecycleAuditLogInitiator;
import com.seldevel.ecx.serviceprovider.lifecycle.audit.LifecycleAuditLogListener;
import com.seldevel.ecx.serviceprovider.lifecycle.system.service.SystemLifecycleWatcher;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

/**
 * Service provider start: hosts the root web application context in an embedded servlet
 * container, then registers the lifecycle watcher service and tells it the system has started.
 */
public class ServiceProvider {

    final Server server = new Server();
    final LifecycleAuditLogListener auditLogListener = new LifecycleAuditLogListener();
    final SystemLifecycleWatcher watcher = new SystemLifecycleWatcher();

    public static void main(String[] args) throws Exception {
        ServiceProvider provider = start();
        // The hook runs stop on JVM exit. join keeps main blocked while the server runs.
        Runtime.getRuntime().addShutdownHook(new Thread(provider::stop));
        provider.server.join();
    }

    public static ServiceProvider start() throws Exception {
        ServiceProvider provider = new ServiceProvider();
        AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
        context.register(SystemAuditLogger.class, AuditSystemLifecycleListener.class, LifecycleAuditLogInitiator.class);
        ServletContextHandler handler = new ServletContextHandler();
        handler.addEventListener(new ContextLoaderListener(context));
        provider.server.setHandler(handler);
        // Starting the server makes Spring's ContextLoaderListener build the registered context,
        // so the listener setup comes after this call. ServiceProviderTest shows that a listener
        // used without the web context adds nothing.
        provider.server.start();

        provider.auditLogListener.initialize();
        provider.auditLogListener.onServiceRegistration(provider.watcher);
        provider.watcher.notifyStart();
        return provider;
    }

    public void stop() {
        // Stopping is signalled before unregistration so the audit listener still writes its stop
        // entry.
        watcher.notifyStopping();
        auditLogListener.onServiceUnregistration(watcher);
        try {
            server.stop();
        } catch (Exception e) {
            // provider::stop serves as the shutdown hook's Runnable, which cannot throw checked
            // exceptions, so the failure is wrapped.
            throw new IllegalStateException("Failed to stop the server", e);
        }
    }
}
