-- An Informix server's sysmaster database and sysutils' bar_action, for the Informix monitor through
-- the stand-in driver (com.informix.jdbc.IfxDriver): the tables and columns the monitor reads, with one
-- server's rows, and the server's DBINFO and HEX functions.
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
CREATE TABLE syssesprof (sid BIGINT, iscommits BIGINT, isrollbacks BIGINT, longtxs BIGINT, logrecs BIGINT, logspused BIGINT, isreads BIGINT, iswrites BIGINT, isrewrites BIGINT,
    isdeletes BIGINT, bufreads BIGINT, bufwrites BIGINT, pagreads BIGINT, pagwrites BIGINT, lockreqs BIGINT, locksheld BIGINT, lockwts BIGINT, deadlks BIGINT, lktouts BIGINT,
    seqscans BIGINT, total_sorts BIGINT, dsksorts BIGINT, max_sortdiskspace BIGINT);
INSERT INTO syssesprof VALUES (17, 90, 10, 0, 4200, 2048, 5000, 300, 120, 40, 9000, 800, 1000, 200, 640, 3, 1, 0, 0, 12, 20, 5, 4096),
    (23, 400, 0, 1, 1600, 512, 800, 90, 30, 5, 1500, 100, 100, 20, 75, 1, 0, 0, 0, 3, 4, 0, 0);
CREATE TABLE syslogs (number INT, uniqid BIGINT, size BIGINT, used BIGINT);
INSERT INTO syslogs VALUES (1, 41, 5000, 5000), (2, 42, 5000, 1250);
CREATE TABLE syschktab (chknum INT, pagesize INT);
INSERT INTO syschktab VALUES (1, 2048);
CREATE TABLE syslogfil (number INT, uniqid BIGINT, size BIGINT, used BIGINT, filltime BIGINT, chunk INT, offset BIGINT);
INSERT INTO syslogfil VALUES (1, 41, 5000, 5000, 1765929600, 1, 53), (2, 42, 5000, 1250, 0, 1, 5053);
CREATE TABLE systabnames (partnum BIGINT, dbsname VARCHAR(128), tabname VARCHAR(128));
INSERT INTO systabnames VALUES (2097500, 'stores', 'customer');
CREATE TABLE systxptab (address BIGINT, owner BIGINT);
INSERT INTO systxptab VALUES (1001, 2001);
CREATE TABLE sysrstcb (address BIGINT, sid BIGINT);
INSERT INTO sysrstcb VALUES (2001, 17);
CREATE TABLE flags_text (tabname VARCHAR(128), flags INT, txt VARCHAR(64));
INSERT INTO flags_text VALUES ('syslcktab', 2, 'S'), ('syslcktab', 4, 'X'), ('syslcktab', 7, 'IX');
CREATE TABLE syslcktab (partnum BIGINT, owner BIGINT, type INT, rowidn BIGINT);
INSERT INTO syslcktab VALUES (2097500, 1001, 4, 257), (2097500, 1001, 7, 0);
CREATE TABLE sysseglst (seg_address BIGINT, seg_class INT, seg_size BIGINT, seg_osshmid INT, seg_procid INT, seg_userid INT, seg_blkused BIGINT, seg_blkfree BIGINT);
INSERT INTO sysseglst VALUES (1157627904, 1, 268435456, 32769, 4242, 200, 300, 100), (1426063360, 2, 8388608, 32770, 4242, 200, 20, 60);
CREATE TABLE sysdri (type VARCHAR(16), state VARCHAR(16), name VARCHAR(128), intvl INT, timeout INT, lostfound VARCHAR(256), drauto INT, dridxauto INT);
INSERT INTO sysdri VALUES ('Primary', 'On', 'ol_informix_hdr', 30, 30, '/opt/ifx/dr.lostfound', 0, 0);
CREATE SCHEMA IF NOT EXISTS sysutils;
CREATE TABLE sysutils.bar_action (act_aid INT, act_type INT, act_oid INT, act_status INT, act_start TIMESTAMP, act_end TIMESTAMP);
INSERT INTO sysutils.bar_action VALUES (7, 1, 1, 0, LOCALTIMESTAMP - INTERVAL '2' HOUR, LOCALTIMESTAMP - INTERVAL '1' HOUR), (8, 2, 2, 0, LOCALTIMESTAMP - INTERVAL '10' MINUTE, NULL);
