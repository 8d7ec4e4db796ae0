/*
 * Runs the address plug-ins against SqlServer and EntityServer on a fresh in-memory H2 database
 * for each test, built from schema.sql. The helpers insert rows through partialSave, call
 * batchAdd, and read names back by type in id order. A returned tree is flattened into one
 * bracketed string so that a whole hierarchy is checked by a single assertEquals. Because every
 * test starts empty, generated ids follow insertion order, and several tests pass literal ids that
 * depend on it.
 */
package com.telvalia.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.telvalia.entity.EntityServer;
import com.telvalia.sql.SqlServer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The plug-ins as the host calls them, on a private in-memory H2 with schema.sql and the stand-ins.
 */
class AddressPluginsTest {

	private Connection connection;
	private SqlServer sqlServer;
	private EntityServer entityServer;

	@BeforeEach
	void open() throws Exception {
		// An unnamed mem URL gives a database private to this connection, and close() discards it,
		// so identity counters restart at 1 in every test.
		connection = DriverManager.getConnection("jdbc:h2:mem:");
		connection.createStatement().execute("runscript from 'classpath:/schema.sql'");
		sqlServer = new SqlServer(connection);
		entityServer = new EntityServer(connection);
	}

	@AfterEach
	void close() throws Exception {
		connection.close();
	}

	private String save(String json) throws Exception {
		// partialSave answers with JSON text such as {"id":"1"}, and only the id string is kept.
		return new JSONObject(entityServer.partialSave("t_address", new JSONObject(json))).getString("id");
	}

	private String root(String name, int location) throws Exception {
		// A root row has no f_parentId, and its f_locationId is what the query and search tests
		// later filter on.
		return save("{f_name:'" + name + "',f_type:'区',f_locationId:" + location + ",f_locationType:'org'}");
	}

	private void batchAdd(String id, String datas) throws Exception {
		new AddressBatchAdd().batchAdd(sqlServer, entityServer, id, new JSONArray(datas));
	}

	/**
	 * Ordering by id returns rows in creation order, so lists repeat names once per parent, such
	 * as one 305号 under each building.
	 */
	private List<String> names(String type) throws Exception {
		List<String> names = new ArrayList<String>();
		try (PreparedStatement ps = connection.prepareStatement(
				"select f_name from t_address where f_type = ? order by id")) {
			ps.setString(1, type);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					names.add(rs.getString(1));
				}
			}
		}
		return names;
	}

	/**
	 * Recursion appends a node's children right after its name, and List.toString supplies the
	 * brackets; a leaf without a children key adds nothing, giving for example "[A区[1号楼[1层,
	 * 2层]]]".
	 */
	private static String names(JSONArray nodes) {
		List<String> names = new ArrayList<String>();
		for (Object node : nodes) {
			JSONObject json = (JSONObject) node;
			JSONArray children = json.optJSONArray("children");
			names.add(json.getString("f_name") + (children == null ? "" : names(children)));
		}
		return names.toString();
	}

	@Test
	void batchAddCreatesLevelsAndSavesOnlyMissingNames() throws Exception {
		String root = root("A区", 1);
		batchAdd(root, "[{type:'楼号',names:'001-002,05'},{type:'楼层',names:'3'},{type:'门牌号',names:'5'}]");
		// The range 001-002 gives 1号楼 and 2号楼 without leading zeros, while the single value 05
		// keeps them as typed.
		assertEquals(List.of("1号楼", "2号楼", "05号楼"), names("楼号"));
		// Floor 3 with door 5 is named 305号, created once under each of the three buildings.
		assertEquals(List.of("305号", "305号", "305号"), names("门牌号"));
		// a door typed with its leading zero is the same door
		batchAdd(root, "[{type:'楼号',names:'1'},{type:'楼层',names:'3'},{type:'门牌号',names:'05'}]");
		assertEquals(List.of("305号", "305号", "305号"), names("门牌号"));

		// Units 1-2 and doors 1-2 under building 1 add 101号, 102号, 201号 and 202号 after the three
		// earlier doors.
		List<String> doors = List.of("305号", "305号", "305号", "101号", "102号", "201号", "202号");
		batchAdd(root, "[{type:'楼号',names:'1'},{type:'单元',names:'1-2'},{type:'门牌号',names:'1-2'}]");
		// Building 1 already exists, so it is reused and not saved again.
		assertEquals(3, names("楼号").size());
		assertEquals(List.of("1单元", "2单元"), names("单元"));
		assertEquals(doors, names("门牌号"));

		// n_type naming the unit suffix gives the same names, so nothing is missing
		batchAdd(root, "[{type:'楼号',names:'1'},{type:'单元',names:'1-2',n_type:'单元'},{type:'门牌号',names:'1-2'}]");
		assertEquals(List.of("1单元", "2单元"), names("单元"));
		assertEquals(doors, names("门牌号"));
	}

	@Test
	void batchAddUnderUnknownNodeSavesNothing() throws Exception {
		// Id 99 does not exist in a fresh database, so batchAdd must fail, and the assertion below
		// checks that no building was saved before the failure.
		assertThrows(Exception.class, () -> batchAdd("99", "[{type:'楼号',names:'1'}]"));
		assertEquals(List.of(), names("楼号"));
	}

	@Test
	void getAddressByIdNestsTheSubtree() throws Exception {
		String root = root("A区", 1);
		batchAdd(root, "[{type:'楼号',names:'1-2'},{type:'楼层',names:'1-2'}]");
		JSONObject tree = new AddressBatchAdd().getAddressById(sqlServer, root);
		assertEquals("[A区[1号楼[1层, 2层], 2号楼[1层, 2层]]]", names(new JSONArray().put(tree)));
		// Index 1 is 2号楼. get().toString() accepts the id whether it comes back as a number or as
		// a string.
		JSONObject building = tree.getJSONArray("children").getJSONObject(1);
		assertEquals("[2号楼[1层, 2层]]", names(new JSONArray().put(
				new AddressBatchAdd().getAddressById(sqlServer, building.get("id").toString()))));
	}

	@Test
	void getAddressFindsHouseholdsWithTheirParents() throws Exception {
		String root = root("A区", 1);
		batchAdd(root, "[{type:'楼号',names:'1-2'}]");
		// f_parentId is given as {id:...}, which partialSave stores as the bare id. Id 2 is 1号楼
		// and id 3 is 2号楼, since the root took id 1.
		String household = "{f_name:'%s',f_type:'门牌号',f_parentId:{id:%s},f_locationId:%d,f_locationType:'org',f_user_name:'%s'}";
		save(String.format(household, "101号", "2", 1, "张三"));
		save(String.format(household, "102号", "2", 1, "张三丰"));
		save(String.format(household, "201号", "3", 1, "李四"));
		// This 张三 sits under B区 at location 2, so the login for org 1 below must not find it. 李四
		// does not match the name either, and 张三丰 does.
		save(String.format(household, "301号", root("B区", 2), 2, "张三"));

		JSONArray found = new AddressQuery().getAddress(sqlServer, new JSONObject("{name:'张三',type:'门牌号'}"),
				new JSONObject("{id:'1',type:'org'}"));
		assertEquals("[A区[1号楼[101号, 102号]]]", names(found));
		JSONObject door = found.getJSONObject(0).getJSONArray("children").getJSONObject(0)
				.getJSONArray("children").getJSONObject(1);
		assertEquals("张三丰", door.getString("f_user_name"));
	}

	@Test
	void getParentJoinsTheChainFromTheRoot() throws Exception {
		String root = root("A区", 1);
		batchAdd(root, "[{type:'片区',names:'1'},{type:'街道',names:'2'},{type:'小区',names:'3'},{type:'门牌号',names:'4'}]");
		// Ids run root 1, 片区 2, 街道 3, 小区 4, door 5, so 5 is the door 4号.
		JSONObject parent = new AddressQuery().getParent(sqlServer, "5");
		assertEquals("A区", parent.getString("f_area"));
		assertEquals("1片区", parent.getString("f_slice_area"));
		assertEquals("2街道", parent.getString("f_street"));
		assertEquals("3小区", parent.getString("f_residential_area"));
		assertEquals("A区-1片区-2街道-3小区-4号", parent.getString("f_area_address"));
		// f_areastr joins the ids from the root down to the node itself with dots.
		assertEquals("1.2.3.4.5", parent.getString("f_areastr"));
	}

	@Test
	void searchKeepsMatchingBranchesOfTheLocation() throws Exception {
		String root = root("A区", 1);
		// B区 belongs to location 2 and must appear in neither search result.
		root("B区", 2);
		batchAdd(root, "[{type:'楼号',names:'1-2'},{type:'楼层',names:'3'},{type:'门牌号',names:'1-2'}]");
		JSONObject login = new JSONObject("{id:'1'}");
		AddressSearch search = new AddressSearch();
		assertEquals("[A区[2号楼[3层[301号]]]]", names(search.getAddress(sqlServer,
				new JSONObject("{f_building:'2号楼',f_room:'301'}"), login)));
		// An empty condition keeps every branch of location 1.
		assertEquals("[A区[1号楼[3层[301号, 302号]], 2号楼[3层[301号, 302号]]]]",
				names(search.getAddress(sqlServer, new JSONObject(), login)));
	}
}
