/*
 * Same shape as Advert but for the home-page adverts: target product id, title and store id, all
 * text, with the title settable only.
 */
package com.torviria.weishang.bean;

/**
 * 首页顶部的广告
 */
public class MaterialInfo {

	/**
	 * 广告指向的商品 id
	 */
	private String link;
	private String title;
	private String storeId;

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getStoreId() {
		return storeId;
	}

	public void setStoreId(String storeId) {
		this.storeId = storeId;
	}
}
