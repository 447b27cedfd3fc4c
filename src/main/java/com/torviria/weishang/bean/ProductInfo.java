/*
 * Holds one merchant row of a category list: user id, display name, avatar, phone, category names,
 * area name and follow state. Everything is text with direct getters and setters and no checks.
 * Follow state is the string "true" rather than a boolean, so comparing with "true".equals(...)
 * makes a null value read as not followed.
 */
package com.torviria.weishang.bean;

/**
 * 分类列表中的一个商家
 */
public class ProductInfo {

	private String userId;
	private String userRealName;
	private String userImage;
	private String userPhone;
	private String userMic;
	private String productClassTypesCH;
	/**
	 * 所在地的名称（接口的 areasCH）
	 */
	private String areas;
	/**
	 * "true" 表示当前用户已关注
	 */
	private String attentionStatus;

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

	public String getUserMic() {
		return userMic;
	}

	public void setUserMic(String userMic) {
		this.userMic = userMic;
	}

	public String getProductClassTypesCH() {
		return productClassTypesCH;
	}

	public void setProductClassTypesCH(String productClassTypesCH) {
		this.productClassTypesCH = productClassTypesCH;
	}

	public String getAreas() {
		return areas;
	}

	/**
	 * Takes the area display name that the interface sends as areasCH; the value is stored
	 * unchanged.
	 */
	public void setAreas(String areas) {
		this.areas = areas;
	}

	public String getAttentionStatus() {
		return attentionStatus;
	}

	public void setAttentionStatus(String attentionStatus) {
		this.attentionStatus = attentionStatus;
	}
}
