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
