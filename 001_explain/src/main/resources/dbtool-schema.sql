CREATE TABLE IF NOT EXISTS datasource (
  id BIGINT NOT NULL PRIMARY KEY,
  code VARCHAR(100),
  name VARCHAR(200),
  ip VARCHAR(100),
  port VARCHAR(10),
  username VARCHAR(100),
  password VARCHAR(200),
  db VARCHAR(100),
  dbType VARCHAR(20),
  creator VARCHAR(100),
  createDate VARCHAR(32),
  modifier VARCHAR(100),
  updateDate VARCHAR(32),
  ent_id BIGINT
);

CREATE TABLE IF NOT EXISTS ruletype (
  id BIGINT NOT NULL PRIMARY KEY,
  typeCode VARCHAR(100),
  typeName VARCHAR(200),
  status INT,
  creator VARCHAR(100),
  createDate VARCHAR(32),
  modifier VARCHAR(100),
  updateDate VARCHAR(32),
  entId BIGINT
);

CREATE TABLE IF NOT EXISTS rule (
  id BIGINT NOT NULL PRIMARY KEY,
  typeCode VARCHAR(100),
  typeName VARCHAR(200),
  ruleValue VARCHAR(500) NOT NULL,
  creator VARCHAR(100),
  createDate VARCHAR(32),
  modifier VARCHAR(100),
  updateDate VARCHAR(32),
  entId BIGINT
);

CREATE TABLE IF NOT EXISTS slowlog (
  id BIGINT NOT NULL PRIMARY KEY,
  sqlId VARCHAR(100),
  ip VARCHAR(100),
  port VARCHAR(10),
  databaseName VARCHAR(100),
  userHost VARCHAR(200),
  queryTime DOUBLE,
  lockTime DOUBLE,
  rowsSent BIGINT,
  rowsExamined BIGINT,
  sqlText TEXT,
  createDate VARCHAR(32),
  entId BIGINT
);

CREATE TABLE IF NOT EXISTS opLogList (
  opId VARCHAR(64) NOT NULL PRIMARY KEY,
  tableKey VARCHAR(200),
  operator VARCHAR(100),
  operatDate VARCHAR(32),
  oContent TEXT,
  nContent TEXT,
  operType VARCHAR(20),
  businessKey VARCHAR(200),
  moduleCode VARCHAR(100),
  companyCode VARCHAR(100),
  marketCode VARCHAR(100),
  terminalCode VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS tagurl (
  tag VARCHAR(100) NOT NULL PRIMARY KEY,
  url VARCHAR(1000),
  tname VARCHAR(200)
);
INSERT IGNORE INTO tagurl VALUES ('rule', 'http://localhost:8080/rest?method=dbtool.rule.onQuery&session={session}', 'rule');
INSERT IGNORE INTO tagurl VALUES ('ruletype', 'http://localhost:8080/rest?method=dbtool.ruletype.onQuery&session={session}', 'ruletype');
