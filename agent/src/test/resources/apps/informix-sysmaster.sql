-- An Informix server's sysmaster database, for the Informix monitor through the stand-in driver
-- (com.informix.jdbc.IfxDriver): the tables and columns the monitor reads, with one server's rows,
-- and the server's DBINFO and HEX functions.
SET NON_KEYWORDS VALUE, OFFSET;
CREATE SCHEMA IF NOT EXISTS sysmaster;
SET SCHEMA sysmaster;
CREATE ALIAS IF NOT EXISTS DBINFO AS 'String dbinfo(String what, Long value) { return "dbspace".equalsIgnoreCase(what) ? "rootdbs" : new java.sql.Timestamp(value * 1000L).toString(); }';
CREATE ALIAS IF NOT EXISTS HEX AS 'String hex(Long value) { return "0x" + String.format("%08X", value); }';
CREATE TABLE sysdbspaces (dbsnum INT, name VARCHAR(128), nchunks INT, flags INT, owner VARCHAR(32), pagesize INT, is_sbspace INT);
INSERT INTO sysdbspaces VALUES (1, 'rootdbs', 1, 1, 'informix', 2048, 0), (2, 'datadbs', 2, 1, 'informix', 2048, 0);
CREATE TABLE syschunks (chknum INT, dbsnum INT, chksize BIGINT, nfree BIGINT, pagesize INT, udfree BIGINT, is_offline INT, flags INT, fname VARCHAR(256));
INSERT INTO syschunks VALUES (1, 1, 102400, 51200, 2048, 0, 0, 196672, '/opt/ifx/rootdbs'), (2, 2, 512000, 128000, 2048, 0, 0, 196672, '/opt/ifx/datadbs1'),
    (3, 2, 512000, 384000, 2048, 0, 0, 196672, '/opt/ifx/datadbs2');
CREATE TABLE syschkio (chunknum INT, pagesread BIGINT, pageswritten BIGINT);
INSERT INTO syschkio VALUES (1, 1200, 300), (2, 5400, 2100), (3, 800, 150);
CREATE TABLE sysdatabases (name VARCHAR(128), partnum BIGINT, owner VARCHAR(32), created DATE, is_logging INT, is_buff_log INT, is_ansi INT, is_nls INT, is_case_insens INT, flags INT);
INSERT INTO sysdatabases VALUES ('sysmaster', 1048840, 'informix', DATE '2026-01-05', 1, 0, 0, 0, 0, 0), ('stores', 2097410, 'informix', DATE '2026-03-02', 1, 1, 0, 0, 0, 0);
CREATE TABLE syssessions (sid BIGINT, username VARCHAR(32), hostname VARCHAR(256), connected BIGINT, state BIGINT, pid INT);
INSERT INTO syssessions VALUES (17, 'informix', 'app1', 1765929600, 524289, 4242), (23, 'webapp', 'app2', 1765933200, 524289, 4343);
CREATE TABLE sysconfig (cf_name VARCHAR(64), cf_effective VARCHAR(256));
INSERT INTO sysconfig VALUES ('ROOTNAME', 'rootdbs'), ('DBSERVERNAME', 'ol_informix'), ('LOCKS', '20000'), ('SERVERNUM', '0'), ('LOGFILES', '6');
CREATE TABLE sysprofile (name VARCHAR(64), value BIGINT);
INSERT INTO sysprofile VALUES ('bufreads', 987654), ('bufwrites', 12345), ('dskreads', 4321), ('dskwrites', 2100), ('deadlks', 0), ('seqscans', 77), ('totalsorts', 150);
CREATE TABLE sysvpprof (vpid INT, class VARCHAR(16), usercpu BIGINT, syscpu BIGINT);
INSERT INTO sysvpprof VALUES (1, 'cpu', 12500000, 2500000), (2, 'adm', 100000, 50000);
