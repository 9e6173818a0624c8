package cn.jiguang.gp.model;

/**
 * One feedback case as the list shows it and the feedback table stores it. unread is 1 while the
 * case has a reply the user has not opened.
 */
public class Feedback {
	private int caseId;
	private String creationDate;
	private String title;
	private int unread;

	public int getCaseId() {
		return caseId;
	}

	public void setCaseId(int caseId) {
		this.caseId = caseId;
	}

	public String getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(String creationDate) {
		this.creationDate = creationDate;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getUnread() {
		return unread;
	}

	public void setUnread(int unread) {
		this.unread = unread;
	}
}
