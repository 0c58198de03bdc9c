/*
 * Runs one data-sync job from a JSON file whose path and run settings come from positional
 * arguments. It swaps date and batch placeholders into the file's text and may optionally run JDBC
 * statements first. It then starts a DataX job with merged core and plugin settings, and may run
 * more SQL afterwards. Outcome is signalled by creating success.log or error.log in the log
 * directory, because the process always ends through System.exit(0). Configuration lives in public
 * static fields that main overwrites from args before use.
 */
package com.quaralia.datax;

import com.alibaba.datax.common.util.Configuration;
import com.alibaba.datax.core.AbstractContainer;
import com.alibaba.datax.core.Engine;
import com.alibaba.datax.core.util.ConfigParser;
import com.alibaba.datax.core.util.ConfigurationValidate;
import com.alibaba.datax.core.util.SecretUtil;
import com.alibaba.datax.core.util.container.CoreConstant;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.bigdata.Hadoop;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;

public class RunMain {
	/**
	 * Default values for each positional argument; args[0] through args[6] overwrite them in
	 * declaration order, and a shorter args array keeps the remaining defaults.
	 */
	public static String jsonPath = "C:\\Users\\someuser\\Desktop\\main.json";
	public static long jobId = 10041L;
	public static String hadoopprincipal = "dataclient";
	public static String logPath = "C:\\Users\\someuser\\Desktop\\";
	public static String needKerberos = "0";
	public static String dateId = "20210515";
	public static String batchNum = "20210515";

	public static void main(String[] args) {
		Logger logger = Logger.getLogger(RunMain.class);
		logger.info("获取参数===" + StringUtil.joinSql(args));
		String classPath = ClassPathUtil.getClassesPath();

		// These properties are set before any DataX core class is touched, since DataX derives its
		// configuration paths from datax.home.
		System.setProperty("datax.home", classPath + "edxp");
		System.setProperty("log4j.configuration", "file:///" + classPath + "log4j.xml");
		System.setProperty("user.timezone", "GMT+8");
		// args[0] 配置文件路径，args[1] jobId，args[2] hadoop principal，args[3] 日志目录，
		// args[4] 是否kerberos认证，args[5] dateId，args[6] 批次号
		if (args.length > 0) {
			jsonPath = args[0];
		}

		if (args.length > 1) {
			// Runs before the try block, so a non-numeric jobId throws NumberFormatException out
			// of main without writing error.log.
			jobId = Long.parseLong(args[1]);
		}
		if (args.length > 2) {
			hadoopprincipal = args[2];
		}
		if (args.length > 3) {
			logPath = args[3];
		}
		// Set only after args[3] is read, so the property always holds the final log directory.
		System.setProperty("datax.logpath", logPath);
		if (args.length > 4) {
			needKerberos = args[4];
		}
		if (args.length > 5) {
			dateId = args[5];
		}
		if (args.length > 6) {
			batchNum = args[6];
		}

		logger.info("开始执行SQL:" + batchNum);
		System.setProperty("hadoopprincipal", hadoopprincipal);
		try {
			// Kerberos login happens only for the exact string "1"; any other value, including
			// "true", skips it.
			if ("1".equals(needKerberos)) {
				/**
				 * 如果使用kerberos认证方式，需要调用方法
				 */
				Hadoop.initHadoopKerberosByPath(classPath);
			}
			String json = FileManagerUtil.getContentFromSystemByReader(jsonPath);
			// Substitutions run on the whole file text, so both the SQL sections and the DataX
			// section see them; CURRENTTIME is the launch time formatted as yyyyMMddHHmmss.
			json = json.replaceAll("@\\{CURRENTTIME\\}", EpointDateUtil.getCurrentDate("yyyyMMddHHmmss")).replaceAll("@DATE_ID", dateId).replaceAll("@BATCH_NO",batchNum);
			// The partition placeholders are left untouched when dateId is blank.
			if (StringUtil.isNotBlank(dateId)) {
				logger.info("替换dateId："+dateId);
				Date dateIdDate = EpointDateUtil.convertString2DateAuto(dateId);
				if (json.contains("${PARTITIONHOURVALUE}")) {
					String dateStr = EpointDateUtil.convertDate2String(EpointDateUtil.addMinute(dateIdDate, -60),
							"yyyyMMddHH");
					json = json.replaceAll("\\$\\{PARTITIONHOURVALUE\\}", dateStr);
				}
				if (json.contains("${PARTITIONDAYVALUE}")) {
					String dateStr = EpointDateUtil.convertDate2String(EpointDateUtil.addDay(dateIdDate, -1),
							"yyyyMMdd");
					json = json.replaceAll("\\$\\{PARTITIONDAYVALUE\\}", dateStr);
				}
				// Granularity follows the length of dateId: for example, dateId 20210515 (8
				// characters) takes the day branch and becomes 20210514, while anything longer
				// than 8 characters is shifted back 60 minutes and formatted as yyyyMMddHH.
				if (json.contains("${PARTITIONVALUE}")) {
					String dateStr = dateId;
					if (dateId.length() > 8) {
						dateStr = EpointDateUtil.convertDate2String(EpointDateUtil.addMinute(dateIdDate, -60),
								"yyyyMMddHH");
					} else {
						dateStr = EpointDateUtil.convertDate2String(EpointDateUtil.addDay(dateIdDate, -1), "yyyyMMdd");
					}
					json = json.replaceAll("\\$\\{PARTITIONVALUE\\}", dateStr);
				}
			}

			// Parsing happens after substitution, so placeholders may sit anywhere in the JSON,
			// including inside nested strings.
			JSONObject config = JsonUtil.jsonToObject(json, JSONObject.class);
			/**
			 * datax与执行sql配置结合使用：先执行executeSqlConfig中的sql；
			 * 如果包含datax配置则继续执行采集，完成后执行lastExecuteSql；如果不包含datax配置则执行sql后直接退出
			 */
			if (config.containsKey("executeSqlConfig")) {
				String executeSqlConfig = config.getString("executeSqlConfig");
				if (StringUtil.isNotBlank(executeSqlConfig)) {
					// Each array element describes one database: driverClassName, jdbcurl,
					// userName, password and a JSON list under sql. Elements run in order, each on
					// its own connection.
					JSONArray execSqlConfigArray = JSONArray.parseArray(executeSqlConfig);
					for (int i = 0; i < execSqlConfigArray.size(); i++) {
						Connection con = null;
						JSONObject execSqlConfig = execSqlConfigArray.getJSONObject(i);
						List<String> sqls = JsonUtil.jsonToList(execSqlConfig.getString("sql"), String.class);
						try {
							if (StringUtil.isNotBlank(sqls)) {
								Properties prop = new Properties();
								// 连接属性
								prop.put("user", execSqlConfig.getString("userName"));
								prop.put("password", execSqlConfig.getString("password"));
								Class.forName(execSqlConfig.getString("driverClassName"));
								// This timeout is global to DriverManager, so it also applies to
								// any later connections opened in this JVM.
								DriverManager.setLoginTimeout(15);
								con = DriverManager.getConnection(execSqlConfig.getString("jdbcurl"), prop);
								for (String excSql : sqls) {
									if (StringUtil.isNotBlank(excSql)) {
										logger.info("开始执行SQL:" + excSql);
										try {
											con.createStatement().execute(excSql);
										} catch (Exception e) {
											// Only an exact, case-sensitive match of this
											// statement has its failure ignored; any other failing
											// statement aborts the remaining statements and
											// elements.
											if ("set role admin".equals(excSql)) {
												// 忽略 set role admin 的执行错误
											} else {
												throw e;
											}
										}
									}
								}
							}
						} catch (Exception e) {
							logger.info("执行SQL报错：" + ExceptionUtils.getFullStackTrace(e));
							// The rethrow reaches the outer handler, so the DataX job is not
							// started once a pre-SQL statement fails.
							throw e;
						} finally {
							if (con != null) {
								con.close();
							}
						}
					}
				}
				// 不包含datax配置，则直接退出
				if (!config.containsKey("datax")) {
					// SQL-only mode: success.log marks completion and main returns, but the
					// finally block still calls System.exit.
					logger.info(logPath + "success.log");
					File successfile = new File(logPath + "success.log");
					if (!successfile.exists()) {
						successfile.createNewFile();
					}
					return;
				}
			}

			// Without a datax key, the whole substituted file text is itself treated as the DataX
			// job configuration.
			if(config.containsKey("datax")) {
				// 包含datax配置则赋值，进入采集流程
				json = config.getString("datax");
			}
			Configuration configuration = Configuration.from(json);

			// 解密
			configuration = SecretUtil.decryptSecretKey(configuration);

			// Merging with false keeps job values and only fills keys the job does not already
			// set.
			configuration.merge(ConfigParser.parseCoreConfig(CoreConstant.DATAX_CONF_PATH), false);

			String readerPluginName = configuration.getString("job.content[0].reader.name");
			String writerPluginName = configuration.getString("job.content[0].writer.name");

			String preHandlerName = configuration.getString("job.preHandler.pluginName");

			String postHandlerName = configuration.getString("job.postHandler.pluginName");

			// A set, so a reader and writer that share a plugin name are loaded once; blank
			// handler names are skipped.
			Set<String> pluginList = new HashSet<String>();
			pluginList.add(readerPluginName);
			pluginList.add(writerPluginName);

			if (StringUtils.isNotEmpty(preHandlerName)) {
				pluginList.add(preHandlerName);
			}
			if (StringUtils.isNotEmpty(postHandlerName)) {
				pluginList.add(postHandlerName);
			}
			try {
				// A failure to load plugin configuration is retried once after a one-second pause;
				// if the second attempt also fails, the exception propagates to the outer handler.
				configuration.merge(ConfigParser.parsePluginConfig(new ArrayList<String>(pluginList)), false);
			} catch (Exception e) {
				e.printStackTrace();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
				}
				configuration.merge(ConfigParser.parsePluginConfig(new ArrayList<String>(pluginList)), false);
			}

			// Set after the merges so the job id from args overrides any value in the file or the
			// core settings.
			configuration.set(CoreConstant.DATAX_CORE_CONTAINER_JOB_ID, jobId);
			//对配置的有效性验证
			ConfigurationValidate.doValidate(configuration);
			Engine engine = new Engine();
			// The code below reads the container's success log, so it relies on start returning
			// only after the job finishes.
			AbstractContainer container = engine.start(configuration);

			logger.info("datax finish！check is have lastExecuteSql");
			if (config.containsKey("lastExecuteSql")) {
				String executeSqlConfig = config.getString("lastExecuteSql");
				if (StringUtil.isNotBlank(executeSqlConfig)) {
					JSONArray execSqlConfigArray = JSONArray.parseArray(executeSqlConfig);
					for (int i = 0; i < execSqlConfigArray.size(); i++) {
						Connection con = null;
						JSONObject execSqlConfig = execSqlConfigArray.getJSONObject(i);
						List<String> sqls = JsonUtil.jsonToList(execSqlConfig.getString("sql"), String.class);
						try {
							// Same procedure as the pre-job SQL, but it only runs after the DataX
							// job has returned; a failure here means the data is already written.
							if (sqls != null && sqls.size() > 0) {
								Properties prop = new Properties();
								// 连接属性
								prop.put("user", execSqlConfig.getString("userName"));
								prop.put("password", execSqlConfig.getString("password"));
								Class.forName(execSqlConfig.getString("driverClassName"));
								DriverManager.setLoginTimeout(15);
								con = DriverManager.getConnection(execSqlConfig.getString("jdbcurl"), prop);
								for (String excSql : sqls) {
									if (StringUtil.isNotBlank(excSql)) {
										logger.info("开始执行SQL:" + excSql);
										try {
											con.createStatement().execute(excSql);
										} catch (Exception e) {
											if ("set role admin".equals(excSql)) {
												// 忽略 set role admin 的执行错误
											} else {
												throw e;
											}
										}
									}
								}
							}
						} catch (Exception e) {
							logger.info("DATAX执行完成后，执行SQL报错：" + ExceptionUtils.getFullStackTrace(e));
							throw e;
						} finally {
							if (con != null) {
								con.close();
							}
						}
					}
				}
			}
			// 有写入错误记录时按失败处理
			JSONObject success = JsonUtil.jsonToObject(container.getSuccessLog().toString(), JSONObject.class);
			// Error records are checked only after lastExecuteSql has run, so the post-job SQL has
			// already executed even when this throws.
			if (success.getInteger("totalErrorRecords") > 0) {
				throw new RuntimeException("数据写入异常，请检查详细日志信息。");
			}
			logger.info(logPath + "success.log");
			File successfile = new File(logPath + "success.log");
			if (!successfile.exists()) {
				successfile.createNewFile();
			}
			// The appender writes the container's success-log summary into success.log, in
			// addition to the normal logging.
			logger.addAppender(new FileAppender(new SimpleLayout(), logPath + "success.log"));
			logger.info(container.getSuccessLog());
		} catch (Exception e) {
			// Both catch blocks create error.log and write the failure into it only when the file
			// is not already present; otherwise the failure goes only to standard error. Either
			// way, the finally block then exits with status 0.
			e.printStackTrace();
			File error = new File(logPath + "error.log");
			if (!error.exists()) {
				try {
					error.createNewFile();
					logger.addAppender(new FileAppender(new SimpleLayout(), logPath + "error.log"));
					logger.error(e);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		} catch (Error er) {
			// Errors such as class-loading failures from plugins get the same handling as
			// exceptions, so a launcher can still detect them through error.log.
			er.printStackTrace();
			File error = new File(logPath + "error.log");
			if (!error.exists()) {
				try {
					error.createNewFile();
					logger.addAppender(new FileAppender(new SimpleLayout(), logPath + "error.log"));
					logger.error(er);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		} finally {
			// 确保进程退出
			System.exit(0);
		}
	}
}
