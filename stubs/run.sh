#!/bin/sh
# Starts the stand-in services (when built) and the stand-in game with the mod. Builds nothing: run
# `mvn -B verify` first.
#   stubs/run.sh [--level] [--username NAME] [--gameDir DIR] [-- SERVICES OPTIONS]
# Game directory: ./run at the repository root unless --gameDir is given. WAV=/path/out.wav makes
# OpenAL Soft write the game's sound to that file. Without a DISPLAY the game runs under Xvfb.
# In the stand-in: Enter on the title screen enters the level; there R rain, U underwater, T chat,
# Esc back to the title screen, WASD and the arrow keys move.
set -e
root=$(cd "$(dirname "$0")/.." && pwd)
stubs=$root/stubs
game=""
svc=""
gamedir=$root/run
while [ $# -gt 0 ]; do
  case $1 in
    --) shift; svc="$*"; break ;;
    --gameDir) gamedir=$(mkdir -p "$2" && cd "$2" && pwd); shift 2 ;;
    *) game="$game $1"; shift ;;
  esac
done
jar=$(ls "$stubs"/target/dangomusic-stubs-*.jar)
cp="$jar:$(cat "$stubs/target/classpath.txt")"
mod=$(ls "$root"/mod/target/dangomusic-*.jar 2>/dev/null | head -n 1 || true)
[ -n "$mod" ] && cp="$cp:$mod:$(cat "$root/mod/target/classpath.txt")"
set -- -Dorg.apache.logging.log4j.level=INFO
[ -f "$stubs/hosts" ] && set -- "$@" -Djdk.net.hosts.file="$stubs/hosts"
[ -f "$stubs/target/trust.p12" ] && set -- "$@" -Djavax.net.ssl.trustStore="$stubs/target/trust.p12" -Djavax.net.ssl.trustStorePassword=dangostub
mkdir -p "$gamedir/config/dangomusic"
# Listen Together goes to the stand-in relay unless the client directory already names one.
fb=$gamedir/config/dangomusic/firebase.properties
[ -f "$fb" ] || printf 'apiKey=local\ndatabaseUrl=http://127.0.0.1:9000/db\nrelayUrl=http://127.0.0.1:9000\n' > "$fb"
if [ -n "$WAV" ]; then
  printf 'drivers = wave\n[wave]\nfile = %s\n' "$WAV" > "$gamedir/alsoft.conf"
  export ALSOFT_CONF="$gamedir/alsoft.conf"
fi
if unzip -l "$jar" stubs/services/Services.class > /dev/null 2>&1; then
  (cd "$root" && exec java "$@" -Dstubs.dir="$stubs" -cp "$cp" stubs.services.Services $svc) &
  services=$!
  trap 'kill $services 2> /dev/null' EXIT
fi
x=""
[ -z "$DISPLAY" ] && x="xvfb-run -a -s '-screen 0 1280x800x24'"
cd "$gamedir"
eval "$x" java '"$@"' -cp '"$cp"' net.minecraft.client.main.Main --gameDir '"$gamedir"' "$game"
