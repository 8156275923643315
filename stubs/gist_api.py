#!/usr/bin/env python3
"""A stand-in for GitHub's gist API, for local runs of rdns; not the real service.

python3 stubs/gist_api.py PORT DIR serves GET /gists/<id> on 127.0.0.1:PORT as
{"id": "<id>", "files": {"<name>": {"filename": "<name>", "content": "<text>"}}},
read from the files in DIR/<id>/ at each request; an unknown id gets 404.
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer


class GistHandler(BaseHTTPRequestHandler):
    def do_GET(self):
        parts = self.path.split('?')[0].strip('/').split('/')
        gist_id = parts[1] if len(parts) == 2 and parts[0] == 'gists' else ''
        folder = os.path.join(sys.argv[2], gist_id)
        if gist_id in ('', '.', '..') or not os.path.isdir(folder):
            self.send_error(404)
            return
        files = {}
        for name in sorted(os.listdir(folder)):
            with open(os.path.join(folder, name), encoding='utf-8') as f:
                files[name] = {'filename': name, 'content': f.read()}
        body = json.dumps({'id': gist_id, 'files': files}).encode('utf-8')
        self.send_response(200)
        self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == '__main__':
    HTTPServer(('127.0.0.1', int(sys.argv[1])), GistHandler).serve_forever()
