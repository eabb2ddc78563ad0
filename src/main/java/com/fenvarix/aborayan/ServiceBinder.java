package com.fenvarix.aborayan;

import android.os.Binder;

/**
 * The binder that onBind hands to bound clients, holding the service itself.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Only clients in the same process can use this binder, and they get the service object
     * itself.
     */
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
