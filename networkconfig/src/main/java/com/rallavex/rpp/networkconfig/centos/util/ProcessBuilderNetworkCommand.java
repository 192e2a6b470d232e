/*
 * Runs one operating system command at a time through ProcessBuilder and tracks it with a small
 * state machine. processState is null before any run, RUNNABLE once execute has started a process,
 * and TERMINATED after either waitFor has returned. The std streams may be used only while
 * RUNNABLE, and the status and exit code only once TERMINATED, so callers go execute, use the
 * streams, waitFor, read results, then close. The timed waitFor hands the blocking wait to a
 * ResultCallable on the shared executor so that a timeout can destroy the process, while the
 * untimed waitFor blocks the caller directly.
 */
package com.rallavex.rpp.networkconfig.centos.util;

import com.google.common.base.Joiner;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ProcessBuilderNetworkCommand is an implementation of the NetworkCommand interface 
 * built on top of the java.lang.ProcessBuilder API.
 *
 */
public class ProcessBuilderNetworkCommand implements NetworkCommand {

    private static final Logger LOG = LoggerFactory.getLogger(ProcessBuilderNetworkCommand.class);
    /**
     * Stays CMD_NOT_STARTED if the first execute fails to start the process, since that failure
     * only logs.
     */
    private CommandStatus commandStatus = CommandStatus.CMD_NOT_STARTED;
    private String[] rawCommandToExecute = null;
    protected boolean redirectErrorStream = false;
    protected Process process = null;
    /**
     * Thread.State serves here only as a lifecycle marker; no thread is tracked through it.
     */
    protected Thread.State processState = null;

    /**
     * Null from each execute until a wait obtains an exit code; the untimed waitFor loops on this.
     */
    private Integer exitCode;
    /**
     * Applied only to what is logged or returned by getCommandToExecute; ProcessBuilder is given
     * the raw array.
     */
    private CommandRedactor commandRedactor = new NoopCommandRedactor();
    private final ExecutorManager executorManager;
    
    /**
     * Creates a ProcessBuilderNetworkCommand object used to execute an OS command.
     * 
     * @param executorManager
     *            The manager responsible for handling executors for all async
     *            operation.
     */
    protected ProcessBuilderNetworkCommand(ExecutorManager executorManager) {
        this.executorManager = executorManager;
    }

    protected ProcessBuilderNetworkCommand(ExecutorManager executorManager, final String[] commandToExecute) {
        this(executorManager);
        setCommandToExecute(commandToExecute);
    }

    @Override
    public synchronized CommandStatus execute() {
        // The raw command goes to ProcessBuilder unredacted, and stderr is merged into stdout only
        // if redirectErrorStream was set before this call.
        ProcessBuilder builder = new ProcessBuilder(this.rawCommandToExecute).redirectErrorStream(this.redirectErrorStream);
        LOG.trace("Executing: [{}]", Joiner.on(" ").join(commandRedactor.redact(rawCommandToExecute)));
        try {
            this.process = builder.start();
            // Cleared so the untimed waitFor loop waits on this new process instead of seeing the
            // previous run's code.
            this.exitCode = null;
            this.processState = Thread.State.RUNNABLE;
            this.commandStatus = CommandStatus.CMD_STARTED;
        } catch (IOException e) {
            LOG.error("Unable to start the process", e);
        }

        // On start failure no field changes, so the caller gets the previous status, e.g.
        // CMD_NOT_STARTED for a fresh command, whose null processState also makes the stream
        // getters throw.
        return commandStatus;
    }

    @Override
    public CommandStatus getCommandStatus() throws IllegalStateException {
        if (this.processState != Thread.State.TERMINATED) {
            final String msg = "Unable to get command status since the process is not in a TERMINATED state.";
            LOG.warn(msg);
            throw new IllegalStateException(msg);
        }

        return this.commandStatus;
    }

    @Override
    public void setRedirectErrorStream(boolean redirectErrorStream) {
        this.redirectErrorStream = redirectErrorStream;
    }

    @Override
    public InputStream getStderrStream() throws IllegalStateException {
        if (this.processState != Thread.State.RUNNABLE) {
            final String msg = "Unable to get stderr stream since the process is not in a RUNNABLE state.";
            LOG.warn(msg);
            throw new IllegalStateException(msg);
        }

        return this.process.getErrorStream();
    }

    @Override
    public InputStream getStdoutStream() throws IllegalStateException {
        if (this.processState != Thread.State.RUNNABLE) {
            final String msg = "Unable to get stdout stream since the process is not in a RUNNABLE state.";
            LOG.warn(msg);
            throw new IllegalStateException(msg);
        }

        return this.process.getInputStream();
    }

    @Override
    public OutputStream getStdinStream() throws IllegalStateException {
        if (this.processState != Thread.State.RUNNABLE) {
            final String msg = "Unable to get stdin stream since the process is not in a RUNNABLE state.";
            LOG.warn(msg);
            throw new IllegalStateException(msg);
        }

        return this.process.getOutputStream();
    }
    
    @Override
    public String[] getCommandToExecute() {
        return commandRedactor.redact(rawCommandToExecute);
    }

    @Override
    public void setCommandToExecute(String... commandAndArg) {
        boolean haveCommand = false;
        if (commandAndArg == null) {
            throw new IllegalArgumentException("Command must be provided");
        }

        // Accepts the array if at least one element is non-blank: {null, "ip"} passes while {"", "
        // "} is rejected. The caller's array itself is kept.
        for (String str : commandAndArg) {
            if (str != null && !str.trim().isEmpty()) {
                haveCommand = true;
            }
        }

        if (!haveCommand) {
            throw new IllegalArgumentException("Command must be provided");
        }

        this.rawCommandToExecute = commandAndArg;
    }

    /**
     * {@inheritDoc} 
     * 
     * throws IllegalStateException - if the process did not finish
     */
    @Override
    public Integer getExitCode() throws IllegalStateException {
        // Both checks matter: a timed wait that times out or is killed still ends TERMINATED, but
        // with CMD_TIMEOUT or CMD_ENDED_KILLED, and then no exit code was recorded.
        if (this.processState != Thread.State.TERMINATED
                || this.commandStatus != CommandStatus.CMD_FINISHED) {
            throw new IllegalStateException("Command did not finish");
        }
        return this.exitCode;
    }

    /**
     * Blocks on the process from an executor thread. It reports CMD_FINISHED unless its own wait
     * is interrupted, in which case it returns -1 and reports CMD_ENDED_KILLED.
     */
    private static class ResultCallable implements Callable<Integer> {
        private static final Logger LOG = LoggerFactory.getLogger(ResultCallable.class);
        private CommandStatus jobStatus = CommandStatus.CMD_FINISHED;
        private final Process process;

        public ResultCallable(Process process) {
            this.process = process;
        }
        
        public CommandStatus getJobStatus() {
            return this.jobStatus;
        }
        
        @Override
        public Integer call() {
            int processStatus = -1;
            try {
                processStatus = this.process.waitFor();
            } catch (InterruptedException e) {
                final String msg = "Exception while waiting for to finish.";
                LOG.error(msg, e);
                this.jobStatus = CommandStatus.CMD_ENDED_KILLED;
            }

            return processStatus;
        }
        
        public void destroy() {
            if (this.process != null) {
                this.process.destroy();
            }
        }
    };

    @Override
    public void setCommandRedactor(CommandRedactor redactor) {
        this.commandRedactor = redactor;
    }

    @Override
    public void waitFor(int timeoutSecs) throws IllegalStateException {
        if (this.processState != Thread.State.RUNNABLE) {
            final String msg = "Process is not in a RUNNABLE state.";
            LOG.warn(msg);
            throw new IllegalStateException(msg);
        }

        ResultCallable workerThread = new ResultCallable(this.process);
        Future<Integer> wtFuture = null;
        try{
            // A rejected submit, such as after the executor has been shut down, surfaces as
            // IllegalStateException while processState stays RUNNABLE.
            wtFuture = executorManager.getExecutorService().submit( workerThread);
        }catch(RejectedExecutionException e){
            throw new IllegalStateException(e);
        }
        try {
            // Example: with timeoutSecs 5 and a command that runs 10 seconds, get gives up after
            // 5, the process is destroyed, and the status becomes CMD_TIMEOUT with exitCode left
            // null. The status is read after get so that it reflects whether the worker's wait was
            // interrupted.
            this.exitCode = wtFuture.get(timeoutSecs, TimeUnit.SECONDS);
            this.commandStatus = workerThread.getJobStatus();
            // All good; done!

        } catch (TimeoutException e) {
            LOG.warn("Detected timeout exception when executing command ");
            workerThread.destroy();
            this.commandStatus = CommandStatus.CMD_TIMEOUT;
        } catch (CancellationException e) {
            LOG.warn("Detected exception when executing command ", e);
            workerThread.destroy();
            this.commandStatus = CommandStatus.CMD_ENDED_KILLED;
        } catch (InterruptedException e) {
            LOG.warn("Detected exception when executing command ", e);
            workerThread.destroy();
            this.commandStatus = CommandStatus.CMD_ENDED_KILLED;
        } catch (ExecutionException e) {
            LOG.warn("Detected exception when executing command ", e);
            workerThread.destroy();
            this.commandStatus = CommandStatus.CMD_ENDED_KILLED;
        } finally {
            // Set on every outcome, so a second waitFor on the same run throws, getCommandStatus
            // now works, and getExitCode works only after CMD_FINISHED.
            this.processState = Thread.State.TERMINATED;
        }
    }


    @Override
    public void waitFor() throws IllegalStateException {
        if (this.processState != Thread.State.RUNNABLE) {
            final String msg = "Process is not in a RUNNABLE state.";
            LOG.warn(msg);
            throw new IllegalStateException(msg);
        }

        // An interrupt leaves exitCode null, so the loop simply waits again; this wait has no
        // timeout.
        while ( this.exitCode == null) {
            try {
                this.exitCode = this.process.waitFor();
                this.commandStatus = CommandStatus.CMD_FINISHED;
                this.processState = Thread.State.TERMINATED;
            } catch (InterruptedException e) {
                LOG.warn("Thread was interrupted while waiting for command [{}]", 
                        Joiner.on(" ").join(commandRedactor.redact(rawCommandToExecute)));
            }
        }
    }

    private static final class NoopCommandRedactor implements CommandRedactor {

        public NoopCommandRedactor() {
            //  no op
        }

        @Override
        public String[] redact(String[] command) {
            return command;
        }
    }


    @Override
    public void close() {
        if (null != process) {
            try {
                 // Each stream is opened in a try-with-resources only to close it, with errors
                 // ignored so the remaining closes and the destroy in finally still run.
                 try (InputStream is = this.process.getInputStream()) {}
                 catch (Exception e) {}
                 
                 try (InputStream is = this.process.getErrorStream()) {}
                 catch (Exception e) {}
                 
                 try (OutputStream os = this.process.getOutputStream()) {}
                 catch (Exception e) {}
                 
            } finally {
                process.destroy();
                // With the command cleared, setCommandToExecute must be called again before
                // another execute.
                rawCommandToExecute = null;
            }
        }
    }
}
