-- Tables of the AuditLog component, created once on a fresh database.
-- tAudit is not here: AuditStartupFilter creates it through qCreateAuditTable when it is missing.

-- Audit configuration, filled by the site (columns in the order AuditStartupFilter reads them).
-- Service to action: a blank AC_BINDER_FIELD maps the service plainly, else by the binder field's
-- value (* for any non-empty value).
CREATE TABLE TAUDITCONFIG_SERVICEMAP (
	AC_SERVICE VARCHAR2(100) NOT NULL,
	AC_BINDER_FIELD VARCHAR2(100),
	AC_BINDER_VALUE VARCHAR2(255),
	AC_ACTION VARCHAR2(100) NOT NULL
);

-- Fixed values of audit fields; a blank AC_ACTION is the default of every action.
CREATE TABLE TAUDITCONFIG_FIXEDMAP (
	AC_ACTION VARCHAR2(100),
	AC_FIELD VARCHAR2(30) NOT NULL,
	AC_VALUE VARCHAR2(255)
);

-- Binder fields of audit fields; a blank AC_ACTION is the default of every action.
CREATE TABLE TAUDITCONFIG_BINDERMAP (
	AC_ACTION VARCHAR2(100),
	AC_FIELD VARCHAR2(30) NOT NULL,
	AC_BINDERFIELD VARCHAR2(100) NOT NULL
);

-- Audit entries of AuditUtils.addAuditEntry.
CREATE TABLE tAuditLogs (
	lApp VARCHAR2(50) NOT NULL,
	lAction VARCHAR2(100) NOT NULL,
	lRef VARCHAR2(100) NOT NULL,
	lTitle VARCHAR2(255) NOT NULL,
	lUser VARCHAR2(50) NOT NULL,
	lDate DATE NOT NULL,
	lMessage VARCHAR2(2000),
	lParam1 VARCHAR2(255),
	lParam2 VARCHAR2(255),
	lParam3 VARCHAR2(255),
	lParam4 VARCHAR2(255),
	lParam5 VARCHAR2(255),
	lParam6 VARCHAR2(255)
);

-- Log entries of AuditLogHelper.addLog (LOG_ADDENTRY, LOG_ADDENTRY_EXT).
CREATE TABLE tLogEntries (
	lService VARCHAR2(100),
	lRef VARCHAR2(100),
	lUser VARCHAR2(50),
	lMessage VARCHAR2(2000),
	lDate DATE,
	lType VARCHAR2(50),
	lCaseStatus VARCHAR2(50),
	lTitle VARCHAR2(255)
);
