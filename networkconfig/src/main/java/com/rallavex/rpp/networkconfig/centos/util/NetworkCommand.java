package com.rallavex.rpp.networkconfig.centos.util;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * One operating system command, run once: set the command, start it with {@link #execute()},
 * drain its output streams, wait for it, then read its status and exit code. Closing it releases
 * the process.
 */
public interface NetworkCommand extends AutoCloseable {

    /**
     * Where a command stands in its run.
     */
    enum CommandStatus {
        /** Not started yet, or the start failed. */
        CMD_NOT_STARTED,
        /** The process was started. */
        CMD_STARTED,
        /** The process ran to completion and has an exit code. */
        CMD_FINISHED,
        /** The process was destroyed or the wait for it was interrupted. */
        CMD_ENDED_KILLED,
        /** The timed wait ran out before the process ended. */
        CMD_TIMEOUT
    }

    /**
     * Gives the form of a command that may be shown in logs and messages, e.g. without secrets.
     */
    interface CommandRedactor {

        /**
         * @param command the command and its arguments as they run
         * @return the command as it may be shown
         */
        String[] redact(String[] command);
    }

    /**
     * Starts the command.
     *
     * @return {@link CommandStatus#CMD_STARTED} when the process started; any other value means
     *         it did not
     */
    CommandStatus execute();

    /**
     * @return the status once a wait has returned
     * @throws IllegalStateException if no wait has returned yet
     */
    CommandStatus getCommandStatus();

    /**
     * @param redirectErrorStream true to merge standard error into standard output; set before
     *            {@link #execute()}
     */
    void setRedirectErrorStream(boolean redirectErrorStream);

    /**
     * @return the process's standard output, available between start and wait
     * @throws IllegalStateException outside that span
     */
    InputStream getStdoutStream();

    /**
     * @return the process's standard error, available between start and wait
     * @throws IllegalStateException outside that span
     */
    InputStream getStderrStream();

    /**
     * @return the process's standard input, available between start and wait
     * @throws IllegalStateException outside that span
     */
    OutputStream getStdinStream();

    /**
     * @return the command and its arguments in their redacted form
     */
    String[] getCommandToExecute();

    /**
     * @param commandAndArg the command and its arguments
     * @throws IllegalArgumentException if no element holds a command
     */
    void setCommandToExecute(String... commandAndArg);

    /**
     * @return the exit code of a finished command; zero means success
     * @throws IllegalStateException if the command did not finish
     */
    Integer getExitCode();

    /**
     * @param redactor gives the form of the command used in logs and messages
     */
    void setCommandRedactor(CommandRedactor redactor);

    /**
     * Waits at most the given time for the command to end; on timeout the process is destroyed.
     *
     * @param timeoutSecs the longest wait in seconds
     * @throws IllegalStateException if the command is not running
     */
    void waitFor(int timeoutSecs);

    /**
     * Waits until the command ends.
     *
     * @throws IllegalStateException if the command is not running
     */
    void waitFor();

    /**
     * Releases the process and its streams.
     */
    @Override
    void close();
}
