#!/usr/bin/env bash
# Starts a private PostgreSQL cluster and parse-server on 127.0.0.1, loads data.txt (a class
# name and a JSON row a line), runs the command it is given, then stops both. Run it as root.
set -eu
here=$(cd "$(dirname "$0")" && pwd)
pg=$(ls -d /usr/lib/postgresql/*/bin | tail -n 1)
db=$(mktemp -d)
chown postgres "$db"
app=YOUR_PARSE_APPLICATION_ID
master=ikr-local-master-key
url=http://127.0.0.1:1337/parse
runuser -u postgres -- "$pg/initdb" -D "$db" -A trust >/dev/null
runuser -u postgres -- "$pg/pg_ctl" -D "$db" -l "$db/pg.log" -w \
	-o "-p 54329 -k $db -c listen_addresses=127.0.0.1" start >/dev/null
PARSE_SERVER_LOGS_FOLDER="$db/logs" "$here/node_modules/.bin/parse-server" --appId $app \
	--clientKey YOUR_PARSE_CLIENT_KEY --masterKey $master --mountPath /parse \
	--databaseURI postgres://postgres@127.0.0.1:54329/postgres --host 127.0.0.1 --port 1337 \
	>"$db/parse.log" 2>&1 &
parse=$!
stop() {
	kill $parse 2>/dev/null || true
	runuser -u postgres -- "$pg/pg_ctl" -D "$db" -m fast stop >/dev/null
	rm -rf "$db"
}
trap stop EXIT
for i in $(seq 60); do
	curl -sf $url/health >/dev/null && break
	kill -0 $parse && sleep 1
done
while read -r class row; do
	curl -sf -X POST -H "X-Parse-Application-Id: $app" -H "X-Parse-Master-Key: $master" \
		-H "Content-Type: application/json" -d "$row" $url/classes/$class >/dev/null || { cat "$db/parse.log"; exit 1; }
done <"$here/data.txt"
"$@"
