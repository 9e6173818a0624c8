/*
 * A mutable holder for a notice's flag, title and content as strings. It has plain getters and
 * setters, and all fields start null.
 */
package cn.jiguang.gp.access;

public class NoticeBean {
	/**
	 * The flag is a string, not a boolean, so readers decide how to interpret its text.
	 */
	private String notice_flag;
	private String notice_title;
	private String notice_content;
	
	public String getNotice_content() {
		return notice_content;
	}
	public String getNotice_flag() {
		return notice_flag;
	}
	public String getNotice_title() {
		return notice_title;
	}
	public void setNotice_content(String notice_content) {
		this.notice_content = notice_content;
	}
	public void setNotice_flag(String notice_flag) {
		this.notice_flag = notice_flag;
	}
	public void setNotice_title(String notice_title) {
		this.notice_title = notice_title;
	}
}
