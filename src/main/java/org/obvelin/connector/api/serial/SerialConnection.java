/*
 * Wraps an open gnu.io serial port as a connection. createConnection opens and configures the port
 * through SerialHelper, then the private constructor registers this object as the port's event
 * listener and takes the port's streams. send writes straight to the port's output stream. When
 * auto-receive is on, incoming bytes arrive through serialEvent and onDataAvailable and are copied
 * to every registered output stream. close tears these down in a fixed order, after which
 * isConnected reports false.
 */
package org.obvelin.connector.api.serial;

import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.TooManyListenersException;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.ui.WorkbenchEncoding;
import org.obvelin.connector.api.IConnection;
import org.obvelin.connector.api.IConnectionManager;
import org.obvelin.connector.api.serial.exceptions.PortBusyException;
import org.obvelin.connector.api.serial.exceptions.PortNotFoundException;

/**
 * 串口连接实现
 * 
 */
public class SerialConnection implements SerialPortEventListener, IConnection<ISerialSettings> {
	private String name;
	private InputStream in = null;
    private OutputStream out = null;
    private ISerialSettings serialSettings=null;
    private SerialPort serialPort = null;
    private boolean autoReceive=false;
    /**
     * A copy-on-write list lets addOutputStream and removeOutputStream run while dispatch walks a
     * snapshot of the list on the port's event thread.
     */
    private List<OutputStream> outs = new CopyOnWriteArrayList<OutputStream>();
    /**
     * Reused by every read, so one read delivers at most 128 bytes and a larger burst reaches the
     * listeners as several chunks.
     */
    private byte[] buffer = new byte[128];
	/**
	 * 连接接口
	 * @param serialPort
	 * @param serialSettings 连接信息
	 * @throws IOException
	 * @throws TooManyListenersException 
	 */
    private SerialConnection(SerialPort serialPort, ISerialSettings serialSettings) throws IOException, TooManyListenersException {
    	
    	super();
    	this.serialPort = serialPort;
		setSettings(serialSettings);
		serialPort.addEventListener(this);
		// autoReceive is still false here, so data-available events stay off until
		// setAutoReceive(true) is called.
		serialPort.notifyOnDataAvailable(isAutoReceive());
		//获取输入输出流
		in = serialPort.getInputStream();
		out = serialPort.getOutputStream();
	}
	/**
	 * 更新配置
	 * @param iSerialSettings
	 */
	public boolean updateSettings(ISerialSettings iSerialSettings) {
		// Only settings for the same port name are accepted; a different port returns false
		// without touching the open port.
		if(!getSettings().getSerialPort().equals(iSerialSettings.getSerialPort()))
		{
			return false;
		}
		else
		{
			try {
				SerialHelper.updateParameter(serialPort, iSerialSettings);
				// The stored settings change only after the port has accepted the new parameters.
				setSettings(iSerialSettings);
				return true;
			} catch (UnsupportedCommOperationException e) {
				// By this point updateParameter has already closed the port, so the connection lets it go too.
				close();
				return false;
			}
		}
	}
	/**
	 * 写入字符串
	 * @param data
	 * @throws IOException
	 */
	public void send(String data) throws IOException {
		if(out!=null)
		{
			// The text is encoded with the workbench default encoding rather than the JVM default.
			out.write(data.getBytes(WorkbenchEncoding.getWorkbenchDefaultEncoding()));
		}
	}
	public void send(char data) throws IOException {
		if(out!=null)
		{
			// OutputStream.write(int) sends only the low eight bits, so 'A' (0x41) goes out as the
			// single byte 0x41.
			out.write(data);
		}
	}
	/**
	 * 添加数据返回接口
	 * @param out
	 */
	public void addOutputStream(OutputStream out){
		// The contains check keeps a stream from being registered twice, so it never receives the
		// same chunk twice.
		if(!outs.contains(out)){
			outs.add(out);
		}
	}
	/**
	 * 删除数据返回接口
	 * @param out
	 */
	public void removeOutputStream(OutputStream out){
		if(outs.contains(out)){
			outs.remove(out);
		}
	}
	
	/**
	 * Opens COM1 at 115200 baud, 8 data bits, 1 stop bit, no parity and no flow control, copies
	 * received data to the console and a file, then sends one command line.
	 */
	public static void main(String[] args) throws IOException, PortNotFoundException, PortBusyException, UnsupportedCommOperationException {
		SerialConnection connector=createConnection(new ISerialSettings(){
			public int getTimeout() {
				return 2000;
			}

			public int getStopBits() {
				return SerialContants.STOPBITS_1;
			}

			public String getSerialPort() {
				return "COM1";
			}

			public int getParity() {
				return SerialContants.PARITY_NONE;
			}

			public int getFlowControl() {
				return SerialContants.FLOWCONTROL_NONE;
			}

			public int getDataBits() {
				return SerialContants.DATABITS_8;
			}

			public int getBaudRate() {
				return 115200;
			}

			public String getSummary() {
				return null;
			}});
		connector.outs.add(System.out);
		connector.outs.add(new FileOutputStream("D://TestOUt.txt"));
		connector.setAutoReceive(true);
		connector.send("himd 0x81000000 0x1000\n");
	}
	
	
	/**
	 * NoSuchPortException becomes PortNotFoundException and PortInUseException becomes
	 * PortBusyException. If listener registration throws TooManyListenersException, the trace is
	 * printed and null is returned, so callers must handle a null connection.
	 */
	public static SerialConnection createConnection(ISerialSettings serialSettings) throws IOException, PortNotFoundException, PortBusyException, UnsupportedCommOperationException
	{
		SerialConnection connection=null;
		try {
			SerialPort serialPort=SerialHelper.createConnect(serialSettings);
			try {
				connection=new SerialConnection(serialPort,serialSettings);
			} catch (TooManyListenersException e) {
				e.printStackTrace();
			}
		} catch (NoSuchPortException e) {
			throw new PortNotFoundException("'"+serialSettings.getSerialPort()+"'\tnot found");
		} catch (PortInUseException e) {
			throw new PortBusyException(serialSettings.getSerialPort()+" is in use by the application '"+e.getMessage()+"', please stop it, then try again.");
		} catch (UnsupportedCommOperationException e) {
			// By this point updateParameter has already closed the port.
			throw new UnsupportedCommOperationException();
		}
		return connection;
	}
	/**
	 * Listeners are cleared and the event listener is removed before the streams close, so no data
	 * event dispatches into a half-closed connection. Nulling each field makes a second close do
	 * nothing and makes isConnected return false.
	 */
	public void close() {
		outs.clear();
		if(serialPort!=null)
    	{
			serialPort.removeEventListener();
    	}
		if(in!=null){
    		try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
    		in=null;
    	}
		if(out!=null){
    		try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
    		out=null;
    	}
		if(serialPort!=null){
    		serialPort.close();
			serialPort=null;
    	}
	}
	public void setConnectionManager(IConnectionManager connectionManager) {
		
	}
	@Override
	public void serialEvent(SerialPortEvent event) {
		// Only DATA_AVAILABLE is acted on; line-status and modem-signal events are ignored.
		switch (event.getEventType()) {
		
		case SerialPortEvent.DATA_AVAILABLE:
			onDataAvailable();
			break;
		case SerialPortEvent.BI:
		case SerialPortEvent.OE:
		case SerialPortEvent.FE:
		case SerialPortEvent.PE:
		case SerialPortEvent.CD:
		case SerialPortEvent.CTS:
		case SerialPortEvent.DSR:
		case SerialPortEvent.RI:
		case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
			break;
		}
	}
	public InputStream getInputStream() {
		return in;
	}
	private void onDataAvailable() {
		try {
			// Drains everything currently available. The null check covers a close that ran before
			// the event was handled. For example, 300 waiting bytes usually arrive as chunks of
			// 128, 128 and 44.
			while (in!=null && in.available() > 0) {
				int read = in.read(buffer);
				// The copy is trimmed to the count actually read and is independent of the buffer
				// that the next read overwrites.
				dispatch(Arrays.copyOf(buffer,read));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	private void dispatch(byte[] read) {
		// Each stream's IOException is caught on its own, so one failing stream does not stop
		// delivery to the rest.
		for(Object op:outs.toArray()){
			try {
				if(op instanceof OutputStream){
					((OutputStream)op).write(read);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public boolean isAutoReceive() {
		return autoReceive;
	}
	
	public void setAutoReceive(boolean autoReceive) {
		this.autoReceive = autoReceive;
		// With an open port the change takes effect at once; otherwise it is only stored.
		if(serialPort!=null){
			serialPort.notifyOnDataAvailable(autoReceive);
		}
	}
	public OutputStream getRemoteOutputStream() {
		return out;
	}
	
	public synchronized boolean isConnected(){
		// Connected means both streams and the port are present, which holds from construction
		// until close.
		if(in==null||out==null||serialPort==null){
			return false;
		}else{
			return true;
		}
	}
	public String getName() {
		return name;
	}
	public ISerialSettings getSettings() {
		return serialSettings;
	}
	public void setName(String name) {
		this.name=name;
	}
	public void setSettings(ISerialSettings settings) {
		serialSettings=settings;
	}
	public InputStream getRemoteInputStream() {
		return in;
	}
}
