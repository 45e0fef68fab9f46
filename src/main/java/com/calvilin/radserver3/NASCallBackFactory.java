package com.calvilin.radserver3;

/**
 * A NAS Callback Factory creates NAS Callback objects.
 *
 * @see NASCallBack
 */
public interface NASCallBackFactory {
    
  /**
   * Creates a new RADIUS NAS Callback
   */
  public NASCallBack createNASCallBack();
}
