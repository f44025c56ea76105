/*
 * Checked exception, constructed with or without a detail message.
 */
package com.lanvanix.inventory.error;

public class sbxException extends Exception {

	public sbxException () {
		super ();
	}

	/**
	 * The message is passed to Exception, so getMessage returns it.
	 */
	public sbxException (String errorMessage) {
		super (errorMessage);
	}
}
