package cn.jiguang.gp.model;

/**
 * One server to measure and what was measured: round trips in ms (999 when unreachable), the
 * packet loss text, and dialup 1 when a TCP connect to the port succeeded.
 */
public class Ping {
	private int groupId;
	private String ip;
	private String port;
	private int type;
	private String creationDate;
	private int min;
	private int avg;
	private int max;
	private String loss;
	private int dialup;

	public int getGroupId() { return groupId; }
	public void setGroupId(int groupId) { this.groupId = groupId; }
	public String getIp() { return ip; }
	public void setIp(String ip) { this.ip = ip; }
	public String getPort() { return port; }
	public void setPort(String port) { this.port = port; }
	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
	public String getCreationDate() { return creationDate; }
	public void setCreationDate(String creationDate) { this.creationDate = creationDate; }
	public int getMin() { return min; }
	public void setMin(int min) { this.min = min; }
	public int getAvg() { return avg; }
	public void setAvg(int avg) { this.avg = avg; }
	public int getMax() { return max; }
	public void setMax(int max) { this.max = max; }
	public String getLoss() { return loss; }
	public void setLoss(String loss) { this.loss = loss; }
	public int getDialup() { return dialup; }
	public void setDialup(int dialup) { this.dialup = dialup; }
}
