// Stand-in for DataX's JDBC readers: reads querySql, or column from table with an optional where, over JDBC.
package com.alibaba.datax.plugin.rdbms.reader;

import com.alibaba.datax.common.util.Configuration;
import com.alibaba.datax.core.Engine;
import com.alibaba.fastjson.JSON;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class RdbmsReader implements Engine.Reader {
	@Override
	public List<Object[]> read(Configuration parameter) throws SQLException {
		// Only the first jdbcUrl, table and querySql are used here, whereas DataX reads every
		// listed table or query and tries the jdbcUrl entries until one connects.
		String sql = parameter.getString("connection[0].querySql[0]");
		if (sql == null) {
			sql = "select " + String.join(",", JSON.parseArray(parameter.getString("column"), String.class)) + " from "
					+ parameter.getString("connection[0].table[0]");
			String where = parameter.getString("where");
			if (where != null && !where.trim().isEmpty()) {
				sql += " where " + where;
			}
		}
		List<Object[]> rows = new ArrayList<Object[]>();
		try (Connection con = DriverManager.getConnection(parameter.getString("connection[0].jdbcUrl[0]"),
				parameter.getString("username"), parameter.getString("password"));
				ResultSet result = con.createStatement().executeQuery(sql)) {
			int columns = result.getMetaData().getColumnCount();
			while (result.next()) {
				Object[] row = new Object[columns];
				for (int i = 0; i < columns; i++) {
					row[i] = result.getObject(i + 1);
				}
				rows.add(row);
			}
		}
		return rows;
	}
}
