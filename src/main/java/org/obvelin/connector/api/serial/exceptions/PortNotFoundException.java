/*
 * Checked exception holding only a caller-supplied message, named for a missing port.
 */
package org.obvelin.connector.api.serial.exceptions;

@SuppressWarnings("serial")
public class PortNotFoundException extends Exception {
	public PortNotFoundException(String message) {
		super(message);
	}
}
