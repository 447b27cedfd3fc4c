/*
 * Describes one discussion-board module as the server sends it: id, name, description, logo, owner
 * id and phone, post and hit counts, a deletion flag and two timestamps, all as text. The owner,
 * deletion flag and timestamps have setters but no getters. No setter checks its input, so any
 * field is null when it was never set.
 */
package com.torviria.weishang.bean;

import java.io.Serializable;

/**
 * 交流区版块
 */
public class CommunionModel implements Serializable {
	/**
	 * The module travels between screens as a Serializable extra ("intent").
	 */
	private static final long serialVersionUID = 1L;

	private String moduleId;
	private String moduleName;
	private String moduleInfo;
	private String logo;
	private String userId;
	private String userPhone;
	/**
	 * Counts are strings as the server sends them: the number of posts and the module's hits.
	 */
	private String postsCount;
	private String postsHit;
	/**
	 * Stored exactly as received; nothing in this class interprets the flag.
	 */
	private String isDel;
	private String createTime;
	private String modifyTime;

	public String getModuleId() {
		return moduleId;
	}

	public void setModuleId(String moduleId) {
		this.moduleId = moduleId;
	}

	public String getModuleName() {
		return moduleName;
	}

	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	public String getModuleInfo() {
		return moduleInfo;
	}

	public void setModuleInfo(String moduleInfo) {
		this.moduleInfo = moduleInfo;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setUserPhone(String userPhone) {
		this.userPhone = userPhone;
	}

	/**
	 * Returns the count text unchanged, e.g. "12"; a caller that needs a number must parse it and
	 * handle null or non-numeric text.
	 */
	public String getPostsCount() {
		return postsCount;
	}

	public void setPostsCount(String postsCount) {
		this.postsCount = postsCount;
	}

	public String getPostsHit() {
		return postsHit;
	}

	public void setPostsHit(String postsHit) {
		this.postsHit = postsHit;
	}

	public void setIsDel(String isDel) {
		this.isDel = isDel;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public void setModifyTime(String modifyTime) {
		this.modifyTime = modifyTime;
	}
}
