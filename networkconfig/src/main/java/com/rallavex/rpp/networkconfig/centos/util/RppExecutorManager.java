/*
 * Supplies the one cached thread pool that timed command waits run on, and reports a lifecycle
 * status for it. startup does nothing. shutdown marks SHUTTING_DOWN and stops new tasks, while
 * shutdownNow also interrupts running ones and marks SHUTDOWN. After either shutdown, timed
 * waitFor calls fail with IllegalStateException.
 */
package com.rallavex.rpp.networkconfig.centos.util;

import com.rallavex.rpp.commons.util.ExecutorFactory;
import com.rallavex.rpp.commons.util.RppLifecycle;

import java.util.concurrent.ExecutorService;

public enum RppExecutorManager implements ExecutorManager, RppLifecycle {
    INSTANCE;
    /**
     * Static, so the pool is created when the class loads and shared by every caller.
     */
    private static final ExecutorService executor = ExecutorFactory.newCachedThreadPool("network-config-service");
    private static Status rppLifecycleStatus = Status.AVAILABLE;
    
    @Override
    public ExecutorService getExecutorService(){
        return executor;
    }
    
    @Override
    public String serviceName() {
        return "NetworkConfigService.ExecutorManager";
    }

    @Override
    public Status serviceStatus() {
        return rppLifecycleStatus;
    }

    @Override
    public void startup(Callback callback) {
    }

    @Override
    public void shutdown(Callback callback) {
        rppLifecycleStatus = Status.SHUTTING_DOWN;
        executor.shutdown();
    }

    @Override
    public void shutdownNow(Callback callback) {
        executor.shutdownNow();
        rppLifecycleStatus = Status.SHUTDOWN;
    }

}
