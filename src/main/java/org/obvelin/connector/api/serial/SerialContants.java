/*
 * Mirrors the gnu.io SerialPort line-setting constants in this package, so callers can choose data
 * bits, stop bits, parity and flow control through this interface.
 */
package org.obvelin.connector.api.serial;

import gnu.io.SerialPort;

public interface SerialContants {

	/**
	 * Each value is taken straight from SerialPort, so it can be passed unchanged to that
	 * library's port-setting calls.
	 */
	public final static int DATABITS_5 = SerialPort.DATABITS_5;

	public final static int DATABITS_6 = SerialPort.DATABITS_6;

	public final static int DATABITS_7 = SerialPort.DATABITS_7;

	public final static int DATABITS_8 = SerialPort.DATABITS_8;

	public final static int STOPBITS_1 = SerialPort.STOPBITS_1;

	public final static int STOPBITS_1_5 = SerialPort.STOPBITS_1_5;

	public final static int STOPBITS_2 = SerialPort.STOPBITS_2;

	public final static int PARITY_NONE = SerialPort.PARITY_NONE;

	public final static int PARITY_ODD = SerialPort.PARITY_ODD;

	public final static int PARITY_EVEN = SerialPort.PARITY_EVEN;

	public final static int PARITY_MARK = SerialPort.PARITY_MARK;

	public final static int PARITY_SPACE = SerialPort.PARITY_SPACE;

	/**
	 * The flow control values are bit flags: input and output modes may be OR-ed together, and
	 * NONE sets none.
	 */
	public final static int FLOWCONTROL_NONE = SerialPort.FLOWCONTROL_NONE;

	public final static int FLOWCONTROL_RTSCTS_IN = SerialPort.FLOWCONTROL_RTSCTS_IN;

	public final static int FLOWCONTROL_RTSCTS_OUT = SerialPort.FLOWCONTROL_RTSCTS_OUT;

	public final static int FLOWCONTROL_XONXOFF_IN = SerialPort.FLOWCONTROL_XONXOFF_IN;

	public final static int FLOWCONTROL_XONXOFF_OUT = SerialPort.FLOWCONTROL_XONXOFF_OUT;
}
