package org.obvelin.connector.api.serial;

/**
 * 串口连接信息; the values are those of SerialContants.
 */
public interface ISerialSettings {

	public String getSerialPort();

	/**
	 * How many milliseconds open waits for the port to become free.
	 */
	public int getTimeout();

	public int getBaudRate();

	public int getDataBits();

	public int getStopBits();

	public int getParity();

	public int getFlowControl();
}
