-- Schema of the program's database, applied when its tables are missing.
CREATE TABLE IF NOT EXISTS publications (id INTEGER PRIMARY KEY, name TEXT, language TEXT, updated INTEGER,
	online INTEGER DEFAULT 1, installed INTEGER DEFAULT 0, active INTEGER DEFAULT 0, expires INTEGER);
CREATE TABLE IF NOT EXISTS products (id INTEGER PRIMARY KEY, name TEXT, updated INTEGER);
CREATE TABLE IF NOT EXISTS product_publications (product_id INTEGER, publication_id INTEGER);
CREATE TABLE IF NOT EXISTS languages (id INTEGER PRIMARY KEY, mnemonic TEXT, name TEXT, fullform_code TEXT);
CREATE TABLE IF NOT EXISTS language_order (code TEXT PRIMARY KEY, position INTEGER, active INTEGER DEFAULT 1);
CREATE TABLE IF NOT EXISTS users (username TEXT PRIMARY KEY, password TEXT, forname TEXT, sirname TEXT, company_name TEXT);
CREATE TABLE IF NOT EXISTS license_keys (license_key TEXT PRIMARY KEY);
CREATE TABLE IF NOT EXISTS counters (name TEXT PRIMARY KEY, value INTEGER);
CREATE TABLE IF NOT EXISTS fullforms (form TEXT, stem TEXT, lang TEXT);
CREATE INDEX IF NOT EXISTS fullforms_form ON fullforms (form, lang);
-- Fullforms: inflected forms and their stems, per fullform language code (6 Norwegian, 2 English, 3 German).
INSERT INTO fullforms (form, stem, lang) VALUES
	('huset', 'hus', '6'), ('husene', 'hus', '6'), ('husa', 'hus', '6'),
	('bilen', 'bil', '6'), ('biler', 'bil', '6'), ('bilene', 'bil', '6'),
	('boka', 'bok', '6'), ('boken', 'bok', '6'), ('bøker', 'bok', '6'), ('bøkene', 'bok', '6'),
	('løper', 'løpe', '6'), ('løp', 'løpe', '6'), ('løpt', 'løpe', '6'),
	('houses', 'house', '2'), ('cars', 'car', '2'), ('books', 'book', '2'),
	('ran', 'run', '2'), ('running', 'run', '2'), ('runs', 'run', '2'),
	('häuser', 'haus', '3'), ('hauses', 'haus', '3'), ('bücher', 'buch', '3'), ('autos', 'auto', '3');
