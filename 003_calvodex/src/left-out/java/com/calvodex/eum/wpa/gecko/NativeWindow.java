/*
 * On Windows it returns a random number in place of a handle. Elsewhere it loads a bundled shared
 * library and asks it for the handle of the window titled "Browser Test". The value is 0 if
 * loading or the native call fails.
 */
package com.calvodex.eum.wpa.gecko;

import com.calvodex.eum.util.EUMLog;

import java.io.File;
import java.util.Random;

/**
 * Obtains a native window handle for the browser test window.
 */
public class NativeWindow {
	private static String module = "GECKO";

	/**
	 * Implemented in the native window library loaded by getNativeWindowHandle.
	 */
	public static native long getHwnd(String title);

	public static long getNativeWindowHandle() {
		long hwnd = 0;
		try {
			final String osname = System.getProperty("os.name");
			EUMLog.log(NativeWindow.module,
					"(NativeWindow)The library path" + System.getProperty("java.library.path"));
			if (osname.startsWith("Windows")) {
				// No native library is used on Windows
				hwnd = new Random().nextLong();
			} else {
				String fileSeparator = File.separator;
				// For example, with server.home set to /opt/app and a 64-bit JVM, the library
				// loaded is /opt/app/lib/native/libwindow-64.so. Any architecture other than 64
				// keeps the 32-bit file.
				String libPath = System.getProperty("server.home") + fileSeparator + "lib" + File.separator + "native";
				File lib = new File(libPath + File.separator + "libwindow-32.so");
				if (System.getProperty("sun.arch.data.model") != null) {
					final String architecture = System.getProperty("sun.arch.data.model");
					EUMLog.log(NativeWindow.module, "(NativeWindow)Architecture----->" + architecture);
					if (architecture.equals("64")) {
						EUMLog.log(NativeWindow.module, "(NativeWindow)Identified Arcitecture ---> 64-bit");
						lib = new File(libPath + fileSeparator + "libwindow-64.so");
					} else if (architecture.equals("32")) {
						EUMLog.log(NativeWindow.module, "(NativeWindow)Identified Arcitecture ---> 32-bit");
					} else {
						EUMLog.log(NativeWindow.module, "(NativeWindow)Unable to identify arcitecture.");
					}
				} else {
					EUMLog.log(NativeWindow.module, "(NativeWindow)Unable to retrive arcitecture info.");
				}
				final String libFile = lib.getAbsolutePath();
				EUMLog.log(NativeWindow.module, " (NativeWindow)Going to load library file \"" + libFile + "\"....");
				System.load(libFile);
				hwnd = NativeWindow.getHwnd("Browser Test");
				EUMLog.log(NativeWindow.module, "hwnd is" + hwnd);
			}
		} catch (Exception | UnsatisfiedLinkError e) {
			e.printStackTrace();
		}
		return hwnd;
	}
}
