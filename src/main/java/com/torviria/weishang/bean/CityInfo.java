/*
 * Text-only holder for one city, with a sort letter so lists can group cities by initial; being
 * Serializable, an instance can be written out and read back with Java serialization.
 */
package com.torviria.weishang.bean;

import java.io.Serializable;

/**
 * 城市（本地数据库 sys_area 的一行）
 */
public class CityInfo implements Serializable {
	/**
	 * A fixed version id keeps earlier serialized copies readable as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 6204521163930187253L;
	private String id;
	private String areaName;
	/**
	 * 首字母，用于分组排序
	 */
	private String sortLetters;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAreaName() {
		return areaName;
	}

	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}
}
