// Stand-in for DataX's ConfigurationValidate, written from its callers here.
package com.alibaba.datax.core.util;

import com.alibaba.datax.common.util.Configuration;

public class ConfigurationValidate {
	public static void doValidate(Configuration configuration) {
		if (configuration.getString("job.content[0].reader") == null
				|| configuration.getString("job.content[0].writer") == null) {
			throw new IllegalArgumentException("job.content[0] needs a reader and a writer");
		}
	}
}
