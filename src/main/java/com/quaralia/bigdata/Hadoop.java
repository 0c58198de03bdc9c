/*
 * Sets up a Kerberos login for Hadoop clients. It points the JVM at a krb5.conf in the given
 * folder, switches Hadoop's authentication to kerberos, and logs in from that folder's keytab for
 * the principal named by the hadoopprincipal system property.
 */
package com.quaralia.bigdata;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.log4j.Logger;

public class Hadoop {
	private static final Logger LOGGER = Logger.getLogger(Hadoop.class);

	/** Logs in as the principal of the property hadoopprincipal with <path>krb5.conf and <path><principal>.keytab. */
	public static void initHadoopKerberosByPath(String path) throws IOException {
		System.setProperty("java.security.krb5.conf", path + "krb5.conf");
		String principal = System.getProperty("hadoopprincipal");
		Configuration conf = new Configuration();
		conf.set("hadoop.security.authentication", "kerberos");
		// setConfiguration comes first so that the keytab login runs with kerberos authentication.
		UserGroupInformation.setConfiguration(conf);
		UserGroupInformation.loginUserFromKeytab(principal, path + principal + ".keytab");
		LOGGER.info("Kerberos login as " + UserGroupInformation.getLoginUser());
	}
}
