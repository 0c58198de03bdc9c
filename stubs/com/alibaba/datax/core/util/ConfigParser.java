// Stand-in for DataX's ConfigParser, written from its callers here.
package com.alibaba.datax.core.util;

import com.alibaba.datax.common.util.Configuration;
import com.alibaba.datax.core.util.container.CoreConstant;
import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class ConfigParser {
	public static Configuration parseCoreConfig(String path) throws IOException {
		return Configuration.from(read(new File(path)));
	}

	/** Each plugin's plugin.json under plugin.reader.<name> or plugin.writer.<name>. */
	public static Configuration parsePluginConfig(List<String> names) throws IOException {
		Configuration plugins = Configuration.from("{}");
		search: for (String name : names) {
			for (String type : new String[] { "reader", "writer" }) {
				File file = new File(CoreConstant.DATAX_HOME, "plugin/" + type + "/" + name + "/plugin.json");
				if (file.isFile()) {
					plugins.set("plugin." + type + "." + name, JSON.parseObject(read(file)));
					continue search;
				}
			}
			// An unknown name throws IllegalArgumentException in this stub, whereas DataX throws
			// its own DataXException when a wanted plugin is not loaded.
			throw new IllegalArgumentException("No DataX plugin named " + name);
		}
		return plugins;
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
