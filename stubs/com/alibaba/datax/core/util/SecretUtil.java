// Stand-in for DataX's SecretUtil: it decrypts nothing and hands the configuration back as it is.
package com.alibaba.datax.core.util;

import com.alibaba.datax.common.util.Configuration;

public class SecretUtil {
	public static Configuration decryptSecretKey(Configuration configuration) {
		return configuration;
	}
}
