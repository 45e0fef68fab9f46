/*
 * Creates a LogImpl, whose fields the server sets before it writes.
 */
package com.calvilin.radserver3;

/**
 * Interface defining the factory of a server or debug log.
 */
public interface LogImplFactory {

    public LogImpl createLogImpl();

}
