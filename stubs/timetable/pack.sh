# Packs the sample timetable for the storage stand-in: transit.dat from transit.sql + sample.sql, zipped, with the update JSON, under OUTDIR/adl/3.
# usage: bash stubs/timetable/pack.sh OUTDIR
set -euo pipefail

out="${1:?usage: pack.sh OUTDIR}"
here="$(cd "$(dirname "$0")" && pwd)"
root="$(cd "$here/../.." && pwd)"
dir="$out/adl/3"
work="$(mktemp -d)"
trap 'rm -rf "$work"' EXIT

cat "$root/src/main/cpp/transit.sql" "$here/sample.sql" | sqlite3 -bail "$work/transit.dat"

stamp="$(date -u +%Y%m%d%H%M)"
zipname="transit_$stamp.zip"
(cd "$work" && zip -q -X "$zipname" transit.dat)

mkdir -p "$dir"
rm -f "$dir"/transit_*.zip
mv "$work/$zipname" "$dir/$zipname"
size="$(stat -c %s "$dir/$zipname")"
expiry="$(date -u -d '+1 year' +%Y-%m-%d)"
printf '{"file":"%s","size":%s,"expiry":"%s","time":"%s"}\n' "$zipname" "$size" "$expiry" "$stamp" > "$dir/update"
