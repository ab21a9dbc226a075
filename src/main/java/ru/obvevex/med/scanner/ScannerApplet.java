/*
 * A browser applet that connects JavaScript on the page to serial ports through the jssc library.
 * Page script calls the public methods to list ports, open all or one of them at 9600 baud, 8N1,
 * and close them, and names a JavaScript function with setSerialPortJsListener. Each opened port
 * gets a ScannerListener that reads the incoming bytes and passes them to that function as
 * unsigned integers. The window handle comes from init, so listeners built before init have no
 * window and call nothing. Port access runs inside AccessController.doPrivileged blocks.
 */
package ru.obvevex.med.scanner;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JApplet;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;
import jssc.SerialPortList;

import netscape.javascript.JSObject;
import org.apache.commons.lang3.StringUtils;

public class ScannerApplet extends JApplet {
	
	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(ScannerApplet.class.getName());
	
	/**
	 * Set only by init; stays null until then, and while it is null no JavaScript callback is
	 * made.
	 */
	private JSObject window = null;
	private String serialPortJsListener;
	/**
	 * Holds the ports this applet opened and registered. closeSerialPort, destroy and
	 * isScannerConnected work only on the ports in this list.
	 */
	private List<SerialPort> serialPorts = new ArrayList<SerialPort>();
	
	/**
	 * One instance per port: it copies the applet's window at construction but reads the callback
	 * name again on every event, so a later setSerialPortJsListener call takes effect without
	 * re-registering.
	 */
	public static class ScannerListener implements SerialPortEventListener {
		
		private static final Logger logger = Logger.getLogger(ScannerListener.class.toString());
		
		private final SerialPort port;
		private final JSObject window;
		private final ScannerApplet applet;
		
		public ScannerListener(ScannerApplet applet, SerialPort port) {
			// Only checked when assertions are enabled; otherwise a null applet fails at getWindow
			// two lines below.
			assert(applet != null);
			this.port = port;
			this.window = applet.getWindow();
			this.applet = applet;
		}
				
		@Override
		public void serialEvent(SerialPortEvent serialPortEvent) {
			logger.info(String.format("SerialPortEvent:\nport name - %s,\nevent type - %s, \nevent value - %s, \n", 
					serialPortEvent.getPortName(), serialPortEvent.getEventType(), serialPortEvent.getEventValue()));
			
			// Read before the event type is checked, so the name is current for this event.
			String callbackFn = applet.getSerialPortJsListener();
			if (serialPortEvent.isRXCHAR()){
				// Во входном буфере COM-порта есть данные
				logger.info(String.format("Read bytes from port \"%s\"", serialPortEvent.getPortName()));
				// For RXCHAR events the event value is the number of bytes waiting, which is
				// exactly how many are read.
				final int byteLen = serialPortEvent.getEventValue();
				
				byte[] buffer = AccessController.doPrivileged(new PrivilegedAction<byte[]>() {
					@Override
					public byte[] run() {
						try {
							return port.readBytes(byteLen);
						} catch (SerialPortException e) {
							logger.severe(String.format("Reading bytes from port \"%s\" failed", port.getPortName()));
						}
						
						// A failed read gives null, and the event is then dropped without calling
						// JavaScript.
						return null;
					}
				});
				
				if (buffer != null) {
					Object[] objects = new Object[byteLen];
					for (int i = 0; i < byteLen; i++) {
						logger.info(String.format("%d", buffer[i] & 0xff));
						// Masking gives unsigned values 0 to 255, so a raw byte of -56 becomes 200
						// before it is boxed for JavaScript.
						objects[i] = buffer[i] & 0xff;
					}
					
					logger.info(String.format("Current listener \"%s\" ", callbackFn));
					if (window != null && callbackFn != null) {
						logger.info(String.format("Call listener \"%s\" ", callbackFn));
						// The bytes are passed as separate arguments, one per byte, not as a
						// single array.
						window.call(callbackFn, objects);
					}
				}
			}
		}
	}
	
	@Override
	public void init() {
		logger.info("ScannerApplet initialization...");
		window = JSObject.getWindow(this);
	}
	
	@Override
	public void destroy() {
		logger.info("ScannerApplet destroy...");
		
		if (serialPorts != null && serialPorts.size() > 0) {
			for (SerialPort serialPort : serialPorts) {
				try { 
					// Aborts pending reads and writes before closing. A failure is logged and the
					// loop goes on to the next port, but the list is not cleared here.
					serialPort.purgePort(SerialPort.PURGE_TXABORT | SerialPort.PURGE_RXABORT);
					serialPort.closePort();
				} catch (SerialPortException spe) {
					logger.severe(String.format("Close port failed: %s", spe.getLocalizedMessage()));
				}
			}
		}
	}
	
	public JSObject getWindow() {
		return window;
	}

	public String getSerialPortJsListener() {
		return serialPortJsListener;
	}
	
	/**
	 * Инициализация списка последовательных портов.
	 * @return
	 * 		Установлен ли слушатель хотя бы на одном последовательном порту.
	 */
	public boolean initSerialPorts() {
		final String callbackFn = getSerialPortJsListener();
		
		String[] portNames = AccessController.doPrivileged(new PrivilegedAction<String[]>() {
			@Override
			public String[] run() {
				return SerialPortList.getPortNames();
			}
		});
		
		// If no port list comes back, the existing ports are left open and untouched.
		if (portNames == null) return false;
		
		// Порты прошлой инициализации закрываются, чтобы открыться заново
		destroy();
		// The result replaces the whole list, so ports closed by destroy are dropped from it.
		serialPorts = AccessController.doPrivileged(new PrivilegedAction<List<SerialPort>>() {
			@Override
			public List<SerialPort> run() {
				List<SerialPort> result = new ArrayList<SerialPort>();
				List<String> openedPortNames = new ArrayList<String>();
				for (String pName : portNames) {
					SerialPort sPort = new SerialPort(pName);
					try {
						sPort.openPort();
						if (sPort.isOpened()) {
							logger.severe(String.format("Serial Port \"%s\" successfully opened", pName));
							result.add(sPort);
							openedPortNames.add(sPort.getPortName());
						}
					} catch (SerialPortException e) {
						logger.severe(String.format("Serial Port \"%s\" openning failed: %s", pName, e.getLocalizedMessage()));
					}
				}
				
				// The same callback that receives data bytes is called once here with the names of
				// the ports that opened, for example "COM1", "COM3", and an empty name skips the
				// call.
				if (window != null && callbackFn != null && !callbackFn.equals("")) {
					window.call(callbackFn, openedPortNames.toArray());
				}
				
				return result;
			}
		});
    			
		// Ends true if parameters and a listener were set on at least one port. A port whose setup
		// fails stays open and stays in the list.
		boolean setListener = false;
		if (serialPorts != null && serialPorts.size() > 0) {
			for (SerialPort serialPort : serialPorts) {
				try {
					serialPort.setParams(SerialPort.BAUDRATE_9600,
										 SerialPort.DATABITS_8,
										 SerialPort.STOPBITS_1,
										 SerialPort.PARITY_NONE);
					serialPort.setEventsMask(SerialPort.MASK_RXCHAR);
					
					logger.severe(String.format("Serial Port \"%s\" add listener", serialPort.getPortName()));
					serialPort.addEventListener(new ScannerListener(this, serialPort));
					
					setListener = true;
				} catch (SerialPortException spe) {
					logger.severe(String.format("Setting params for scanner failed: %s", spe.getLocalizedMessage()));
				}
			}
		}
    			
		return setListener;
	}
	
	/**
	 * Инициализация нового или уже существующего последовательного порта.
	 * @param portName
	 * 		Наименование последовательного порта.
	 * @return
	 * 		Операция прошла либо не прошла успешно инициализация последовательного порта.
	 */
	public boolean initSerialPort(final String portName) {
		// The port object is returned whether openPort succeeded or not; the open error is only
		// logged here.
		SerialPort serialPort = AccessController.doPrivileged(new PrivilegedAction<SerialPort>() {
			@Override
			public SerialPort run() {
				SerialPort port = new SerialPort(portName);
				try {
					port.openPort();
				} catch (SerialPortException ex) {
					logger.log(Level.SEVERE, "Serial Port openning failed", ex);
				}
				
				return port;
			}
		});
		
		try { 
			serialPort.setParams(SerialPort.BAUDRATE_9600,
								 SerialPort.DATABITS_8,
								 SerialPort.STOPBITS_1,
								 SerialPort.PARITY_NONE);
			serialPort.setEventsMask(SerialPort.MASK_RXCHAR);
			serialPort.addEventListener(new ScannerListener(this, serialPort));
			// The port is tracked only after parameters, mask and listener are all set.
			serialPorts.add(serialPort);
			
			return true;
		} catch (SerialPortException spe) {
			logger.severe(String.format("Setting params for port \"%s\" failed: %s", portName, spe.getLocalizedMessage()));
			try {
				// On failure the port is closed if it was opened and is not added to the list.
				if (serialPort.isOpened()) serialPort.closePort();
			} catch (SerialPortException e) {
				logger.severe(String.format("Close port failed: %s", e.getLocalizedMessage()));
			}
		}
		
		return false;
	}

	public boolean closeSerialPort(final String portName) {
		// A name that is not tracked yields a new, unopened SerialPort, so nothing is closed,
		// remove changes nothing and the method returns true.
		SerialPort serialPort = AccessController.doPrivileged(new PrivilegedAction<SerialPort>() {
			@Override
			public SerialPort run() {
				for (SerialPort port : serialPorts) {
					if (port.getPortName().equals(portName)) return port;
				}
				return new SerialPort(portName);
			}
		});
		
		try {
			if (serialPort.isOpened()) {
				serialPort.closePort();
			}
			serialPorts.remove(serialPort);
			
			return true;
		} catch (SerialPortException spe) {
			logger.severe(String.format("Setting params for port \"%s\" failed: %s", portName, spe.getLocalizedMessage()));
		}
		
		return false;
	}
	
	public String getSerialPorts(final String delim) {
		logger.info("Getting all serial ports...");
		
		String[] portNames = AccessController.doPrivileged(new PrivilegedAction<String[]>() {
			@Override
			public String[] run() {
				return SerialPortList.getPortNames();
			}
		});
		
		if (portNames == null) return null;
		logger.info(String.format("Available serial ports: %s", StringUtils.join(portNames, ", ")));
		// Joins the names with the caller's separator; COM1 and COM3 with ";" give "COM1;COM3".
		return StringUtils.join(portNames, delim);		
	}
	
	public boolean setSerialPortJsListener(String fnName) {
		logger.info(String.format("Setting js-listener to \"%s\"", fnName));
		
		// Takes effect for the next event on all existing listeners and for the next
		// initSerialPorts call.
		this.serialPortJsListener = fnName;
		return true;
	}
	
	public boolean isScannerConnected() {
		// True as soon as any tracked port is open; an empty list gives false.
		for (SerialPort serialPort : serialPorts) {
			if (serialPort.isOpened()) return true;
		}
		return false;
	}
}
