-- A small journal-scan data set: two users, two profiles, two journals, six articles, a
-- category tree. Running it again puts the data back as it was (the tests do).
DELETE FROM jsProfileArticleNotes;
DELETE FROM jsProfileArticleCats;
DELETE FROM jsProfileCats;
DELETE FROM jsUserArticles;
DELETE FROM jsProfileArticles;
DELETE FROM jsArticles;
DELETE FROM jsJournals;
DELETE FROM jsUserProfile;
DELETE FROM jsProfiles;
DELETE FROM jsUsers;
ALTER TABLE jsProfileArticleNotes AUTO_INCREMENT = 1;
ALTER TABLE jsProfileArticleCats AUTO_INCREMENT = 1;

INSERT INTO jsUsers (uID, uName, uPwd) VALUES (1, 'Ann Editor', 'annpw'), (2, 'Bob Reviewer', 'bobpw');
INSERT INTO jsProfiles (pID, pName) VALUES (1, 'Cardiology scan'), (2, 'Oncology scan');
INSERT INTO jsUserProfile (upUID, upPID) VALUES (1, 1), (2, 1), (2, 2);
INSERT INTO jsJournals (nlmID, jName) VALUES ('0001', 'J Cardiol'), ('0002', 'Oncol Rep');
INSERT INTO jsArticles VALUES
  (1001, '0001', 'J Cardiol', 'Beta blockers after infarction', 'Smith A, Jones B', '2009 Jan', '2009-02-01',
   'J Cardiol. 2009;12(1):1-9', 'Beta blockers lowered mortality.', 'Journal Article'),
  (1002, '0001', 'J Cardiol', 'Statins in the elderly', 'Brown C', '2009 Feb', '2009-03-01',
   'J Cardiol. 2009;12(2):10-19', 'Statins helped older patients.', 'Journal Article'),
  (1003, '0001', 'J Cardiol', 'Heart failure clinics', 'Green D, White E', '2009 Mar', '2009-04-01',
   'J Cardiol. 2009;12(3):20-29', 'Clinics cut readmissions.', 'Review'),
  (1004, '0002', 'Oncol Rep', 'Screening for colon cancer', 'Black F', '2009 Jan', '2009-02-15',
   'Oncol Rep. 2009;5(1):100-110', 'Screening found early tumours.', 'Journal Article'),
  (1005, '0002', 'Oncol Rep', 'Radiotherapy dosing', 'Gray G', '2009 Feb', '2009-03-15',
   'Oncol Rep. 2009;5(2):111-120', 'Lower doses worked as well.', 'Clinical Trial'),
  (1006, '0001', 'J Cardiol', 'Exercise after surgery', 'Smith A', '2009 Apr', '2009-05-01',
   'J Cardiol. 2009;12(4):30-39', 'Walking sped recovery.', 'Journal Article');

-- profile 1 already published 1001 to 1003; 1006 is new
INSERT INTO jsProfileArticles (paPID, paPMID, paStatus, paSelectType, paCommentary) VALUES
  (1, 1001, 16, '1', 1), (1, 1002, 16, '1', 0), (1, 1003, 16, '2', 0), (1, 1006, 0, NULL, 0),
  (2, 1004, 0, NULL, 0), (2, 1005, 0, NULL, 0);
INSERT INTO jsUserArticles (uaUID, uaPID, uaPMID, uaStatus) VALUES
  (1, 1, 1001, 16), (1, 1, 1002, 16), (1, 1, 1003, 16), (1, 1, 1006, 0),
  (2, 1, 1006, 0), (2, 2, 1004, 0), (2, 2, 1005, 0);

INSERT INTO jsProfileCats (pcID, pcPID, pcParentID, pcCATID, pcTitle) VALUES
  (0, 1, 0, 'root', 'All categories'),
  (1, 1, 0, 'prevention', 'Prevention'),
  (2, 1, 1, 'drugs', 'Drugs'),
  (3, 1, 1, 'lifestyle', 'Lifestyle'),
  (4, 1, 0, 'care', 'Care'),
  (5, 1, 4, 'clinics', 'Clinics');
INSERT INTO jsProfileArticleCats (pacPID, pacPMID, pacPCID) VALUES
  (1, 1001, 1), (1, 1001, 2), (1, 1002, 2), (1, 1003, 4), (1, 1003, 5);

-- the counts follow the statuses above
UPDATE jsUsers u SET
  uNew = (SELECT COUNT(*) FROM jsUserArticles WHERE uaUID = u.uID AND uaStatus = 0),
  uSel = (SELECT COUNT(*) FROM jsUserArticles WHERE uaUID = u.uID AND uaStatus = 1),
  uDel = (SELECT COUNT(*) FROM jsUserArticles WHERE uaUID = u.uID AND uaStatus = 2),
  uCat = (SELECT COUNT(*) FROM jsUserArticles WHERE uaUID = u.uID AND uaStatus = 4),
  uPen = (SELECT COUNT(*) FROM jsUserArticles WHERE uaUID = u.uID AND uaStatus = 8),
  uPub = (SELECT COUNT(*) FROM jsUserArticles WHERE uaUID = u.uID AND uaStatus = 16);
UPDATE jsUserProfile up SET
  upNew = (SELECT COUNT(*) FROM jsUserArticles WHERE uaUID = up.upUID AND uaPID = up.upPID AND uaStatus = 0),
  upSel = (SELECT COUNT(*) FROM jsUserArticles WHERE uaUID = up.upUID AND uaPID = up.upPID AND uaStatus = 1),
  upDel = (SELECT COUNT(*) FROM jsUserArticles WHERE uaUID = up.upUID AND uaPID = up.upPID AND uaStatus = 2),
  upCat = (SELECT COUNT(*) FROM jsUserArticles WHERE uaUID = up.upUID AND uaPID = up.upPID AND uaStatus = 4),
  upPen = (SELECT COUNT(*) FROM jsUserArticles WHERE uaUID = up.upUID AND uaPID = up.upPID AND uaStatus = 8),
  upPub = (SELECT COUNT(*) FROM jsUserArticles WHERE uaUID = up.upUID AND uaPID = up.upPID AND uaStatus = 16);
UPDATE jsProfiles p SET
  pNew = (SELECT COUNT(*) FROM jsProfileArticles WHERE paPID = p.pID AND paStatus = 0),
  pSel = (SELECT COUNT(*) FROM jsProfileArticles WHERE paPID = p.pID AND paStatus = 1),
  pDel = (SELECT COUNT(*) FROM jsProfileArticles WHERE paPID = p.pID AND paStatus = 2),
  pCat = (SELECT COUNT(*) FROM jsProfileArticles WHERE paPID = p.pID AND paStatus = 4),
  pPen = (SELECT COUNT(*) FROM jsProfileArticles WHERE paPID = p.pID AND paStatus = 8),
  pPub = (SELECT COUNT(*) FROM jsProfileArticles WHERE paPID = p.pID AND paStatus = 16);
