/*
 * Checks the scanner applet end to end over a socat pseudo-terminal pair: the applet opens LINE,
 * and the test writes bytes into SCANNER as a scanner would. Each page function call is printed to
 * standard output as "name(args)", so setUp redirects System.out into the page buffer. relayed
 * then recovers the onScan arguments from that buffer. tearDown destroys the applet before
 * restoring stdout and stopping socat.
 */
package ru.obvevex.med.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Апплет так, как его использует страница, на виртуальной линии socat вместо сканера.
 */
public class ScannerAppletTest {
	
	/**
	 * LINE and SCANNER are the two ends of one socat link, so bytes written to SCANNER arrive on
	 * LINE.
	 */
	private static final String LINE = "/dev/ttyUSB97";
	private static final String SCANNER = "/tmp/scanner97";
	
	private final ByteArrayOutputStream page = new ByteArrayOutputStream();
	private PrintStream stdout;
	private Process socat;
	private ScannerApplet applet;
	
	@Before
	public void setUp() throws Exception {
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + LINE, "pty,raw,echo=0,link=" + SCANNER).start();
		// Polls up to 50 × 100 ms = 5 s for both links to appear, and continues even if they never
		// do.
		for (int i = 0; i < 50 && !(new File(LINE).exists() && new File(SCANNER).exists()); i++) {
			Thread.sleep(100);
		}
		stdout = System.out;
		// Autoflush makes each printed call reach page at once, before relayed reads it.
		System.setOut(new PrintStream(page, true));
		applet = new ScannerApplet();
		applet.init();
		applet.setSerialPortJsListener("onScan");
	}
	
	@After
	public void tearDown() throws Exception {
		applet.destroy();
		System.setOut(stdout);
		socat.destroy();
		socat.waitFor();
	}
	
	/** Аргументы всех вызовов onScan страницы, через запятую. */
	private String relayed() {
		List<String> values = new ArrayList<String>();
		// With one call per line, "onScan(52, 54)" yields "52, 54", and the matches are joined
		// with ", ".
		Matcher matcher = Pattern.compile("onScan\\((.*)\\)").matcher(page.toString());
		while (matcher.find()) {
			values.add(matcher.group(1));
		}
		return String.join(", ", values);
	}
	
	/** Сканер посылает байты; страница должна получить ровно expected. */
	private void assertRelayed(String expected, int... bytes) throws Exception {
		try (FileOutputStream scanner = new FileOutputStream(SCANNER)) {
			for (int b : bytes) {
				scanner.write(b);
			}
		}
		// The fixed wait keeps an expected "" from passing before late bytes arrive; polling then
		// adds up to 3 s.
		Thread.sleep(500);
		for (int i = 0; i < 30 && !relayed().equals(expected); i++) {
			Thread.sleep(100);
		}
		assertEquals(expected, relayed());
	}
	
	@Test
	public void scanReachesListenerAsByteValues() throws Exception {
		assertTrue(applet.initSerialPort(LINE));
		// Byte 200 is relayed as 200 and not -56, so byte values reach the page unsigned.
		assertRelayed("52, 54, 13, 200", 52, 54, 13, 200);
	}
	
	@Test
	public void initSerialPortOnNoSerialPortFails() {
		assertFalse(applet.initSerialPort("/dev/null"));
	}
	
	@Test
	public void initSerialPortsTellsOpenedPortAndDestroyStopsRelay() throws Exception {
		applet.setSerialPortJsListener("");
		assertTrue(applet.initSerialPorts());
		// An empty listener name produces no page call at all.
		assertEquals("", page.toString());
		applet.destroy();
		
		applet.setSerialPortJsListener("onScan");
		assertTrue(applet.initSerialPorts());
		// The only onScan call so far is initSerialPorts reporting the port it opened.
		assertEquals(LINE, relayed());
		applet.destroy();
		// After destroy, the written byte must add no call, so the output stays LINE alone.
		assertRelayed(LINE, 52);
	}
	
	@Test
	public void getSerialPortsListsLine() {
		assertTrue(Arrays.asList(applet.getSerialPorts(";").split(";")).contains(LINE));
	}
	
	@Test
	public void closeSerialPortStopsRelay() throws Exception {
		assertFalse(applet.isScannerConnected());
		assertTrue(applet.initSerialPort(LINE));
		assertTrue(applet.isScannerConnected());
		assertTrue(applet.closeSerialPort(LINE));
		assertFalse(applet.isScannerConnected());
		assertRelayed("", 52);
	}
	
	@Test
	public void destroyClosesPortOfInitSerialPort() throws Exception {
		assertTrue(applet.initSerialPort(LINE));
		applet.destroy();
		assertRelayed("", 52);
	}
}
