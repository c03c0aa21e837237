/*
 * Checked exception the network services throw when a request or reply fails.
 */
package com.tordenix.connectionmanager.exceptions;

public class UpdateErrorException extends Exception {
	private static final long serialVersionUID = 1239428347127391L;
}
