/*
 * Hands out a new ProcessBuilderNetworkCommand on each getInstance call, built with the executor
 * manager set at that moment, which defaults to RppExecutorManager.INSTANCE.
 */
package com.rallavex.rpp.networkconfig.centos.util;

public enum ProcessBuilderNetworkCommandFactory implements Factory<NetworkCommand> {
    INSTANCE;

    private ExecutorManager executorManager = RppExecutorManager.INSTANCE;

    public synchronized void setExecutorManager(ExecutorManager executorManager) {
        this.executorManager = executorManager;
    }
    
    @Override
    public synchronized NetworkCommand getInstance() {
        return new ProcessBuilderNetworkCommand(executorManager);
    }

}
