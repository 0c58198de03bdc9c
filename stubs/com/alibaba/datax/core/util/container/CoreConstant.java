// Stand-in for DataX's CoreConstant, written from its callers here.
package com.alibaba.datax.core.util.container;

public class CoreConstant {
	public static final String DATAX_HOME = System.getProperty("datax.home");
	public static final String DATAX_CONF_PATH = DATAX_HOME + "/conf/core.json";

	public static final String DATAX_CORE_CONTAINER_JOB_ID = "core.container.job.id";
}
