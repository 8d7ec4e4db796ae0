/*
 * Stand-in for the host platform's SqlServer, which can't be had here. It runs the project's own
 * named SQL files (src/main/resources/sql/<name>.sql) on an H2 connection.
 */
package com.telvalia.sql;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class SqlServer {

	private static final Pattern PLACEHOLDER = Pattern.compile("\\{([\\w.]+)\\}");

	private final Connection connection;

	public SqlServer(Connection connection) {
		this.connection = connection;
	}

	/**
	 * Runs sql/<name>.sql with each {a.b} placeholder bound as a parameter to the value at that
	 * path inside the "data" object of params; returns page pageNo (0 first) of pageSize rows.
	 */
	public JSONArray query(String name, int pageNo, int pageSize, String params) throws Exception {
		String sql;
		try (InputStream in = SqlServer.class.getResourceAsStream("/sql/" + name + ".sql")) {
			if (in == null) {
				throw new IllegalArgumentException("no SQL named " + name);
			}
			sql = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		JSONObject data = new JSONObject(params).getJSONObject("data");
		List<Object> values = new ArrayList<Object>();
		Matcher m = PLACEHOLDER.matcher(sql);
		while (m.find()) {
			Object value = data.optQuery("/" + m.group(1).replace('.', '/'));
			values.add(JSONObject.NULL.equals(value) ? null : value);
		}
		JSONArray rows = new JSONArray();
		try (PreparedStatement ps = connection.prepareStatement(m.replaceAll("?"))) {
			for (int i = 0; i < values.size(); i++) {
				ps.setObject(i + 1, values.get(i));
			}
			try (ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData meta = rs.getMetaData();
				for (int skip = pageNo * pageSize; skip > 0 && rs.next(); skip--) {
				}
				while (rows.length() < pageSize && rs.next()) {
					JSONObject row = new JSONObject();
					for (int c = 1; c <= meta.getColumnCount(); c++) {
						Object value = rs.getObject(c);
						row.put(meta.getColumnLabel(c).toLowerCase(Locale.ROOT),
								value == null ? JSONObject.NULL : value);
					}
					rows.put(row);
				}
			}
		}
		return rows;
	}
}
