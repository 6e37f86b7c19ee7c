#!/usr/bin/env bash
# Stand-in for the application's back end: serves the images of stubs/uploads/ at
# http://localhost:5000/uploads/NAME, where Main fetches them.
cd "$(dirname "$0")" && exec python3 -m http.server 5000 --bind 127.0.0.1
