-- The data gateway's sample table, for both data sources of res/conf/dataSources.json:
--   sqlite3 res/sdg/demo.db < res/sdg/demo.sql
--   PGPASSWORD=sdgpass psql -h 127.0.0.1 -U sdg -d sdgdemo -f res/sdg/demo.sql
DROP TABLE IF EXISTS customer;
CREATE TABLE customer (id INTEGER PRIMARY KEY, name VARCHAR(50), city VARCHAR(50), turnover BIGINT, since DATE);
INSERT INTO customer VALUES
  (1, 'Müller & Söhne', 'Berlin', 9007199254740993, '2019-03-01'),
  (2, 'O''Brien Ltd', 'Dublin', 3000000000, '2021-11-30'),
  (3, 'Smith <Co>', 'London', NULL, NULL);
