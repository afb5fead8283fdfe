insert into users values ('admin', 'admin', 'office=head');
insert into users values ('user', 'user', 'office=branch');
insert into profiles values ('ADMIN', null, null);
insert into profiles values ('USER', null, null);
insert into user_profiles values ('admin', 'ADMIN', null, null);
insert into user_profiles values ('user', 'USER', null, null);
insert into operations values (1, 'home', '/home*', 'ADMIN,USER', null, null, 'N', null);
insert into operations values (2, 'securityPublish', '/manage/security/publish*', 'ADMIN', null, null, 'Y', 'security map reloaded');
insert into operations values (3, 'securityReload', '/manage/security/**', 'ADMIN', null, null, 'Y', 'security map reloaded');
