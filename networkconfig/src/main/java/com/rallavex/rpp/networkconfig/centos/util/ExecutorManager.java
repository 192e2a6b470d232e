package com.rallavex.rpp.networkconfig.centos.util;

import java.util.concurrent.ExecutorService;

/**
 * Hands out the executor on which commands are waited for and their output streams are read.
 */
public interface ExecutorManager {

    /**
     * @return the executor for asynchronous work
     */
    ExecutorService getExecutorService();
}
