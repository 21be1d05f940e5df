-- Schema of the MariaDB database (default `test`): only the tables and columns that the code reads or writes.
-- Table names are those of the settings file (mellevex.properties).

-- dicom: devices of the multi-site tree (TYPE 'C' child core, 'P' parent; PROTOCOL 'S' = https) and other
-- DICOM targets (AE = their AE title)
CREATE TABLE IF NOT EXISTS Dctarget (
  ID VARCHAR(64) NOT NULL PRIMARY KEY,
  HOST VARCHAR(255),
  TYPE VARCHAR(8),
  PROTOCOL VARCHAR(8),
  AE VARCHAR(64)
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
CREATE TRIGGER IF NOT EXISTS Dcstudy_srcstudy BEFORE INSERT ON Dcstudy FOR EACH ROW SET NEW.SRCSTUDY = IFNULL(NEW.SRCSTUDY, NEW.STYIUID);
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

-- scheduler: the scheduler tables (names from the SCHEDULER*TBL settings), only the columns SchedulerInterface
-- reads or writes, and their field metadata. A foreign-key column has the DB name of the key it points to
-- (ORDERID, PATIENTID, DEVPROCID, DEVICEID, PROCEDUREID = 0ZRI/0EPI/0HID/0CID/0RID, FACILITYID, REFERRERID,
-- INSURERID, ICD9ID); no two scheduler tables share any other column name (NATURAL JOIN is used).
-- STATE, BLOCK and LOGEVENTDATE are named literally in the code. Date-times are YYYYMMDD_HHMMSS ("_" = none);
-- flags 'yes'/'no'; <TABLE>_D = soft-delete flag. Schgenerated (0GNI/0GNV) is the core block's table.
CREATE TABLE IF NOT EXISTS Schorder (
  ORDERID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  PATIENTID INT,
  PROCEDUREID INT,
  DEVPROCID INT,
  ICD9ID INT,
  STATE INT DEFAULT -80,
  CUMSTATE INT DEFAULT -100,
  STARTTIME VARCHAR(15),
  ENDTIME VARCHAR(15),
  VERSION VARCHAR(15),
  MODIFIED VARCHAR(15),
  GROUPID VARCHAR(15),
  BLOCK VARCHAR(3) NOT NULL DEFAULT 'no',
  ACCESSION VARCHAR(255),
  NOTE VARCHAR(255),
  CHANGEREASON VARCHAR(255),
  CANCELREASON VARCHAR(255),
  ORDERREASON VARCHAR(255),
  WFLAG VARCHAR(255),
  ORDERTIME VARCHAR(255),
  PRIORITY VARCHAR(255),
  ORDERTYPE VARCHAR(255),
  LASTMENSES VARCHAR(255),
  LABSTUDY VARCHAR(255),
  ICD9CODE VARCHAR(255),
  PREGNANT VARCHAR(8),
  ALERTPA VARCHAR(3) NOT NULL DEFAULT 'no',
  ALERTME VARCHAR(3) NOT NULL DEFAULT 'no',
  ALERTHC VARCHAR(3) NOT NULL DEFAULT 'no',
  ALERTHB VARCHAR(3) NOT NULL DEFAULT 'no',
  ALERTWM VARCHAR(3) NOT NULL DEFAULT 'no',
  ALERTPS VARCHAR(3) NOT NULL DEFAULT 'no',
  ALERTCL VARCHAR(3) NOT NULL DEFAULT 'no',
  ALERTDI VARCHAR(3) NOT NULL DEFAULT 'no',
  ALERTMM VARCHAR(3) NOT NULL DEFAULT 'no',
  ALERTPV VARCHAR(3) NOT NULL DEFAULT 'no',
  ALERTGL VARCHAR(3) NOT NULL DEFAULT 'no',
  ALERTAH VARCHAR(3) NOT NULL DEFAULT 'no',
  ALERTKP VARCHAR(3) NOT NULL DEFAULT 'no',
  ALERTIP VARCHAR(3) NOT NULL DEFAULT 'no',
  ALERTTB VARCHAR(3) NOT NULL DEFAULT 'no',
  ALERTGB VARCHAR(3) NOT NULL DEFAULT 'no',
  ALERTII VARCHAR(3) NOT NULL DEFAULT 'no',
  Schorder_D VARCHAR(3) NOT NULL DEFAULT 'no'
);
CREATE TABLE IF NOT EXISTS Schpatient (
  PATIENTID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  PATNAME VARCHAR(255),
  PATUID VARCHAR(255),
  BIRTHDATE VARCHAR(8),
  SEX VARCHAR(16),
  SSN VARCHAR(255),
  PATADDRESS VARCHAR(255),
  PATPHONE VARCHAR(255),
  PATCITY VARCHAR(255),
  PATSTATE VARCHAR(255),
  ALLERGY1 VARCHAR(3) NOT NULL DEFAULT 'no',
  ALLERGY2 VARCHAR(3) NOT NULL DEFAULT 'no',
  ALLERGY3 VARCHAR(3) NOT NULL DEFAULT 'no',
  ALLERGY4 VARCHAR(3) NOT NULL DEFAULT 'no',
  ALLERGY5 VARCHAR(3) NOT NULL DEFAULT 'no',
  ALLERGY6 VARCHAR(3) NOT NULL DEFAULT 'no',
  ALLERGY7 VARCHAR(3) NOT NULL DEFAULT 'no',
  ALLERGY8 VARCHAR(3) NOT NULL DEFAULT 'no',
  ALLERGY9 VARCHAR(3) NOT NULL DEFAULT 'no',
  ALLERGY0 VARCHAR(3) NOT NULL DEFAULT 'no',
  Schpatient_D VARCHAR(3) NOT NULL DEFAULT 'no'
);
CREATE TABLE IF NOT EXISTS Schdevice (
  DEVICEID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  FACILITYID INT,
  AETITLE VARCHAR(255),
  DEVICENAME VARCHAR(255),
  DEVICETYPE VARCHAR(255),
  DEVLOCATION VARCHAR(255),
  Schdevice_D VARCHAR(3) NOT NULL DEFAULT 'no'
);
CREATE TABLE IF NOT EXISTS Schdevproc (
  DEVPROCID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  DEVICEID INT,
  PROCEDUREID INT,
  DEVPROCBLOCKING VARCHAR(3) NOT NULL DEFAULT 'no',
  DURATION VARCHAR(6),
  Schdevproc_D VARCHAR(3) NOT NULL DEFAULT 'no'
);
CREATE TABLE IF NOT EXISTS Schprocedure (
  PROCEDUREID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  PROCNAME VARCHAR(255),
  PROCMODALITY VARCHAR(255),
  BODYPART VARCHAR(255),
  CPT4 VARCHAR(255),
  PROCLATERALITY VARCHAR(255),
  PROCTIME VARCHAR(255),
  PROCBLOCKING VARCHAR(3) NOT NULL DEFAULT 'no',
  Schprocedure_D VARCHAR(3) NOT NULL DEFAULT 'no'
);
CREATE TABLE IF NOT EXISTS Schfacility (
  FACILITYID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  Schfacility_D VARCHAR(3) NOT NULL DEFAULT 'no'
);
CREATE TABLE IF NOT EXISTS Schreferrer (
  REFERRERID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  REFNAME VARCHAR(255),
  REFADDRESS VARCHAR(255),
  REFADDRESS2 VARCHAR(255),
  REFCITY VARCHAR(255),
  REFSTATE VARCHAR(255),
  REFZIP VARCHAR(255),
  REFPHONE VARCHAR(255),
  REFPHYSID VARCHAR(255),
  REFCELL VARCHAR(255),
  REFFAX VARCHAR(255),
  Schreferrer_D VARCHAR(3) NOT NULL DEFAULT 'no'
);
CREATE TABLE IF NOT EXISTS Schorderreferrer (
  ORDERID INT,
  REFERRERID INT
);
CREATE TABLE IF NOT EXISTS Schorderinsurer (
  ORDERID INT
);
CREATE TABLE IF NOT EXISTS Schinsurer (
  INSURERID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  Schinsurer_D VARCHAR(3) NOT NULL DEFAULT 'no'
);
CREATE TABLE IF NOT EXISTS Schpatientinsurer (
  PATIENTID INT,
  INSURERID INT
);
CREATE TABLE IF NOT EXISTS Schinter (
  PROCEDUREID INT
);
CREATE TABLE IF NOT EXISTS Schicd9 (
  ICD9ID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  Schicd9_D VARCHAR(3) NOT NULL DEFAULT 'no'
);
CREATE TABLE IF NOT EXISTS Schcombproc (
  PROCEDUREID INT,
  COMPPROCID INT
);
CREATE TABLE IF NOT EXISTS Schlog (
  LOGID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  LOGEVENTDATE VARCHAR(15),
  LOGACTION VARCHAR(255),
  LOGTARGET VARCHAR(255),
  LOGTYPE VARCHAR(255),
  LOGUSER VARCHAR(255),
  LOGSITE VARCHAR(255),
  LOGORDERID VARCHAR(255),
  LOGDEVPROCID VARCHAR(255),
  LOGPATIENTID VARCHAR(255),
  LOGPROCEDUREID VARCHAR(255),
  LOGFACILITYID VARCHAR(255),
  LOGDEVICEID VARCHAR(255),
  LOGINSURERID VARCHAR(255),
  LOGICD9ID VARCHAR(255),
  LOGREFERRERID VARCHAR(255),
  LOGSTART VARCHAR(15),
  LOGEND VARCHAR(15),
  LOGSTATE INT,
  LOGREASON VARCHAR(255),
  LOGACCESSION VARCHAR(255),
  LOGPATNAME VARCHAR(255),
  LOGPATUID VARCHAR(255),
  LOGMODALITY VARCHAR(255),
  LOGBODYPART VARCHAR(255),
  LOGDESCRIPTION VARCHAR(255),
  LOGORDERTYPE VARCHAR(255),
  LOGINFO TEXT
);
INSERT IGNORE INTO Dcfields (COLID, DBNAME, UINAME, TYPE) VALUES
  ('0ZID', 'ORDERID', 'Order ID', 'String'),
  ('0ZPI', 'PATIENTID', 'Patient', 'String'),
  ('0ZRI', 'PROCEDUREID', 'Procedure', 'String'),
  ('0ZDP', 'DEVPROCID', 'Device Procedure', 'String'),
  ('0ZST', 'STATE', 'State', 'os'),
  ('0ZCS', 'CUMSTATE', 'Cumulative State', 'os'),
  ('0ZSS', 'STARTTIME', 'Start', 'DA_TM'),
  ('0ZSE', 'ENDTIME', 'End', 'DA_TM'),
  ('0ZVE', 'VERSION', 'Version', 'DA_TM'),
  ('0ZMT', 'MODIFIED', 'Last Modified', 'DA_TM'),
  ('0ZGR', 'GROUPID', 'Block Group', 'DA_TM'),
  ('0ZBL', 'BLOCK', 'Block', 'String'),
  ('0ZAN', 'ACCESSION', 'Accession Number', 'String'),
  ('0ZNO', 'NOTE', 'Note', 'String'),
  ('0ZRC', 'CHANGEREASON', 'Reason for Change', 'String'),
  ('0ZRF', 'CANCELREASON', 'Reason for Cancel', 'String'),
  ('0ZRO', 'ORDERREASON', 'Reason for Order', 'String'),
  ('0ZWF', 'WFLAG', 'Wait Flag', 'String'),
  ('0ZTI', 'ORDERTIME', 'Order Time', 'String'),
  ('0ZPY', 'PRIORITY', 'Priority', 'String'),
  ('0ZYT', 'ORDERTYPE', 'Order Type', 'String'),
  ('0ZLM', 'LASTMENSES', 'Last Menstrual Date', 'String'),
  ('0ZLA', 'LABSTUDY', 'Lab Study', 'String'),
  ('0ZI9', 'ICD9CODE', 'ICD9', 'String'),
  ('0ZPR', 'PREGNANT', 'Pregnant', 'String'),
  ('0ZPA', 'ALERTPA', 'Medical Alert PA', 'String'),
  ('0ZME', 'ALERTME', 'Medical Alert ME', 'String'),
  ('0ZHC', 'ALERTHC', 'Medical Alert HC', 'String'),
  ('0ZHB', 'ALERTHB', 'Medical Alert HB', 'String'),
  ('0ZWM', 'ALERTWM', 'Medical Alert WM', 'String'),
  ('0ZPS', 'ALERTPS', 'Medical Alert PS', 'String'),
  ('0ZCL', 'ALERTCL', 'Medical Alert CL', 'String'),
  ('0ZDI', 'ALERTDI', 'Medical Alert DI', 'String'),
  ('0ZMM', 'ALERTMM', 'Medical Alert MM', 'String'),
  ('0ZPV', 'ALERTPV', 'Medical Alert PV', 'String'),
  ('0ZGL', 'ALERTGL', 'Medical Alert GL', 'String'),
  ('0ZAH', 'ALERTAH', 'Medical Alert AH', 'String'),
  ('0ZKP', 'ALERTKP', 'Medical Alert KP', 'String'),
  ('0ZIP', 'ALERTIP', 'Medical Alert IP', 'String'),
  ('0ZTB', 'ALERTTB', 'Medical Alert TB', 'String'),
  ('0ZGB', 'ALERTGB', 'Medical Alert GB', 'String'),
  ('0ZII', 'ALERTII', 'Medical Alert II', 'String'),
  ('0PAI', 'PATIENTID', 'Patient ID', 'String'),
  ('0NAM', 'PATNAME', 'Patient Name', 'PN'),
  ('0UPI', 'PATUID', 'Patient Number', 'String'),
  ('0BDT', 'BIRTHDATE', 'Birth Date', 'DA'),
  ('0SEX', 'SEX', 'Sex', 'String'),
  ('0SSN', 'SSN', 'SSN', 'String'),
  ('0PAD', 'PATADDRESS', 'Address', 'String'),
  ('0PHO', 'PATPHONE', 'Phone', 'String'),
  ('0PCI', 'PATCITY', 'City', 'String'),
  ('0PSE', 'PATSTATE', 'State (Address)', 'String'),
  ('0AL1', 'ALLERGY1', 'Allergy 1', 'String'),
  ('0AL2', 'ALLERGY2', 'Allergy 2', 'String'),
  ('0AL3', 'ALLERGY3', 'Allergy 3', 'String'),
  ('0AL4', 'ALLERGY4', 'Allergy 4', 'String'),
  ('0AL5', 'ALLERGY5', 'Allergy 5', 'String'),
  ('0AL6', 'ALLERGY6', 'Allergy 6', 'String'),
  ('0AL7', 'ALLERGY7', 'Allergy 7', 'String'),
  ('0AL8', 'ALLERGY8', 'Allergy 8', 'String'),
  ('0AL9', 'ALLERGY9', 'Allergy 9', 'String'),
  ('0AL0', 'ALLERGY0', 'Allergy 0', 'String'),
  ('0DID', 'DEVICEID', 'Device ID', 'String'),
  ('0DFA', 'FACILITYID', 'Facility', 'String'),
  ('0DAE', 'AETITLE', 'AE Title', 'String'),
  ('0DNA', 'DEVICENAME', 'Device Name', 'String'),
  ('0DTY', 'DEVICETYPE', 'Device Type', 'String'),
  ('0DLO', 'DEVLOCATION', 'Location', 'String'),
  ('0EID', 'DEVPROCID', 'Device Procedure ID', 'String'),
  ('0EDI', 'DEVICEID', 'Device', 'String'),
  ('0EPI', 'PROCEDUREID', 'Procedure', 'String'),
  ('0EBL', 'DEVPROCBLOCKING', 'Blocking', 'String'),
  ('0ETI', 'DURATION', 'Duration', 'String'),
  ('0HID', 'PROCEDUREID', 'Procedure ID', 'String'),
  ('0HNA', 'PROCNAME', 'Procedure Name', 'String'),
  ('0HTY', 'PROCMODALITY', 'Modality', 'String'),
  ('0HBP', 'BODYPART', 'Body Part', 'String'),
  ('0HCP', 'CPT4', 'CPT4', 'String'),
  ('0HLA', 'PROCLATERALITY', 'Laterality', 'String'),
  ('0HTI', 'PROCTIME', 'Procedure Time', 'String'),
  ('0HBL', 'PROCBLOCKING', 'Blocking', 'String'),
  ('0FID', 'FACILITYID', 'Facility ID', 'String'),
  ('0XID', 'REFERRERID', 'Referrer ID', 'String'),
  ('0XNA', 'REFNAME', 'Referring Physician', 'PN'),
  ('0XOA', 'REFADDRESS', 'Office Address', 'String'),
  ('0XO2', 'REFADDRESS2', 'Office Address 2', 'String'),
  ('0XCI', 'REFCITY', 'City', 'String'),
  ('0XST', 'REFSTATE', 'State (Address)', 'String'),
  ('0XZI', 'REFZIP', 'ZIP', 'String'),
  ('0XOP', 'REFPHONE', 'Office Phone', 'String'),
  ('0XPI', 'REFPHYSID', 'Physician ID', 'String'),
  ('0XCP', 'REFCELL', 'Cell Phone', 'String'),
  ('0XOF', 'REFFAX', 'Office Fax', 'String'),
  ('0YID', 'ORDERID', 'Order ID (Referrer)', 'String'),
  ('0QID', 'ORDERID', 'Order ID (Insurer)', 'String'),
  ('0IID', 'INSURERID', 'Insurer ID', 'String'),
  ('0BID', 'PATIENTID', 'Patient ID (Insurer)', 'String'),
  ('0RID', 'PROCEDUREID', 'Procedure ID (Inter)', 'String'),
  ('09ID', 'ICD9ID', 'ICD9 Code ID', 'String'),
  ('0CID', 'PROCEDUREID', 'Combined Procedure ID', 'String'),
  ('0CPC', 'COMPPROCID', 'Component Procedure', 'String'),
  ('0LID', 'LOGID', 'Log ID', 'String'),
  ('0LED', 'LOGEVENTDATE', 'Event Date', 'DA_TM'),
  ('0LAC', 'LOGACTION', 'Action', 'String'),
  ('0LTA', 'LOGTARGET', 'Target', 'String'),
  ('0LTY', 'LOGTYPE', 'Log Type', 'String'),
  ('0LUI', 'LOGUSER', 'User', 'String'),
  ('0LLS', 'LOGSITE', 'Site', 'String'),
  ('0LOI', 'LOGORDERID', 'Order ID', 'String'),
  ('0LDP', 'LOGDEVPROCID', 'Device Procedure ID', 'String'),
  ('0LPI', 'LOGPATIENTID', 'Patient ID', 'String'),
  ('0LEI', 'LOGPROCEDUREID', 'Procedure ID', 'String'),
  ('0LFA', 'LOGFACILITYID', 'Facility ID', 'String'),
  ('0LDI', 'LOGDEVICEID', 'Device ID', 'String'),
  ('0LII', 'LOGINSURERID', 'Insurer ID', 'String'),
  ('0L9I', 'LOGICD9ID', 'ICD9 Code ID', 'String'),
  ('0LRI', 'LOGREFERRERID', 'Referrer ID', 'String'),
  ('0LSS', 'LOGSTART', 'Start', 'DA_TM'),
  ('0LSE', 'LOGEND', 'End', 'DA_TM'),
  ('0LST', 'LOGSTATE', 'State', 'os'),
  ('0LRE', 'LOGREASON', 'Reason', 'String'),
  ('0LLA', 'LOGACCESSION', 'Accession Number', 'String'),
  ('0LLP', 'LOGPATNAME', 'Patient Name', 'PN'),
  ('0LPD', 'LOGPATUID', 'Patient Number', 'String'),
  ('0LMO', 'LOGMODALITY', 'Modality', 'String'),
  ('0LBP', 'LOGBODYPART', 'Body Part', 'String'),
  ('0LDS', 'LOGDESCRIPTION', 'Description', 'String'),
  ('0LSD', 'LOGORDERTYPE', 'Order Type', 'String'),
  ('0LIN', 'LOGINFO', 'Information', 'String'),
  ('0GNI', 'GNI', 'Generated Number ID', 'String'),
  ('0GNV', 'GNV', 'Generated Number', 'String');
INSERT IGNORE INTO Dctables (TABLENAME, COLID) VALUES
  ('Schorder', '0ZID'), ('Schorder', '0ZPI'), ('Schorder', '0ZRI'), ('Schorder', '0ZDP'), ('Schorder', '09ID'),
  ('Schorder', '0ZST'), ('Schorder', '0ZCS'), ('Schorder', '0ZSS'), ('Schorder', '0ZSE'), ('Schorder', '0ZVE'),
  ('Schorder', '0ZMT'), ('Schorder', '0ZGR'), ('Schorder', '0ZBL'), ('Schorder', '0ZAN'), ('Schorder', '0ZNO'),
  ('Schorder', '0ZRC'), ('Schorder', '0ZRF'), ('Schorder', '0ZRO'), ('Schorder', '0ZWF'), ('Schorder', '0ZTI'),
  ('Schorder', '0ZPY'), ('Schorder', '0ZYT'), ('Schorder', '0ZLM'), ('Schorder', '0ZLA'), ('Schorder', '0ZI9'),
  ('Schorder', '0ZPR'), ('Schorder', '0ZPA'), ('Schorder', '0ZME'), ('Schorder', '0ZHC'), ('Schorder', '0ZHB'),
  ('Schorder', '0ZWM'), ('Schorder', '0ZPS'), ('Schorder', '0ZCL'), ('Schorder', '0ZDI'), ('Schorder', '0ZMM'),
  ('Schorder', '0ZPV'), ('Schorder', '0ZGL'), ('Schorder', '0ZAH'), ('Schorder', '0ZKP'), ('Schorder', '0ZIP'),
  ('Schorder', '0ZTB'), ('Schorder', '0ZGB'), ('Schorder', '0ZII'), ('Schpatient', '0PAI'), ('Schpatient', '0NAM'),
  ('Schpatient', '0UPI'), ('Schpatient', '0BDT'), ('Schpatient', '0SEX'), ('Schpatient', '0SSN'), ('Schpatient', '0PAD'),
  ('Schpatient', '0PHO'), ('Schpatient', '0PCI'), ('Schpatient', '0PSE'), ('Schpatient', '0AL1'), ('Schpatient', '0AL2'),
  ('Schpatient', '0AL3'), ('Schpatient', '0AL4'), ('Schpatient', '0AL5'), ('Schpatient', '0AL6'), ('Schpatient', '0AL7'),
  ('Schpatient', '0AL8'), ('Schpatient', '0AL9'), ('Schpatient', '0AL0'), ('Schdevice', '0DID'), ('Schdevice', '0DFA'),
  ('Schdevice', '0DAE'), ('Schdevice', '0DNA'), ('Schdevice', '0DTY'), ('Schdevice', '0DLO'), ('Schdevproc', '0EID'),
  ('Schdevproc', '0EDI'), ('Schdevproc', '0EPI'), ('Schdevproc', '0EBL'), ('Schdevproc', '0ETI'), ('Schprocedure', '0HID'),
  ('Schprocedure', '0HNA'), ('Schprocedure', '0HTY'), ('Schprocedure', '0HBP'), ('Schprocedure', '0HCP'), ('Schprocedure', '0HLA'),
  ('Schprocedure', '0HTI'), ('Schprocedure', '0HBL'), ('Schfacility', '0FID'), ('Schreferrer', '0XID'), ('Schreferrer', '0XNA'),
  ('Schreferrer', '0XOA'), ('Schreferrer', '0XO2'), ('Schreferrer', '0XCI'), ('Schreferrer', '0XST'), ('Schreferrer', '0XZI'),
  ('Schreferrer', '0XOP'), ('Schreferrer', '0XPI'), ('Schreferrer', '0XCP'), ('Schreferrer', '0XOF'), ('Schorderreferrer', '0YID'),
  ('Schorderreferrer', '0XID'), ('Schorderinsurer', '0QID'), ('Schinsurer', '0IID'), ('Schpatientinsurer', '0BID'), ('Schpatientinsurer', '0IID'),
  ('Schinter', '0RID'), ('Schicd9', '09ID'), ('Schcombproc', '0CID'), ('Schcombproc', '0CPC'), ('Schlog', '0LID'),
  ('Schlog', '0LED'), ('Schlog', '0LAC'), ('Schlog', '0LTA'), ('Schlog', '0LTY'), ('Schlog', '0LUI'),
  ('Schlog', '0LLS'), ('Schlog', '0LOI'), ('Schlog', '0LDP'), ('Schlog', '0LPI'), ('Schlog', '0LEI'),
  ('Schlog', '0LFA'), ('Schlog', '0LDI'), ('Schlog', '0LII'), ('Schlog', '0L9I'), ('Schlog', '0LRI'),
  ('Schlog', '0LSS'), ('Schlog', '0LSE'), ('Schlog', '0LST'), ('Schlog', '0LRE'), ('Schlog', '0LLA'),
  ('Schlog', '0LLP'), ('Schlog', '0LPD'), ('Schlog', '0LMO'), ('Schlog', '0LBP'), ('Schlog', '0LDS'),
  ('Schlog', '0LSD'), ('Schlog', '0LIN'), ('Schgenerated', '0GNI'), ('Schgenerated', '0GNV');
INSERT IGNORE INTO Dctypes (TYPE) VALUES ('DA'), ('os');

-- viewer: the sign-in sessions that the prefetch checks (SESSIONTBL; SIGNSTAT starting with 'Y' = signed in),
-- and a study field held only in the DICOM files (no DB column), editable in the edit forms.
CREATE TABLE IF NOT EXISTS Dcsession (
  USERID VARCHAR(64) NOT NULL,
  IPADDR VARCHAR(64) NOT NULL,
  SIGNSTAT VARCHAR(8),
  PRIMARY KEY (USERID, IPADDR)
);
INSERT IGNORE INTO Dcfields (COLID, DBNAME, UINAME, DICOMTAG, CUSTOMFIELD, MODFLAG, TYPE) VALUES
  ('PCMT', '', 'Patient Comments', '0010,4000', '', '', 'String');
