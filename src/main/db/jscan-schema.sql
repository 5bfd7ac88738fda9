-- The journal-scan database (SQL Anywhere in production; MariaDB through the stubs/ SybDriver
-- here): tables, foreign keys (KEY JOIN follows them) and the procedures JournalScan CALLs.
-- Status values follow JournalScan.statusIdx: 0 New, 1 Selected, 2 Deleted, 4 Category,
-- 8 Pending, 16 Published. Load with: mysql jscan < jscan-schema.sql
DROP TABLE IF EXISTS jsProfileArticleNotes, jsProfileArticleCats, jsProfileCats, jsUserArticles,
  jsProfileArticles, jsArticles, jsJournals, jsUserProfile, jsProfiles, jsUsers;

CREATE TABLE jsUsers (
  uID INT PRIMARY KEY,
  uName VARCHAR(80) NOT NULL,
  uPwd VARCHAR(40) NOT NULL,
  uCurrent DATETIME NULL,
  uLast DATETIME NULL,
  uNew INT NOT NULL DEFAULT 0, uSel INT NOT NULL DEFAULT 0, uDel INT NOT NULL DEFAULT 0,
  uCat INT NOT NULL DEFAULT 0, uPen INT NOT NULL DEFAULT 0, uPub INT NOT NULL DEFAULT 0
) ENGINE=InnoDB;

CREATE TABLE jsProfiles (
  pID INT PRIMARY KEY,
  pName VARCHAR(80) NOT NULL,
  pNew INT NOT NULL DEFAULT 0, pSel INT NOT NULL DEFAULT 0, pDel INT NOT NULL DEFAULT 0,
  pCat INT NOT NULL DEFAULT 0, pPen INT NOT NULL DEFAULT 0, pPub INT NOT NULL DEFAULT 0
) ENGINE=InnoDB;

CREATE TABLE jsUserProfile (
  upUID INT NOT NULL,
  upPID INT NOT NULL,
  upNew INT NOT NULL DEFAULT 0, upSel INT NOT NULL DEFAULT 0, upDel INT NOT NULL DEFAULT 0,
  upCat INT NOT NULL DEFAULT 0, upPen INT NOT NULL DEFAULT 0, upPub INT NOT NULL DEFAULT 0,
  PRIMARY KEY (upUID, upPID),
  FOREIGN KEY (upUID) REFERENCES jsUsers (uID),
  FOREIGN KEY (upPID) REFERENCES jsProfiles (pID)
) ENGINE=InnoDB;

CREATE TABLE jsJournals (
  nlmID VARCHAR(20) PRIMARY KEY,
  jName VARCHAR(120) NOT NULL
) ENGINE=InnoDB;

CREATE TABLE jsArticles (
  pmID INT PRIMARY KEY,
  nlmID VARCHAR(20) NOT NULL,
  jName VARCHAR(120),
  jTitle VARCHAR(400),
  jAuthors VARCHAR(400),
  jDate VARCHAR(20),
  jDateEntered VARCHAR(20),
  jCitation VARCHAR(200),
  jAbstract TEXT,
  jType VARCHAR(40),
  FOREIGN KEY (nlmID) REFERENCES jsJournals (nlmID)
) ENGINE=InnoDB;

CREATE TABLE jsProfileArticles (
  paPID INT NOT NULL,
  paPMID INT NOT NULL,
  paStatus INT NOT NULL DEFAULT 0,
  paSelectType VARCHAR(20),
  paCommentary INT NOT NULL DEFAULT 0,
  PRIMARY KEY (paPID, paPMID),
  FOREIGN KEY (paPID) REFERENCES jsProfiles (pID),
  FOREIGN KEY (paPMID) REFERENCES jsArticles (pmID)
) ENGINE=InnoDB;

CREATE TABLE jsUserArticles (
  uaUID INT NOT NULL,
  uaPID INT NOT NULL,
  uaPMID INT NOT NULL,
  uaStatus INT NOT NULL DEFAULT 0,
  PRIMARY KEY (uaUID, uaPID, uaPMID),
  FOREIGN KEY (uaUID) REFERENCES jsUsers (uID),
  FOREIGN KEY (uaPID) REFERENCES jsProfiles (pID),
  FOREIGN KEY (uaPMID) REFERENCES jsArticles (pmID)
) ENGINE=InnoDB;

-- pcID 0 is the root that top-level categories (pcParentID 0) hang from.
CREATE TABLE jsProfileCats (
  pcID INT PRIMARY KEY,
  pcPID INT NOT NULL,
  pcParentID INT NOT NULL,
  pcCATID VARCHAR(20) NOT NULL,
  pcTitle VARCHAR(120) NOT NULL,
  FOREIGN KEY (pcPID) REFERENCES jsProfiles (pID)
) ENGINE=InnoDB;

CREATE TABLE jsProfileArticleCats (
  pacID INT AUTO_INCREMENT PRIMARY KEY,
  pacPID INT NOT NULL,
  pacPMID INT NOT NULL,
  pacPCID INT NOT NULL,
  FOREIGN KEY (pacPID) REFERENCES jsProfiles (pID),
  FOREIGN KEY (pacPMID) REFERENCES jsArticles (pmID),
  FOREIGN KEY (pacPCID) REFERENCES jsProfileCats (pcID)
) ENGINE=InnoDB;

CREATE TABLE jsProfileArticleNotes (
  panID INT AUTO_INCREMENT PRIMARY KEY,
  panPID INT NOT NULL,
  panPMID INT NOT NULL,
  panUID INT NOT NULL,
  panDate DATETIME NOT NULL,
  panNoteXml TEXT NOT NULL,
  FOREIGN KEY (panPID) REFERENCES jsProfiles (pID),
  FOREIGN KEY (panPMID) REFERENCES jsArticles (pmID),
  FOREIGN KEY (panUID) REFERENCES jsUsers (uID)
) ENGINE=InnoDB;

DROP PROCEDURE IF EXISTS getJournal;
DROP PROCEDURE IF EXISTS getUserData;
DROP PROCEDURE IF EXISTS getProfileData;
DROP PROCEDURE IF EXISTS getUserProfileData;
DROP PROCEDURE IF EXISTS jsMoveStatus;
DROP PROCEDURE IF EXISTS updateNewToSelStatus;
DROP PROCEDURE IF EXISTS updateNewToDelStatus;
DROP PROCEDURE IF EXISTS updateSelToCatStatus;
DROP PROCEDURE IF EXISTS updateCatToPenStatus;
DROP PROCEDURE IF EXISTS updatePenToPubStatus;
DROP PROCEDURE IF EXISTS updateSelToNewStatus;
DROP PROCEDURE IF EXISTS updateDelToNewStatus;
DROP PROCEDURE IF EXISTS updateCatToSelStatus;
DROP PROCEDURE IF EXISTS updatePenToCatStatus;
DROP PROCEDURE IF EXISTS updatePubToPenStatus;

DELIMITER //
CREATE PROCEDURE getJournal(IN in_nlm VARCHAR(20))
  SELECT jName FROM jsJournals WHERE nlmID = in_nlm //
CREATE PROCEDURE getUserData(IN in_uid INT)
  SELECT * FROM jsUsers WHERE uID = in_uid //
CREATE PROCEDURE getProfileData(IN in_pid INT)
  SELECT * FROM jsProfiles WHERE pID = in_pid //
CREATE PROCEDURE getUserProfileData(IN in_uid INT, IN in_pid INT)
  SELECT * FROM jsUserProfile WHERE upUID = in_uid AND upPID = in_pid //

-- Moves the user's article from in_old to in_new (only when it is at in_old), moves the
-- profile's article to in_new, and keeps the user, user-profile and profile counts.
CREATE PROCEDURE jsMoveStatus(IN in_uid INT, IN in_pid INT, IN in_pmid INT, IN in_old INT, IN in_new INT)
BEGIN
  DECLARE oldPa INT DEFAULT NULL;
  UPDATE jsUserArticles SET uaStatus = in_new
    WHERE uaUID = in_uid AND uaPID = in_pid AND uaPMID = in_pmid AND uaStatus = in_old;
  IF ROW_COUNT() > 0 THEN
    UPDATE jsUsers SET uNew = uNew - (in_old = 0) + (in_new = 0), uSel = uSel - (in_old = 1) + (in_new = 1),
        uDel = uDel - (in_old = 2) + (in_new = 2), uCat = uCat - (in_old = 4) + (in_new = 4),
        uPen = uPen - (in_old = 8) + (in_new = 8), uPub = uPub - (in_old = 16) + (in_new = 16)
      WHERE uID = in_uid;
    UPDATE jsUserProfile SET upNew = upNew - (in_old = 0) + (in_new = 0), upSel = upSel - (in_old = 1) + (in_new = 1),
        upDel = upDel - (in_old = 2) + (in_new = 2), upCat = upCat - (in_old = 4) + (in_new = 4),
        upPen = upPen - (in_old = 8) + (in_new = 8), upPub = upPub - (in_old = 16) + (in_new = 16)
      WHERE upUID = in_uid AND upPID = in_pid;
    SELECT paStatus INTO oldPa FROM jsProfileArticles WHERE paPID = in_pid AND paPMID = in_pmid;
    IF oldPa IS NOT NULL AND oldPa <> in_new THEN
      UPDATE jsProfileArticles SET paStatus = in_new WHERE paPID = in_pid AND paPMID = in_pmid;
      UPDATE jsProfiles SET pNew = pNew - (oldPa = 0) + (in_new = 0), pSel = pSel - (oldPa = 1) + (in_new = 1),
          pDel = pDel - (oldPa = 2) + (in_new = 2), pCat = pCat - (oldPa = 4) + (in_new = 4),
          pPen = pPen - (oldPa = 8) + (in_new = 8), pPub = pPub - (oldPa = 16) + (in_new = 16)
        WHERE pID = in_pid;
    END IF;
  END IF;
END //

CREATE PROCEDURE updateNewToSelStatus(IN in_uid INT, IN in_pid INT, IN in_pmid INT, IN in_old INT, IN in_new INT, IN in_type INT)
BEGIN
  CALL jsMoveStatus(in_uid, in_pid, in_pmid, in_old, in_new);
  UPDATE jsProfileArticles SET paSelectType = in_type WHERE paPID = in_pid AND paPMID = in_pmid AND paStatus = in_new;
END //
CREATE PROCEDURE updateNewToDelStatus(IN in_uid INT, IN in_pid INT, IN in_pmid INT, IN in_old INT, IN in_new INT)
  CALL jsMoveStatus(in_uid, in_pid, in_pmid, in_old, in_new) //
CREATE PROCEDURE updateSelToCatStatus(IN in_uid INT, IN in_pid INT, IN in_pmid INT, IN in_old INT, IN in_new INT)
  CALL jsMoveStatus(in_uid, in_pid, in_pmid, in_old, in_new) //
CREATE PROCEDURE updateCatToPenStatus(IN in_uid INT, IN in_pid INT, IN in_pmid INT, IN in_old INT, IN in_new INT)
  CALL jsMoveStatus(in_uid, in_pid, in_pmid, in_old, in_new) //
CREATE PROCEDURE updatePenToPubStatus(IN in_uid INT, IN in_pid INT, IN in_pmid INT, IN in_old INT, IN in_new INT)
  CALL jsMoveStatus(in_uid, in_pid, in_pmid, in_old, in_new) //
CREATE PROCEDURE updateSelToNewStatus(IN in_uid INT, IN in_pid INT, IN in_pmid INT, IN in_old INT, IN in_new INT)
  CALL jsMoveStatus(in_uid, in_pid, in_pmid, in_old, in_new) //
CREATE PROCEDURE updateDelToNewStatus(IN in_uid INT, IN in_pid INT, IN in_pmid INT, IN in_old INT, IN in_new INT)
  CALL jsMoveStatus(in_uid, in_pid, in_pmid, in_old, in_new) //
CREATE PROCEDURE updateCatToSelStatus(IN in_uid INT, IN in_pid INT, IN in_pmid INT, IN in_old INT, IN in_new INT)
  CALL jsMoveStatus(in_uid, in_pid, in_pmid, in_old, in_new) //
CREATE PROCEDURE updatePenToCatStatus(IN in_uid INT, IN in_pid INT, IN in_pmid INT, IN in_old INT, IN in_new INT)
  CALL jsMoveStatus(in_uid, in_pid, in_pmid, in_old, in_new) //
CREATE PROCEDURE updatePubToPenStatus(IN in_uid INT, IN in_pid INT, IN in_pmid INT, IN in_old INT, IN in_new INT)
  CALL jsMoveStatus(in_uid, in_pid, in_pmid, in_old, in_new) //
DELIMITER ;
