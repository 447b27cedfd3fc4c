/*
 * Holds one forum post as strings: author, title, content, status, module, counts and timestamps.
 * Its getters and setters store values unchanged. It is Serializable with a fixed
 * serialVersionUID, so it can be placed in an Intent or Bundle and read back.
 */
package com.torviria.weishang.bean;

import java.io.Serializable;

/**
 * 帖子
 */
public class Invitation implements Serializable {
	/**
	 * Fixed at 1L so a serialized copy still reads back after compatible field changes. Changing
	 * this value makes older serialized copies unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String userId;
	private String postsTitle;
	private String postsContent;
	/**
	 * postsStatus and statusCH are set independently, and nothing here keeps them consistent.
	 */
	private String postsStatus;
	private String userImage;
	private String createUserName;
	private String moduleId;
	private String postsCount;
	/**
	 * replyCount and replys are separate strings, and neither is derived from the other. Unlike in
	 * BaoBeiInfo, replyCount has no default.
	 */
	private String replyCount;
	private String replys;

	/**
	 * The delete flag and timestamps stay as text, with no date parsing.
	 */
	private String isDel;
	private String createTime;
	private String modifyTime;

	private String statusCH;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getPostsContent() {
		return postsContent;
	}

	public void setPostsContent(String postsContent) {
		this.postsContent = postsContent;
	}

	public String getPostsStatus() {
		return postsStatus;
	}

	public void setPostsStatus(String postsStatus) {
		this.postsStatus = postsStatus;
	}

	public String getUserImage() {
		return userImage;
	}

	public void setUserImage(String userImage) {
		this.userImage = userImage;
	}

	public String getPostsTitle() {
		return postsTitle;
	}

	public void setPostsTitle(String postsTitle) {
		this.postsTitle = postsTitle;
	}

	public String getPostsCount() {
		return postsCount;
	}

	public void setPostsCount(String postsCount) {
		this.postsCount = postsCount;
	}

	public String getModuleId() {
		return moduleId;
	}

	public void setModuleId(String moduleId) {
		this.moduleId = moduleId;
	}

	public String getStatusCH() {
		return statusCH;
	}

	public void setStatusCH(String statusCH) {
		this.statusCH = statusCH;
	}

	public String getReplyCount() {
		return replyCount;
	}

	public void setReplyCount(String replyCount) {
		this.replyCount = replyCount;
	}

	public String getReplys() {
		return replys;
	}

	public void setReplys(String replys) {
		this.replys = replys;
	}

	public String getCreateUserName() {
		return createUserName;
	}

	public void setCreateUserName(String createUserName) {
		this.createUserName = createUserName;
	}

	public String getIsDel() {
		return isDel;
	}

	public void setIsDel(String isDel) {
		this.isDel = isDel;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getModifyTime() {
		return modifyTime;
	}

	public void setModifyTime(String modifyTime) {
		this.modifyTime = modifyTime;
	}

}
