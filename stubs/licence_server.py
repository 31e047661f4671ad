# Stand-in for the app's purchase (licence) server at Config.host, which can't be reached here: an HTTP server
# on 127.0.0.1 that refuses every key, {"status":"false","msg":...}. Not part of the app. Usage: licence_server.py PORT
import json, sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlparse


class Refusal(BaseHTTPRequestHandler):
    def do_GET(self):
        key = parse_qs(urlparse(self.path).query).get("key", [""])[0]
        body = json.dumps({"status": "false", "msg": "The purchase key '%s' is not valid." % key}).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.end_headers()
        self.wfile.write(body)


HTTPServer(("127.0.0.1", int(sys.argv[1])), Refusal).serve_forever()
