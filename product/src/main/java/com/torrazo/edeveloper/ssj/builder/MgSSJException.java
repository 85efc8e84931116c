package com.torrazo.edeveloper.ssj.builder;

/**
 * This class is responsible for:
 * Exception handling.
 */
public class MgSSJException  extends Exception {
	/**
	 * Carries only a message; no cause is attached.
	 */
	public MgSSJException(String msg) {
		super(msg);
	}
}
