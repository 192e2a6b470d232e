package com.rallavex.rpp.networkconfig.centos;

import static org.junit.Assert.assertEquals;

import com.rallavex.rpp.networkconfig.centos.util.StreamConsumer;
import com.rallavex.rpp.networkconfig.exceptions.ConfigurationParsingException;

import java.io.InputStream;

import org.junit.Test;

public class AbstractNetworkCommandParserTest {

    /** Runs a command through the default factory and keeps the last line it prints. */
    private static final class LastLineParser extends AbstractNetworkCommandParser<String> {
        LastLineParser(String... command) {
            super(command);
        }

        @Override
        public StreamConsumer<String> getStdoutConsumer(InputStream stdoutStream) {
            return new HostnameCommandParser.HostnameStreamConsumer(stdoutStream);
        }
    }

    @Test(timeout = 20000)
    public void parsesStdoutWhileDrainingALargeStderr() throws Exception {
        // far more than a pipe holds goes to stderr, so the command only ends if stderr is read
        String output = new LastLineParser("/bin/sh", "-c", "seq 100000 >&2; echo first; echo '  last  '").parse();
        assertEquals("last", output);
    }

    @Test(expected = ConfigurationParsingException.class)
    public void nonZeroExitCodeFails() throws Exception {
        new LastLineParser("/bin/false").parse();
    }

    @Test(expected = ConfigurationParsingException.class)
    public void commandThatCannotStartFails() throws Exception {
        new LastLineParser("/nonexistent/command").parse();
    }
}
