-- First panel user on a new database: the administrator (id 1), username admin, password pline-admin.
-- Runs at every start after JPA has made the schema; ON CONFLICT leaves an existing user 1 as it is.
-- The password column holds the lowercase hex MD5 that login compares (GlobalTools.md5).
INSERT INTO tbl_pline_users (id, username, password, fullname, enable, language, dark_mode, dashboard_settings)
VALUES (1, 'admin', md5('pline-admin'), 'Administrator', true, 'En', false, '')
ON CONFLICT DO NOTHING;
-- The id above was given by hand, so move the identity sequence past the highest id.
SELECT setval(pg_get_serial_sequence('tbl_pline_users', 'id'), (SELECT MAX(id) FROM tbl_pline_users));
-- The default CDR connection (id 1, which CdrSettingController hides and keeps, and PlineSettingsGenerator
-- writes as the global section of cdr_pgsql.conf): Asterisk's cdr_pgsql writes into tbl_cdr of this database.
INSERT INTO tbl_cdr_settings (id, server_name, db_type, hostname, port, db_name, table_name, db_user, db_password,
                              timezone, encoding, enable, description)
VALUES (1, 'Pline', 0, COALESCE(host(inet_server_addr()), '127.0.0.1'), COALESCE(inet_server_port(), 5432),
        current_database(), 'tbl_cdr', current_user, '', current_setting('TimeZone'), 'UTF8', true, 'Pline database')
ON CONFLICT DO NOTHING;
SELECT setval(pg_get_serial_sequence('tbl_cdr_settings', 'id'), (SELECT MAX(id) FROM tbl_cdr_settings));
-- Asterisk's HTTP server (id 1, TblHttp's defaults, switched on): the row that HttpGenerator writes as http.conf
-- and NginxManagementController edits for WebRTC.
INSERT INTO tbl_https (id, enabled, enable_status, servername, bind_addr, bind_port, prefix, sessionlimit,
                       session_inactivity, session_keep_alive, enable_static, tls_enable, tls_bind_addr, tls_bind_port,
                       tls_cert_file, tls_private_key, redirect, enable, description)
VALUES (1, true, false, 'P-Line', '0.0.0.0', 3033, '', 100, 30000, 15000, false, false, '0.0.0.0', 3034, '', '',
        '/ /static/config/index.html', true, '')
ON CONFLICT DO NOTHING;
SELECT setval(pg_get_serial_sequence('tbl_https', 'id'), (SELECT MAX(id) FROM tbl_https));
