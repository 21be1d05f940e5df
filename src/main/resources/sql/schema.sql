-- Schema of the MariaDB database (default `test`): only the tables and columns that the code reads or writes.
-- Table names are those of the settings file (mellevex.properties).

-- dicom: devices of the multi-site tree (TYPE 'C' child core, 'P' parent; PROTOCOL 'S' = https)
CREATE TABLE IF NOT EXISTS Dctarget (
  ID VARCHAR(64) NOT NULL PRIMARY KEY,
  HOST VARCHAR(255),
  TYPE VARCHAR(8),
  PROTOCOL VARCHAR(8)
);

-- core: users (RIGHTS = one-letter rights, 'A' admin; AGROUP = group) and generated numbers
-- (Schgenerated: GNI = db name of 0GNI, the identifier, compared with a trailing space, so the
-- collation must be PAD SPACE as MariaDB's defaults are; GNV = db name of 0GNV, the last number)
CREATE TABLE IF NOT EXISTS Dcaccess (
  ID VARCHAR(64) NOT NULL PRIMARY KEY,
  USERNAME VARCHAR(255),
  RIGHTS VARCHAR(64),
  AGROUP VARCHAR(64)
);
CREATE TABLE IF NOT EXISTS Schgenerated (
  GNI VARCHAR(255) NOT NULL PRIMARY KEY,
  GNV INT
);

-- tables: field metadata (Dcfields: colid -> DB column(s) "A,B" = date,time pair, UI name, DICOM tag, type code
-- = IMType class suffix; Dctables: colid -> table), the study/object tables, the series view and the worklist cache state.
-- Joined study tables share only STYIUID (natural joins).
CREATE TABLE IF NOT EXISTS Dcfields (
  COLID VARCHAR(8) NOT NULL PRIMARY KEY,
  DBNAME VARCHAR(128),
  UINAME VARCHAR(128),
  DICOMTAG VARCHAR(64) NOT NULL DEFAULT '',
  CUSTOMFIELD VARCHAR(8) NOT NULL DEFAULT '',
  MODFLAG VARCHAR(8) NOT NULL DEFAULT '',
  TYPE VARCHAR(16)
);
CREATE TABLE IF NOT EXISTS Dctables (
  TABLENAME VARCHAR(64) NOT NULL,
  COLID VARCHAR(8) NOT NULL,
  PRIMARY KEY (TABLENAME, COLID)
);
CREATE TABLE IF NOT EXISTS Dctypes (
  TYPE VARCHAR(16) NOT NULL PRIMARY KEY
);
CREATE TABLE IF NOT EXISTS Dcstudy (
  STYIUID VARCHAR(64) NOT NULL PRIMARY KEY,
  SRCSTUDY VARCHAR(64),
  PSTYIUID VARCHAR(64),
  MAINST INT NOT NULL DEFAULT 0,
  PID VARCHAR(64),
  PNAME VARCHAR(255),
  PSEX VARCHAR(16),
  ACCNO VARCHAR(64),
  MODALITY VARCHAR(64),
  STYDESCR VARCHAR(255),
  REFPHNAME VARCHAR(255),
  THEDATE VARCHAR(8),
  THETIME VARCHAR(6),
  PBDATE VARCHAR(15),
  STAT INT NOT NULL DEFAULT 0,
  PRST VARCHAR(16),
  NIMG INT NOT NULL DEFAULT 0,
  NIST INT NOT NULL DEFAULT 0,
  NSRC INT NOT NULL DEFAULT 0,
  CHGD VARCHAR(8),
  ORDERNUM VARCHAR(64),
  MINSOPIUID VARCHAR(64),
  FOLDER VARCHAR(64) NOT NULL DEFAULT ''
);
CREATE TABLE IF NOT EXISTS Dcobject (
  SOPIUID VARCHAR(64) NOT NULL PRIMARY KEY,
  STYIUID VARCHAR(64) NOT NULL,
  SERIUID VARCHAR(64),
  SOPCLUID VARCHAR(64),
  FNAME VARCHAR(255),
  IROWS INT NOT NULL DEFAULT 0,
  ICOLUMNS INT NOT NULL DEFAULT 0,
  KEY (STYIUID)
);
CREATE OR REPLACE VIEW Dcseries AS SELECT STYIUID, SERIUID, COUNT(*) AS NOBJ FROM Dcobject GROUP BY STYIUID, SERIUID;
CREATE TABLE IF NOT EXISTS CacheState (
  STYIUID VARCHAR(64) NOT NULL,
  WSID VARCHAR(64) NOT NULL,
  LOADED INT NOT NULL DEFAULT 0,
  PRIMARY KEY (STYIUID, WSID)
);
INSERT IGNORE INTO Dcfields (COLID, DBNAME, UINAME, DICOMTAG, CUSTOMFIELD, MODFLAG, TYPE) VALUES
  ('SYUI', 'STYIUID', 'Study UID', '0020,000D', '', 'N', 'String'),
  ('SSUI', 'SRCSTUDY', 'Source Study UID', '', '', 'N', 'String'),
  ('PSUI', 'PSTYIUID', 'Proposed Study UID', '', '', 'N', 'String'),
  ('PANM', 'PNAME', 'Patient Name', '0010,0010', '', '', 'PN'),
  ('PAID', 'PID', 'Patient ID', '0010,0020', '', '', 'String'),
  ('PSEX', 'PSEX', 'Patient Sex', '0010,0040', '', '', 'String'),
  ('ACCN', 'ACCNO', 'Accession Number', '0008,0050', '', '', 'String'),
  ('MODY', 'MODALITY', 'Modality', '0008,0060', '', 'N', 'String'),
  ('MODA', 'MODALITY', 'Modalities', '0008,0061', '', 'N', 'String'),
  ('STDE', 'STYDESCR', 'Study Description', '0008,1030', '', '', 'lO'),
  ('REFP', 'REFPHNAME', 'Referring Physician', '0008,0090', '', '', 'PN'),
  ('DATE', 'THEDATE,THETIME', 'Study Date', '0008,0020_0008,0030', '', '', 'DA_TM'),
  ('RPDT', 'PBDATE', 'Report Date', '', '', 'N', 'DA_TM'),
  ('STAT', 'STAT', 'Status', '', 'Y', '', 'STAT'),
  ('PRST', 'PRST', 'Priority', '', 'Y', '', 'pr'),
  ('NIMG', 'NIMG', 'Images', '', '', 'N', 'String'),
  ('NIST', 'NIST', 'Images Stored', '', '', 'N', 'String'),
  ('NSRC', 'NSRC', 'Sources', '', '', 'N', 'String'),
  ('CHGD', 'CHGD', 'Changed', '', '', 'N', 'CHGD'),
  ('SONR', 'ORDERNUM', 'Order Number', '', '', 'N', 'String'),
  ('FOLD', 'FOLDER', 'Folder', '', '', 'N', 'String'),
  ('SOPI', 'SOPIUID', 'SOP Instance UID', '0008,0018', '', 'N', 'String'),
  ('SOPC', 'SOPCLUID', 'SOP Class UID', '0008,0016', '', 'N', 'String'),
  ('SEUI', 'SERIUID', 'Series UID', '0020,000E', '', 'N', 'String'),
  ('FNAM', 'FNAME', 'File Name', '', '', 'N', 'String'),
  ('IROW', 'IROWS', 'Rows', '0028,0010', '', 'N', 'String'),
  ('ICOL', 'ICOLUMNS', 'Columns', '0028,0011', '', 'N', 'String'),
  ('NOBJ', 'NOBJ', 'Objects', '', '', 'N', 'String'),
  ('WSID', 'WSID', 'Workstation', '', '', 'N', 'String'),
  ('LOAD', 'LOADED', 'Loaded', '', '', 'N', 'String');
INSERT IGNORE INTO Dctables (TABLENAME, COLID) VALUES
  ('Dcstudy', 'SYUI'), ('Dcstudy', 'SSUI'), ('Dcstudy', 'PSUI'), ('Dcstudy', 'PANM'), ('Dcstudy', 'PAID'),
  ('Dcstudy', 'PSEX'), ('Dcstudy', 'ACCN'), ('Dcstudy', 'MODY'), ('Dcstudy', 'MODA'), ('Dcstudy', 'STDE'),
  ('Dcstudy', 'REFP'), ('Dcstudy', 'DATE'), ('Dcstudy', 'RPDT'), ('Dcstudy', 'STAT'), ('Dcstudy', 'PRST'),
  ('Dcstudy', 'NIMG'), ('Dcstudy', 'NIST'), ('Dcstudy', 'NSRC'), ('Dcstudy', 'CHGD'), ('Dcstudy', 'SONR'),
  ('Dcstudy', 'FOLD'),
  ('Dcobject', 'SOPI'), ('Dcobject', 'SOPC'), ('Dcobject', 'SEUI'), ('Dcobject', 'FNAM'), ('Dcobject', 'IROW'),
  ('Dcobject', 'ICOL'),
  ('Dcseries', 'SEUI'), ('Dcseries', 'NOBJ'),
  ('CacheState', 'WSID'), ('CacheState', 'LOAD');
INSERT IGNORE INTO Dctypes (TYPE) VALUES ('String'), ('PN'), ('lO'), ('DA_TM'), ('STAT'), ('pr'), ('CHGD');
