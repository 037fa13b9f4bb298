#!/usr/bin/env python3
"""Stand-in for the app's backend (https://backend.example), which can't be had here.

Answers the five endpoints that the app posts to: form-encoded requests in, JSON replies out,
on 127.0.0.1. Sessions, stores and pending items come from a JSON data file; what changes
(the current store of each token, pending and sent items) is held in memory.

Usage: python3 stubs/backend.py [port] [data file]   (defaults: 8089, backend.json beside this file)
Point the app at it with -Dbackend.url=http://127.0.0.1:8089
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs


class Backend:
    def __init__(self, data):
        self.stores = data["stores"]  # token -> [{ID, CCode, StoreName, DisplayID, IsNew}]
        self.pending = data["pending"]  # store ID -> [items]
        self.sent = {}
        self.current = {}  # token -> store ID

    def get_stores(self, form):
        return self.stores.get(form.get("SToken"), [])

    def change(self, form):
        token = form.get("SToken")
        for store in self.stores.get(token, []):
            if str(store["ID"]) == form.get("StoreId") and store["CCode"] == form.get("CCode"):
                self.current[token] = str(store["ID"])
                return {"IsSuccess": True, "Message": "Store changed to " + store["StoreName"]}
        return {"IsSuccess": False, "Message": "Store not found for this session"}

    def items(self, form):
        return self.pending.setdefault(self.current.get(form.get("SToken")), [])

    def remove(self, form):
        keys = set(filter(None, (form.get("items") or "").split(",")))
        items = self.items(form)
        items[:] = [item for item in items if str(item["ItemKey"]) not in keys]
        return items

    def send(self, form):
        items = self.items(form)
        if not items:
            return {"IsSuccess": False, "Message": "No items to send"}
        self.sent.setdefault(self.current.get(form.get("SToken")), []).extend(items)
        count = len(items)
        items.clear()
        return {"IsSuccess": True, "Message": "%d items sent to POS" % count}


def handler_for(backend):
    routes = {
        "/login/GetStoresV2": backend.get_stores,
        "/store/ChangeV2": backend.change,
        "/store/GetSendToPOS": backend.items,
        "/store/RemoveSendToPOS": backend.remove,
        "/store/SendItemsToPOS": backend.send,
    }

    class Handler(BaseHTTPRequestHandler):
        def do_POST(self):
            route = routes.get(self.path)
            if route is None:
                self.send_error(404)
                return
            body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8")
            form = {name: values[0] for name, values in parse_qs(body, keep_blank_values=True).items()}
            reply = json.dumps(route(form)).encode("utf-8")
            self.send_response(200)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(reply)))
            self.end_headers()
            self.wfile.write(reply)

    return Handler


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8089
    path = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "backend.json")
    with open(path) as data:
        backend = Backend(json.load(data))
    print("backend stand-in on http://127.0.0.1:%d" % port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), handler_for(backend)).serve_forever()


if __name__ == "__main__":
    main()
