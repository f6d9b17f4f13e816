/*
 * Static helpers around gnu.io: checking that the library classes load, listing ports, and opening
 * a port with the settings from ISerialSettings. createConnect opens the port with this class's
 * name as owner, then delegates to updateParameter. When the driver rejects a setting,
 * updateParameter closes the port before rethrowing, so a failed open leaves no port held.
 */
package org.obvelin.connector.api.serial;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class SerialHelper {

	/**
	 * 查看是否安装串口库
	 * @return
	 */
	public static boolean isSerinalLibInstalled()
	{
			boolean valid=true;
        	try {
				// Loading the class by name probes the classpath; a missing library yields false
				// instead of an error.
				Class.forName("gnu.io.SerialPort");
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				valid=false;
			}
        	return valid;
	}

	/**
	 * 查看串口列表
	 * @return
	 */
	public static List<String> listSerialPorts()
	  {
	    List<String> out = new ArrayList<String>();
	    Enumeration<?> portIdentifiers = CommPortIdentifier.getPortIdentifiers();
	    while (portIdentifiers.hasMoreElements()) {
	      CommPortIdentifier port = (CommPortIdentifier)portIdentifiers.nextElement();
	      // Ports of any type other than serial are skipped.
	      if(port.getPortType()==CommPortIdentifier.PORT_SERIAL)
	    	  out.add(port.getName());
	    }
		return out;
	  }
	public static String[] arraySerialPorts(){
		List<String> listPortNames = listSerialPorts();
		int i=0;
		// An empty result is retried up to three times, so there are at most four enumerations
		// before an empty array is returned.
		while(listPortNames.isEmpty()&&i<3){
			listPortNames = listSerialPorts();
			i++;
		}
		return listPortNames.toArray(new String[listPortNames.size()]);
	}
	/**
	 * 串口列表
	 * @return
	 */
	public static List<CommPortIdentifier> getPortIdentifiers()
	  {
	    List<CommPortIdentifier> out = new ArrayList<CommPortIdentifier>();
	    Enumeration<?> portIdentifiers = CommPortIdentifier.getPortIdentifiers();
	    while (portIdentifiers.hasMoreElements()) {
	      // Unlike listSerialPorts, ports of every type are kept.
	      out.add((CommPortIdentifier)portIdentifiers.nextElement());
	    }
	    return out;
	  }
	
	/**
	 * 打开串口
	 * @param serialSettings 配置信息
	 * @return
	 * @throws IOException
	 * @throws NoSuchPortException
	 * @throws PortInUseException
	 * @throws UnsupportedCommOperationException
	 */
	public static SerialPort createConnect(ISerialSettings serialSettings) throws IOException, NoSuchPortException, PortInUseException, UnsupportedCommOperationException {
		CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(serialSettings.getSerialPort());
		// The timeout from the settings is how many milliseconds open waits for the port to become
		// free.
		SerialPort serialPort = (SerialPort) portId.open(SerialHelper.class.getName(), serialSettings.getTimeout());
		updateParameter(serialPort, serialSettings);
		return serialPort;
	}

	

	/**
	 * 更新参数
	 * @param serialPort
	 * @param serialSettings
	 * @throws UnsupportedCommOperationException
	 */
	public static void updateParameter(SerialPort serialPort, ISerialSettings serialSettings) throws UnsupportedCommOperationException {
		try {
			// Line parameters are applied before flow control; if either is rejected, the catch
			// below closes the port.
			serialPort.setSerialPortParams(serialSettings.getBaudRate(), serialSettings.getDataBits(), serialSettings.getStopBits(), serialSettings.getParity());
			serialPort.setFlowControlMode(serialSettings.getFlowControl());
		} catch (UnsupportedCommOperationException e) {
			if(serialPort!=null)
			{
				serialPort.close();
			}
			// A fresh exception is thrown, so the driver's original message is not passed on.
			throw new UnsupportedCommOperationException();
		}
	}
}
