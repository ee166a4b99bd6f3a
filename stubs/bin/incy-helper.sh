#!/usr/bin/env bash
# Stand-in for the privileged helper incy-helper.sh (test/dev use only).
# It starts and stops xray and checks that it runs; it changes NO routes, NO DNS,
# creates no tun device and needs no root.
#   Log:           every command line is appended to ${INCY_HELPER_LOG:-${TMPDIR:-/tmp}/incy-helper.log}
#   State pointer: start-xray-tun writes the state file's path to
#                  ${INCY_HELPER_STATE_PTR:-${TMPDIR:-/tmp}/incy-helper.state}, so that
#                  setup-routes-dns (which gets no state file) can find the running xray.
#   State file:    line 1 = xray pid, line 2 = tun name.
# Commands: version | start-xray-tun | stop-xray-tun | setup-routes-dns | route-setup | dns-set.
set -u

LOG="${INCY_HELPER_LOG:-${TMPDIR:-/tmp}/incy-helper.log}"
PTR="${INCY_HELPER_STATE_PTR:-${TMPDIR:-/tmp}/incy-helper.state}"

{ printf '%s' "$(date '+%F %T') incy-helper"; printf ' %q' "$@"; echo; } >>"$LOG" 2>/dev/null

die() { echo "$1" >&2; exit "${2:-1}"; }
need() { [ "$1" -ge "$2" ] || die "usage: incy-helper.sh $3" 2; }

# True if the process runs; an unreaped zombie (seen in /proc) counts as dead.
alive() {
    kill -0 "$1" 2>/dev/null || return 1
    [ -r "/proc/$1/stat" ] || return 0
    [ "$(sed 's/.*) //' "/proc/$1/stat" | cut -c1)" != Z ]
}

# Prints the pid from a state file if that process is alive; fails otherwise.
alive_pid() {
    local pid
    [ -f "$1" ] || return 1
    pid=$(sed -n 1p "$1")
    [[ "$pid" =~ ^[0-9]+$ ]] && alive "$pid" && echo "$pid"
}

cmd="${1:-}"
[ $# -gt 0 ] && shift
case "$cmd" in
version)
    echo "incy-helper 2.1"
    ;;
start-xray-tun)
    need $# 5 "start-xray-tun <xray-binary> <config.json> <state-file> <log-file> <geo-dir> [tun-name]"
    xray=$1 cfg=$2 state=$3 xlog=$4 geo=$5 tun=${6:-tun0}
    [ -x "$xray" ] || die "xray binary not executable: $xray"
    mkdir -p "$(dirname "$state")" "$(dirname "$xlog")" || die "cannot create state/log directory"
    XRAY_LOCATION_ASSET="$geo" "$xray" run -c "$cfg" </dev/null >>"$xlog" 2>&1 &
    pid=$!
    printf '%s\n%s\n' "$pid" "$tun" >"$state" || { kill "$pid" 2>/dev/null; die "cannot write state file: $state"; }
    printf '%s\n' "$state" >"$PTR" 2>/dev/null
    for _ in 1 2 3 4 5 6 7 8 9 10; do
        sleep 0.1
        if ! alive "$pid"; then
            wait "$pid"; rc=$?
            rm -f "$state"
            die "xray exited (code $rc) right after start. log tail: $(tail -n 20 "$xlog" 2>/dev/null)"
        fi
    done
    echo "$tun"
    ;;
stop-xray-tun)
    need $# 1 "stop-xray-tun <state-file>"
    state=$1
    if pid=$(alive_pid "$state"); then
        kill -TERM "$pid" 2>/dev/null
        for _ in $(seq 50); do alive "$pid" || break; sleep 0.1; done
        alive "$pid" && kill -KILL "$pid" 2>/dev/null
    fi
    rm -f "$state"
    [ "$(cat "$PTR" 2>/dev/null)" = "$state" ] && rm -f "$PTR"
    exit 0
    ;;
setup-routes-dns)
    need $# 3 "setup-routes-dns <tun> <port> <metric> [dns-ip]"
    state=$(cat "$PTR" 2>/dev/null)
    [ -n "$state" ] && alive_pid "$state" >/dev/null || die "tun $1 is not up"
    ;;
route-setup)
    need $# 3 "route-setup <bypass> <gateway> <tun> [extra...]"
    ;;
dns-set)
    need $# 1 "dns-set <ip>"
    ;;
*)
    die "unknown command" 2
    ;;
esac
exit 0
