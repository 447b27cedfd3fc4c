/*
 * One reply record shared by forum posts and product reviews: who wrote it and when, its text and
 * images, an optional score, the post or parent it belongs to, and for reviews a nested list of
 * seller replies. Every scalar value is text; nesting happens only through productReplys, which
 * holds further ReplayInfo objects. The getters return the fields themselves, so a list obtained
 * from getProductReplys is the very object stored here.
 */
package com.torviria.weishang.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 回复/评价：论坛帖子的回复，也是商品的评价（score、replyImages）及卖家对评价的回复（productReplys）。
 * Passed between screens by serialization, so every nested reply must be a ReplayInfo too.
 */
public class ReplayInfo implements Serializable {
	/**
	 * Kept at 1 across changes, so fields added later read as null from older serialized copies,
	 * while changing a field's type breaks reading them.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String userId;
	private String createUserName;
	private String createUserImage;
	/**
	 * Epoch milliseconds as text.
	 */
	private String createTime;
	private String modifyTime;
	private String isDel;
	private String replyContent;
	/**
	 * Comma-separated relative image paths, e.g. "upload/a.jpg,upload/b.jpg".
	 */
	private String replyImages;
	/**
	 * Product comments only: "1" to "5".
	 */
	private String score;
	private String postsId;
	private String parentId;
	private String parentClass;
	/**
	 * Forum replies hold their sub-replies as a single string, not a list.
	 */
	private String replys;
	private String targetContent;
	private String targetUserId;
	/**
	 * 卖家解释：the seller's replies to a product comment; null when there are none.
	 */
	private ArrayList<ReplayInfo> productReplys;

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

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public void setModifyTime(String modifyTime) {
		this.modifyTime = modifyTime;
	}

	public void setIsDel(String isDel) {
		this.isDel = isDel;
	}

	public String getReplyContent() {
		return replyContent;
	}

	public void setReplyContent(String replyContent) {
		this.replyContent = replyContent;
	}

	/**
	 * One string for all images; callers split on "," to get each path, so the example above
	 * yields two entries.
	 */
	public String getReplyImages() {
		return replyImages;
	}

	public void setReplyImages(String replyImages) {
		this.replyImages = replyImages;
	}

	/**
	 * Text, so callers parse it, e.g. Integer.parseInt("4") gives 4; it stays null on a forum
	 * reply that never sets it.
	 */
	public String getScore() {
		return score;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public String getPostsId() {
		return postsId;
	}

	public void setPostsId(String postsId) {
		this.postsId = postsId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public void setParentClass(String parentClass) {
		this.parentClass = parentClass;
	}

	public void setReplys(String replys) {
		this.replys = replys;
	}

	public String getTargetContent() {
		return targetContent;
	}

	public void setTargetContent(String targetContent) {
		this.targetContent = targetContent;
	}

	public void setTargetUserId(String targetUserId) {
		this.targetUserId = targetUserId;
	}

	/**
	 * Returns the stored list itself, not a copy, so callers must check for null and any edit
	 * through it changes this object.
	 */
	public ArrayList<ReplayInfo> getProductReplys() {
		return productReplys;
	}

	/**
	 * Declared as ArrayList, which is itself Serializable, so a non-null list is serialized along
	 * with its owner; the given list is kept, not copied.
	 */
	public void setProductReplys(ArrayList<ReplayInfo> productReplys) {
		this.productReplys = productReplys;
	}
}
