/*
 * A mutable holder for one web navigation entry: a name, a URL, a comment and an icon name. It has
 * plain getters and setters with no validation.
 */
package cn.jiguang.gp.access;

public class WebNaviBean {
	private String web_comment;
	/**
	 * The URL is stored as given and is not checked or normalised.
	 */
	private String web_url;
	private String web_name;
	private String icon_name;
	
	public String getIcon_name() {
		return icon_name;
	}
	public String getWeb_comment() {
		return web_comment;
	}
	public String getWeb_name() {
		return web_name;
	}
	public String getWeb_url() {
		return web_url;
	}
	public void setIcon_name(String icon_name) {
		this.icon_name = icon_name;
	}
	public void setWeb_comment(String web_comment) {
		this.web_comment = web_comment;
	}
	public void setWeb_name(String web_name) {
		this.web_name = web_name;
	}
	public void setWeb_url(String web_url) {
		this.web_url = web_url;
	}
	
}
