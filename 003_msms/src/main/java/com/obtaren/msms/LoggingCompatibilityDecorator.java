/*
 * Wraps an ICompatibilityAuth, forwards each call unchanged and logs around it. Four of the
 * methods time the delegated call with System.currentTimeMillis and warn when it runs over the
 * threshold. Three of those log entry and exit at debug level, and putExportedFileContents logs
 * them at info. The two upgrade methods log entry and exit without timing. The exit logging sits
 * in finally blocks, so it runs even when the delegate throws, and the exception then reaches the
 * caller unchanged.
 */
package com.obtaren.msms;

import com.obtaren.core.MsmsException;
import com.obtaren.msms.interfaces.ICompatibilityAuth;
import com.obtaren.msms.interfaces.IUserAuthData;
import com.obtaren.msms.persistency.FileDataChunk;

import java.rmi.RemoteException;
import java.util.Map;

import org.apache.log4j.Logger;

public final class LoggingCompatibilityDecorator implements ICompatibilityAuth
{
    private static final Logger log = Logger.getLogger(LoggingCompatibilityDecorator.class);
    /**
     * The only instance state; it is assigned once, in the constructor.
     */
    private ICompatibilityAuth decoratedCompMishmash;

    /**
     * In milliseconds. The check is strict, so a 5000 ms call logs no warning and a 5001 ms call
     * does.
     */
    private static final int DEFAULT_REQUEST_DURATION_THRESHOLD = 5000;
    private final static String WARN_MSG = "Request pass threshold";

    public LoggingCompatibilityDecorator(ICompatibilityAuth decoratedCompMishmash)
    {
        this.decoratedCompMishmash = decoratedCompMishmash;
    }

    @Override
    public String getServerAPI() throws RemoteException
    {
        // The isDebugEnabled guard skips building the String.format messages when debug is off.
        if (log.isDebugEnabled()) {
            log.debug("Entry [getServerAPI]");
        }
        long startTime = System.currentTimeMillis();
        // Stays null if the delegate throws, so the exit line then prints api=null.
        String ret = null;
        try {
            ret = decoratedCompMishmash.getServerAPI();
        } finally {
            long duration = System.currentTimeMillis() - startTime;
            if (duration > DEFAULT_REQUEST_DURATION_THRESHOLD) {
                log.warn(String.format("%s, duration %d", WARN_MSG, duration));
            }
            if (log.isDebugEnabled()) {
                log.debug(String.format("Exit [duration=%d ms api=%s]", duration, ret));
            }
        }
        return ret;
    }

    @Override
    public void putExportedFileContents(String reqId, FileDataChunk data, boolean append) throws MsmsRequestLimitReachedException, RemoteException
    {
        // Logged at info unconditionally, unlike the debug-guarded getters.
        log.info("Entry [putExportedFileContents]");
        long startTime = System.currentTimeMillis();
        try {
            decoratedCompMishmash.putExportedFileContents(reqId, data, append);
        } finally {
            long duration = System.currentTimeMillis() - startTime;
            if (duration > DEFAULT_REQUEST_DURATION_THRESHOLD) {
                log.warn(String.format("%s, duration %d", WARN_MSG, duration));
            }
            log.info(String.format("Exit [duration=%d ms]", duration));
        }
    }

    @Override
    public Map<UpgradeCode, String> upgradeServer(IUserAuthData userAuthData, String upgradeFile) throws RemoteException, MsmsException
    {
        Map<UpgradeCode, String> ret = null;
        log.info(String.format("Entry [upgrade file=%s]", upgradeFile));
        try {
            ret = decoratedCompMishmash.upgradeServer(userAuthData, upgradeFile);
        } finally {
            // Exit is logged only for a non-null, non-empty map, so no exit line appears when the
            // delegate throws or returns nothing. The code logged is the ordinal() of whichever
            // key the map's iterator yields first.
            if (ret != null && !ret.isEmpty()) {
                log.info(String.format("Exit [code=%d]", ret.keySet().iterator().next().ordinal()));
            }
        }
        return ret;
    }

    @Override
    public String getLastUpgradeLogContents(IUserAuthData userAuthData) throws RemoteException, MsmsException
    {
        log.info("Entry []");
        String ret = null;
        try {
            ret = decoratedCompMishmash.getLastUpgradeLogContents(userAuthData);
        } finally {
            // Exit is logged only when the log contents are non-null and non-empty.
            if (ret != null && !ret.isEmpty()) {
                log.info("Exit");
            }
        }
        return ret;
    }

    @Override
    public String getServerVersion() throws RemoteException
    {
        if (log.isDebugEnabled()) {
            log.debug("Entry []");
        }
        long startTime = System.currentTimeMillis();
        // Stays null if the delegate throws, and the exit debug line then shows result=null.
        String result = null;
        try {
            result = decoratedCompMishmash.getServerVersion();
        } finally {
            long duration = System.currentTimeMillis() - startTime;
            if (duration > DEFAULT_REQUEST_DURATION_THRESHOLD) {
                log.warn(String.format("%s, duration %d", WARN_MSG, duration));
            }
            if (log.isDebugEnabled()) {
                log.debug(String.format("Exit [result=%s, duration=%d ms]", result, duration));
            }
        }
        return result;
    }

    @Override
    public boolean getServerIsStandaloneApplication() throws RemoteException
    {
        if (log.isDebugEnabled()) {
            log.debug("Entry []");
        }
        long startTime = System.currentTimeMillis();
        // Stays false if the delegate throws, and that is what the exit debug line shows.
        boolean result = false;
        try {
            result = decoratedCompMishmash.getServerIsStandaloneApplication();
        } finally {
            long duration = System.currentTimeMillis() - startTime;
            if (duration > DEFAULT_REQUEST_DURATION_THRESHOLD) {
                log.warn(String.format("%s, duration %d", WARN_MSG, duration));
            }
            if (log.isDebugEnabled()) {
                log.debug(String.format("Exit [result=%s, duration=%d ms]", result, duration));
            }
        }
        return result;
    }

}
