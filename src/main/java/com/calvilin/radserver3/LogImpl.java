package com.calvilin.radserver3;

import java.io.IOException;

/**
 * A server or debug log supplied by the caller through a
 * <code>LogImplFactory</code>. The server sets the fields itself and
 * filters by <code>enabled</code> and <code>level</code> before it writes;
 * <code>write</code> is called from every session thread.
 *
 * @see RADIUSServer#setServerLogImplFactory
 * @see RADIUSServer#setDebugLogImplFactory
 */
public abstract class LogImpl {
    /** Set by the server. */
    public int state;
    /** true while the log takes messages */
    public boolean enabled;
    /** A bitmap of RADIUSServer.SL_SUCCESS and SL_FAILURE */
    public int level;
    /** true once open() has returned */
    public boolean isOpen;

    /** Opens the log; called once when the log is set. */
    public abstract void open() throws IOException;

    /** Writes one message. */
    public abstract void write(String message);

    /** Closes the log. */
    public abstract void close();
}
