package com.rallavex.rpp.networkconfig.centos;

import com.google.common.base.Joiner;
import com.rallavex.rpp.networkconfig.centos.util.ExecutorManager;
import com.rallavex.rpp.networkconfig.centos.util.Factory;
import com.rallavex.rpp.networkconfig.centos.util.LoggingStreamConsumer;
import com.rallavex.rpp.networkconfig.centos.util.NetworkCommand;
import com.rallavex.rpp.networkconfig.centos.util.ProcessBuilderNetworkCommandFactory;
import com.rallavex.rpp.networkconfig.centos.util.RppExecutorManager;
import com.rallavex.rpp.networkconfig.centos.util.StreamConsumer;
import com.rallavex.rpp.networkconfig.exceptions.ConfigurationParsingException;

import java.io.InputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract parent of all parser classes that execute a shell command and want
 * to parse it's standard output to extract some data into a object (provided by
 * subclass).
 * <p>
 * Default executor and process builder factories are used when creating instance
 * of this class.
 * 
 * @param <T>
 *            type of resulting object from the command execution.
 */
public abstract class AbstractNetworkCommandParser<T> {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractNetworkCommandParser.class);
    /**
     * The array is kept as given, not copied, so later changes by the caller affect later parse
     * calls.
     */
    protected final String[] command;
    /** Manager used for {@link ExecutorService} creation. */
    protected ExecutorManager executorManager = RppExecutorManager.INSTANCE;

    /** Factory to get {@link NetworkCommand} instances to execute Command. */
    protected Factory<NetworkCommand> networkCommandFactory = ProcessBuilderNetworkCommandFactory.INSTANCE;

    /**
     * Constructor.
     * 
     * @param command
     *            command to execute with arguments, if any
     */
    public AbstractNetworkCommandParser(String... command) {
        this.command = command;
    }

    /**
     * @param networkCommandFactory
     *            value to assign to the {@link #networkCommandFactory} member.
     */
    public void setNetworkCommandFactory(Factory<NetworkCommand> networkCommandFactory) {
        // Takes effect on the next parse call, since the factory is asked for a command on each
        // call.
        this.networkCommandFactory = networkCommandFactory;
    }

    /**
     * @param executorManager
     *            value to assign to the {@link #executorManager} member.
     */
    public void setExecutorManager(ExecutorManager executorManager) {
        this.executorManager = executorManager;
    }

    /**
     * Get the runnable that consumes standard output of the command. This method must
     * be implemented by concrete parsers since we don't known what should be done
     * with the output.
     * 
     * @param stdoutStream
     *            stream with what the command sends to standard output
     * @return runnable that consumes standard output of the command
     */
    public abstract StreamConsumer<T> getStdoutConsumer(InputStream stdoutStream);

    /**
     * Executes shell command and parses the output. Both standard and error
     * outputs of the command are consumed while executing it.
     * 
     * @return resulting object of the parsed output.
     * @throws ConfigurationParsingException
     *             if any error occurs while consuming the command output,
     *             executing the command or the command returns exit code
     *             different than zero.
     */
    public T parse() throws ConfigurationParsingException {

        // A new NetworkCommand is taken from the factory on every call and closed when parse
        // returns or throws.
        try (NetworkCommand networkCommand = networkCommandFactory.getInstance()) {

            networkCommand.setCommandToExecute(command);

            if (networkCommand.execute() != NetworkCommand.CommandStatus.CMD_STARTED) {
                String msg = "Command [" + Joiner.on(" ").join(networkCommand.getCommandToExecute()) + "] failed to start";
                LOG.error(msg);
                throw new ConfigurationParsingException(msg);
            }

            // Both streams are drained on executor threads while waitFor blocks, so neither
            // consumer has to wait for the command to end. Try-with-resources closes
            // stderrConsumer, then stdoutConsumer, and only then the command from the outer try.
            try (StreamConsumer<T> stdoutConsumer = getStdoutConsumer(networkCommand.getStdoutStream());
                 LoggingStreamConsumer stderrConsumer = new LoggingStreamConsumer("stderr", networkCommand.getStderrStream(), LoggingStreamConsumer.LogLevel.TRACE)) {

                // Stays null only if submission throws, and that path leaves the method, so
                // futureResult is set when get is reached.
                Future<T> futureResult = null;
                try {
                    futureResult = executorManager.getExecutorService().submit(stdoutConsumer);
                    // The stderr future is not kept, so a failure while logging stderr never fails
                    // the parse.
                    executorManager.getExecutorService().submit(stderrConsumer);
                    /* Command must finish, otherwise wee must block here */
                    networkCommand.waitFor();
                } catch (IllegalThreadStateException ex) {
                    String msg = "Command [" + Joiner.on(" ").join(networkCommand.getCommandToExecute()) + "] failed to execute";
                    LOG.error(msg);
                    throw new ConfigurationParsingException(msg);
                } catch (IllegalStateException ex) {
                    String msg = "Command [" + Joiner.on(" ").join(networkCommand.getCommandToExecute()) + "] failed to execute";
                    LOG.error(msg);
                    throw new ConfigurationParsingException(msg);
                }
                if (networkCommand.getCommandStatus() != NetworkCommand.CommandStatus.CMD_FINISHED) {
                    String msg = "Command [" + Joiner.on(" ").join(networkCommand.getCommandToExecute()) + "] failed to finish";
                    LOG.error(msg);
                    throw new ConfigurationParsingException(msg);
                }

                // The comparison below unboxes this Integer, so a null exit code throws
                // NullPointerException, not ConfigurationParsingException.
                Integer exitCode = networkCommand.getExitCode();
                if (exitCode != 0) {
                    String msg = "Command [" + Joiner.on(" ").join(networkCommand.getCommandToExecute()) + "] finished with exit code=" + exitCode;
                    LOG.error(msg);
                    throw new ConfigurationParsingException(msg);
                }

                T output;
                try {
                    // Runs only after a finished, zero-exit command, and blocks until the stdout
                    // consumer has returned its result.
                    output = futureResult.get();
                } catch (InterruptedException ex) {
                    String msg = "Failed to obtain command result";
                    LOG.error(msg, ex);
                    throw new ConfigurationParsingException(msg, ex);
                } catch (ExecutionException ex) {
                    String msg = "Failed to obtain command result";
                    LOG.error(msg, ex);
                    throw new ConfigurationParsingException(msg, ex);
                }

                // A null consumer result is reported as a parse failure, so parse never returns
                // null.
                if (output == null) {
                    throw new ConfigurationParsingException("Unable to parse command output");
                }

                return output;
            }
        }
    }
}
