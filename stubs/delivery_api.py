#!/usr/bin/env python3
"""Stand-in for the restaurant delivery API, which can't be had here: a small working replacement.

It serves the data in delivery_data.json beside it (or the file given with --data), keeps its state
while it runs, checks the restaurant's credentials (PASS is the SHA-1 hex of the password) and
records what is delivered. Forms come as application/x-www-form-urlencoded; every answer is JSON
with a boolean "status".

  POST {API}                          LOGIN, PASS: the restaurant and its couriers
  POST {API}/traces/{user_id}         LOGIN, PASS: the courier's traces and app_ver
  POST {API}/{user_id}/deliveredOrder LOGIN, PASS, ORDER_ID: marks the order DELIVERED

{API} is http://127.0.0.1:PORT/api/v1/mobile/delivery. It prints "PORT <n>" once it listens
(--port 0 takes a free port).
"""
import argparse
import copy
import hashlib
import json
import os
import re
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

API = "/api/v1/mobile/delivery"
ROUTE = re.compile("^" + re.escape(API) + r"(?:/traces/(\d+)|/(\d+)/deliveredOrder)?/?$")


class DeliveryApi:
    def __init__(self, data):
        self.data = copy.deepcopy(data)
        self.lock = threading.Lock()

    def signed_in(self, form):
        restaurant = self.data["restaurant"]
        password_hash = hashlib.sha1(restaurant["password"].encode("iso-8859-1")).hexdigest()
        return form.get("LOGIN") == restaurant["login"] and form.get("PASS") == password_hash

    def login(self):
        restaurant = self.data["restaurant"]
        public = {key: restaurant[key] for key in ("name", "phone", "geo", "users")}
        return {"status": True, "data": {"restaurant": public}}

    def traces(self, user_id):
        traces = [{key: value for key, value in trace.items() if key != "user_id"}
                  for trace in self.data["traces"] if trace["user_id"] == user_id]
        return {"status": True, "app_ver": self.data["app_ver"], "data": {"traces": traces}}

    def delivered(self, user_id, order_id):
        for trace in self.data["traces"]:
            if trace["user_id"] != user_id:
                continue
            for order in trace["orders"]:
                if str(order["order_id"]) == order_id:
                    order["status"] = "DELIVERED"
                    finalized = all(o["status"] == "DELIVERED" for o in trace["orders"])
                    if finalized:
                        trace["status"] = "COMPLETE"
                    return {"status": True, "data": {"trace_finalized": finalized}}
        return {"status": False}

    def answer(self, path, form):
        route = ROUTE.match(path)
        if not route or not self.signed_in(form):
            return {"status": False}
        with self.lock:
            if route.group(1):
                return self.traces(int(route.group(1)))
            if route.group(2):
                return self.delivered(int(route.group(2)), form.get("ORDER_ID", ""))
            return self.login()


def handler_for(api):
    class Handler(BaseHTTPRequestHandler):
        def do_POST(self):
            length = int(self.headers.get("Content-Length", 0))
            body = self.rfile.read(length).decode("utf-8")
            form = {key: values[0] for key, values in parse_qs(body).items()}
            answer = json.dumps(api.answer(self.path, form), ensure_ascii=False).encode("utf-8")
            self.send_response(200)
            self.send_header("Content-Type", "application/json; charset=utf-8")
            self.send_header("Content-Length", str(len(answer)))
            self.end_headers()
            self.wfile.write(answer)

        def log_message(self, format, *args):
            sys.stderr.write("delivery_api: " + format % args + "\n")

    return Handler


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the delivery API")
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "delivery_data.json"))
    args = parser.parse_args()
    with open(args.data, encoding="utf-8") as f:
        api = DeliveryApi(json.load(f))
    server = ThreadingHTTPServer(("127.0.0.1", args.port), handler_for(api))
    print("PORT %d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
