-- altname: clients
-- addquotes: true
SELECT id, name, city, turnover, since FROM customer WHERE city IN ({city}) ORDER BY id
