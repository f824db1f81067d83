CREATE TABLE ${table} (ID INT);
