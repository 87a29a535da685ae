-- Tables, sequences and rows the program's jobs use (PostgreSQL).
-- Load it with: psql -h localhost -U postgres -d test -f src/main/resources/glue-schema.sql
-- Statements end with ';' at a line end; the file can be run again (it drops what it creates).

-- ===== data access =====
-- Scheduler job history (scheduling.store.PosScheduledJobInfoLogger): its INSERT names no columns,
-- so the column order is the order of its twenty values; REQUEST_ID comes from SQ_GLUE_SCH_FI_TIG_HIS.
DROP TABLE IF EXISTS GLUE_SCH_FIRED_TRIGGER_HISTORY CASCADE;
DROP SEQUENCE IF EXISTS SQ_GLUE_SCH_FI_TIG_HIS CASCADE;
CREATE SEQUENCE SQ_GLUE_SCH_FI_TIG_HIS;
CREATE TABLE GLUE_SCH_FIRED_TRIGGER_HISTORY (
  REQUEST_ID            VARCHAR(40) PRIMARY KEY,
  ENTRY_ID              VARCHAR(40),
  INSTANCE_NAME         VARCHAR(200),
  TRIGGER_NAME          VARCHAR(200),
  TRIGGER_GROUP         VARCHAR(200),
  JOB_NAME              VARCHAR(200),
  JOB_GROUP             VARCHAR(200),
  IS_VOLATILE           VARCHAR(1),
  IS_STATEFUL           VARCHAR(1),
  REQUESTS_RECOVERY     VARCHAR(1),
  STATE                 VARCHAR(16),
  RESULT_FLAG           VARCHAR(1),
  NEXT_FIRE_TIME        TIMESTAMP,
  START_TIME            TIMESTAMP,
  END_TIME              TIMESTAMP,
  CREATION_TIMESTAMP    TIMESTAMP,
  LAST_UPDATE_TIMESTAMP TIMESTAMP,
  JOB_DATA              BYTEA,
  SERVER_ADDRESS        VARCHAR(100),
  SERVER_PORT           VARCHAR(10)
);

-- ===== end of data access =====

-- ===== services and web =====
-- The Oracle data dictionary views that ext.PosSaveByTableID reads (upper-case names, tables of the
-- current schema): columns, key constraints (P primary, U unique, R foreign, C check) and their columns.
DROP VIEW IF EXISTS all_tab_columns CASCADE;
CREATE VIEW all_tab_columns AS
  SELECT upper(c.table_name::text) AS table_name, upper(c.column_name::text) AS column_name,
         upper(c.data_type::text) AS data_type, c.ordinal_position::int AS column_id
    FROM information_schema.columns c WHERE c.table_schema = current_schema();
DROP VIEW IF EXISTS all_constraints CASCADE;
CREATE VIEW all_constraints AS
  SELECT upper(t.table_name::text) AS table_name, upper(t.constraint_name::text) AS constraint_name,
         CASE t.constraint_type WHEN 'PRIMARY KEY' THEN 'P' WHEN 'UNIQUE' THEN 'U'
                                WHEN 'FOREIGN KEY' THEN 'R' ELSE 'C' END::varchar(1) AS constraint_type
    FROM information_schema.table_constraints t WHERE t.table_schema = current_schema();
DROP VIEW IF EXISTS all_cons_columns CASCADE;
CREATE VIEW all_cons_columns AS
  SELECT upper(k.table_name::text) AS table_name, upper(k.constraint_name::text) AS constraint_name,
         upper(k.column_name::text) AS column_name, k.ordinal_position::int AS position
    FROM information_schema.key_column_usage k WHERE k.table_schema = current_schema();

-- ===== end of services and web =====

-- ===== security =====
-- Users, menus, programs and the login log of the security guard and the MES login.
-- Passwords: ENCRYPTED_FOUNDATION_PASSWORD is the hex 3DES text of the upper-cased password under the
-- system property KEYSTORE_PASSWORD (README: glue-mes-keystore); MES001 / mes001pw logs in.
DROP TABLE IF EXISTS glue_login_log CASCADE;
DROP TABLE IF EXISTS glue_menu_program CASCADE;
DROP TABLE IF EXISTS glue_user_menu CASCADE;
DROP TABLE IF EXISTS glue_program CASCADE;
DROP TABLE IF EXISTS glue_menu CASCADE;
DROP TABLE IF EXISTS glue_user CASCADE;
CREATE TABLE glue_user (
  user_id NUMERIC PRIMARY KEY,
  user_no VARCHAR(30) NOT NULL UNIQUE,
  user_name VARCHAR(100),
  encrypted_foundation_password VARCHAR(200),
  encrypted_temporary_password VARCHAR(200),
  start_active_date TIMESTAMP,
  end_active_date TIMESTAMP,
  password_change_date TIMESTAMP,
  work_location VARCHAR(30),
  session_id VARCHAR(100),
  session_end TIMESTAMP,
  password_fail_cnt NUMERIC DEFAULT 0,
  temporary_expiration_date TIMESTAMP,
  last_updated_program_id VARCHAR(100),
  last_update_date TIMESTAMP
);
CREATE TABLE glue_menu (
  menu_id NUMERIC PRIMARY KEY,
  parent_menu_id NUMERIC REFERENCES glue_menu (menu_id),
  menu_name VARCHAR(100),
  menu_key VARCHAR(50),
  menu_type VARCHAR(20),
  display_name VARCHAR(100),
  display_flag VARCHAR(1),
  description VARCHAR(200),
  sort_order NUMERIC DEFAULT 0
);
CREATE TABLE glue_user_menu (
  user_id NUMERIC NOT NULL REFERENCES glue_user (user_id),
  menu_id NUMERIC NOT NULL REFERENCES glue_menu (menu_id),
  PRIMARY KEY (user_id, menu_id)
);
CREATE TABLE glue_program (
  program_id NUMERIC PRIMARY KEY,
  program_key VARCHAR(50),
  program_name VARCHAR(100),
  program_url VARCHAR(200),
  page_id VARCHAR(50),
  permit_event VARCHAR(200),
  button_flag VARCHAR(200),
  parameter VARCHAR(200),
  connection_type VARCHAR(20),
  pgrm_desc VARCHAR(200),
  host_url VARCHAR(200),
  service_name VARCHAR(400),
  open_type VARCHAR(20)
);
CREATE TABLE glue_menu_program (
  menu_id NUMERIC NOT NULL REFERENCES glue_menu (menu_id),
  program_id NUMERIC REFERENCES glue_program (program_id),
  prompt_display_flag VARCHAR(1),
  sort_order NUMERIC DEFAULT 0
);
CREATE TABLE glue_login_log (
  log_id BIGSERIAL PRIMARY KEY,
  user_no VARCHAR(30),
  user_name VARCHAR(100),
  login_date TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
INSERT INTO glue_user (user_id, user_no, user_name, encrypted_foundation_password, encrypted_temporary_password,
  start_active_date, end_active_date, password_change_date, work_location, password_fail_cnt, temporary_expiration_date)
VALUES (1, 'MES001', 'MES User', '0B3C58C066F5EF095CE06C48FD24C1D3', NULL,
  TIMESTAMP '2020-01-01 00:00:00', NULL, TIMESTAMP '2020-01-01 00:00:00', '2000', 0, NULL);
INSERT INTO glue_user (user_id, user_no, user_name, encrypted_foundation_password, encrypted_temporary_password,
  start_active_date, end_active_date, password_change_date, work_location, password_fail_cnt, temporary_expiration_date)
VALUES (2, 'MES002', 'MES Temporary User', 'E93ABE8506E8AC415CE06C48FD24C1D3', '99AC647C51E5667840A186FAB5902CCA5CE06C48FD24C1D3',
  TIMESTAMP '2020-01-01 00:00:00', NULL, TIMESTAMP '2020-01-01 00:00:00', '2000', 0, TIMESTAMP '2099-12-31 00:00:00');
INSERT INTO glue_menu (menu_id, parent_menu_id, menu_name, menu_key, menu_type, display_name, display_flag, description, sort_order)
VALUES (100, NULL, 'MES', 'MES', 'ROOT', 'MES', 'Y', 'MES application', 1);
INSERT INTO glue_menu (menu_id, parent_menu_id, menu_name, menu_key, menu_type, display_name, display_flag, description, sort_order)
VALUES (110, 100, 'Production', 'PROD', 'MENU', 'Production', 'Y', 'Production pages', 1);
INSERT INTO glue_program (program_id, program_key, program_name, program_url, page_id, permit_event, button_flag,
  parameter, connection_type, pgrm_desc, host_url, service_name, open_type)
VALUES (1001, 'VIEW', 'MES main', '/mes/main.do', 'MES_MAIN', 'VIEW,SEARCH', 'VIEW,SEARCH',
  NULL, 'LOCAL', 'MES main page', NULL, 'mes-main-service', 'SELF');
INSERT INTO glue_program (program_id, program_key, program_name, program_url, page_id, permit_event, button_flag,
  parameter, connection_type, pgrm_desc, host_url, service_name, open_type)
VALUES (1002, 'VIEW', 'Work orders', '/mes/main.do', 'M0002', 'VIEW,SEARCH,SAVE', 'VIEW,SEARCH,SAVE',
  NULL, 'LOCAL', 'Work order page', NULL, 'mes-main-service', 'SELF');
INSERT INTO glue_menu_program (menu_id, program_id, prompt_display_flag, sort_order) VALUES (100, 1001, 'Y', 1);
INSERT INTO glue_menu_program (menu_id, program_id, prompt_display_flag, sort_order) VALUES (110, 1002, 'N', 1);
INSERT INTO glue_user_menu (user_id, menu_id) VALUES (1, 100);
INSERT INTO glue_user_menu (user_id, menu_id) VALUES (2, 100);

-- ===== end of security =====

-- ===== scheduling =====

-- ===== end of scheduling =====

-- ===== messaging =====
-- TC layouts read by PosDBMessageLayout (query get_msg_layout_query, query/messaging-query.xml):
-- one row per field in field order; group type E, G (length = repeat count) or GE; data type
-- 1 STRING, 2 NUMBER, 3/4 DATE, 6 ARRAY.
DROP TABLE IF EXISTS glue_msg_layout CASCADE;
CREATE TABLE glue_msg_layout (
    msg_layout_id                 VARCHAR(20)   NOT NULL,
    mdl_define_dt_nm_seq          NUMERIC(5)    NOT NULL,
    mdl_define_dt_nm_group_tp     VARCHAR(2)    NOT NULL,
    standard_english_id           VARCHAR(60)   NOT NULL,
    standard_korean_name          VARCHAR(100),
    mdl_define_dt_nm_data_tp      NUMERIC(2)    NOT NULL,
    mdl_define_dt_nm_len          NUMERIC(5)    NOT NULL,
    mdl_define_dt_nm_v_deci_prec  NUMERIC(3),
    PRIMARY KEY (msg_layout_id, mdl_define_dt_nm_seq)
);

-- ===== end of messaging =====

-- ===== utilities and BC4J =====
-- The table of the BC4J view objects in bc4j/glue-bc4j.properties.
DROP TABLE IF EXISTS glue_bc4j_item CASCADE;
CREATE TABLE glue_bc4j_item (
  item_id   VARCHAR(40) PRIMARY KEY,
  item_name VARCHAR(100),
  qty       NUMERIC(10)
);
-- ===== end of utilities and BC4J =====
