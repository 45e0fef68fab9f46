package com.calvilin.radserver3;

/**
 * The RADIUSServer object uses the AccessImpl object to 
 * process the packet against an external authentication scheme
 * (like a database) or authorize or not based on likes and dislikes.
 * <br>
 * The <b>logs</b> method assigns the user and error log objects.<br>
 * The <b>authenticate</b> method is called with the AuthInfo packet and should
 * verify the authentication information, throwing a AccessRejectException
 * if the information is not verified.
 */
public abstract class AccessImpl {

	/**
	 * Assigns the AccessImpl object the usr and err log objects.<br>
	 * This method is called before authenticate().
	 */
    public abstract void logs(LogImpl usr, LogImpl err);
  
	/**
	 * Authenticates the AuthInfo packet, throwing an AccessRejectException
	 * or AccessDropException if the information does not check out.
	 */
    public abstract void authenticate(AuthInfo info) throws AccessRejectException, AccessDropException;

}
