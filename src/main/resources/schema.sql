-- 地址树: 区, 片区, 街道, 小区, 楼号, 单元, 楼层, 门牌号
create table if not exists t_address (
	id int auto_increment primary key,
	f_name varchar(255),
	f_type varchar(20),
	f_parentid int,
	f_locationid int,
	f_locationtype varchar(50),
	-- 户主姓名
	f_user_name varchar(255)
);
