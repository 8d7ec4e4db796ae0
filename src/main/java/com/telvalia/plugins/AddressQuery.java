/*
 * Reads addresses for a name-and-type condition within the logged-in user's scope, and resolves
 * the ancestry of a single address. getAddress sends the condition and login to the
 * "address_queryByName" query and nests the returned rows into trees, using getByParentId to find
 * an already-processed parent and getChildren to attach each row beneath it. getParent flattens
 * the rows of "address_queryById" into area fields, a dash-joined name path and a dot-joined id
 * path.
 */
package com.telvalia.plugins;

import com.telvalia.sql.SqlServer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 根据户主姓名查询地址
 * name 户主姓名; type: 类型
 */
public class AddressQuery {

    public AddressQuery() {

    }

    public JSONArray getAddress(SqlServer sqlServer, JSONObject condition,
                                JSONObject login) throws Exception {
        JSONArray treelist = new JSONArray();

        Map<Integer, JSONObject> proced = new HashMap<Integer, JSONObject>();

        // sql的条件
        JSONObject cond = new JSONObject();
        // getString throws when a key is missing, so name and type are required, as are login id
        // and type.
        cond.put("name", condition.getString("name"));
        cond.put("type", condition.getString("type"));
        JSONObject loginParam = new JSONObject();
        loginParam.put("id", login.getString("id"));
        loginParam.put("type", login.getString("type"));
        JSONObject data = new JSONObject();
        data.put("condition", cond);
        data.put("login", loginParam);
        // The payload has the shape {"data":{"condition":{name,type},"login":{id,type}}}.
        String str = new JSONObject().put("data", data).toString();

        // Only the first 1000 rows, from offset 0, are read.
        JSONArray arr = sqlServer.query("address_queryByName", 0, 1000, str);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject node = (JSONObject) (arr.get(i));
            Integer parentid = getByParentId(proced, node);
            // A row whose parent was not returned earlier becomes its own top-level entry, so row
            // order decides the nesting.
            if (parentid == null) {
                proced.put(node.getInt("id"), node);
                treelist.put(node);

            } else {
                JSONObject parent = proced.get(parentid);
                JSONArray children = getChildren(parent);
                children.put(node);
                // Registered so that later rows can attach beneath it.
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
        // A missing or JSON-null f_parentid makes the row a root.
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
     * 根据id获取所属的父级的地址
     *
     * @param sqlServer
     * @param id
     * @return
     * @throws Exception
     */
    public JSONObject getParent(SqlServer sqlServer, String id) throws Exception {
        JSONObject parentJson = new JSONObject();
        StringBuilder address = new StringBuilder(); // 地址所属结构(A-B-C)
        StringBuilder areaStr = new StringBuilder();// 地址所属id(A.B.C)

        String str = new JSONObject().put("data", new JSONObject().put("id", id)).toString();

        JSONArray arr = sqlServer.query("address_queryById", 0, 1000, str);

        // Row order sets the path order: rows "A", "B", "C" with ids 1, 5, 9 give "A-B-C" and
        // "1.5.9".
        for (Object obj : arr) {

            JSONObject json = (JSONObject) obj;

            // A separator is added only before names after the first.
            address.append(address.toString().equals("") ? json
                    .getString("f_name") : "-" + json.getString("f_name")); // 拼接地址所属
            areaStr.append(areaStr.toString().equals("") ? json.getInt("id")
                    : "." + json.getInt("id"));// 拼接id
            // 存放区域
            if ("区".equals(json.getString("f_type"))) {
                parentJson.put("f_area", json.getString("f_name"));
            } else if ("片区".equals(json.getString("f_type"))) {
                // 存放片区
                parentJson.put("f_slice_area", json.getString("f_name"));
            } else if ("街道".equals(json.getString("f_type"))) {
                parentJson.put("f_street", json.getString("f_name"));
            } else if ("小区".equals(json.getString("f_type"))) {
                parentJson.put("f_residential_area", json.getString("f_name"));
            }
        }

        parentJson.put("f_area_address", address.toString());
        parentJson.put("f_areastr", areaStr.toString());
        return parentJson;
    }

    /**
     * 获取children的jsonarray
     *
     * @param pnode
     * @return
     */
    private JSONArray getChildren(JSONObject pnode) {
        // The array is created the first time it is needed, so siblings share one array.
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
