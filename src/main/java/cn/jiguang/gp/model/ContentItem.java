package cn.jiguang.gp.model;

/**
 * One feed item. type 1 is a web article, 2 a picture, 3 a video; the header row of the feed is
 * an item of its own type.
 */
public class ContentItem {
	public int id;
	public int type;
	public String title;
	public String summary;
	public String picUrl;
	public String webUrl;
	public String source;
	public int playTimes;
	public String publishTime;

	/** 1 for a video, which the feed marks with a play icon. */
	public int isVideo() {
		return type == 3 ? 1 : 0;
	}

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getSummary() { return summary; }
	public void setSummary(String summary) { this.summary = summary; }
	public String getPicUrl() { return picUrl; }
	public void setPicUrl(String picUrl) { this.picUrl = picUrl; }
	public String getWebUrl() { return webUrl; }
	public void setWebUrl(String webUrl) { this.webUrl = webUrl; }
	public String getSource() { return source; }
	public void setSource(String source) { this.source = source; }
	public int getPlayTimes() { return playTimes; }
	public void setPlayTimes(int playTimes) { this.playTimes = playTimes; }
	public String getPublishTime() { return publishTime; }
	public void setPublishTime(String publishTime) { this.publishTime = publishTime; }
}
