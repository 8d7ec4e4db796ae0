/*
 * Does the host platform's part from the command line: opens the H2 database file target/address,
 * creates the stand-ins for the host's SqlServer and EntityServer and the three plug-ins, runs one
 * command and prints its result as JSON.
 */
package com.telvalia;

import com.telvalia.entity.EntityServer;
import com.telvalia.plugins.AddressBatchAdd;
import com.telvalia.plugins.AddressQuery;
import com.telvalia.plugins.AddressSearch;
import com.telvalia.sql.SqlServer;

import java.sql.Connection;
import java.sql.DriverManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class Example {

	private static final String USAGE = "usage: save <entity> <json> | batchAdd <id> <datas> | tree <id>"
			+ " | parent <id> | query <condition> <login> | search <condition> <login>";

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println(USAGE);
			System.exit(2);
		}
		try (Connection connection = DriverManager.getConnection("jdbc:h2:./target/address")) {
			connection.createStatement().execute("runscript from 'classpath:/schema.sql'");
			SqlServer sqlServer = new SqlServer(connection);
			EntityServer entityServer = new EntityServer(connection);
			String arg = args[1];
			String second = args.length > 2 ? args[2] : "{}";
			Object result;
			switch (args[0]) {
			case "save":
				result = new JSONObject(entityServer.partialSave(arg, new JSONObject(second)));
				break;
			case "batchAdd":
				new AddressBatchAdd().batchAdd(sqlServer, entityServer, arg, new JSONArray(second));
				return;
			case "tree":
				result = new AddressBatchAdd().getAddressById(sqlServer, arg);
				break;
			case "parent":
				result = new AddressQuery().getParent(sqlServer, arg);
				break;
			case "query":
				result = new AddressQuery().getAddress(sqlServer, new JSONObject(arg), new JSONObject(second));
				break;
			case "search":
				result = new AddressSearch().getAddress(sqlServer, new JSONObject(arg), new JSONObject(second));
				break;
			default:
				System.err.println(USAGE);
				System.exit(2);
				return;
			}
			System.out.println(result);
		}
	}
}
