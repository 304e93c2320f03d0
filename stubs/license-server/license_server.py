#!/usr/bin/env python3
"""Stand-in for the licence and update server that Pline reaches through pline.license_url and
pline.license.ray2_url. It issues no licences and publishes no releases: every request it
understands is answered with a refusal in the JSON shape AppControllers parses, with HTTP 403.

  legacy API (pline.license.version=1, the default), read as ResponseLicense {hasError, message, token}
    GET  /api/send-code?mobile=            GET /api/mobile-verify?mobile=&code=&serial=
    GET  /api/register?serial=&attributes[key]=value...
  ray2 API (pline.license.version=2), read as {hasError, messages[], message, result}
    GET  /api/license-api/send-code?mobile=&app_type=cti
    POST /api/license-api/mobile-verify    POST /api/license-api/register   (JSON bodies)
  updates
    GET  /cti/get-info?version=            GET /cti/get-cti?name=

A request missing what the service always sends gets HTTP 400, an unknown path 404.
Start: python3 stubs/license-server/license_server.py [port]   (port 8090 unless given)
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

NO_LICENCES = "this licence server issues no licences"


class Refusal(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


def need(fields, *names):
    """Returns the named fields, refusing the request with 400 when one is missing or blank."""
    values = []
    for name in names:
        value = fields.get(name)
        if isinstance(value, list):
            value = value[0] if value else None
        if value is None or not str(value).strip():
            raise Refusal(400, name + " is required")
        values.append(str(value).strip())
    return values


def legacy(path, query):
    if path == "/api/send-code":
        (mobile,) = need(query, "mobile")
        return "No verification code was sent to " + mobile + ": " + NO_LICENCES
    if path == "/api/mobile-verify":
        mobile, _code, serial = need(query, "mobile", "code", "serial")
        return "The code for " + mobile + " (serial " + serial + ") was not accepted: " + NO_LICENCES
    if path == "/api/register":
        (serial,) = need(query, "serial")
        return "Registration of serial " + serial + " was refused: " + NO_LICENCES
    if path == "/cti/get-info":
        (version,) = need(query, "version")
        return "No release newer than version " + version + ": this server publishes no releases"
    if path == "/cti/get-cti":
        (name,) = need(query, "name")
        return "Release " + name + " is not available: this server publishes no releases"
    return None


def ray2(endpoint, fields):
    if endpoint == "send-code":
        (mobile,) = need(fields, "mobile")
        return "No verification code was sent to " + mobile + ": " + NO_LICENCES
    if endpoint == "mobile-verify":
        mobile, _code = need(fields, "mobile", "code")
        return "The code for " + mobile + " was not accepted: " + NO_LICENCES
    if endpoint == "register":
        (serial,) = need(fields, "serial")
        return "Registration of serial " + serial + " was refused: " + NO_LICENCES
    return None


class Handler(BaseHTTPRequestHandler):
    server_version = "PlineLicenceStandIn/1"

    def answer(self, status, message, is_ray2):
        body = {"hasError": True, "message": message}
        body.update({"messages": [message], "result": {}} if is_ray2 else {"token": None})
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def handle_request(self, method):
        url = urlsplit(self.path)
        path = url.path.rstrip("/") or "/"
        is_ray2 = path.startswith("/api/license-api/")
        try:
            if is_ray2:
                endpoint = path[len("/api/license-api/"):]
                if method == "GET" and endpoint == "send-code":
                    fields = parse_qs(url.query)
                elif method == "POST" and endpoint in ("mobile-verify", "register"):
                    fields = self.read_json()
                else:
                    endpoint, fields = None, {}
                message = ray2(endpoint, fields)
            else:
                message = legacy(path, parse_qs(url.query)) if method == "GET" else None
            if message is None:
                raise Refusal(404, method + " " + path + " is not a licence server request")
            self.answer(403, message, is_ray2)
        except Refusal as refusal:
            self.answer(refusal.status, str(refusal), is_ray2)

    def read_json(self):
        length = int(self.headers.get("Content-Length") or 0)
        try:
            fields = json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            raise Refusal(400, "The request body is not JSON")
        if not isinstance(fields, dict):
            raise Refusal(400, "The request body must be a JSON object")
        return fields

    def do_GET(self):
        self.handle_request("GET")

    def do_POST(self):
        self.handle_request("POST")


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8090
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("Licence server stand-in refusing every request on 127.0.0.1:%d" % port, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
