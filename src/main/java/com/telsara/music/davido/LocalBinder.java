package com.telsara.music.davido;

/**
 * The binder that a local service returns from onBind.
 */
class LocalBinder<T> extends ServiceBinder<T> {

    LocalBinder(T service) {
        super(service);
    }
}
