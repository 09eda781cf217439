#!/bin/sh
# Stand-in for the bundled engine: each entry of the stvlite asset is this script. It starts
# Debian's GNU Go (package gnugo) as a GTP engine; any arguments are passed on.
exec /usr/games/gnugo --mode gtp "$@"
