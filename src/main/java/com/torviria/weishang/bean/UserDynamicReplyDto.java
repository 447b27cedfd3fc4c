/*
 * One reply under a business-circle post, linked by dynamicId to that post and naming the replier
 * and, for a reply to a reply, the person answered. Like UserDynamicDto, it carries a boxed server
 * id that is null until assigned and a primitive clientId for local copies.
 */
package com.torviria.weishang.bean;

import java.io.Serializable;

/**
 * 商圈动态的一条回复（UserDynamicDto 的 replys 一项）
 */
public class UserDynamicReplyDto implements Serializable {
	private static final long serialVersionUID = -1602740785829357035L;
	private Long id;
	/**
	 * 本地新加、服务器还未返回 id 时的临时编号
	 */
	private long clientId;
	/**
	 * Settable only; holds the owning post's id as a boxed Long, so it can be left null.
	 */
	private Long dynamicId;
	private Long userId;
	private String userRealName;
	/**
	 * 回复的是另一条回复时，被回复人的名字；回复动态本身时为空
	 */
	private String toUserRealName;
	private String content;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setClientId(long clientId) {
		this.clientId = clientId;
	}

	public void setDynamicId(Long dynamicId) {
		this.dynamicId = dynamicId;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getUserRealName() {
		return userRealName;
	}

	public void setUserRealName(String userRealName) {
		this.userRealName = userRealName;
	}

	public String getToUserRealName() {
		return toUserRealName;
	}

	public void setToUserRealName(String toUserRealName) {
		this.toUserRealName = toUserRealName;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
