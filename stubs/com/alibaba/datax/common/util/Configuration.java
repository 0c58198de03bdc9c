// Stand-in for DataX's Configuration, written from its callers here: JSON read by paths such as a.b[0].c.
package com.alibaba.datax.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public class Configuration {
	private final JSONObject root;

	private Configuration(JSONObject root) {
		this.root = root;
	}

	public static Configuration from(String json) {
		return new Configuration(JSON.parseObject(json));
	}

	/** null when absent, JSON text for an object or a list. */
	public String getString(String path) {
		Object node = root;
		for (String key : path.split("\\.|(?=\\[)")) {
			if (key.startsWith("[")) {
				int index = Integer.parseInt(key.substring(1, key.length() - 1));
				node = node instanceof JSONArray && index < ((JSONArray) node).size() ? ((JSONArray) node).get(index) : null;
			} else {
				node = node instanceof JSONObject ? ((JSONObject) node).get(key) : null;
			}
		}
		return node == null ? null : node.toString();
	}

	/** Makes the missing parents. */
	public void set(String path, Object value) {
		String[] keys = path.split("\\.");
		JSONObject node = root;
		for (int i = 0; i < keys.length - 1; i++) {
			if (!(node.get(keys[i]) instanceof JSONObject)) {
				node.put(keys[i], new JSONObject());
			}
			node = node.getJSONObject(keys[i]);
		}
		node.put(keys[keys.length - 1], value);
	}

	/** A deep merge: on a conflict the other's value wins only with updateWhenConflict. */
	public void merge(Configuration another, boolean updateWhenConflict) {
		merge(root, another.root, updateWhenConflict);
	}

	private static void merge(JSONObject mine, JSONObject other, boolean updateWhenConflict) {
		for (Map.Entry<String, Object> entry : other.entrySet()) {
			Object value = mine.get(entry.getKey());
			if (value instanceof JSONObject && entry.getValue() instanceof JSONObject) {
				merge((JSONObject) value, (JSONObject) entry.getValue(), updateWhenConflict);
			} else if (value == null || updateWhenConflict) {
				mine.put(entry.getKey(), entry.getValue());
			}
		}
	}

	@Override
	public String toString() {
		return root.toJSONString();
	}
}
