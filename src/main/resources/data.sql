-- First panel user on a new database: the administrator (id 1), username admin, password pline-admin.
-- Runs at every start after JPA has made the schema; ON CONFLICT leaves an existing user 1 as it is.
-- The password column holds the lowercase hex MD5 that login compares (GlobalTools.MD5).
INSERT INTO tbl_pline_users (id, username, password, fullname, enable, language, dark_mode, dashboard_settings)
VALUES (1, 'admin', md5('pline-admin'), 'Administrator', true, 'En', false, '')
ON CONFLICT DO NOTHING;
-- The id above was given by hand, so move the identity sequence past the highest id.
SELECT setval(pg_get_serial_sequence('tbl_pline_users', 'id'), (SELECT MAX(id) FROM tbl_pline_users));
