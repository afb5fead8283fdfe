create table users (username varchar(50) primary key, password varchar(100) not null, properties varchar(1000));
create table profiles (name varchar(50) primary key, properties varchar(1000), association_rule varchar(1000));
create table user_profiles (username varchar(50) references users, profile varchar(50) references profiles,
	properties varchar(1000), association_rule varchar(1000), primary key (username, profile));
create table operations (id int primary key, name varchar(100) not null, url_pattern varchar(200) not null,
	profiles varchar(200) not null, allow_flag char(1), auth_rule varchar(1000), audit_flag char(1), audit_data varchar(1000));
