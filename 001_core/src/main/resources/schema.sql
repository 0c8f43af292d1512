-- Tables and seed rows behind CommonMapper, for MariaDB; services/start.sh loads this file into the uhomecp database.
-- The configuration paths are the same as in uhome.properties.

DROP TABLE IF EXISTS t_sys_cfg;
CREATE TABLE t_sys_cfg (
    cfg_code  VARCHAR(64)  NOT NULL PRIMARY KEY,
    cfg_value VARCHAR(255),
    cfg_type  VARCHAR(32)  NOT NULL
);
INSERT INTO t_sys_cfg (cfg_code, cfg_value, cfg_type) VALUES
    ('UPLOAD_PATH', '/tmp/uhomecp/upload', 'UPLOAD'),
    ('ACCECC_PATH', '/picture', 'UPLOAD'),
    ('ACRONYM_PATH', '/thumbnail', 'UPLOAD'),
    ('SOURCE_PATH', 'file:///tmp/uhomecp/upload', 'UPLOAD');

DROP TABLE IF EXISTS t_app_version;
CREATE TABLE t_app_version (
    id           INT          NOT NULL AUTO_INCREMENT PRIMARY KEY,
    client_type  VARCHAR(32)  NOT NULL,
    device       VARCHAR(32)  NOT NULL,
    version      VARCHAR(32)  NOT NULL,
    download_url VARCHAR(255),
    create_time  DATETIME     NOT NULL
);
INSERT INTO t_app_version (client_type, device, version, download_url, create_time) VALUES
    ('uhome', 'android', '1.0.0', 'file:///tmp/uhomecp/upload/app/uhome-1.0.0.apk', '2026-01-10 10:00:00'),
    ('uhome', 'android', '1.1.0', 'file:///tmp/uhomecp/upload/app/uhome-1.1.0.apk', '2026-06-10 10:00:00');

DROP TABLE IF EXISTS t_system_tip;
CREATE TABLE t_system_tip (
    sys_id   INT          NOT NULL PRIMARY KEY,
    tip_text VARCHAR(255) NOT NULL
);
INSERT INTO t_system_tip (sys_id, tip_text) VALUES
    (1, 'The image is uploaded and will be compressed shortly.');
