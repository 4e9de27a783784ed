-- The web app's database, as the back end uses it (MySQL / MariaDB)
CREATE DATABASE IF NOT EXISTS eip_webapp;
USE eip_webapp;

CREATE TABLE IF NOT EXISTS ordinateur (
   id_ordinateur INT AUTO_INCREMENT PRIMARY KEY,
   nom VARCHAR(255) NOT NULL,
   description VARCHAR(255),
   groupe_ordinateur_id_groupe_ordinateur INT,
   statut INT,
   mac_address VARCHAR(17),
   id_ordinateur_type INT
);

CREATE TABLE IF NOT EXISTS groupe_ordinateur (
   id_groupe_ordinateur INT AUTO_INCREMENT PRIMARY KEY,
   planning_id_planning INT
);

-- jour: 0 Sunday ... 6 Saturday, NULL for every day
CREATE TABLE IF NOT EXISTS planning_taches (
   id_planning_taches INT AUTO_INCREMENT PRIMARY KEY,
   planning_id_planning INT,
   nom VARCHAR(255),
   jour INT,
   heure_debut TIME,
   heure_fin TIME,
   action INT
);

-- temps: minutes of use on that date
CREATE TABLE IF NOT EXISTS reporting (
   id INT AUTO_INCREMENT PRIMARY KEY,
   id_ordinateur INT,
   is_audit INT,
   date DATE,
   last_received TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
   temps INT
);
