/*
 * Runs RunMain end to end in a child JVM on a JSON job written to a temporary file. It then checks
 * the one log RunMain leaves in a fresh folder and the rows it leaves in an H2 file database.
 * Helpers build the job text, run() launches the process and collects the log, and h2() reads back
 * one aggregated value. The Kerberos test writes krb5.conf and keytabs into the classes folder and
 * removes them afterwards.
 */
package com.quaralia.datax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quaralia.core.utils.classpath.ClassPathUtil;

import java.io.File;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.apache.kerby.util.NetworkUtil;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RunMainTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** For run(), where ` stands for " and URL for the H2 database. */
	private static String sql(String key, String... statements) {
		// For example sql("k", "a", "b") ends in `sql`: [`a`, `b`]}]; a statement holding a
		// backtick or the text URL is altered by run().
		return "`" + key + "`: [{`driverClassName`: `org.h2.Driver`, `jdbcurl`: `URL`, `userName`: `sa`, `password`: ``,"
				+ " `sql`: [`" + String.join("`, `", statements) + "`]}]";
	}

	/** A DataX job from the reader into dst(id, name). */
	private static String job(String readerName, String reader) {
		// Reader text follows username directly, so it must be bare key-value pairs without
		// braces.
		return "`job`: {`content`: [{`reader`: {`name`: `" + readerName + "`, `parameter`: {`username`: `sa`, " + reader
				+ "}}, `writer`: {`name`: `rdbmswriter`, `parameter`: {`username`: `sa`, `column`: [`id`, `name`],"
				+ " `connection`: [{`jdbcUrl`: `URL`, `table`: [`dst`]}]}}}]}";
	}

	private String run(String job) throws Exception {
		return run(job, "dataclient", "0", "20210515");
	}

	/** The name and text of the one log that RunMain makes. */
	private String run(String job, String principal, String needKerberos, String dateId) throws Exception {
		File jobFile = tmp.newFile();
		Files.write(jobFile.toPath(), ("{" + job.replace('`', '"').replace("URL", url()) + "}").getBytes("UTF-8"));
		File logs = tmp.newFolder();
		// RunMain's arguments in order are: job file, job id 7, principal, log folder ending in a
		// separator, Kerberos flag, date id and batch number B1. Output is appended to
		// target/runmain.log.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), RunMain.class.getName(), jobFile.getPath(), "7", principal,
				logs.getPath() + File.separator, needKerberos, dateId, "B1").redirectErrorStream(true)
				.redirectOutput(Redirect.appendTo(new File("target/runmain.log"))).start();
		// The exit code is 0 even for runs expected to write error.log.
		assertEquals(0, process.waitFor());
		File[] made = logs.listFiles();
		assertEquals(1, made.length);
		return made[0].getName() + ":" + new String(Files.readAllBytes(made[0].toPath()), "UTF-8");
	}

	private String url() {
		return "jdbc:h2:file:" + tmp.getRoot() + "/db";
	}

	private String h2(String statements) throws Exception {
		try (Connection con = DriverManager.getConnection(url(), "sa", ""); Statement statement = con.createStatement()) {
			// execute is true only for a result set; the method then returns the first column of
			// its first row, and otherwise null.
			ResultSet result = statement.execute(statements) ? statement.getResultSet() : null;
			return result != null && result.next() ? result.getString(1) : null;
		}
	}

	@Test
	public void sqlOnlyJobReplacesThePlaceholdersForHourlyAndDailyDateIds() throws Exception {
		// The blank statement and set role admin must not stop either run from ending in
		// success.log.
		String job = sql("executeSqlConfig", "create table if not exists p(v varchar)", " ", "set role admin",
				"insert into p values('@DATE_ID @BATCH_NO ${PARTITIONDAYVALUE} ${PARTITIONHOURVALUE} ${PARTITIONVALUE}"
						+ " @{CURRENTTIME}')");
		assertEquals("success.log:", run(job, "dataclient", "0", "2021051510"));
		assertEquals("success.log:", run(job));
		String rows = h2("select listagg(v) within group (order by v) from p");
		// The daily row sorts first because a space comes before 1. For 20210515, the day and
		// partition values are the previous day and the hour value is its last hour, 2021051423.
		// For 2021051510, the hour and partition values are both the previous hour.
		assertTrue(rows, rows.matches("20210515 B1 20210514 2021051423 20210514 \\d{14},"
				+ "2021051510 B1 20210514 2021051509 2021051509 \\d{14}"));
	}

	@Test
	public void failingStatementGivesErrorLogAndStopsTheRun() throws Exception {
		assertTrue(run(sql("executeSqlConfig", "create table f(x int)", "insert into nosuch values(1)",
				"insert into f values(1)")).startsWith("error.log:"));
		// A count of 0 shows that nothing after the failing statement ran.
		assertEquals("0", h2("select count(*) from f"));
	}

	@Test
	public void dataxNodeCopiesTheRowsThenRunsLastExecuteSql() throws Exception {
		// executeSqlConfig runs before the datax node, so src and dst already exist. The filter id
		// > 1 copies rows 2 and 3, which lastExecuteSql then upper-cases.
		String log = run(sql("executeSqlConfig", "create table src(id int, name varchar)",
				"insert into src values(1, 'a'), (2, 'b'), (3, 'c')", "create table dst(id int primary key, name varchar)")
				+ ", `datax`: {" + job("rdbmsreader", "`column`: [`id`, `name`], `where`: `id > 1`,"
						+ " `connection`: [{`jdbcUrl`: [`URL`], `table`: [`src`]}]")
				+ "}, " + sql("lastExecuteSql", "update dst set name = upper(name)"));
		assertTrue(log, log.startsWith("success.log:INFO - {\"jobId\":7,\"totalReadRecords\":2,\"totalErrorRecords\":0}"));
		assertEquals("2B,3C", h2("select listagg(id || name) within group (order by id) from dst"));
	}

	@Test
	public void errorRecordsGiveErrorLogAfterLastExecuteSql() throws Exception {
		// dst already holds id 1, so copying row 1 breaks the primary key and counts one error
		// record.
		h2("create table src(id int, name varchar); insert into src values(1, 'a'), (2, 'b');"
				+ " create table dst(id int primary key, name varchar); insert into dst values(1, 'x')");
		assertTrue(run(job("postgresqlreader", "`connection`: [{`jdbcUrl`: [`URL`], `querySql`: [`select * from src`]}]")
				+ ", " + sql("lastExecuteSql", "update dst set name = upper(name)")).startsWith("error.log:"));
		// 1X shows that lastExecuteSql still ran after the error record.
		assertEquals("1X,2B", h2("select listagg(id || name) within group (order by id) from dst"));
	}

	@Test
	public void unknownPluginGivesErrorLog() throws Exception {
		assertTrue(run(job("nosuchreader", "`column`: [`id`]")).contains("nosuchreader"));
	}

	@Test
	public void kerberosLoginComesBeforeTheRun() throws Exception {
		SimpleKdcServer kdc = new SimpleKdcServer();
		kdc.setWorkDir(tmp.newFolder());
		kdc.setAllowUdp(false);
		kdc.setKdcTcpPort(NetworkUtil.getServerPort());
		kdc.init();
		kdc.start();
		String classes = ClassPathUtil.getClassesPath();
		try {
			// These names match what Hadoop.initHadoopKerberosByPath reads: krb5.conf, and the
			// principal followed by .keytab.
			Files.copy(new File(kdc.getWorkDir(), "krb5.conf").toPath(), new File(classes + "krb5.conf").toPath());
			kdc.createAndExportPrincipals(new File(classes + "dataclient.keytab"), "dataclient");
			kdc.createAndExportPrincipals(new File(classes + "ghost.keytab"), "ghost");
			// ghost keeps a keytab but no longer exists in the KDC, so a login as ghost fails
			// there.
			kdc.deletePrincipal("ghost");
			assertEquals("success.log:", run(sql("executeSqlConfig", "create table k(x int)"), "dataclient", "1", "20210515"));
			assertTrue(run(sql("executeSqlConfig", "create table g(x int)"), "ghost", "1", "20210515").startsWith("error.log:"));
			// Only K exists, so the ghost run stopped before its SQL.
			assertEquals("K", h2("select listagg(table_name) from information_schema.tables where table_schema = 'PUBLIC'"));
		} finally {
			kdc.stop();
			// These files lie outside the temporary folder, so they are removed here even when an
			// assertion fails.
			for (String name : new String[] { "krb5.conf", "dataclient.keytab", "ghost.keytab" }) {
				new File(classes + name).delete();
			}
		}
	}
}
