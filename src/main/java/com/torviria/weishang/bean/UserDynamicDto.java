/*
 * Gson fills the fields by name. A forwarded post nests the original as another UserDynamicDto,
 * and replies come as a list of UserDynamicReplyDto. Ids are boxed Long while the creation time
 * and clientId are primitives, so a missing id reads as null but a missing time reads as 0.
 * Getters and setters store and return values unchanged, with no checks.
 */
package com.torviria.weishang.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 商圈动态（queryAttentionDynamicByUserId.json 的 datas 一项，由 Gson 按字段名解析）
 */
public class UserDynamicDto implements Serializable {
	private static final long serialVersionUID = 4785119934021755212L;
	/**
	 * Null while the post exists only locally; unboxing it to a plain long before it is set throws
	 * NullPointerException.
	 */
	private Long id;
	/**
	 * 本地新加、服务器还未返回 id 时的临时编号
	 */
	private long clientId;
	private Long userId;
	private String createUserName;
	private String createUserImage;
	/**
	 * 发布时间，毫秒
	 */
	private long createTime;
	private String content;
	/**
	 * 图片路径，逗号分隔
	 */
	private String images;
	/**
	 * Settable only; a value missing from the JSON leaves it false.
	 */
	private boolean praise;
	/**
	 * 是否为转发，转发时原动态在 forwardDynamic
	 */
	private boolean forward;
	private UserDynamicDto forwardDynamic;
	private List<UserDynamicReplyDto> replys;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setClientId(long clientId) {
		this.clientId = clientId;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getCreateUserName() {
		return createUserName;
	}

	public void setCreateUserName(String createUserName) {
		this.createUserName = createUserName;
	}

	public String getCreateUserImage() {
		return createUserImage;
	}

	public void setCreateUserImage(String createUserImage) {
		this.createUserImage = createUserImage;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getImages() {
		return images;
	}

	public void setImages(String images) {
		this.images = images;
	}

	public void setPraise(boolean praise) {
		this.praise = praise;
	}

	public boolean isForward() {
		return forward;
	}

	public void setForward(boolean forward) {
		this.forward = forward;
	}

	public UserDynamicDto getForwardDynamic() {
		return forwardDynamic;
	}

	public void setForwardDynamic(UserDynamicDto forwardDynamic) {
		this.forwardDynamic = forwardDynamic;
	}

	/**
	 * Returns the stored list itself, which is null when the JSON had no replys field; adding to
	 * it changes this object.
	 */
	public List<UserDynamicReplyDto> getReplys() {
		return replys;
	}

	public void setReplys(List<UserDynamicReplyDto> replys) {
		this.replys = replys;
	}
}
