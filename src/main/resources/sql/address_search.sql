-- 从根节点往下, 区/楼号/单元/楼层/门牌号的名称须包含对应条件(空串全部保留), 上级未保留的不保留
with recursive kept(id, f_name, f_type, f_parentid) as (
	select id, f_name, f_type, f_parentid from t_address
	where f_locationid = {login.id} and locate(case f_type
		when '区' then {condition.f_area}
		when '楼号' then {condition.f_building}
		when '单元' then {condition.f_unit}
		when '楼层' then {condition.f_floor}
		when '门牌号' then {condition.f_room}
		else '' end, f_name) > 0
), tree(id, f_name, f_type, f_parentid, depth) as (
	select id, f_name, f_type, f_parentid, 0 from kept where f_parentid is null
	union all
	select k.id, k.f_name, k.f_type, k.f_parentid, t.depth + 1 from kept k join tree t on k.f_parentid = t.id
)
select id, f_name, f_type, f_parentid from tree order by depth, id
