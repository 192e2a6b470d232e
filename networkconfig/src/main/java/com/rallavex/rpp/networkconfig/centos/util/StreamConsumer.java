package com.rallavex.rpp.networkconfig.centos.util;

import com.rallavex.rpp.networkconfig.exceptions.ConfigurationParsingException;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Callable that will monitor an InputStream's contents and perform any 
 * necessary actions based on the contents received from the InputStream
 * <p>
 * Subclasses can either make the InputStream contents available through 
 * either an in-memory buffer or to another OutputStream
 *
 * @param <T> The object returned by the consumer
 */
public abstract class StreamConsumer<T> implements Callable<T>, AutoCloseable {
    
    private static final Logger LOG = LoggerFactory.getLogger(StreamConsumer.class);
    
    protected InputStream inputStream;
    protected String streamName;
    protected long amountConsumed = 0;
    
    /**
     * Constructs a consumer of the given input stream.
     * 
     * @param streamName The name of the stream.
     * @param inputStream The stream of input.
     */
    protected StreamConsumer(final String streamName, final InputStream inputStream){
        this.streamName = streamName;
        this.inputStream = inputStream;
    }
    
    /**
     * The appropriate consumer method should be called.
     * @return The number of bytes consumed.
     * @throws IOException
     */
    protected abstract long consume() throws IOException;

    /**
     * 
     * @return The result of consuming the data stream.
     */
    protected abstract T getReturnObject();

    @Override 
    public final T call() throws Exception {
        long amount = 0;
        // consume() must return a negative value at end of stream, as InputStream.read does; zero
        // keeps the loop running.
        while (amount >= 0){
            try {
                amount = consume();
                
                // Only positive counts are added, so the terminating negative value does not
                // reduce the total.
                if (amount > 0){
                    amountConsumed+=amount;
                }
                
            } catch (IOException ioe){
                LOG.trace("[" + streamName + "] exception", ioe);
                // On I/O failure, getReturnObject is never reached.
                throw new ConfigurationParsingException(ioe);
            }
        }
        
        return getReturnObject();
    }
    
    @Override
    public void close() {
        // close any open stream
        if (inputStream != null) {
            try {
                inputStream.close();
                // Nulled only after a successful close, so a second close is a no-op; after a
                // failed close the stream is kept and will be closed again.
                inputStream = null;
            }
            catch (IOException ioe){
                LOG.error("Could not close stream", ioe);
            }
        }
    }
    
    protected String trimLine(String line, String ... toBeChopped){
        String returnLine = line;
        for( String chopValue : toBeChopped){
            returnLine = returnLine.replaceFirst(chopValue, "").trim();
        }
        return returnLine;
    }
}
