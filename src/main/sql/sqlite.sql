-- The web app's database, as the back end uses it (SQLite)
CREATE TABLE IF NOT EXISTS ordinateur (
   id_ordinateur INTEGER PRIMARY KEY,
   nom TEXT NOT NULL,
   description TEXT,
   groupe_ordinateur_id_groupe_ordinateur INTEGER,
   statut INTEGER,
   mac_address TEXT,
   id_ordinateur_type INTEGER
);

CREATE TABLE IF NOT EXISTS groupe_ordinateur (
   id_groupe_ordinateur INTEGER PRIMARY KEY,
   planning_id_planning INTEGER
);

-- jour: 0 Sunday ... 6 Saturday, NULL for every day
CREATE TABLE IF NOT EXISTS planning_taches (
   id_planning_taches INTEGER PRIMARY KEY,
   planning_id_planning INTEGER,
   nom TEXT,
   jour INTEGER,
   heure_debut TEXT,
   heure_fin TEXT,
   action INTEGER
);

-- temps: minutes of use on that date
CREATE TABLE IF NOT EXISTS reporting (
   id INTEGER PRIMARY KEY,
   id_ordinateur INTEGER,
   is_audit INTEGER,
   date TEXT,
   last_received TEXT DEFAULT CURRENT_TIMESTAMP,
   temps INTEGER
);
