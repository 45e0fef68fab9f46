package com.calvilin.radserver3;

/**
 * Interface defining local access authentication factory.
 */
  public interface AccessImplFactory {

		  public AccessImpl createAccessImpl();

}
