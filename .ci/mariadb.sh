#!/usr/bin/env bash
# A throw-away MariaDB for the tests that need one (012_jdbc): own data folder under a temp dir, 127.0.0.1 on a free
# port, socket in that folder, database and user ralsania_test.
#   source .ci/mariadb.sh; mariadb_start; trap mariadb_stop EXIT   exports RALSANIA_MARIADB_URL/_USER/_PASSWORD
#   .ci/mariadb.sh CMD [ARGS...]                                  runs CMD with those set, then stops the server
# mariadb-server is installed from Debian's packages when mariadbd is missing.

mariadb_start() {
	export PATH="$PATH:/usr/sbin"
	if ! command -v mariadbd >/dev/null; then
		local sudo=; [ "$(id -u)" = 0 ] || sudo=sudo
		$sudo apt-get update -qq && DEBIAN_FRONTEND=noninteractive $sudo apt-get install -y -qq mariadb-server >/dev/null
	fi
	MARIADB_DIR=$(mktemp -d "${TMPDIR:-/tmp}/ralsania-mariadb.XXXXXX")
	local port user=(--user="$(id -un)") i
	port=$(python3 -c 'import socket; s=socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])' 2>/dev/null \
		|| echo $((20000 + RANDOM % 20000)))
	mariadb-install-db --no-defaults "${user[@]}" --datadir="$MARIADB_DIR/data" --auth-root-authentication-method=normal \
		--skip-test-db >"$MARIADB_DIR/install.log" 2>&1 || { cat "$MARIADB_DIR/install.log" >&2; return 1; }
	mariadbd --no-defaults "${user[@]}" --datadir="$MARIADB_DIR/data" --bind-address=127.0.0.1 --port="$port" \
		--socket="$MARIADB_DIR/mysqld.sock" --pid-file="$MARIADB_DIR/mysqld.pid" --log-error="$MARIADB_DIR/error.log" \
		--skip-name-resolve --innodb-buffer-pool-size=32M >/dev/null 2>&1 &
	MARIADB_PID=$!
	for i in $(seq 1 60); do
		mariadb-admin --no-defaults --socket="$MARIADB_DIR/mysqld.sock" -uroot ping >/dev/null 2>&1 && break
		kill -0 "$MARIADB_PID" 2>/dev/null || { cat "$MARIADB_DIR/error.log" >&2; return 1; }
		sleep 0.5
	done
	mariadb --no-defaults --socket="$MARIADB_DIR/mysqld.sock" -uroot -e "CREATE DATABASE ralsania_test;
		CREATE USER 'ralsania_test'@'127.0.0.1' IDENTIFIED BY 'ralsania_test';
		GRANT ALL ON ralsania_test.* TO 'ralsania_test'@'127.0.0.1';" || return 1
	export RALSANIA_MARIADB_URL="jdbc:mariadb://127.0.0.1:$port/ralsania_test" RALSANIA_MARIADB_USER=ralsania_test \
		RALSANIA_MARIADB_PASSWORD=ralsania_test MARIADB_DIR MARIADB_PID
	echo "mariadb: $(mariadbd --version | head -1) on 127.0.0.1:$port, data in $MARIADB_DIR" >&2
}

mariadb_stop() {
	[ -n "${MARIADB_PID:-}" ] || return 0
	kill "$MARIADB_PID" 2>/dev/null || true
	wait "$MARIADB_PID" 2>/dev/null || true
	rm -rf "$MARIADB_DIR"
	unset MARIADB_PID RALSANIA_MARIADB_URL RALSANIA_MARIADB_USER RALSANIA_MARIADB_PASSWORD
}

if [ "${BASH_SOURCE[0]}" = "$0" ]; then
	set -euo pipefail
	trap mariadb_stop EXIT
	mariadb_start
	"$@"
fi
