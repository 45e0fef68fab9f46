package com.calvilin.radserver3;

/**
 * Thrown when the server is to drop an Access-Request.
 */
public final class AccessDropException extends Exception {
	private String message;
	
	public AccessDropException(String message) {
		this.message = message;
	}
	
	public String toString()
	{
		return StringDecoder.toString("") + message;
	}
	
	public String getMessage() {
		return toString();
	}

}
