/*
 * Single method that hands back a SnoopImpl to be shown datagrams.
 */
package com.calvilin.radserver3;

/**
 * Interface defining the snoop handler factory.
 */
public interface SnoopImplFactory {

    public SnoopImpl createSnoopImpl();

}
