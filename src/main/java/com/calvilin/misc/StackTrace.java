package com.calvilin.misc;

import com.calvilin.radserver3.StringDecoder;

/**
 * Prints stack traces.
 */
public class StackTrace {

	/**
	 * Write stack trace to a string
	 * @param throwable Throwable to dump stack of
	 * @return Java stacktrace string
	 */
	public static String getStackTrace(Throwable throwable) {
		
		Throwable cur = throwable;
		StringBuffer result = new StringBuffer();
		boolean firstTime = true;
		do {
			if (firstTime) {
				result.append(cur.getClass().getName() + ' ');
				firstTime = false;
			}
			else {
				result.append(StringDecoder.toString("")).append(cur.getClass().getName());
			}
			String message = cur.getMessage();
			if (message != null) {
				result.append(StringDecoder.toString("")).append(message);
			}
			else {
				result.append(StringDecoder.toString(""));
			}
			result.append('\n');
			
			StackTraceElement[] st = cur.getStackTrace(); 
			for (int i=0; i<st.length; i++) {
				StackTraceElement traceElement = st[i];
				result.append(StringDecoder.toString(""))
					.append(traceElement.getClassName())
					.append("").append(traceElement.getMethodName())
					.append("").append(traceElement.getFileName())
					.append("").append(traceElement.getLineNumber())
					.append("");
				if (traceElement.isNativeMethod()) {
					result.append(StringDecoder.toString(""));
				}
				result.append("\n");
			}
		}
		while ((cur = cur.getCause()) != null);
		return result.toString();
	}


	/**
	 * Formats the current stack trace as a string.
	 * @return Java stack trace of current event.
	 */
	public static String getStackTrace() {
		StackTraceElement[] st = new Throwable().getStackTrace();

		StringBuffer rv = new StringBuffer(); 
		int beginIndex = 1;
			 
		for (int i=beginIndex; i<st.length; i++){
			StackTraceElement traceElement = st[i];
			rv.append(StringDecoder.toString(""))
			.append(traceElement.getClassName())
			.append("").append(traceElement.getMethodName())
			.append("").append(traceElement.getFileName())
			.append("").append(traceElement.getLineNumber())
			.append("");
			if (traceElement.isNativeMethod()) {
				rv.append(StringDecoder.toString(""));
			}
			rv.append("\n");
		}
		return rv.toString();
	}


	/**
	 * See if the current stack dump indicates recursion.
	 * See if the pattern appears twice.
	 * @return True if recursion is occurring.
	 */
	public static boolean isRecursing(String trace) {
		
		String dump = getStackTrace();
		int index = dump.indexOf(trace);
		if (index < 0) return false;
		index = dump.indexOf(trace, index + trace.length());
		if (index < 0) return false;
		return true;
		
	}

	/**
	 * Returns position of the caller
	 */
	public String getFrom() {
		return getFrom(1);
	}

	/**
	 * Returns position of the caller's caller
	 */
	public String getFrom(int n) {
		Throwable t = new Throwable();
		StackTraceElement ste = null;
		StackTraceElement[] st = t.getStackTrace();

		StringBuffer rv = new StringBuffer(); 
		ste = st[n+2];
		rv.append(StringDecoder.toString(""))
			.append(ste.getClassName())
			.append("").append(ste.getMethodName())
			.append("").append(ste.getFileName())
			.append("").append(ste.getLineNumber())
			.append("");
		if (ste.isNativeMethod()) {
			rv.append(StringDecoder.toString(""));
		}
		return rv.toString();
	}


	/**
	 * Formats the current stack trace as a string.
	 * @return Java stack trace of current event.
	 */
	public String toString() {
		return getStackTrace();
	}
	
	public static final void main(String[] args) {
		// Test only
		try {
			new StackTrace();
			Exception exception = new Exception(StringDecoder.toString(""));
			System.out.println(getStackTrace(exception));
		}
		catch (Exception e) { e.printStackTrace(); };

	}

}
