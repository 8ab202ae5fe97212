package com.zaltavo.jdx;

/**
 * Error reported by a JDX operation, for example an unknown class or attribute, a failed
 * optimistic-locking check or a bad argument.
 */
public class JDXException extends Exception {

	public JDXException(String message) {
		super(message);
	}
}
