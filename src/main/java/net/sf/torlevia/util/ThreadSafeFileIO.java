/*
 * Serializes file reads and writes among threads of this JVM by giving each normalized path its
 * own read-write lock, held by a lazily created singleton. Readers of one path can overlap, while
 * a writer excludes both readers and other writers of that path; different paths never block each
 * other. Locks are created on first use under a registry lock and stay in the map for the object's
 * lifetime. These are in-memory locks, not file-system locks, so other processes are not
 * coordinated.
 */
package net.sf.torlevia.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Logger;

/**
 * Thread Safe File IO utility for reading and writing files.
 */

public class ThreadSafeFileIO {
    private static final Logger logger = Logger.getLogger("in.co.torlevia.metadata.ArtifactProcessor");
    private static ThreadSafeFileIO INSTANCE = null;
    private final Map<String, ReadWriteLock> lockMap = new HashMap<String, ReadWriteLock>();
    /**
     * Guards lockMap, a plain HashMap, so two threads asking for the same new path cannot each
     * create and store a different lock for it.
     */
    private final java.util.concurrent.locks.Lock registryLock = new ReentrantLock();
    private static final Object mutex = new Object();

    private ThreadSafeFileIO() {}

    public static ThreadSafeFileIO getInstance() {
        ThreadSafeFileIO result = INSTANCE;
        if (result == null) {
            // Checks INSTANCE again inside the mutex, so first calls that race here create the
            // instance only once.
            synchronized(mutex) {
                result = INSTANCE;
                if (result == null) {
                    INSTANCE = result = new ThreadSafeFileIO();
                }
            }
        }
        return result;
    }

    public enum LockType {
        READ, WRITE
    }

    /**
     * Null and empty paths pass through unchanged, so a null path still maps to its own entry
     * under the null key, which HashMap allows.
     */
    private String normalizeFilePath(String filePath) {
        if (filePath != null && !filePath.isEmpty()) {
            filePath = Utils.makePathOSIndependent(filePath);
        }
        return filePath;
    }

    /**
     * Get-or-create under registryLock; every caller for the same normalized path receives the
     * same lock object, which is what lets releaseLock unlock what acquireLock locked.
     */
    private ReadWriteLock retrieveLock(String fileName) {
        ReadWriteLock newLock = null;
        try{
            registryLock.lock();
            newLock = lockMap.get(fileName);
            if (newLock == null) {
                newLock = new ReentrantReadWriteLock();
                lockMap.put(fileName, newLock);
            }
        } finally {
            registryLock.unlock();
        }
        return newLock;
    }

    private void acquireLock(String filePath, LockType type){
        // Normalizes exactly as releaseLock does, so a release with the same path string finds the
        // same lock.
        filePath = normalizeFilePath(filePath);
        ReadWriteLock lock = retrieveLock(filePath);
        switch (type){
            case READ:
                lock.readLock().lock();
                break;
            case WRITE:
                lock.writeLock().lock();
                break;
            default:
                break;
        }
    }

    private void releaseLock(String filePath, LockType type){
        filePath = normalizeFilePath(filePath);
        ReadWriteLock lock = retrieveLock(filePath);
        switch (type){
            case READ:
                lock.readLock().unlock();
                break;
            case WRITE:
                lock.writeLock().unlock();
                break;
            default:
                break;
        }
    }

    /**
     * Returns null when reading fails; the exception is logged, not rethrown, and the read lock is
     * still released.
     */
    public String readFile(String filePath){
        String content = null;
        try {
            acquireLock(filePath, LockType.READ);
            content = Utils.readFileAsString(filePath);
        } catch (Exception e) {
            logger.warning("Error while reading artifact file: " + filePath);
            logger.warning(e.getMessage());
            logger.warning(Utils.getStackTraceString(e));
        } finally {
            releaseLock(filePath, LockType.READ);
        }
        return content;
    }

    public boolean writeFile(String filePath, String content){
        return writeFile(filePath, content, false);
    }

    /**
     * Returns false on any failure. The write lock is held for the whole write, so a readFile on
     * the same path cannot see this write half-done. Utils.writeFile receives the negation of
     * append as its third argument.
     */
    public boolean writeFile(String filePath, String content, boolean append){
        boolean isWritten = true;
        try {
            acquireLock(filePath, LockType.WRITE);
            Utils.writeFile(content, filePath, !append);
        } catch (Exception e) {
            isWritten = false;
            logger.warning("Error while writing artifact file: " + filePath);
            logger.warning(e.getMessage());
            logger.warning(Utils.getStackTraceString(e));
        } finally {
            releaseLock(filePath, LockType.WRITE);
        }
        return isWritten;
    }

}
