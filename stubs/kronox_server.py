#!/usr/bin/env python3
"""Stand-in for the Kronox schedule server, which can't be had here.

Serves the two requests the app sends, computed from kronox_data.json beside this file:
  GET /ajax/ajax_autocompleteResurser.jsp?typ=T&term=Q   JSON array of {"label", "value"}
  GET /setup/jsp/SchemaICAL.ics?...&resurser=k.CODE      iCalendar feed of that resource's events
Usage: python3 stubs/kronox_server.py [port]   (default 80, on 127.0.0.1)
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'kronox_data.json'), encoding='utf-8') as f:
    DATA = json.load(f)


def label(resource):
    # Stripped of HTML this reads "CODE, NAME, INFO, INFO"; the name alone stands between ">, " and "</font>".
    return '<font><b>%s</b>, %s</font>, %s' % (resource['code'], resource['name'], ', '.join(resource['info']))


def autocomplete(typ, term):
    term = term.lower()
    hits = [r for r in DATA['resources']
            if r['typ'] == typ and (term in r['code'].lower() or term in r['name'].lower())]
    hits.sort(key=lambda r: r['code'].lower() != term)  # an exact code first
    return [{'label': label(r), 'value': r['code']} for r in hits]


def escape(text):
    return text.replace('\\', '\\\\').replace(';', '\\;').replace(',', '\\,').replace('\n', '\\n')


def summary(event):
    text = 'Kurs.grp: ' + ' '.join(event['courses'])
    if event['sign']:
        text += ' Sign: ' + ' '.join(event['sign'])
    if event['moment']:
        text += ' Moment: ' + event['moment']
    return text + ' Aktivitetstyp: ' + event['type']


def feed(resource):
    prefix, _, code = resource.partition('.')
    key = {'k': 'courses', 'p': 'programs'}.get(prefix)
    lines = ['BEGIN:VCALENDAR', 'VERSION:2.0', 'PRODID:-//kronox stand-in//SV', 'CALSCALE:GREGORIAN']
    for i, event in enumerate(DATA['events']):
        if key is None or code not in event[key]:
            continue
        lines += ['BEGIN:VEVENT', 'UID:%d-%s@kronox-stand-in' % (i, resource), 'DTSTAMP:' + event['start'],
                  'DTSTART:' + event['start'], 'DTEND:' + event['end'], 'SUMMARY:' + escape(summary(event))]
        if 'location' in event:
            lines.append('LOCATION:' + escape(event['location']))
        lines.append('END:VEVENT')
    lines.append('END:VCALENDAR')
    return '\r\n'.join(lines) + '\r\n'


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path == '/ajax/ajax_autocompleteResurser.jsp':
            body = json.dumps(autocomplete(query.get('typ', ''), query.get('term', '')))
            kind = 'application/json; charset=UTF-8'
        elif url.path == '/setup/jsp/SchemaICAL.ics':
            body = feed(query.get('resurser', ''))
            kind = 'text/calendar; charset=UTF-8'
        else:
            self.send_error(404)
            return
        data = body.encode('utf-8')
        self.send_response(200)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 80
    ThreadingHTTPServer(('127.0.0.1', port), Handler).serve_forever()
