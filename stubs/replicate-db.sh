#!/usr/bin/env bash
# Stand-in for the replication script that MysqlDBCopyTask runs through sudo (the real one is
# not to be had): copies database -d from the MariaDB server at -h (host or host:port, account
# -u/-p) into the local MariaDB server, reached as the user that runs it (root under sudo), and
# appends its log to -l/-f.
set -e -o pipefail
while getopts "l:f:u:p:h:d:" opt; do
  case $opt in
    l) logdir=$OPTARG;; f) logfile=$OPTARG;; u) user=$OPTARG;; p) pass=$OPTARG;;
    h) host=$OPTARG;; d) db=$OPTARG;; *) exit 2;;
  esac
done
for v in logdir logfile user pass host db; do
  [ -n "${!v}" ] || { echo "missing setting $v" >&2; exit 2; }
done
port=3306
case $host in *:*) port=${host##*:}; host=${host%:*};; esac
mkdir -p "$logdir"
dump=$(mktemp)
trap 'rm -f "$dump"' EXIT
{
  echo "$(date '+%F %T') copy database $db from $host:$port"
  mysqldump -h "$host" -P "$port" -u "$user" -p"$pass" --single-transaction --routines "$db" > "$dump"
  mysql -e "CREATE DATABASE IF NOT EXISTS \`$db\`"
  mysql "$db" < "$dump"
  echo "$(date '+%F %T') done: $(mysql -N -e "SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = '$db'") table(s)"
} 2>&1 | tee -a "$logdir/$logfile"
