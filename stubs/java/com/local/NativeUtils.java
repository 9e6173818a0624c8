/*
 * Stand-in for the app's native helper library (a JNI binary that can't be had here):
 * sigtermCompat sends SIGTERM to the process.
 */
package com.local;

public class NativeUtils {
	public static void sigtermCompat(Process process) throws Exception {
		new ProcessBuilder("kill", "-TERM", String.valueOf(process.pid())).start().waitFor();
	}
}
