package com.cynelor.laguratihpurwasih;

/**
 * The binder AudioCacheService hands its bound clients.
 */
public class AudioCacheServiceBinder<T> extends ServiceBinder<T> {
    public AudioCacheServiceBinder(T service) {
        super(service);
    }
}
