-- 户主姓名匹配的地址及其所有上级; 编号自增, 父节点先于子节点保存, 故按id排序父节点在前
with recursive up(id, f_parentid) as (
	select id, f_parentid from t_address
	where locate({condition.name}, f_user_name) > 0 and f_type = {condition.type}
		and f_locationid = {login.id} and f_locationtype = {login.type}
	union all
	select a.id, a.f_parentid from t_address a join up u on a.id = u.f_parentid
)
select id, f_name, f_type, f_parentid, f_user_name from t_address
where id in (select id from up) order by id
