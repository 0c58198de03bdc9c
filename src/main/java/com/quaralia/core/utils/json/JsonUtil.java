/*
 * Thin wrappers over fastjson that bind JSON text to one instance or a list of a given class.
 */
package com.quaralia.core.utils.json;

import com.alibaba.fastjson.JSON;

import java.util.List;

public class JsonUtil {
	public static <T> T jsonToObject(String json, Class<T> clazz) {
		return JSON.parseObject(json, clazz);
	}

	public static <T> List<T> jsonToList(String json, Class<T> clazz) {
		return JSON.parseArray(json, clazz);
	}
}
