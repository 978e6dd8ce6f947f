-- Tables of the IrisCore component, created once on a fresh database.

-- Item locks: the user holding the lock on a content item, since when (LOCKDATE, and in ms LOCKTIMESTAMP).
CREATE TABLE IrisItemLock (
	DOCNAME VARCHAR2(100) NOT NULL PRIMARY KEY,
	LOCKUSER VARCHAR2(50) NOT NULL,
	LOCKDATE DATE,
	LOCKTIMESTAMP NUMBER(19)
);
