/*
 * With no setters or constructor arguments, both fields get their values from deserializing the
 * push payload; an absent type stays 0 and an absent content stays null.
 */
package com.torviria.weishang.bean;

import java.io.Serializable;

/**
 * 推送通知，推送消息的内容为 {"type":类型,"content":"内容"}
 */
public class NoticeVo implements Serializable {
	private static final long serialVersionUID = -5168374202946613620L;
	/**
	 * 通知类型，对应 R.array.noicetype_index
	 */
	private int type;
	private String content;

	public int getType() {
		return type;
	}

	public String getContent() {
		return content;
	}
}
