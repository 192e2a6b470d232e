package com.rallavex.rpp.networkconfig.centos.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * StreamConsumer that reads a stream to its end and logs each line, under the stream's name, at
 * a chosen level. Reading the whole stream keeps the writing process from blocking on a full pipe.
 */
public class LoggingStreamConsumer extends StreamConsumer<Void> {

    private static final Logger LOG = LoggerFactory.getLogger(LoggingStreamConsumer.class);

    /**
     * The level at which the lines are logged.
     */
    public enum LogLevel {
        TRACE,
        ERROR
    }

    private final BufferedReader reader;
    private final LogLevel logLevel;

    /**
     * @param streamName the name shown with every line, e.g. "stderr"
     * @param inputStream the stream to read
     * @param logLevel the level of the log lines
     */
    public LoggingStreamConsumer(String streamName, InputStream inputStream, LogLevel logLevel) {
        super(streamName, inputStream);
        this.reader = new BufferedReader(new InputStreamReader(inputStream));
        this.logLevel = logLevel;
    }

    @Override
    protected long consume() throws IOException {
        String line = reader.readLine();
        if (line == null) {
            return -1;
        }
        if (logLevel == LogLevel.ERROR) {
            LOG.error("[{}] {}", streamName, line);
        } else {
            LOG.trace("[{}] {}", streamName, line);
        }
        return line.length();
    }

    @Override
    protected Void getReturnObject() {
        return null;
    }

    // close() is inherited: it closes the stream itself, not the reader, because callers may
    // close this consumer while call() still reads on another thread and the reader's lock would
    // make close wait for that read.
}
