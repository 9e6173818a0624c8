package cn.jiguang.gp;

/** A server group of the server list: type 0 free, 1 VIP; level is its signal level 1 to 4. */
public class Server {
	public int id;
	public String name;
	public int type;
	public int defaultServer;
	public int level;
	public String ip;

	public void setId(int id) { this.id = id; }
	public void setName(String name) { this.name = name; }
	public void setType(int type) { this.type = type; }
	public void setDefaultServer(int defaultServer) { this.defaultServer = defaultServer; }
	public void setLevel(int level) { this.level = level; }
	public int getLevel() { return level; }
	public void setIp(String ip) { this.ip = ip; }
}
