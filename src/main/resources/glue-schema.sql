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

-- ===== end of services and web =====

-- ===== security =====

-- ===== end of security =====

-- ===== scheduling =====

-- ===== end of scheduling =====

-- ===== messaging =====

-- ===== end of messaging =====
