#!/usr/bin/env bash
# Starts a player screen under Robolectric as Android starts a launcher activity, with the stub
# audio server up: bash start.sh [Audioplayer_1582686034_43b4a6c728 | Audioplayer_1582687347_64f6556a66 | Audioplayer_1582688901_f5a8387085]
set -euo pipefail
cd "$(dirname "$0")"
java stubs/AudioServer.java 8000 & server=$!
trap 'kill $server' EXIT
mvn -q -B test -Dtest=StartScreen -Dscreen="${1:-Audioplayer_1582686034_43b4a6c728}"
