/*
 * A mutable holder for one connection configuration: a name, a server address and port, CA,
 * certificate and key file values, a file_md5 value, routes, and a SOCKS proxy address and port.
 * Each field has a plain getter and setter with no validation, and every field starts as null.
 */
package cn.jiguang.gp.access;

public class ConfigBean {
	private String cfg_name;
	private String vpn_server_address;
	/**
	 * The port is kept as a String and is never parsed here, so a non-numeric value is accepted.
	 */
	private String vpn_server_port;
	private String ca_file;
	private String cert_file;
	private String key_file;
	private String file_md5;
	/**
	 * Routes are held as one unparsed string, and splitting them is left to the code that reads
	 * this field.
	 */
	private String routes;
	private String proxy_socks_server_address;
	/**
	 * Like vpn_server_port, the proxy port stays a String with no range check.
	 */
	private String proxy_socks_server_port;

	public String getCa_file() {
		return ca_file;
	}

	public String getCert_file() {
		return cert_file;
	}

	public String getCfg_name() {
		return cfg_name;
	}

	public String getFile_md5() {
		return file_md5;
	}

	public String getKey_file() {
		return key_file;
	}
	
	public String getProxy_socks_server_address() {
		return proxy_socks_server_address;
	}

	public String getProxy_socks_server_port() {
		return proxy_socks_server_port;
	}

	public String getRoutes() {
		return routes;
	}

	public String getVpn_server_address() {
		return vpn_server_address;
	}

	public String getVpn_server_port() {
		return vpn_server_port;
	}
	
	public void setCa_file(String ca_file) {
		this.ca_file = ca_file;
	}

	public void setCert_file(String cert_file) {
		this.cert_file = cert_file;
	}

	public void setCfg_name(String cfg_name) {
		this.cfg_name = cfg_name;
	}

	public void setFile_md5(String file_md5) {
		this.file_md5 = file_md5;
	}

	public void setKey_file(String key_file) {
		this.key_file = key_file;
	}
	
	public void setProxy_socks_server_address(
			String proxy_socks_server_address) {
		this.proxy_socks_server_address = proxy_socks_server_address;
	}

	public void setProxy_socks_server_port(String proxy_socks_server_port) {
		this.proxy_socks_server_port = proxy_socks_server_port;
	}

	public void setRoutes(String routes) {
		this.routes = routes;
	}

	public void setVpn_server_address(String vpn_server_address) {
		this.vpn_server_address = vpn_server_address;
	}

	public void setVpn_server_port(String vpn_server_port) {
		this.vpn_server_port = vpn_server_port;
	}
	
}
