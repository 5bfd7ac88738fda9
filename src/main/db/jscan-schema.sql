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
CREATE PROCEDURE getJournal(IN nlm VARCHAR(20))
  SELECT jName FROM jsJournals WHERE nlmID = nlm //
CREATE PROCEDURE getUserData(IN uid INT)
  SELECT * FROM jsUsers WHERE uID = uid //
CREATE PROCEDURE getProfileData(IN pid INT)
  SELECT * FROM jsProfiles WHERE pID = pid //
CREATE PROCEDURE getUserProfileData(IN uid INT, IN pid INT)
  SELECT * FROM jsUserProfile WHERE upUID = uid AND upPID = pid //

-- Moves the user's article from oldStat to newStat (only when it is at oldStat), moves the
-- profile's article to newStat, and keeps the user, user-profile and profile counts.
CREATE PROCEDURE jsMoveStatus(IN uid INT, IN pid INT, IN pmid INT, IN oldStat INT, IN newStat INT)
BEGIN
  DECLARE oldPa INT DEFAULT NULL;
  UPDATE jsUserArticles SET uaStatus = newStat
    WHERE uaUID = uid AND uaPID = pid AND uaPMID = pmid AND uaStatus = oldStat;
  IF ROW_COUNT() > 0 THEN
    UPDATE jsUsers SET uNew = uNew - (oldStat = 0) + (newStat = 0), uSel = uSel - (oldStat = 1) + (newStat = 1),
        uDel = uDel - (oldStat = 2) + (newStat = 2), uCat = uCat - (oldStat = 4) + (newStat = 4),
        uPen = uPen - (oldStat = 8) + (newStat = 8), uPub = uPub - (oldStat = 16) + (newStat = 16)
      WHERE uID = uid;
    UPDATE jsUserProfile SET upNew = upNew - (oldStat = 0) + (newStat = 0), upSel = upSel - (oldStat = 1) + (newStat = 1),
        upDel = upDel - (oldStat = 2) + (newStat = 2), upCat = upCat - (oldStat = 4) + (newStat = 4),
        upPen = upPen - (oldStat = 8) + (newStat = 8), upPub = upPub - (oldStat = 16) + (newStat = 16)
      WHERE upUID = uid AND upPID = pid;
    SELECT paStatus INTO oldPa FROM jsProfileArticles WHERE paPID = pid AND paPMID = pmid;
    IF oldPa IS NOT NULL AND oldPa <> newStat THEN
      UPDATE jsProfileArticles SET paStatus = newStat WHERE paPID = pid AND paPMID = pmid;
      UPDATE jsProfiles SET pNew = pNew - (oldPa = 0) + (newStat = 0), pSel = pSel - (oldPa = 1) + (newStat = 1),
          pDel = pDel - (oldPa = 2) + (newStat = 2), pCat = pCat - (oldPa = 4) + (newStat = 4),
          pPen = pPen - (oldPa = 8) + (newStat = 8), pPub = pPub - (oldPa = 16) + (newStat = 16)
        WHERE pID = pid;
    END IF;
  END IF;
END //

CREATE PROCEDURE updateNewToSelStatus(IN uid INT, IN pid INT, IN pmid INT, IN oldStat INT, IN newStat INT, IN selType INT)
BEGIN
  CALL jsMoveStatus(uid, pid, pmid, oldStat, newStat);
  UPDATE jsProfileArticles SET paSelectType = selType WHERE paPID = pid AND paPMID = pmid AND paStatus = newStat;
END //
CREATE PROCEDURE updateNewToDelStatus(IN uid INT, IN pid INT, IN pmid INT, IN oldStat INT, IN newStat INT)
  CALL jsMoveStatus(uid, pid, pmid, oldStat, newStat) //
CREATE PROCEDURE updateSelToCatStatus(IN uid INT, IN pid INT, IN pmid INT, IN oldStat INT, IN newStat INT)
  CALL jsMoveStatus(uid, pid, pmid, oldStat, newStat) //
CREATE PROCEDURE updateCatToPenStatus(IN uid INT, IN pid INT, IN pmid INT, IN oldStat INT, IN newStat INT)
  CALL jsMoveStatus(uid, pid, pmid, oldStat, newStat) //
CREATE PROCEDURE updatePenToPubStatus(IN uid INT, IN pid INT, IN pmid INT, IN oldStat INT, IN newStat INT)
  CALL jsMoveStatus(uid, pid, pmid, oldStat, newStat) //
CREATE PROCEDURE updateSelToNewStatus(IN uid INT, IN pid INT, IN pmid INT, IN oldStat INT, IN newStat INT)
  CALL jsMoveStatus(uid, pid, pmid, oldStat, newStat) //
CREATE PROCEDURE updateDelToNewStatus(IN uid INT, IN pid INT, IN pmid INT, IN oldStat INT, IN newStat INT)
  CALL jsMoveStatus(uid, pid, pmid, oldStat, newStat) //
CREATE PROCEDURE updateCatToSelStatus(IN uid INT, IN pid INT, IN pmid INT, IN oldStat INT, IN newStat INT)
  CALL jsMoveStatus(uid, pid, pmid, oldStat, newStat) //
CREATE PROCEDURE updatePenToCatStatus(IN uid INT, IN pid INT, IN pmid INT, IN oldStat INT, IN newStat INT)
  CALL jsMoveStatus(uid, pid, pmid, oldStat, newStat) //
CREATE PROCEDURE updatePubToPenStatus(IN uid INT, IN pid INT, IN pmid INT, IN oldStat INT, IN newStat INT)
  CALL jsMoveStatus(uid, pid, pmid, oldStat, newStat) //
DELIMITER ;
