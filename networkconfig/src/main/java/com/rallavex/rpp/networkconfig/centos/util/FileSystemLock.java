package com.rallavex.rpp.networkconfig.centos.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The application-wide lock held while a configuration is applied to the host. It excludes other
 * threads of this program and, through a lock on the file <tt>networkconfig.lock</tt> in the
 * temporary folder, other programs that take the same lock. Acquiring waits until the lock is
 * free.
 */
public enum FileSystemLock {
    INSTANCE;

    private final File lockFile = new File(System.getProperty("java.io.tmpdir"), "networkconfig.lock");
    private final ReentrantLock threadLock = new ReentrantLock();
    private FileChannel channel;
    private FileLock fileLock;

    /**
     * Waits until the lock is free and takes it.
     *
     * @throws IOException if the lock file cannot be opened or locked; the lock is then not held
     */
    public void acquireLock() throws IOException {
        threadLock.lock();
        try {
            channel = new RandomAccessFile(lockFile, "rw").getChannel();
            fileLock = channel.lock();
        } catch (IOException e) {
            try {
                if (channel != null) {
                    channel.close();
                }
            } finally {
                channel = null;
                threadLock.unlock();
            }
            throw e;
        }
    }

    /**
     * Gives the lock back; called once by the thread that acquired it.
     *
     * @throws IOException if the file lock cannot be released
     */
    public void releaseLock() throws IOException {
        try {
            fileLock.release();
        } finally {
            fileLock = null;
            try {
                channel.close();
            } finally {
                channel = null;
                threadLock.unlock();
            }
        }
    }
}
