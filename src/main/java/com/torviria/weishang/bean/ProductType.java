/*
 * One product category, top level or child, as text: id, name, logo, parent id and a
 * comma-separated list of child names. Being Serializable, a category can be written out and read
 * back with Java serialization.
 */
package com.torviria.weishang.bean;

import java.io.Serializable;

/**
 * 商品分类（本地数据库 sys_product_class 的一行）
 */
public class ProductType implements Serializable {
	/**
	 * A fixed version id keeps earlier serialized copies readable while the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = -3290152284961170147L;
	private String id;
	private String productClassName;
	private String logo;
	/**
	 * 上级分类id，一级分类为null
	 */
	private String parentId;
	/**
	 * 子分类名称，逗号分隔（最多六个）
	 */
	private String detial;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getProductClassName() {
		return productClassName;
	}

	public void setProductClassName(String productClassName) {
		this.productClassName = productClassName;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getDetial() {
		return detial;
	}

	/**
	 * Stored as given; splitting on commas and the limit of six names are left to whoever builds
	 * or reads the string.
	 */
	public void setDetial(String detial) {
		this.detial = detial;
	}
}
