package com.seldevel.ecx.serviceprovider.lifecycle.system.service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the lifecycle listeners and tells each of them when the system starts and stops.
 */
public class SystemLifecycleWatcher {

    private final List<SystemLifecycleAdapter> listeners = new CopyOnWriteArrayList<>();

    public void addLifecycleListener(SystemLifecycleAdapter listener) {
        listeners.add(listener);
    }

    public void removeLifecycleListener(SystemLifecycleAdapter listener) {
        listeners.remove(listener);
    }

    public void notifyStart() {
        listeners.forEach(SystemLifecycleAdapter::onStart);
    }

    public void notifyStopping() {
        listeners.forEach(SystemLifecycleAdapter::onStopping);
    }
}
