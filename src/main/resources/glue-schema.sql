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
