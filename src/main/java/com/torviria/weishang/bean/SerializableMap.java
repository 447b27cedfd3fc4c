/*
 * Lets a map be stored as a single Serializable value.
 */
package com.torviria.weishang.bean;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 可序列化的Map，用于在Intent中传递已选择的分类（key：分类id，value：分类名称）
 */
public class SerializableMap implements Serializable {
	private static final long serialVersionUID = 8837256721520370423L;
	/**
	 * LinkedHashMap keeps insertion order; a map given to setMap replaces it and must itself be
	 * Serializable.
	 */
	private Map<String, Object> map = new LinkedHashMap<String, Object>();

	public Map<String, Object> getMap() {
		return map;
	}

	public void setMap(Map<String, Object> map) {
		this.map = map;
	}
}
