/*
 * Заглушка (stand-in) веб-страницы, на которой размещён апплет, и точка запуска программы.
 * Делает то же, что страница: init(), слушатель "onScan", открытие портов (указанных в аргументах,
 * либо всех), передача сканов до Enter или конца ввода, закрытие портов и destroy().
 */
import ru.obvevex.med.scanner.ScannerApplet;

public class ScannerPage {
	
	public static void main(String[] args) throws Exception {
		ScannerApplet applet = new ScannerApplet();
		applet.init();
		applet.setSerialPortJsListener("onScan");
		System.out.println("Serial ports: " + applet.getSerialPorts(", "));
		if (args.length == 0) {
			System.out.println("initSerialPorts: " + applet.initSerialPorts());
		}
		for (String portName : args) {
			System.out.println("initSerialPort(" + portName + "): " + applet.initSerialPort(portName));
		}
		System.out.println("isScannerConnected: " + applet.isScannerConnected());
		
		// Сканы передаются до Enter или конца ввода
		System.in.read();
		
		for (String portName : args) {
			System.out.println("closeSerialPort(" + portName + "): " + applet.closeSerialPort(portName));
		}
		applet.destroy();
	}
}
