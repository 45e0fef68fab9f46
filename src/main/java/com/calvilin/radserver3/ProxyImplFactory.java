/*
 * Declares the single factory method through which ProxyImpl handlers are created.
 */
package com.calvilin.radserver3;

/**
 * Interface defining the proxy handler factory.
 */
public interface ProxyImplFactory {

    public ProxyImpl createProxyImpl();

}
