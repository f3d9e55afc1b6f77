# Stand-in for the site's WordPress refresh-token endpoint, which can't be had here.
# Usage: python3 stubs/refresh_token_server.py PORT DEVICES  (DEVICES: JSON file, see README)
import json
import sys
import time
from http.server import BaseHTTPRequestHandler, HTTPServer

PATH = "/wp-json/app-notificaciones/v1/refresh-token"
FIELDS = ("installation_id", "device_credential", "fcm_token")
LIMIT, WINDOW = 5, 60
devices = {}
recent = {}


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        self.answer(404, {"success": False, "error": "not_found"})

    def do_POST(self):
        if self.path != PATH:
            return self.do_GET()
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        except ValueError:
            body = None
        if not isinstance(body, dict) or not all(body.get(field) for field in FIELDS):
            return self.answer(400, {"success": False, "error": "invalid_request"})
        installation_id = body["installation_id"]
        now = time.monotonic()
        times = [t for t in recent.get(installation_id, []) if now - t < WINDOW] + [now]
        recent[installation_id] = times
        if len(times) > LIMIT:
            return self.answer(429, {"success": False, "error": "rate_limited"})
        device = devices.get(installation_id)
        if not device or device.get("credential") != body["device_credential"] or not device.get("active"):
            return self.answer(403, {"success": False, "error": "forbidden"})
        device["fcm_token"] = body["fcm_token"]
        print(f"installation {installation_id}: new token {body['fcm_token']}", flush=True)
        self.answer(200, {"success": True})


if __name__ == "__main__":
    with open(sys.argv[2]) as file:
        devices = json.load(file)
    HTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
