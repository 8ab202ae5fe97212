package com.zaltavo.jx;

/**
 * Error reported by a transaction call of a JX session.
 */
public class JXTransException extends Exception {

	public JXTransException(String message) {
		super(message);
	}
}
