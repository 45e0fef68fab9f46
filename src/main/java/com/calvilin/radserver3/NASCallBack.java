package com.calvilin.radserver3;

/**
 * Callback created by a <code> NASCallBackFactory </code>, consulted
 * when a NAS is not found and notified of the logs in use.
 *
 * @see NASCallBackFactory
 */
public abstract class NASCallBack {
    /** When a NAS is not found in the table */
    public abstract NAS unknownNAS( NASInfo info);

    /**
     * Receives the server and access logs.
     */
    public abstract void logs( LogImpl serverLog, LogImpl accessLog);

}
