#!/bin/sh
# Stand-in for the RecsAgent service's integrate.bat and the Windows service manager and registry
# behind it. Keeps the service state code, the autorun entry and other programs' Run key lines in
# files under $INTEGRATE_STUB_DIR and prints them shaped like `sc query RecsAgent` and `reg query`
# of the Run key.
dir="${INTEGRATE_STUB_DIR:-${TMPDIR:-/tmp}/integrate-stub}"
run_key='HKEY_CURRENT_USER\Software\Microsoft\Windows\CurrentVersion\Run'
mkdir -p "$dir" || exit 1

case "$1" in
    service_get)
        code=$(cat "$dir/state" 2>/dev/null || echo 1)
        case "$code" in
            1) name=STOPPED ;;
            2) name=START_PENDING ;;
            3) name=STOP_PENDING ;;
            4) name=RUNNING ;;
        esac
        printf '\nSERVICE_NAME: RecsAgent\n'
        printf '        %-19s: %s  %s\n' TYPE 10 WIN32_OWN_PROCESS STATE "$code" "$name"
        ;;
    service_start) echo 4 > "$dir/state" ;;
    service_stop) echo 1 > "$dir/state" ;;
    autorun_get)
        printf '\n%s\n' "$run_key"
        cat "$dir/others" 2>/dev/null
        if [ -f "$dir/autorun" ]; then
            printf '    RecsAgentTray    REG_SZ    %s\n' "$(cat "$dir/autorun")"
        fi
        printf '\n'
        ;;
    autorun_set) echo "java -jar $PWD/target/tray-1.0-SNAPSHOT.jar" > "$dir/autorun" ;;
    autorun_delete) rm -f "$dir/autorun" ;;
    *) echo "Unknown verb: $1" >&2; exit 1 ;;
esac
