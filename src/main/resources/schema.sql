create table if not exists api_counter (
	id bigint auto_increment primary key,
	api_url varchar(255),
	count int,
	create_date datetime,
	update_date datetime
);
create table if not exists api_log (
	id bigint auto_increment primary key,
	api_url varchar(255),
	refer varchar(1024),
	query_string varchar(2048),
	ip varchar(64),
	create_date datetime
);
