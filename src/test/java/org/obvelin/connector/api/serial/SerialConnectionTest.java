/*
 * Integration tests that drive SerialConnection and SerialHelper against an external bash script
 * which creates a device link in a temporary folder and echoes back what it receives. Class setup
 * starts that script once, waits for the link to appear, and points the RXTX library at it through
 * the gnu.io.rxtx.SerialPorts property, so every test shares one device process and one port path.
 * Each test keeps its connection in a field so the @After hook can close it, and polls with
 * waitFor instead of fixed sleeps because echoes arrive asynchronously.
 */
package org.obvelin.connector.api.serial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.obvelin.connector.api.serial.exceptions.PortNotFoundException;

/**
 * Runs each job against the echoing stand-in device of stubs/, linked at COM1 in a scratch folder.
 */
public class SerialConnectionTest {
	/**
	 * As a class rule the folder exists before startDevice runs and is removed only after
	 * stopDevice.
	 */
	@ClassRule
	public static TemporaryFolder scratch = new TemporaryFolder();
	private static Process device;
	private static String port;
	private SerialConnection connection;

	@BeforeClass
	public static void startDevice() throws Exception {
		File link = new File(scratch.getRoot(), "COM1");
		// The script receives the link path as its argument; inheritIO sends its output to the
		// test console.
		device = new ProcessBuilder("bash", "stubs/serial-device.sh", link.getPath()).inheritIO().start();
		// Blocks until the script has made the link, or fails after ten seconds, so no test opens
		// the port too early.
		waitFor(link::exists);
		port = link.getPath();
		// Setting this property lets RXTX enumerate the link path as a serial port, which
		// listsTheDevicePort checks.
		System.setProperty("gnu.io.rxtx.SerialPorts", port);
	}

	@AfterClass
	public static void stopDevice() {
		device.destroy();
	}

	@After
	public void closeConnection() {
		// Null when a test failed before connecting; some tests close first, so this second close
		// must be harmless.
		if (connection != null) {
			connection.close();
		}
	}

	@Test
	public void serialLibraryIsInstalled() {
		assertTrue(SerialHelper.isSerinalLibInstalled());
	}

	@Test
	public void listsTheDevicePort() {
		assertTrue(SerialHelper.listSerialPorts().contains(port));
		assertTrue(Arrays.asList(SerialHelper.arraySerialPorts()).contains(port));
		assertTrue(SerialHelper.getPortIdentifiers().stream().map(CommPortIdentifier::getName).anyMatch(port::equals));
	}

	@Test
	public void opensOnlyAKnownPortWithSettingsItTakes() throws Exception {
		connection = SerialConnection.createConnection(settings(port, SerialContants.DATABITS_8));
		assertTrue(connection.isConnected());
		// Closed here so the later createConnect can open the same port.
		connection.close();
		try {
			SerialConnection.createConnection(settings("NOSUCHPORT", SerialContants.DATABITS_8));
			fail();
		} catch (PortNotFoundException e) {
			// The message must quote the missing port name in single quotes.
			assertTrue(e.getMessage().contains("'NOSUCHPORT'"));
		}
		try {
			// 9 data bits must be rejected with UnsupportedCommOperationException.
			SerialConnection.createConnection(settings(port, 9));
			fail();
		} catch (UnsupportedCommOperationException e) {
			// expected
		}
		// Both RTS/CTS bits are OR-ed together, so the read-back mode shows createConnect applied
		// the whole mask.
		int flowControl = SerialContants.FLOWCONTROL_RTSCTS_IN | SerialContants.FLOWCONTROL_RTSCTS_OUT;
		SerialPort serialPort = SerialHelper.createConnect(settings(port, SerialContants.DATABITS_8, flowControl));
		try {
			assertEquals(flowControl, serialPort.getFlowControlMode());
		} finally {
			serialPort.close();
		}
	}

	@Test
	public void echoReachesEachOutputStreamOnce() throws Exception {
		connection = SerialConnection.createConnection(settings(port, SerialContants.DATABITS_8));
		ByteArrayOutputStream first = new ByteArrayOutputStream();
		ByteArrayOutputStream second = new ByteArrayOutputStream();
		connection.addOutputStream(first);
		// Adding first twice must still give "abc", not "abcabc", so a duplicate stream is kept
		// once.
		connection.addOutputStream(first);
		connection.addOutputStream(second);
		connection.setAutoReceive(true);
		connection.send("ab");
		connection.send('c');
		waitFor(() -> second.size() >= 3);
		assertEquals("abc", first.toString());
		assertEquals("abc", second.toString());

		connection.removeOutputStream(second);
		connection.send("d");
		// After removal only first grows to the 4 bytes "abcd" while second stays at 3.
		waitFor(() -> first.size() >= 4);
		assertEquals("abcd", first.toString());
		assertEquals("abc", second.toString());
	}

	@Test
	public void echoIsReadFromInputStreamWithoutAutoReceive() throws Exception {
		connection = SerialConnection.createConnection(settings(port, SerialContants.DATABITS_8));
		// Without setAutoReceive the echo stays in the input stream for the test to read itself.
		connection.send("xyz");
		InputStream in = connection.getInputStream();
		waitFor(() -> {
			try {
				return in.available() >= 3;
			} catch (IOException e) {
				// Wrapped because BooleanSupplier cannot throw checked exceptions.
				throw new RuntimeException(e);
			}
		});
		byte[] read = new byte[3];
		assertEquals(3, in.read(read));
		assertArrayEquals("xyz".getBytes(StandardCharsets.US_ASCII), read);
	}

	@Test
	public void updatesSettingsOnlyForTheSamePort() throws Exception {
		connection = SerialConnection.createConnection(settings(port, SerialContants.DATABITS_8));
		ISerialSettings same = settings(port, SerialContants.DATABITS_8);
		// An update for the same port is accepted and the exact object passed is stored.
		assertTrue(connection.updateSettings(same));
		assertSame(same, connection.getSettings());
		assertFalse(connection.updateSettings(settings("NOSUCHPORT", SerialContants.DATABITS_8)));
		assertSame(same, connection.getSettings());
		// Invalid data bits are refused too, and the connection then reports disconnected.
		assertFalse(connection.updateSettings(settings(port, 9)));
		assertFalse(connection.isConnected());
	}

	@Test
	public void closeDisconnectsOnce() throws Exception {
		connection = SerialConnection.createConnection(settings(port, SerialContants.DATABITS_8));
		connection.close();
		assertFalse(connection.isConnected());
		connection.close();
		assertFalse(connection.isConnected());
	}

	@Test
	public void mainSendsItsCommandAndCopiesTheEchoToItsFile() throws Exception {
		// The test expects main to write TestOUt.txt inside a folder named D: relative to its
		// working directory, the scratch root.
		File out = new File(scratch.newFolder("D:"), "TestOUt.txt");
		// Runs main in the same JVM installation with the same classpath; COM1 is resolved against
		// the scratch root, where the device link lives.
		Process main = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dgnu.io.rxtx.SerialPorts=COM1", "-cp", System.getProperty("java.class.path"),
				SerialConnection.class.getName()).directory(scratch.getRoot())
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		try {
			// 23 is the byte length of the expected line: 4 + 1 + 10 + 1 + 6 + 1 for the newline.
			waitFor(() -> out.length() >= 23);
			assertEquals("himd 0x81000000 0x1000\n", new String(Files.readAllBytes(out.toPath()), StandardCharsets.US_ASCII));
		} finally {
			// Waiting after destroy lets the process release the port before the next test.
			main.destroy();
			main.waitFor();
		}
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Ten-second limit checked every 20 ms; fail throws, which ends the loop.
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				fail("timed out");
			}
			Thread.sleep(20);
		}
	}

	private static ISerialSettings settings(String serialPort, int dataBits) {
		return settings(serialPort, dataBits, SerialContants.FLOWCONTROL_NONE);
	}

	private static ISerialSettings settings(String serialPort, int dataBits, int flowControl) {
		// Timeout 2000 ms, 115200 baud, one stop bit and no parity are fixed; only port, data bits
		// and flow control vary.
		return new ISerialSettings() {
			public String getSerialPort() {
				return serialPort;
			}

			public int getTimeout() {
				return 2000;
			}

			public int getBaudRate() {
				return 115200;
			}

			public int getDataBits() {
				return dataBits;
			}

			public int getStopBits() {
				return SerialContants.STOPBITS_1;
			}

			public int getParity() {
				return SerialContants.PARITY_NONE;
			}

			public int getFlowControl() {
				return flowControl;
			}
		};
	}
}
