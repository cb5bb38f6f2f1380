#!/usr/bin/env python3
"""Stand-in for the reseller panel and the IPTV server, which cannot be had here.

It speaks the app's panel protocol (form POSTs to /api.php, JSON answers) and the IPTV server's
/player_api.php and /get.php, and computes every answer from the data file and the state it keeps
while it runs (trial accounts, MACs that had a trial, MAC bindings, pairing codes).
Run: python3 stubs/panel.py [port] [data file]   (127.0.0.1:8080 and stubs/panel.json by default)
"""
import json, os, random, string, sys, threading, time, uuid
from datetime import datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
DATA = json.load(open(sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(__file__), "panel.json")))
BASE = f"http://127.0.0.1:{PORT}"
CODE_TTL_S = 300
accounts = {a["username"]: a for a in DATA["accounts"]}
macs = {mac: dict(binding) for mac, binding in DATA.get("macs", {}).items()}  # mac -> revendedor_id, m3u_url
trials = set()  # MACs that already had a free test
pairings = {}  # code -> mac, created, status, revendedor_id
lock = threading.Lock()


def fill(value):
    return value.replace("{base}", BASE) if isinstance(value, str) else value


def servers():
    return [{"name": s["name"], "dns": fill(s["dns"])} for s in DATA["servers"]]


def valid(username, password):
    account = accounts.get(username)
    if account and account["password"] == password and datetime.fromisoformat(account["expires"]) > datetime.now():
        return account
    return None


def lookup(mac):
    binding = macs.get(mac)
    if binding is None:
        return {"status": "not_found", "message": "MAC não cadastrado no painel", "mac_registered": False}
    link = urlparse(binding.get("m3u_url", ""))
    query = parse_qs(link.query)
    username, password = query.get("username", [""])[0], query.get("password", [""])[0]
    has_credentials = bool(username and password)
    ready = has_credentials and valid(username, password) is not None
    reason = "" if ready else "Conta expirada ou inválida" if has_credentials else "Aguardando o revendedor salvar o link M3U"
    return {"status": "ok", "mac_registered": True, "mac_pending": not ready, "mac_has_credentials": has_credentials,
            "access_ready": ready, "m3u_url": binding.get("m3u_url", ""),
            "dns": f"{link.scheme}://{link.netloc}" if has_credentials else "", "username": username, "password": password,
            "servers": servers(), "server_count": len(servers()), "revendedor_id": binding.get("revendedor_id", 0),
            "reason": reason}


def pairing_status(mac, code):
    pairing = pairings.get(code)
    if not pairing or pairing["mac"] != mac:
        return {"status": "not_found"}
    if pairing["status"] == "pending" and time.time() - pairing["created"] > CODE_TTL_S:
        pairing["status"] = "expired"
    if pairing["status"] != "claimed":
        return {"status": pairing["status"], "claimed": False}
    payload = lookup(mac)
    return {"status": "claimed", "claimed": True, "access_ready": payload["access_ready"],
            "revendedor_id": pairing["revendedor_id"], "payload": payload}


def api(form):
    mac = form.get("mac", "")
    action = form.get("action") or form.get("login_type")
    config = {key: fill(value) for key, value in DATA["config"].items()}
    if action == "config":
        return dict(config, status="ok", revendedor_id=macs.get(mac, {}).get("revendedor_id", 0),
                    mac_has_credentials=lookup(mac).get("mac_has_credentials", False))
    if action == "normal":
        account = valid(form.get("username"), form.get("password"))
        if not account:
            return {"status": "error", "message": "Usuário ou senha inválidos ou conta expirada"}
        return {"status": "ok", "servers": servers(), "dns_url": form.get("dns_selected") or servers()[0]["dns"],
                "session_token": uuid.uuid4().hex, "vencimento": account["expires"],
                "nome_cliente": account.get("nome_cliente", account["username"]), "whatsapp": account.get("whatsapp", ""),
                "revendedor_id": account.get("revendedor_id", 0), "logo_url": config.get("logo_url", "")}
    if action == "test":
        if config.get("test_enabled") != 1:
            return {"status": "error", "message": "Teste grátis desativado no painel"}
        if mac in trials:
            return {"status": "error", "message": "Este aparelho já usou o teste grátis"}
        trials.add(mac)
        username = "teste" + "".join(random.choices(string.digits, k=6))
        password = "".join(random.choices(string.ascii_lowercase + string.digits, k=8))
        expires = datetime.now() + timedelta(hours=DATA["test_hours"])
        accounts[username] = {"username": username, "password": password, "expires": expires.isoformat(timespec="seconds"),
                              "channels": DATA["test_channels"]}
        return {"status": "ok", "username": username, "password": password}
    if action == "mac_lookup":
        return lookup(mac)
    if action == "pairing_create":
        code = "".join(random.choices(string.ascii_uppercase + string.digits, k=4))
        while code in pairings:
            code = "".join(random.choices(string.ascii_uppercase + string.digits, k=4))
        pairings[code] = {"mac": mac, "created": time.time(), "status": "pending", "revendedor_id": 0}
        return {"status": "ok", "code": code}
    if action == "pairing_status":
        return pairing_status(mac, form.get("code"))
    if action in ("pairing_cancel", "pairing_complete"):
        pairing = pairings.get(form.get("code"))
        if not pairing or pairing["mac"] != mac:
            return {"status": "error", "message": "Código não encontrado"}
        pairing["status"] = "cancelled" if action == "pairing_cancel" else "completed"
        return {"status": "ok"}
    if action == "reseller_claim":
        code = form.get("code", "").upper()
        pairing = pairings.get(code)
        if not pairing or pairing_status(pairing["mac"], code)["status"] != "pending":
            return {"status": "error", "message": "Código inválido ou expirado"}
        pairing.update(status="claimed", revendedor_id=int(form.get("revendedor_id", 0)))
        macs.setdefault(pairing["mac"], {})["revendedor_id"] = pairing["revendedor_id"]
        return {"status": "ok", "mac": pairing["mac"]}
    if action == "reseller_save":
        macs.setdefault(mac, {})["m3u_url"] = form.get("m3u_url", "")
        return {"status": "ok"}
    return {"status": "error", "message": "Ação desconhecida"}


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, body, content_type="application/json"):
        data = (body if isinstance(body, str) else json.dumps(body, ensure_ascii=False)).encode()
        self.send_response(code)
        self.send_header("Content-Type", content_type + "; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode()
        form = {key: values[0] for key, values in parse_qs(body, keep_blank_values=True).items()}
        with lock:
            self.reply(200, api(form))

    def do_GET(self):
        url = urlparse(self.path)
        query = {key: values[0] for key, values in parse_qs(url.query, keep_blank_values=True).items()}
        with lock:
            account = valid(query.get("username"), query.get("password"))
        if url.path == "/player_api.php":
            info = {"auth": 1, "username": account["username"], "status": "Active", "exp_date": account["expires"]} if account else {"auth": 0}
            self.reply(200, {"user_info": info})
        elif url.path == "/get.php" and account:
            channels = "".join(f"#EXTINF:-1,{c['name']}\n{fill(c['url'])}\n" for c in account["channels"])
            self.reply(200, "#EXTM3U\n" + channels, "audio/x-mpegurl")
        else:
            self.reply(403 if url.path == "/get.php" else 404, {"status": "error"})


if __name__ == "__main__":
    print(f"panel stand-in on {BASE}/api.php", flush=True)
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
