/*
 * Reads a whole file at a path into a String, decoding its bytes as UTF-8.
 */
package com.quaralia.core.utils.file;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileManagerUtil {
	public static String getContentFromSystemByReader(String path) throws IOException {
		return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
	}
}
