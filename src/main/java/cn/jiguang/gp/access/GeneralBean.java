/*
 * A mutable holder for a username, a message and three twoD string fields, with plain getters and
 * setters and no logic, and every field starts as null.
 */
package cn.jiguang.gp.access;

public class GeneralBean {
	private String username;
	private String message;
	/**
	 * The twoD flag is kept as a string, so callers compare its text rather than read a boolean.
	 */
	private String twoD_flag;
	private String twoD_path;
	private String twoD_md5;
	
	public String getMessage() {
		return message;
	}

	public String getTwoD_flag() {
		return twoD_flag;
	}

	public String getTwoD_md5() {
		return twoD_md5;
	}

	public String getTwoD_path() {
		return twoD_path;
	}

	public String getUsername() {
		return username;
	}
	public void setMessage(String message) {
		this.message = message;
	}

	public void setTwoD_flag(String twoD_flag) {
		this.twoD_flag = twoD_flag;
	}

	public void setTwoD_md5(String twoD_md5) {
		this.twoD_md5 = twoD_md5;
	}
	
	public void setTwoD_path(String twoD_path) {
		this.twoD_path = twoD_path;
	}
	
	public void setUsername(String username) {
		this.username = username;
	}
	
}
