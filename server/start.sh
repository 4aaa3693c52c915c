#!/usr/bin/env bash
# Starts PostgreSQL and the Parse server on this machine; returns once /parse/health answers.
cd "$(dirname "$0")"
pg_ctlcluster $(pg_lsclusters -h | awk '{print $1, $2; exit}') start 2>/dev/null
su postgres -c "psql -qc \"CREATE ROLE barberia LOGIN PASSWORD 'barberia'\"" 2>/dev/null
su postgres -c "createdb -O barberia barberia" 2>/dev/null
mkdir -p logs
nohup node node_modules/.bin/parse-server config.json > logs/server.out 2>&1 &
for i in $(seq 60); do
    curl -sf http://localhost:1337/parse/health && exit 0
    sleep 1
done
cat logs/server.out
exit 1
