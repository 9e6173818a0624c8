package cn.jiguang.gp.core;

import java.util.ArrayList;
import java.util.List;

/** Keeps the helper processes the VPN started, so a failed or ended connection leaves none behind. */
public class ProcessHelper {
	private static final List<Process> processes = new ArrayList<Process>();

	public static synchronized void add(Process process) {
		processes.add(process);
	}

	public static synchronized void clear() {
		for (Process p : processes) {
			p.destroy();
		}
		processes.clear();
	}
}
