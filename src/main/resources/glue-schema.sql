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
