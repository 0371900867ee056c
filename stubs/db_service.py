#!/usr/bin/env python3
"""Stand-in for the remote database service that the example Proxy.main talks to.

Describes get_databases, get_collections and insert at /db/introspect/ and runs them on
databases kept in memory while it runs. Usage: python3 stubs/db_service.py [PORT] (default 8080)
"""
import email.parser
import email.policy
import json
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit

FUNCTIONS = {
    'get_databases': ([], 'GET'),
    'get_collections': (['db'], 'GET'),
    'insert': (['db', 'collection', 'doc'], 'POST'),
}
INTERFACE = {name: {'args': args, 'url': './' + name, 'flags': [flag]}
             for name, (args, flag) in FUNCTIONS.items()}

databases = {}
lock = threading.Lock()


def run(name, p):
    with lock:
        if name == 'get_databases':
            return list(databases)
        if name == 'get_collections':
            return list(databases.get(p['db'], {}))
        docs = databases.setdefault(p['db'], {}).setdefault(p['collection'], [])
        docs.append(p['doc'])
        return len(docs)


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.serve(parse_qsl(urlsplit(self.path).query, keep_blank_values=True))

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length', 0)))
        head = ('Content-Type: %s\r\n\r\n' % self.headers.get('Content-Type')).encode()
        message = email.parser.BytesParser(policy=email.policy.default).parsebytes(head + body)
        self.serve((part.get_param('name', header='content-disposition'),
                    part.get_payload(decode=True).decode('utf-8'))
                   for part in message.iter_parts())

    def serve(self, pairs):
        # Parameters beginning with "_" are plain text; the others are JSON texts.
        params = {k: v if k.startswith('_') else json.loads(v) for k, v in pairs}
        path = urlsplit(self.path).path
        name = path[len('/db/'):] if path.startswith('/db/') else None
        if path == '/db/introspect/':
            self.answer(200, {'result': [['db', INTERFACE]]})
        elif name not in FUNCTIONS:
            self.answer(404, {'error': 'no such function: ' + path})
        else:
            missing = [a for a in FUNCTIONS[name][0] if a not in params]
            if missing:
                self.answer(400, {'error': 'missing parameter: ' + ', '.join(missing)})
            else:
                self.answer(200, {'result': run(name, params)})

    def answer(self, status, reply):
        data = json.dumps(reply).encode()
        self.send_response(status)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_request(self, code='-', size='-'):
        auth = self.headers.get('Authorization')
        sys.stderr.write('%s %s %s%s\n' % (self.command, self.path, code,
                                           ' Authorization: ' + auth if auth else ''))


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    ThreadingHTTPServer(('127.0.0.1', port), Handler).serve_forever()
