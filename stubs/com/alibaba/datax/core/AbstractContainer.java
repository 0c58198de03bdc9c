// Stand-in for DataX's AbstractContainer, written from its callers here.
package com.alibaba.datax.core;

import com.alibaba.fastjson.JSONObject;

public abstract class AbstractContainer {
	private final JSONObject successLog;

	protected AbstractContainer(JSONObject successLog) {
		this.successLog = successLog;
	}

	/** JSON with jobId, totalReadRecords and totalErrorRecords. */
	public JSONObject getSuccessLog() {
		return successLog;
	}
}
