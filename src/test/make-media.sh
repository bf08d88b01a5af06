#!/usr/bin/env bash
# Regenerates the small test media under src/test/resources/media (needs: apt-get install ffmpeg).
set -euo pipefail
cd "$(dirname "$0")"
OUT=resources/media
rm -rf "$OUT" && mkdir -p "$OUT/hls"
TMP=$(mktemp -d); trap 'rm -rf "$TMP"' EXIT
FF="ffmpeg -hide_banner -loglevel error -y"
SRC="-f lavfi -i testsrc=size=160x120:rate=25 -f lavfi -i sine=frequency=440:sample_rate=44100"
ENC="-c:v libx264 -profile:v baseline -pix_fmt yuv420p -g 25 -c:a aac -b:a 48k -ac 2"
# The live clip outlasts the live preview's 2.5 s retry check.
$FF $SRC -t 6 $ENC -f mpegts "$OUT/clip.ts"
$FF $SRC -t 2 $ENC -f hls -hls_time 1 -hls_playlist_type vod -hls_segment_filename "$OUT/hls/seg%d.ts" "$OUT/hls/index.m3u8"
$FF $SRC -t 2 $ENC -movflags +faststart "$TMP/clip.mp4"
printf '1\n00:00:00,000 --> 00:00:01,500\nDobar dan\n\n' > "$TMP/hr.srt"
printf '1\n00:00:00,000 --> 00:00:01,500\nGood day\n\n' > "$TMP/en.srt"
$FF -i "$TMP/clip.mp4" -i "$TMP/hr.srt" -i "$TMP/en.srt" -map 0 -map 1 -map 2 -c:v copy -c:a copy -c:s srt \
  -metadata:s:s:0 language=hrv -metadata:s:s:0 title=Hrvatski \
  -metadata:s:s:1 language=eng -metadata:s:s:1 title=English "$OUT/subs.mkv"
