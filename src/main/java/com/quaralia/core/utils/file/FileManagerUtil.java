package com.quaralia.core.utils.file;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public class FileManagerUtil {
	public static String getContentFromSystemByReader(String path) throws IOException {
		StringBuilder content = new StringBuilder();
		try (Reader reader = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
			char[] buffer = new char[8192];
			for (int n; (n = reader.read(buffer)) != -1;) {
				content.append(buffer, 0, n);
			}
		}
		return content.toString();
	}
}
