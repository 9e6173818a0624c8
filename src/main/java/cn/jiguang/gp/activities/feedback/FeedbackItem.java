/*
 * Holds one message of a feedback case: its text, a time string, an owner code and the case id.
 */
package cn.jiguang.gp.activities.feedback;

public class FeedbackItem {
    private String content;
    private String time;
    /**
     * Owner 0 is the user's own message; any other value is read as a service reply by
     * FeedbackDialogAdapter.
     */
    private int owner;
    private int caseId;

    public String getContent() {
        return content;
    }

    public void setCaseId(int id) {
        this.caseId = id;
    }

    public void setContent(String content) {
        this.content = content;

    }

    public String getTime() {
        return time;
    }

    public void setOwner(int owner) {
        this.owner = owner;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getOwner() {
        return this.owner;
    }
}
