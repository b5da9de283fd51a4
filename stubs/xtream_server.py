#!/usr/bin/env python3
"""Stand-in for an Xtream-style IPTV provider (the playlists the app plays), for local runs and tests.

Serves the catalog in stubs/xtream_data.json on 127.0.0.1:8090 (XTREAM_PORT to change):
  /player_api.php?username&password[&action=...]  user_info / categories / streams / info / short EPG
  /get.php?username&password                       the same catalog as an M3U playlist
  /images/<name>.png                               a small placeholder image
  /live|movie|series/<user>/<pass>/<id>.<ext>      a short media file (one second of silent WAV)
  /played                                          the stream paths requested so far (JSON), for tests
Python 3 standard library only: python3 stubs/xtream_server.py
"""
import base64, io, json, os, struct, sys, time, wave, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "xtream_data.json"), encoding="utf-8"))
PLAYED = []


def account(q):
    user, pw = q.get("username", [""])[0], q.get("password", [""])[0]
    return next((a for a in DATA["accounts"] if a["username"] == user and a["password"] == pw), None)


def png(rgb=(0x55, 0x77, 0x99), w=16, h=16):
    raw = b"".join(b"\x00" + bytes(rgb) * w for _ in range(h))
    def chunk(t, d): return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xFFFFFFFF)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def media():
    buf = io.BytesIO()
    with wave.open(buf, "wb") as w:
        w.setnchannels(1); w.setsampwidth(2); w.setframerate(8000)
        w.writeframes(b"\x00\x00" * 8000)
    return buf.getvalue()


def user_info(acc):
    exp = int(time.time()) + acc["days_left"] * 86400
    return {"username": acc["username"], "password": acc["password"], "auth": 1, "status": acc["status"],
            "exp_date": str(exp), "active_cons": "0", "max_connections": "1"}


def b64(s):
    return base64.b64encode(s.encode("utf-8")).decode("ascii")


def by_category(rows, q):
    cid = q.get("category_id", [None])[0]
    return [r for r in rows if cid is None or r["category_id"] == cid]


def api(q, base):
    acc = account(q)
    if acc is None:
        return {"user_info": {"auth": 0}}
    action = q.get("action", [""])[0]
    img = lambda name: base + "/images/" + name + ".png"
    if action == "":
        return {"user_info": user_info(acc), "server_info": {"url": base, "timestamp_now": int(time.time())}}
    if action == "get_live_categories":
        return DATA["live_categories"]
    if action == "get_vod_categories":
        return DATA["vod_categories"]
    if action == "get_series_categories":
        return DATA["series_categories"]
    if action == "get_live_streams":
        return [{"num": s["num"], "name": s["name"], "stream_type": "live", "stream_id": s["stream_id"],
                 "stream_icon": img("live_%d" % s["stream_id"]), "category_id": s["category_id"]}
                for s in by_category(DATA["live_streams"], q)]
    if action == "get_vod_streams":
        return [{"name": m["name"], "stream_type": "movie", "stream_id": m["stream_id"],
                 "stream_icon": "" if m.get("no_icon") else img("movie_%d" % m["stream_id"]),
                 "rating": m["rating"], "added": str(m["added"]), "category_id": m["category_id"],
                 "container_extension": m["container_extension"]}
                for m in by_category(DATA["vod_streams"], q)]
    if action == "get_series":
        return [{"series_id": s["series_id"], "name": s["name"], "cover": img("series_%d" % s["series_id"]),
                 "category_id": s["category_id"], "last_modified": str(s["last_modified"]), "rating": s["rating"]}
                for s in by_category(DATA["series"], q)]
    if action == "get_vod_info":
        m = next((m for m in DATA["vod_streams"] if str(m["stream_id"]) == q.get("vod_id", [""])[0]), None)
        if m is None:
            return {"info": [], "movie_data": []}
        info = {k: m[k] for k in ("name", "plot", "genre", "releasedate", "rating", "duration_secs", "cast", "director")}
        info.update(movie_image="" if m.get("no_icon") else img("movie_%d" % m["stream_id"]),
                    backdrop_path=[img("backdrop_%d" % m["stream_id"])])
        return {"info": info, "movie_data": {"stream_id": m["stream_id"], "name": m["name"], "added": str(m["added"]),
                                             "container_extension": m["container_extension"]}}
    if action == "get_series_info":
        s = next((s for s in DATA["series"] if str(s["series_id"]) == q.get("series_id", [""])[0]), None)
        if s is None:
            return {"info": {}, "episodes": []}
        info = {k: s[k] for k in ("name", "plot", "genre", "releaseDate", "rating", "cast", "director")}
        info.update(cover=img("series_%d" % s["series_id"]), backdrop_path=[img("backdrop_s%d" % s["series_id"])],
                    last_modified=str(s["last_modified"]))
        episodes = {season: [{"id": "%d%s%02d" % (s["series_id"], season, n + 1), "episode_num": n + 1, "title": t,
                              "container_extension": "mp4", "season": int(season),
                              "info": {"movie_image": img("ep_%d_%s_%d" % (s["series_id"], season, n + 1))}}
                             for n, t in enumerate(titles)] for season, titles in s["seasons"].items()}
        return {"seasons": [{"season_number": int(k)} for k in s["seasons"]], "info": info, "episodes": episodes}
    if action == "get_short_epg":
        ch = next((c for c in DATA["live_streams"] if str(c["stream_id"]) == q.get("stream_id", [""])[0]), None)
        limit = int(q.get("limit", ["4"])[0] or 4)
        start = int(time.time()) // 3600 * 3600   # the current hour's programme first
        listings = []
        for n, (title, desc) in enumerate((ch or {"epg": []})["epg"][:limit]):
            b, e = start + n * 3600, start + (n + 1) * 3600
            listings.append({"id": str(n + 1), "epg_id": str(ch["stream_id"]), "title": b64(title), "description": b64(desc),
                             "start_timestamp": str(b), "stop_timestamp": str(e)})
        return {"epg_listings": listings}
    return []


def m3u(q, base):
    acc = account(q)
    u, p = acc["username"], acc["password"]
    lines = ["#EXTM3U"]
    for c in DATA["live_streams"]:
        group = next(x["category_name"] for x in DATA["live_categories"] if x["category_id"] == c["category_id"])
        lines += ['#EXTINF:-1 tvg-id="%d" tvg-name="%s" tvg-logo="%s/images/live_%d.png" group-title="%s",%s'
                  % (c["stream_id"], c["name"], base, c["stream_id"], group, c["name"]),
                  "%s/live/%s/%s/%d.ts" % (base, u, p, c["stream_id"])]
    for m in DATA["vod_streams"]:
        group = next(x["category_name"] for x in DATA["vod_categories"] if x["category_id"] == m["category_id"])
        logo = "" if m.get("no_icon") else "%s/images/movie_%d.png" % (base, m["stream_id"])
        lines += ['#EXTINF:-1 tvg-logo="%s" group-title="%s",%s' % (logo, group, m["name"]),
                  "%s/movie/%s/%s/%d.%s" % (base, u, p, m["stream_id"], m["container_extension"])]
    for s in DATA["series"]:
        group = next(x["category_name"] for x in DATA["series_categories"] if x["category_id"] == s["category_id"])
        for season, titles in s["seasons"].items():
            for n, _ in enumerate(titles):
                lines += ['#EXTINF:-1 tvg-logo="%s/images/series_%d.png" group-title="%s",%s S%02dE%02d'
                          % (base, s["series_id"], group, s["name"], int(season), n + 1),
                          "%s/series/%s/%s/%d%s%02d.mp4" % (base, u, p, s["series_id"], season, n + 1)]
    return "\n".join(lines) + "\n"


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body, ctype):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def do_HEAD(self):
        self.do_GET()

    def do_GET(self):
        url = urlparse(self.path)
        q = parse_qs(url.query)
        base = "http://" + (self.headers.get("Host") or "127.0.0.1:%d" % self.server.server_port)
        parts = url.path.strip("/").split("/")
        if url.path == "/player_api.php":
            return self.send(200, json.dumps(api(q, base), ensure_ascii=False).encode("utf-8"), "application/json")
        if url.path == "/get.php":
            if account(q) is None:
                return self.send(401, b"", "text/plain")
            return self.send(200, m3u(q, base).encode("utf-8"), "audio/x-mpegurl")
        if url.path == "/played":
            return self.send(200, json.dumps(PLAYED).encode("utf-8"), "application/json")
        if parts[0] == "images" and len(parts) == 2:
            return self.send(200, png(), "image/png")
        if parts[0] in ("live", "movie", "series") and len(parts) == 4:
            if account({"username": [parts[1]], "password": [parts[2]]}) is None:
                return self.send(403, b"", "text/plain")
            PLAYED.append(url.path)
            return self.send(200, media(), "audio/wav")
        self.send(404, b"", "text/plain")


if __name__ == "__main__":
    port = int(os.environ.get("XTREAM_PORT", "8090"))
    print("xtream stand-in on http://127.0.0.1:%d" % port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
