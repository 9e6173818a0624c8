/*
 * Holds one UDP probe's id and send time, with endTime left at 0 until a reply is recorded.
 */
package cn.jiguang.gp.ping;

public class PingRecord {
	public int id;
	public long startTime;
	public volatile long endTime;
	
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("id:").append(id);
		builder.append(" start_time:").append(startTime);
		builder.append(" end_time:").append(endTime);
		return builder.toString();
	}
}
