/*
 * Creates address nodes in bulk beneath one existing address node. batchAdd first loads that node
 * and its descendants as a nested JSON tree through getAddressById. It then handles each input
 * spec in order: parseInput expands the spec's names, and createAddressByType gives every node of
 * the current level one child per name, saving only the children that are not already there. The
 * list it returns becomes the parent level for the next spec, so specs must run from the top level
 * down. count, parentAddress, floorSuffix and unitSuffix are instance state that carries from one
 * spec to the next within a batch.
 */
package com.telvalia.plugins;

import com.telvalia.entity.EntityServer;
import com.telvalia.sql.SqlServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 地址批量新增
 * 管辖区域下节点: 楼号(门牌号)->楼层->户
 * 案例操作:输入的父节点为楼栋 将批量添加门牌号,楼号,楼层,户号
 */
public class AddressBatchAdd {

	/**
	 * 父节点地址树
	 */
	private List<JSONObject> parentAddress = null;
	/**
	 * 楼层类型
	 */
	private String floorSuffix = null;
	/**
	 * 单元类型
	 */
	private String unitSuffix = null;
	/**
	 * 添加对象个数
	 */
	private int count;

	public AddressBatchAdd() {
		this.count = 0;
	}

	public void batchAdd(SqlServer sqlServer,
						 EntityServer entityServer, String id, JSONArray datas)
			throws Exception {
		// Reset so the final log reports only this call's creations.
		count = 0;
		long begin = System.currentTimeMillis();
		// 根节点
		JSONObject root = getAddressById(sqlServer, id);
		long end = System.currentTimeMillis();
		System.out.println("所需时间:" + (end - begin));
		//已遍历过的addresslist
		List<JSONObject> alreadyAddress = new ArrayList<JSONObject>();
		// The root seeds the first level, so the first spec's names become children of the given
		// node.
		alreadyAddress.add(root);
		//循环(门牌号,楼号)->楼层->户
		for (Object obj : datas) {
			// Each element must be a JSONObject holding "type" and "names"; getString throws when
			// either key is missing.
			JSONObject jsonObj = (JSONObject) obj;
			// 类型
			String type = jsonObj.getString("type");
			//名称
			String names = jsonObj.getString("names");
			//名称参数
			String n_type = jsonObj.optString("n_type", "");
			//判断类型,分析输出names,返回数组该类型的对象集合
			String[] nameArr = parseInput(names, type, n_type);

			//根据name数组和类型生成地址对象,addressArr中包含新生成的
			alreadyAddress = createAddressByType(nameArr, type, alreadyAddress, entityServer, n_type);

		}

		end = System.currentTimeMillis();

		System.out.println("批量添加的个数:" + count + "批量添加所需时间: " + (end - begin));
	}

	/**
	 * 迭代创建地址对象
	 * 输入: [1号楼,2号楼...],"楼号" + 之前添加到表中的当前节点的子节点  输出: [{name:xxx,id=1001},{}...]
	 *
	 * @param names          [1号楼,2号楼...]
	 * @param createType      楼号
	 * @param alreadyAddress 之前添加到表中的当前节点的子节点
	 */
	private List<JSONObject> createAddressByType(String[] names, String createType, List<JSONObject> alreadyAddress,
												 EntityServer entityServer, String n_type) throws Exception {

		List<JSONObject> tmpAddress = new ArrayList<JSONObject>();
		// 过滤英文、数字以外的正则表达式(加上+可以匹配多个)
		Pattern p = Pattern.compile("[^a-zA-Z0-9]");
		// Parents form the outer loop and names the inner one, so the result has parents × names
		// entries in parent order; two floors with three rooms each give six.
		for (JSONObject obj : alreadyAddress) {

			for (String s : names) {
				//如果门牌号,在s后串上楼号(否为门牌号)
				if ("门牌号".equals(createType)) {
					// getName returns non-null only for "楼层" and "单元" parents, so under any other
					// parent type the name is used unchanged.
					String prefix = getName(obj);//例 22国际广场
					if (prefix != null) {
						//如果楼号后缀为空,则采用默认后缀
						if (n_type.equals("")) {
							// This reassignment lasts for every remaining name and parent in this
							// call.
							n_type = "号";
						}
						//去掉字母、数字以外的所有字符,trim去掉首尾空格
						s = p.matcher(s).replaceAll("").trim();
						//判断是数字,且小于10填充一位0
						if (NumberUtils.isNumber(s)) {
							// "%02d" pads only one-digit values; 12 stays "12".
							s = String.format("%02d", Integer.parseInt(s));
						}
						s = prefix + s + n_type;
					}
				}
				if ("楼层".equals(createType)) {
					floorSuffix = n_type;
				}
				if ("单元".equals(createType)) {
					// Remembered so that getName can strip it when unit names later act as
					// prefixes; it defaults to the word "单元" itself.
					unitSuffix = n_type.equals("") ? createType : n_type;
				}

				//根据类型 name 查找子节点中是否有相同名字的子节点
				JSONObject newAddr = getChild(obj, createType, s);
				//根据父节点obj和名称s 生成地址
				if (newAddr == null) {
					count++;
					newAddr = new JSONObject();
					// A new node inherits its location id and type from its parent, and refers to
					// the parent through an object holding only the id.
					newAddr.put("f_locationId", obj.getInt("f_locationId"));
					newAddr.put("f_locationType", obj.getString("f_locationType"));
					JSONObject parent = new JSONObject();
					parent.put("id", obj.getInt("id"));
					newAddr.put("f_parentId", parent);
					newAddr.put("f_name", s);
					newAddr.put("f_type", createType);
					String id = entityServer.partialSave("t_address", newAddr);
					// partialSave returns JSON text whose "id" lets this node act as a parent on
					// the next level.
					newAddr.put("id", new JSONObject(id).getString("id"));
					// An empty array gives getChild nothing to match beneath a node created just
					// now.
					newAddr.put("children", new JSONArray());
				}
				tmpAddress.add(newAddr);

			}

		}
		//赋值父节点地址树
		parentAddress = new ArrayList<JSONObject>(alreadyAddress);
		return tmpAddress;
	}

	/**
	 * 获取楼层名称中的字母数字部分 或者 去掉后缀的单元名称
	 *
	 * @param addressObj 当前节点
	 * @return
	 */
	private String getName(JSONObject addressObj) {
		String name = addressObj.getString("f_name");
		String type = addressObj.getString("f_type");
		JSONObject jsonObj = addressObj.optJSONObject("f_parentId");
		//获取父节点id
		Integer parentid = jsonObj != null ? jsonObj.optInt("id") : addressObj.optInt("f_parentid");

		String parentName = null;
		String parentType = null;
		Pattern p = Pattern.compile("[^a-zA-Z0-9]");
		if ("楼层".equals(type)) {
			//判断父节点地址树是否存在该节点
			if (parentAddress != null) {
				for (JSONObject obj : parentAddress) {
					if (parentid.intValue() == obj.optInt("id")) {
						parentName = obj.optString("f_name");
						parentType = obj.optString("f_type");
						break;
					}
				}
			}
			// 返回名称中的字母和数字
			return p.matcher(name).replaceAll("").trim();
		} else if ("单元".equals(type)) {
			if (unitSuffix == null) {
				// Before any unit spec runs, "2单元" loses the type word and becomes "2".
				name = name.replace(type, "");
			} else {
				name = name.replace(unitSuffix, "");
			}
			return name;
		}
		// Null tells the caller to use the name without a prefix.
		return null;
	}

	/**
	 * 根据父节点 和name字符串在其子节点中查找对应某type的对象(如果没有 返回null)
	 *
	 * @param parent
	 * @param type
	 * @param name
	 * @return
	 */
	private JSONObject getChild(JSONObject parent, String type, String name) {
		JSONArray parentArr = parent.optJSONArray("children");

		// A node without a children array has none loaded, so no match is possible.
		if (parentArr == null) {
			return null;
		}

		for (Object obj : parentArr) {
			JSONObject json = (JSONObject) obj;
			String jsonName = json.getString("f_name");
			String jsonType = json.getString("f_type");
			// Both name and type must match exactly; the same name under a different type counts
			// as a separate node.
			if (jsonName.equals(name) && jsonType.equals(type)) {
				return json;
			}
		}
		return null;
	}

	/**
	 * 例: 输入: 001-003,05, 类型"楼号", 后缀为空
	 * 输出 : [1号楼,2号楼,3号楼,05号楼]
	 *
	 * @param str        输入   001-003,05,
	 * @param type       操作 类型 楼号
	 * @param n_type     名称后缀
	 * @return 输出 ["1号楼","2号楼","3号楼","05号楼"]
	 */
	private String[] parseInput(String str, String type, String n_type) {
		// Items are separated by commas; an "a-b" item expands to the inclusive integer range.
		// Example: "001-003,05" for "楼号" gives 1号楼, 2号楼, 3号楼, 05号楼, because range ends pass
		// through parseInt while single items are kept as typed.
		String[] strs = str.split(",");
		List<String> list = new ArrayList<String>();
		//后缀判断
		if ("楼号".equals(type)) {
			// These three types map to default suffixes; any other type, such as "单元", is its own
			// suffix, giving "1单元".
			type = "号楼";
		} else if ("楼层".equals(type)) {
			type = "层";
		} else if ("门牌号".equals(type)) {
			type = "号";
		}
		for (String s : strs) {
			if (!s.contains("-")) { // 如果不包含'-'
				if (n_type.equals("")) {
					list.add(s + type);
				} else {
					list.add(s + n_type);
				}
			} else { // 如果包含'-'
				String nums[] = s.split("-");
				// Non-numeric range ends throw NumberFormatException, and a start greater than the
				// end adds nothing.
				int start = Integer.parseInt(nums[0]);
				int end = Integer.parseInt(nums[1]);
				for (int i = start; i <= end; i++) {
					if (n_type.equals("")) {
						list.add(i + type);
					} else {
						list.add(i + n_type);
					}
				}
			}
		}
		return list.toArray(new String[] {});
	}

	/**
	 * 根据id查询地址,返回地址树对象
	 *
	 * @param sqlServer
	 * @param id
	 * @return
	 * @throws Exception
	 */
	public JSONObject getAddressById(SqlServer sqlServer, String id) throws Exception {
		// Rows are attached only to parents seen earlier, so the query must list parents before
		// their children; the first top-level node is returned, and an empty result makes
		// getJSONObject(0) throw.
		JSONArray treelist = new JSONArray();
		Map<Integer, JSONObject> proced = new HashMap<Integer, JSONObject>();
		String value = new JSONObject().put("data",
				new JSONObject().put("id", JSONObject.stringToValue(id))).toString();
		JSONArray arr = sqlServer.query("address_queryChildById", 0, 1000, value);

		for (int i = 0; i < arr.length(); i++) {
			JSONObject node = (JSONObject) (arr.get(i));
			// Lower-case columns are copied into the camel-case keys that createAddressByType
			// reads; the location id is stored as text.
			node.put("f_locationId", node.getInt("f_locationid") + "");
			node.put("f_locationType", node.getString("f_locationtype"));
			Integer parentid = getByParentId(proced, node);
			// A row whose parent has not been processed yet starts a new top-level tree.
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
		return treelist.getJSONObject(0);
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
		// A missing or JSON-null f_parentid returns the null default and marks the row as a root.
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
		// The array is attached the first time it is needed, so later siblings go into the same
		// array.
		if (pnode.has("children")) {
			return pnode.getJSONArray("children");
		} else {
			JSONArray result = new JSONArray();
			pnode.put("children", result);
			return result;
		}
	}

	private void getAddres(JSONObject obj1, JSONObject obj2) {
		if (obj2.getInt("f_parentid") == obj1.getInt("id")) {
			obj1.getJSONArray("children").put(obj2.put("children", new JSONArray()));
		} else {
			for (Object obj : obj1.getJSONArray("children"))

				getAddres((JSONObject) obj, obj2);
		}

	}


}
