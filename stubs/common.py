"""Shared helpers of the stub servers: the data file and a JSON-answering request handler."""
import json, os
from http.server import BaseHTTPRequestHandler

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json")))


class JsonHandler(BaseHTTPRequestHandler):
    def send_json(self, body, status=200):
        raw = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    def read_json(self):
        try:
            return json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")
        except ValueError:
            return {}
