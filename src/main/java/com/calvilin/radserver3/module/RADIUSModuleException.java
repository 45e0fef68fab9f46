/*
 * Carries module load failures. The InvocationTargetException constructor makes the constructor's
 * own exception the cause, not the reflective wrapper.
 */
package com.calvilin.radserver3.module;

import java.lang.reflect.InvocationTargetException;

/**
 * Thrown when a client module cannot be loaded or its constructor fails.
 */
public class RADIUSModuleException extends Exception {

	public RADIUSModuleException(String message) {
		super(message);
	}

	public RADIUSModuleException(InvocationTargetException e) {
		super(e.getTargetException());
	}
}
