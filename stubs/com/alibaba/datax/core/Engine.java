// Stand-in for DataX's Engine, written from its callers here: runs job.content[0] with the plugins' classes.
package com.alibaba.datax.core;

import com.alibaba.datax.common.util.Configuration;
import com.alibaba.datax.core.util.container.CoreConstant;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

public class Engine {
	public interface Reader {
		List<Object[]> read(Configuration parameter) throws Exception;
	}

	public interface Writer {
		/** Gives how many rows failed. */
		long write(Configuration parameter, List<Object[]> rows) throws Exception;
	}

	public AbstractContainer start(Configuration configuration) throws Exception {
		// This stub reads every row into memory before writing any, unlike DataX, which passes
		// records from reader to writer tasks through channels.
		List<Object[]> rows = ((Reader) plugin(configuration, "reader")).read(parameter(configuration, "reader"));
		long errors = ((Writer) plugin(configuration, "writer")).write(parameter(configuration, "writer"), rows);
		JSONObject successLog = new JSONObject(true);
		successLog.put("jobId", Long.valueOf(configuration.getString(CoreConstant.DATAX_CORE_CONTAINER_JOB_ID)));
		successLog.put("totalReadRecords", rows.size());
		successLog.put("totalErrorRecords", errors);
		return new AbstractContainer(successLog) {
		};
	}

	private static Object plugin(Configuration configuration, String type) throws Exception {
		String name = configuration.getString("job.content[0]." + type + ".name");
		return Class.forName(configuration.getString("plugin." + type + "." + name + ".class")).newInstance();
	}

	private static Configuration parameter(Configuration configuration, String type) {
		return Configuration.from(configuration.getString("job.content[0]." + type + ".parameter"));
	}
}
