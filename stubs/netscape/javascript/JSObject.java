/*
 * Prints each call, returning null, instead of running page JavaScript.
 */
package netscape.javascript;

import java.applet.Applet;

/**
 * Stand-in for the web page's JavaScript, which only a browser plug-in can
 * give: a call on the page's window is printed on standard output.
 */
public class JSObject {
	public static JSObject getWindow(Applet applet) {
		return new JSObject();
	}

	public Object call(String name, Object[] args) {
		StringBuilder sb = new StringBuilder(name).append('(');
		for (int i = 0; i < args.length; i++) {
			sb.append(i > 0 ? "," : "").append(args[i]);
		}
		System.out.println(sb.append(')'));
		return null;
	}
}
