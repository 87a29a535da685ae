-- Tables, sequences and rows the program's jobs use (PostgreSQL).
-- Load it with: psql -h localhost -U postgres -d test -f src/main/resources/glue-schema.sql
-- Statements end with ';' at a line end; the file can be run again (it drops what it creates).

-- ===== data access =====

-- ===== end of data access =====

-- ===== services and web =====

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
