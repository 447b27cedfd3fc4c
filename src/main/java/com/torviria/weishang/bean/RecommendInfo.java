/*
 * One recommendation item: id, title, body text, image, author id, deletion flag, timestamps and
 * the day of its group, all kept as text. Only id, title, content, image and creation time can be
 * read back; the rest are settable only.
 */
package com.torviria.weishang.bean;

/**
 * 推荐
 */
public class RecommendInfo {
	private String id;
	private String title;
	private String content;
	private String img;
	private String userId;
	private String isDel;
	/**
	 * Epoch milliseconds as a decimal string.
	 */
	private String createTime;
	private String modifyTime;
	/**
	 * The day (yyyy-MM-dd) of the group this recommendation was loaded with.
	 */
	private String totalTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setIsDel(String isDel) {
		this.isDel = isDel;
	}

	public String getCreateTime() {
		return createTime;
	}

	/**
	 * No parsing happens here, so text such as "86400000" (one day after the epoch) is kept as is,
	 * and turning it into a date, including handling null, is left to the reader.
	 */
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public void setModifyTime(String modifyTime) {
		this.modifyTime = modifyTime;
	}

	public void setTotalTime(String totalTime) {
		this.totalTime = totalTime;
	}
}
