#!/bin/sh
# Builds stubs/assets/stvlite, the stand-in for the bundled engine asset: an xz-compressed tar
# (what FileUtils.extractFileFromAssets reads) whose entries stvlite_arm_ndk, stvlite_arm_old,
# stvlite_x86_ndk and stvlite_x86_old are each a copy of engine.sh, which starts
# "/usr/games/gnugo --mode gtp". The first-start install (EngineInstallTask) extracts one entry
# and probes and stores it as the engine.
set -e
here=$(cd "$(dirname "$0")" && pwd)
tmp=$(mktemp -d)
for e in stvlite_arm_ndk stvlite_arm_old stvlite_x86_ndk stvlite_x86_old; do
  cp "$here/engine.sh" "$tmp/$e"
  chmod 755 "$tmp/$e"
done
mkdir -p "$here/../../assets"
tar --owner=0 --group=0 --mtime=@0 --format=ustar -C "$tmp" -cf - \
  stvlite_arm_ndk stvlite_arm_old stvlite_x86_ndk stvlite_x86_old | xz --lzma2=preset=6,dict=64KiB > "$here/../../assets/stvlite"
rm -rf "$tmp"
