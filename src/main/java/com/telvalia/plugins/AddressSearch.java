/*
 * Searches addresses by area, building, unit, floor and room within the logged-in user's scope,
 * and returns them as nested trees. The rows of "address_search" are placed under parents returned
 * earlier, through getByParentId and getChildren; any row whose parent is absent becomes a
 * top-level entry.
 */
package com.telvalia.plugins;

import com.telvalia.sql.SqlServer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 根据条件查询地址
 */
public class AddressSearch {

	public AddressSearch() {

	}

	public JSONArray getAddress(SqlServer sqlServer, JSONObject condition, JSONObject login)
			throws Exception {
		JSONArray treelist = new JSONArray();

		Map<Integer, JSONObject> proced = new HashMap<Integer, JSONObject>();

		// sql的条件
		JSONObject loginParam = new JSONObject();
		loginParam.put("id", login.getString("id"));
		JSONObject cond = new JSONObject();
		// optString yields "" for every missing key, so absent criteria are sent as empty strings,
		// not omitted.
		cond.put("f_area", condition.optString("f_area",""));
		cond.put("f_building", condition.optString("f_building"));
		cond.put("f_unit", condition.optString("f_unit"));
		cond.put("f_floor", condition.optString("f_floor"));
		cond.put("f_room", condition.optString("f_room"));
		JSONObject data = new JSONObject();
		data.put("login", loginParam);
		data.put("condition", cond);
		// The payload has the shape {"data":{"login":{id},"condition":{...}}}.
		String str = new JSONObject().put("data", data).toString();
		
		
		// Only the first 1000 rows are read.
		JSONArray arr = sqlServer.query("address_search", 0, 1000, str);
		for (int i = 0; i < arr.length(); i++) {
			JSONObject node = (JSONObject) (arr.get(i));
			Integer parentid = getByParentId(proced, node);
			// A row whose parent has not been seen yet starts a new tree, so parents must come
			// before children.
			if (parentid == null) {
				proced.put(node.getInt("id"), node);
				treelist.put(node);

			} else {
				JSONObject parent = proced.get(parentid);
				JSONArray children = getChildren(parent);
				children.put(node);
				proced.put(node.getInt("id"), node);
			}

		}
		return treelist;
	}

	/**
	 * 从地址map中查找是否有该id
	 * 
	 * @param proced
	 * @param node
	 * @return
	 */
	private Integer getByParentId(Map<Integer, JSONObject> proced,
			JSONObject node) {
		// A missing or JSON-null f_parentid marks the row as a root.
		String parentId = node.optString("f_parentid", null);
		if (parentId == null) {
			return null;
		}
		for (Integer key : proced.keySet()) {
			if (key.intValue() == node.getInt("f_parentid")) {
				return key;
			}
		}
		return null;
	}

	/**
	 * 获取children的jsonarray
	 * 
	 * @param pnode
	 * @return
	 */
	private JSONArray getChildren(JSONObject pnode) {
		// The array is attached the first time it is needed, so later children share it.
		if (pnode.has("children")) {
			return pnode.getJSONArray("children");
		} else {
			JSONArray result = new JSONArray();
			pnode.put("children", result);
			return result;
		}
	}

	private boolean isExist(JSONArray arr, JSONObject node) {

		for (Object obj : arr) {
			JSONObject json = (JSONObject) obj;
			if (json.getInt("id") == node.getInt("id")) {
				return false;
			}
		}
		return true;
	}

}
