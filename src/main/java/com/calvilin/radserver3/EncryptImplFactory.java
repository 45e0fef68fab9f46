/*
 * Creates the EncryptImpl that wraps received and sent datagrams.
 */
package com.calvilin.radserver3;

/**
 * Interface defining the encryption handler factory.
 */
public interface EncryptImplFactory {

    public EncryptImpl createEncryptImpl();

}
