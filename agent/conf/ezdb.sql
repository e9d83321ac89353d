-- The database, user and tables that netcat-doris.conf names, on the MariaDB standing in for Doris.
CREATE DATABASE IF NOT EXISTS ezdb;
CREATE USER IF NOT EXISTS 'ezdb'@'localhost' IDENTIFIED BY 'ezdb';
GRANT ALL PRIVILEGES ON ezdb.* TO 'ezdb'@'localhost';

-- Listed with its columns: a row holds them in this order.
CREATE TABLE IF NOT EXISTS ezdb.app_event (
  level VARCHAR(16),
  msg VARCHAR(1024),
  create_time VARCHAR(32),
  msg_time VARCHAR(32)
);

-- Listed without columns: a JSON line's keys are the columns.
CREATE TABLE IF NOT EXISTS ezdb.app_log (
  level VARCHAR(16),
  msg VARCHAR(1024),
  create_time VARCHAR(32),
  msg_time VARCHAR(32)
);
