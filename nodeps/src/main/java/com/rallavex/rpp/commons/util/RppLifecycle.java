package com.rallavex.rpp.commons.util;

/**
 * A service that can be started and shut down.
 */
public interface RppLifecycle {

    /**
     * The state of a service.
     */
    enum Status {
        AVAILABLE,
        SHUTTING_DOWN,
        SHUTDOWN
    }

    /**
     * Handed in by whoever asks for a change of state, to learn when it is done. It declares no
     * method because no service of this project calls back.
     */
    interface Callback {
    }

    /**
     * @return the name of the service
     */
    String serviceName();

    /**
     * @return the current state of the service
     */
    Status serviceStatus();

    /**
     * Starts the service.
     *
     * @param callback the caller's callback
     */
    void startup(Callback callback);

    /**
     * Lets running work finish and accepts no new work.
     *
     * @param callback the caller's callback
     */
    void shutdown(Callback callback);

    /**
     * Stops running work and accepts no new work.
     *
     * @param callback the caller's callback
     */
    void shutdownNow(Callback callback);
}
