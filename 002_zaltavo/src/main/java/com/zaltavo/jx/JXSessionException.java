package com.zaltavo.jx;

/**
 * Error reported by a JX session: opening or closing a service, or a bad session value.
 */
public class JXSessionException extends Exception {

	public JXSessionException(String message) {
		super(message);
	}
}
