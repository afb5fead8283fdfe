create table users (username varchar(20) primary key, password varchar(32), enabled boolean, props varchar(200));
create table user_profile (username varchar(20), profile varchar(20), props varchar(200));
insert into users values ('anna', '5ebe2294ecd0e0f08eab7690d2a6ee69', true, 'office=Roma');
insert into user_profile values ('anna', 'ADMIN', 'level=9'), ('anna', 'USER', null);
