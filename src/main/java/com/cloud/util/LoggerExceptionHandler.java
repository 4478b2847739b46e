/*
 * logs at error level, with the thread's name, any throwable that ends a thread; getInstance hands
 * out one shared instance for use on any number of threads.
 */
package com.cloud.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * logs the exception that ends a thread.
 */
public class LoggerExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final static Logger LOGGER = LoggerFactory.getLogger(LoggerExceptionHandler.class);

    /**
     * the shared instance.
     */
    private static final LoggerExceptionHandler INSTANCE = new LoggerExceptionHandler();

    public static LoggerExceptionHandler getInstance() {
        return INSTANCE;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        LOGGER.error("Uncaught exception in thread " + t.getName() + ", exception follows. ", e);
    }
}
