package com.calvilin.radserver3;

/**
 * The RADIUSServer object uses the AccountingImpl object to 
 * process the accounting packet against an external authentication scheme
 * (like a database) or authorize or not based on likes and dislikes.
 * <br>
 * The <b>logs</b> method assigns the user and error log objects.
 * <br>
 * The <b>accounting</b> method is called with information ...
 */
public abstract class AccountingImpl {
  
	/**
	 * Assigns the AccountingImpl object the usr and err log objects.<br>
	 * This method is called before accounting().
	 */
    public abstract void logs(LogImpl usr, LogImpl err);
      
	/**
	 * Processes the AccountingInfo packet, throwing an AccessRejectException
	 * or AccessDropException if it is not accepted.
	 */
    public abstract void accounting(AccountingInfo info) throws AccessRejectException, AccessDropException;

}
