/*
 * Checked exception holding only a caller-supplied message, named for a busy port.
 */
package org.obvelin.connector.api.serial.exceptions;

@SuppressWarnings("serial")
public class PortBusyException extends Exception {
    public PortBusyException(String message) {
        super(message);
    }
}
