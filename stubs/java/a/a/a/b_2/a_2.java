/*
 * Stand-in for the root shell helper library the app calls under this name (not served): a(cmd)
 * runs the command in a shell on this machine and waits for it.
 */
package a.a.a.b_2;

public class a_2 {
	public static int a(String cmd) {
		try {
			Process p = new ProcessBuilder("sh", "-c", cmd).redirectErrorStream(true).start();
			p.getInputStream().readAllBytes();
			return p.waitFor();
		} catch (Exception e) {
			return -1;
		}
	}
}
