package com.seldevel.ecx.serviceprovider.lifecycle.system.service;

/**
 * Lifecycle listener with empty callbacks; subclasses override the phases they need.
 */
public abstract class SystemLifecycleAdapter {

    public void onStart() {
    }

    public void onStopping() {
    }
}
