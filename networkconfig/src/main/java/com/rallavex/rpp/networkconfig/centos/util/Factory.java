package com.rallavex.rpp.networkconfig.centos.util;

/**
 * Makes objects of one type.
 *
 * @param <T> the type made
 */
public interface Factory<T> {

    /**
     * @return a new object on every call
     */
    T getInstance();
}
