/*
 * Заглушка (stand-in) объекта window страницы из Java Plug-in браузера, которого больше нет.
 * Вызов функции страницы печатает одну строку на стандартный вывод: имя функции и её аргументы.
 */
package netscape.javascript;

import java.applet.Applet;

import org.apache.commons.lang3.StringUtils;

public class JSObject {
	
	public static JSObject getWindow(Applet applet) {
		return new JSObject();
	}
	
	/**
	 * Prints a line and returns null, unlike the real JSObject, which runs the page function and
	 * returns its result.
	 */
	public Object call(String methodName, Object... args) {
		System.out.println(methodName + "(" + StringUtils.join(args, ", ") + ")");
		return null;
	}
}
