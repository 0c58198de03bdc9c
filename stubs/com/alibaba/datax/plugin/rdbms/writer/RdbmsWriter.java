// Stand-in for DataX's JDBC writers: one parameterised INSERT a row into table; a row that fails is counted.
package com.alibaba.datax.plugin.rdbms.writer;

import com.alibaba.datax.common.util.Configuration;
import com.alibaba.datax.core.Engine;
import com.alibaba.fastjson.JSON;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class RdbmsWriter implements Engine.Writer {
	@Override
	public long write(Configuration parameter, List<Object[]> rows) throws SQLException {
		List<String> columns = JSON.parseArray(parameter.getString("column"), String.class);
		String sql = "insert into " + parameter.getString("connection[0].table[0]") + " (" + String.join(",", columns)
				+ ") values (" + String.join(",", Collections.nCopies(columns.size(), "?")) + ")";
		long errors = 0;
		try (Connection con = DriverManager.getConnection(parameter.getString("connection[0].jdbcUrl"),
				parameter.getString("username"), parameter.getString("password"));
				PreparedStatement insert = con.prepareStatement(sql)) {
			// Each row gets its own INSERT and a failure is only counted, whereas DataX inserts in
			// batches and hands failed rows to its dirty-record collector.
			for (Object[] row : rows) {
				try {
					for (int i = 0; i < row.length; i++) {
						insert.setObject(i + 1, row[i]);
					}
					insert.executeUpdate();
				} catch (SQLException e) {
					errors++;
				}
			}
		}
		return errors;
	}
}
