-- 地址及其所有上级, 根节点在前
with recursive up(id, f_name, f_type, f_parentid, depth) as (
	select id, f_name, f_type, f_parentid, 0 from t_address where id = {id}
	union all
	select a.id, a.f_name, a.f_type, a.f_parentid, u.depth + 1
	from t_address a join up u on a.id = u.f_parentid
)
select id, f_name, f_type from up order by depth desc
