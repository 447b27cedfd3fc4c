/*
 * Holds everything shown about one merchant: account fields, contact details, description, area
 * and main products, follow and review counts, QR code, post images and status flags. Every value
 * is text, and several come as a plain field next to one ending in CH, such as userSex and
 * userSexCH or areas and areasCH. Only fields with getters can be read back; the rest, including
 * account name, email, status and timestamps, are settable only. No setter checks or converts its
 * input.
 */
package com.torviria.weishang.bean;

/**
 * 微商（开店用户）信息，来自用户和店铺查询；所有值都按文本保存
 */
public class WeiShangInfo {

	/**
	 * 店铺 id
	 */
	private String id;
	/**
	 * Distinct from id, which is the store id; the two values need not be equal.
	 */
	private String userId;
	private String userRealName;
	private String userName;
	private String userPassword;
	private String userImage;
	private String userPhone;
	private String userEmail;
	private String userMic;
	private String userQQ;
	private String userSex;
	private String userSexCH;
	private String userType;
	private String userTypeCH;
	private String userAlias;
	private String userContent;
	private String areas;
	private String areasCH;
	private String productClassTypes;
	/**
	 * 主营商品名称，逗号分隔
	 */
	private String productClassTypesCH;
	/**
	 * Counts here are text; parse them before any arithmetic or comparison, e.g.
	 * Integer.parseInt("15") gives 15, and allow for null.
	 */
	private String productCount;
	private String attentionCount;
	private String attentionIds;
	/**
	 * "true" 表示当前用户已关注
	 */
	private String attentionStatus;
	/**
	 * The score is text too; it is returned unchanged, with no rounding or range check.
	 */
	private String score;
	private String replyCount;
	private String qrCode;
	/**
	 * 商圈动态图片路径，逗号分隔
	 */
	private String dynamicImages;
	private String status;
	private String isDel;
	private String createTime;
	private String modifyTime;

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

	public String getUserRealName() {
		return userRealName;
	}

	public void setUserRealName(String userRealName) {
		this.userRealName = userRealName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setUserPassword(String userPassword) {
		this.userPassword = userPassword;
	}

	public String getUserImage() {
		return userImage;
	}

	public void setUserImage(String userImage) {
		this.userImage = userImage;
	}

	public String getUserPhone() {
		return userPhone;
	}

	public void setUserPhone(String userPhone) {
		this.userPhone = userPhone;
	}

	public void setUserEmail(String userEmail) {
		this.userEmail = userEmail;
	}

	public String getUserMic() {
		return userMic;
	}

	public void setUserMic(String userMic) {
		this.userMic = userMic;
	}

	public String getUserQQ() {
		return userQQ;
	}

	public void setUserQQ(String userQQ) {
		this.userQQ = userQQ;
	}

	public String getUserSex() {
		return userSex;
	}

	public void setUserSex(String userSex) {
		this.userSex = userSex;
	}

	public void setUserSexCH(String userSexCH) {
		this.userSexCH = userSexCH;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	public void setUserTypeCH(String userTypeCH) {
		this.userTypeCH = userTypeCH;
	}

	public void setUserAlias(String userAlias) {
		this.userAlias = userAlias;
	}

	public String getUserContent() {
		return userContent;
	}

	public void setUserContent(String userContent) {
		this.userContent = userContent;
	}

	public void setAreas(String areas) {
		this.areas = areas;
	}

	public String getAreasCH() {
		return areasCH;
	}

	public void setAreasCH(String areasCH) {
		this.areasCH = areasCH;
	}

	public void setProductClassTypes(String productClassTypes) {
		this.productClassTypes = productClassTypes;
	}

	public String getProductClassTypesCH() {
		return productClassTypesCH;
	}

	public void setProductClassTypesCH(String productClassTypesCH) {
		this.productClassTypesCH = productClassTypesCH;
	}

	public void setProductCount(String productCount) {
		this.productCount = productCount;
	}

	public String getAttentionCount() {
		return attentionCount;
	}

	public void setAttentionCount(String attentionCount) {
		this.attentionCount = attentionCount;
	}

	public void setAttentionIds(String attentionIds) {
		this.attentionIds = attentionIds;
	}

	/**
	 * Compare with "true".equals(...); null or any other text does not count as followed.
	 */
	public String getAttentionStatus() {
		return attentionStatus;
	}

	public void setAttentionStatus(String attentionStatus) {
		this.attentionStatus = attentionStatus;
	}

	public String getScore() {
		return score;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public String getReplyCount() {
		return replyCount;
	}

	public void setReplyCount(String replyCount) {
		this.replyCount = replyCount;
	}

	/**
	 * Returned as stored; this class neither builds nor checks the code.
	 */
	public String getQrCode() {
		return qrCode;
	}

	public void setQrCode(String qrCode) {
		this.qrCode = qrCode;
	}

	/**
	 * Returns the joined string; splitting "a.jpg,b.jpg" on "," gives two paths, while an empty
	 * string gives one empty entry.
	 */
	public String getDynamicImages() {
		return dynamicImages;
	}

	public void setDynamicImages(String dynamicImages) {
		this.dynamicImages = dynamicImages;
	}

	public void setStatus(String status) {
		this.status = status;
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
