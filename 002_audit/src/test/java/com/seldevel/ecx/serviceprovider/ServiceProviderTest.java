/*
 * Checks the audit trail written during start and stop. Each test attaches a list appender to
 * SystemAuditLogger's logback logger and detaches it afterwards. JUnit creates a new test instance
 * per test, so the captured list starts empty each time.
 */
package com.seldevel.ecx.serviceprovider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.seldevel.ecx.serviceprovider.common.audit.logger.system.SystemAuditLogger;
import com.seldevel.ecx.serviceprovider.lifecycle.audit.AuditSystemLifecycleListener;
import com.seldevel.ecx.serviceprovider.lifecycle.audit.LifecycleAuditLogInitiator;
import com.seldevel.ecx.serviceprovider.lifecycle.audit.LifecycleAuditLogListener;
import com.seldevel.ecx.serviceprovider.lifecycle.system.service.SystemLifecycleWatcher;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

public class ServiceProviderTest {

    /**
     * The cast holds only when logback is the SLF4J binding, which the list appender needs.
     */
    private final Logger auditLogger = (Logger) LoggerFactory.getLogger(SystemAuditLogger.class);
    private final ListAppender<ILoggingEvent> entries = new ListAppender<>();

    @BeforeEach
    public void attachAppender() {
        entries.start();
        auditLogger.addAppender(entries);
    }

    @AfterEach
    public void detachAppender() {
        auditLogger.detachAppender(entries);
    }

    private List<String> auditMessages() {
        // Argument 1 is the message parameter of SystemAuditLogger.log's "AUDIT user='{}'
        // message='{}'" call; argument 0 is the user.
        return entries.list.stream().map(e -> (String) e.getArgumentArray()[1]).collect(Collectors.toList());
    }

    @Test
    public void startAndStopWriteAuditEntries() throws Exception {
        ServiceProvider provider = ServiceProvider.start();
        assertEquals(List.of("Starting ECX"), auditMessages());
        provider.stop();
        assertEquals(List.of("Starting ECX", "Stopping ECX"), auditMessages());

        // unregistered on stop: the watcher no longer tells the audit listener
        provider.watcher.notifyStart();
        // The count stays at two: after stop the listener is no longer registered, so a fresh
        // start signal writes nothing.
        assertEquals(2, entries.list.size());
    }

    @Test
    public void listenerWithoutWebContextLeavesWatcherUntouched() {
        LifecycleAuditLogListener listener = new LifecycleAuditLogListener();
        // No server is started here, so no web context exists. The watcher gets no audit listener
        // and the start signal writes no entry.
        listener.initialize();
        SystemLifecycleWatcher watcher = new SystemLifecycleWatcher();
        listener.onServiceRegistration(watcher);
        watcher.notifyStart();
        assertEquals(List.of(), auditMessages());
    }

    @Test
    public void initiatorRefusesNullCollaborator() {
        // Either collaborator being null is refused at construction with NullPointerException.
        assertThrows(NullPointerException.class, () -> new LifecycleAuditLogInitiator(null, new SystemAuditLogger()));
        assertThrows(NullPointerException.class, () -> new LifecycleAuditLogInitiator(new AuditSystemLifecycleListener(), null));
    }
}
