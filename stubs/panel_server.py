#!/usr/bin/env python3
"""Stand-in for the device panel: the maker's licence/activation server, which decides whether a
device may run. It can't be had here, so this stand-in refuses every device (HTTP 403), which the
app shows as an invalid key. It never accepts.
Python 3 standard library only: python3 stubs/panel_server.py (127.0.0.1:8091, PANEL_PORT to change)
"""
import json, os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        body = json.dumps({"status": "invalid_key"}).encode("utf-8")
        self.send_response(403)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    do_POST = do_GET


if __name__ == "__main__":
    port = int(os.environ.get("PANEL_PORT", "8091"))
    print("panel stand-in (always refuses) on http://127.0.0.1:%d" % port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
