-- 节点及其所有下级, 父节点在前
with recursive tree(id, f_name, f_type, f_parentid, f_locationid, f_locationtype, depth) as (
	select id, f_name, f_type, f_parentid, f_locationid, f_locationtype, 0
	from t_address where id = {id}
	union all
	select a.id, a.f_name, a.f_type, a.f_parentid, a.f_locationid, a.f_locationtype, t.depth + 1
	from t_address a join tree t on a.f_parentid = t.id
)
select id, f_name, f_type, f_parentid, f_locationid, f_locationtype from tree order by depth, id
