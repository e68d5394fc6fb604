#!/bin/sh
# Stand-in for the conference's events server: serves stubs/feed (the events feed events.xml and
# the speakers' pictures under images/) over HTTP on 127.0.0.1:8014, where url_y4it_event points.
exec python3 -m http.server 8014 --bind 127.0.0.1 --directory "$(dirname "$0")/feed"
