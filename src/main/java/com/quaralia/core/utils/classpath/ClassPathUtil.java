package com.quaralia.core.utils.classpath;

import java.io.File;
import java.net.URISyntaxException;

public class ClassPathUtil {
	/** The folder from which the classes load, ending in a separator. */
	public static String getClassesPath() {
		try {
			return new File(ClassPathUtil.class.getProtectionDomain().getCodeSource().getLocation().toURI())
					.getAbsolutePath() + File.separator;
		} catch (URISyntaxException e) {
			throw new IllegalStateException(e);
		}
	}
}
