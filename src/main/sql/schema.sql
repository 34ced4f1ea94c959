-- Tables read and written by ExportGeonames and MakeTheStats.
-- Load with: psql -U postgres -d geonmaesupdate -f src/main/sql/schema.sql
-- (the databases geonmaesupdate and GAUL must exist).
CREATE TABLE all_names (gid bigint, name text, lat double precision, lon double precision, lang text, cls integer);
CREATE TABLE adjectives (gid bigint, name text, lang text, comment text);
CREATE TABLE geostats (ngram text, before boolean, guid text);

\connect GAUL
CREATE TABLE exceptions (oid serial PRIMARY KEY, name text, lang text, comment text);
