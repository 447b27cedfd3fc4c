/*
 * Models one product category node (id, name, logo, parent id and a list of child nodes of the
 * same type), forming a tree. parentId and productClasss are set independently, so nothing ensures
 * a child's parentId matches its holder's id. The ids are boxed Longs and may be null.
 */
package com.torviria.weishang.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 商品分类
 */
public class ProductClassDto implements Serializable{
	private static final long serialVersionUID = 2011280654454602165L;
	private String logo;
	private List<ProductClassDto> productClasss;
	private Long id;
	private String productClassName;
	private Long parentId;
	public String getLogo() {
		return logo;
	}
	public void setLogo(String logo) {
		this.logo = logo;
	}
	public List<ProductClassDto> getProductClasss() {
		return productClasss;
	}
	public void setProductClasss(List<ProductClassDto> productClasss) {
		this.productClasss = productClasss;
	}
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getProductClassName() {
		return productClassName;
	}
	public void setProductClassName(String productClassName) {
		this.productClassName = productClassName;
	}
	public Long getParentId() {
		return parentId;
	}
	public void setParentId(Long parentId) {
		this.parentId = parentId;
	}
	
}
