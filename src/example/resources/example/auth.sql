-- The example webapp's users and groups (H2, run by the datasource URL in WEB-INF/jetty-env.xml).
CREATE TABLE IF NOT EXISTS users (
  user_id VARCHAR(20) PRIMARY KEY,
  email VARCHAR(100) NOT NULL UNIQUE,
  password VARCHAR(100) NOT NULL,
  active BOOLEAN NOT NULL
);
CREATE TABLE IF NOT EXISTS user_groups (
  user_id VARCHAR(20) NOT NULL REFERENCES users(user_id),
  group_name VARCHAR(40) NOT NULL,
  PRIMARY KEY (user_id, group_name)
);
MERGE INTO users KEY(user_id) VALUES ('alice', 'alice@example.com', 'wonderland', TRUE);
MERGE INTO users KEY(user_id) VALUES ('bob', 'bob@example.com', 'builder', TRUE);
MERGE INTO users KEY(user_id) VALUES ('carol', 'carol@example.com', 'gone', FALSE);
MERGE INTO users KEY(user_id) VALUES ('dave', 'dave@example.com', 'guest', TRUE);
MERGE INTO user_groups KEY(user_id, group_name) VALUES ('alice', 'member');
MERGE INTO user_groups KEY(user_id, group_name) VALUES ('bob', 'member');
MERGE INTO user_groups KEY(user_id, group_name) VALUES ('bob', 'manager');
MERGE INTO user_groups KEY(user_id, group_name) VALUES ('dave', 'guest');
