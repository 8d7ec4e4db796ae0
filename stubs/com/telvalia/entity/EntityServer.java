/*
 * Stand-in for the host platform's EntityServer, which can't be had here. It saves an entity as
 * one row of an H2 table.
 */
package com.telvalia.entity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class EntityServer {

	private final Connection connection;

	public EntityServer(Connection connection) {
		this.connection = connection;
	}

	/**
	 * Inserts entity into the table entityName, a column per key (H2 folds the case of names); a
	 * value that is an object, such as {"id": 7}, stores its id. Returns {"id":"<generated id>"}.
	 */
	public String partialSave(String entityName, JSONObject entity) throws Exception {
		List<String> columns = new ArrayList<String>(entity.keySet());
		StringBuilder sql = new StringBuilder("insert into " + entityName + " (")
				.append(String.join(", ", columns)).append(") values (");
		for (int i = 0; i < columns.size(); i++) {
			sql.append(i == 0 ? "?" : ", ?");
		}
		try (PreparedStatement ps = connection.prepareStatement(sql.append(")").toString(),
				Statement.RETURN_GENERATED_KEYS)) {
			for (int i = 0; i < columns.size(); i++) {
				Object value = entity.get(columns.get(i));
				if (value instanceof JSONObject) {
					value = ((JSONObject) value).get("id");
				}
				ps.setObject(i + 1, JSONObject.NULL.equals(value) ? null : value);
			}
			ps.executeUpdate();
			try (ResultSet keys = ps.getGeneratedKeys()) {
				keys.next();
				return new JSONObject().put("id", keys.getString(1)).toString();
			}
		}
	}
}
