"""Stand-in for the BeaconWS web service, for development and tests only.

This is NOT the real BeaconWS service. It speaks the protocol of the app's
BeaconWSClient (HTTP POST of a JSON object to "/<action>" or "/test/<action>",
JSON object replies that always carry "result" and "message") and works on
in-memory state loaded from a JSON data file at start. Nothing is ever written
back to the file; the live and the test paths share the same state.

Usage: python3 stubs/beaconws_server.py [port] [data-file]
       (defaults: 8765 and beaconws_data.json beside this script)
"""
import base64
import datetime
import json
import os
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ADD_KEYS = ["bgvLastDate", "bgvDate", "uvvLastDate", "uvvDate", "secLastDate", "secDate",
            "tuvLastDate", "tuvDate", "km", "serviceKM"]
SERVICE_KEYS = ["initialEngineDate", "initialEngineHours", "serviceInterval", "nextServiceInH",
                "nextServiceDate", "actualHours", "actualEngineHours"]
SAVED_SERVICE_KEYS = ["initialEngineHours", "initialEngineDate", "serviceInterval", "nextServiceDate"]
DEVICE_KEYS = ["device", "disp", "unique", "desc", "license", "vehicleID", "isDevice"]
ID_KEYS = ["device", "disp", "unique", "license", "vehicleID"]

LOCK = threading.Lock()  # guards STATE and NEXT_LOG_ID
STATE = {"accounts": []}
NEXT_LOG_ID = [1]  # one counter over all accounts

def s(obj, key):
    """A value as a string; missing or null reads as ""."""
    v = obj.get(key) if isinstance(obj, dict) else None
    return "" if v is None else v if isinstance(v, str) else str(v)

def norm(value):
    """Device ids compare case-insensitively and ignoring ':'."""
    return value.replace(":", "").upper()

def r(result, message, **extra):
    return dict(result=result, message=message, **extra)

def password_account(body):
    """The account whose user and password match the body exactly, else None."""
    acc = next((a for a in STATE["accounts"] if a.get("account") == s(body, "account")), None)
    if acc and any(u.get("user") == s(body, "user") and u.get("password") == s(body, "password")
                   for u in acc.get("users", [])):
        return acc
    return None

def entra_user(token):
    """(account, userID) for a valid "<clientId>:<scopes>" token, else None."""
    client_id, _, scopes = token.partition(":")
    for acc in STATE["accounts"]:
        for e in acc.get("entra", []):
            if client_id and scopes and e.get("clientId") == client_id:
                return acc, e.get("userID", "")
    return None

def authenticate(body):
    found = entra_user(s(body, "entraAccessToken"))
    return found[0] if found else password_account(body)

def find_device(acc, device_id, fields=("device",)):
    wanted = norm(device_id)
    return next((d for d in acc.get("devices", []) if wanted and any(norm(s(d, f)) == wanted for f in fields)), None)

def device_info(d):
    return {k: d.get(k, "") for k in DEVICE_KEYS}

def service_info(d):
    return {k: s(d.get("service"), k) for k in SERVICE_KEYS}

def on_device(missing):
    """Action on the device named by body["device"]; an unknown device gets result `missing`."""
    def wrap(action):
        def run(acc, body):
            d = find_device(acc, s(body, "device"))
            return action(d, body) if d else r(missing, "Gerät nicht gefunden")
        return run
    return wrap

# ---- login ----

def login(body):
    if password_account(body):
        return r(0, "Anmeldung erfolgreich")
    return r(-1, "Benutzername oder Passwort falsch")

def entra_login(body):
    found = entra_user(s(body, "entraAccessToken"))
    if not found:
        return r(-1, "Microsoft-Anmeldung ungültig")
    return r(0, "Microsoft-Anmeldung erfolgreich", userdata=[{"accountID": found[0]["account"], "userID": found[1]}])

# ---- devices ----

def get_beacons(acc, body):
    beacons = [{"beacon": s(d, "device"), "disp": s(d, "disp"), "desc": s(d, "desc")} for d in acc.get("devices", [])]
    return r(0, f"{len(beacons)} Beacons gefunden", beacons=beacons)

def check_beacon(acc, body):
    if find_device(acc, s(body, "beacon")):
        return r(-2, "Beacon existiert bereits")
    if not norm(s(body, "beacon")):
        return r(0, "Keine Beacon-ID angegeben")
    return r(1, "Beacon kann angelegt werden")

def create_beacon(acc, body):
    beacon = norm(s(body, "beacon"))
    if find_device(acc, beacon):
        return r(-2, "Beacon existiert bereits")
    if not beacon:
        return r(-1, "Keine Beacon-ID angegeben")
    acc.setdefault("devices", []).append({
        "device": beacon, "disp": s(body, "disp"), "desc": s(body, "desc"), "type": s(body, "type"),
        "unique": "", "license": "", "vehicleID": "", "isDevice": 1, "comment": "",
        "addData": dict.fromkeys(ADD_KEYS, ""), "service": dict.fromkeys(SERVICE_KEYS, ""), "docs": []})
    return r(0, "Beacon angelegt")

def find_device_action(acc, body):
    d = find_device(acc, s(body, "device"), ID_KEYS if s(body, "search") == "1" else ("device",))
    return r(1, "Gerät gefunden", devices=[device_info(d)]) if d else r(-2, "Gerät nicht gefunden")

@on_device(missing=0)
def save_device(d, body):
    d.update({k: s(body, k) for k in ["disp", "desc", "unique", "license", "vehicleID"]})
    d["isInit"] = body.get("isInit", 0)
    return r(1, "Gespeichert")

def init_device(acc, body):
    disp, vehicle = s(body, "disp").lower(), s(body, "vehicleID").lower()
    for d in acc.get("devices", []):
        if (disp and s(d, "disp").lower() == disp) or (vehicle and s(d, "vehicleID").lower() == vehicle):
            return r(1, "Gerät gefunden", devices=[device_info(d)])
    return r(0, "Kein passendes Gerät gefunden")

@on_device(missing=-2)
def get_add_data(d, body):
    data = dict(comment=s(d, "comment"), **{k: s(d.get("addData"), k) for k in ADD_KEYS})
    return r(1, "Zusatzdaten gefunden", devices=[data])

@on_device(missing=0)
def save_add_data(d, body):
    d.setdefault("addData", {}).update({k: s(body, k) for k in ADD_KEYS})
    return r(1, "Gespeichert")

@on_device(missing=0)
def save_note(d, body):
    d["comment"] = s(body, "comment")
    return r(1, "Notiz gespeichert")

@on_device(missing=-2)
def get_documents(d, body):
    docs = [{"name": s(doc, "name"), "date": s(doc, "date")} for doc in d.get("docs", [])]
    return r(1, f"{len(docs)} Dokumente gefunden", docs=docs)

@on_device(missing=-2)
def upload_document(d, body):
    name, data = s(body, "name").strip(), s(body, "data")
    if not name:
        return r(0, "Dokumentname fehlt")
    try:
        content = base64.b64decode(data, validate=True)
    except ValueError:  # binascii.Error is a ValueError
        content = b""
    if not content:
        return r(0, "Dokumentdaten fehlen oder sind kein gültiges Base64")
    today = datetime.date.today().strftime("%d.%m.%Y")
    d.setdefault("docs", []).append({"name": name, "date": today, "size": len(content)})
    return r(1, "Dokument gespeichert")

@on_device(missing=-2)
def get_service_data(d, body):
    return r(1, "Servicedaten gefunden", devices=[service_info(d)])

@on_device(missing=0)
def save_service_data(d, body):
    d.setdefault("service", {}).update({k: s(body, k) for k in SAVED_SERVICE_KEYS if k in body})
    return r(1, "Gespeichert", devices=[service_info(d)])

# ---- uploads from the app ----

def is_number(v):
    return isinstance(v, (int, float)) and not isinstance(v, bool)

def update_beacons(acc, body):
    items = body.get("beacons")
    if not isinstance(items, list) or not items:
        return r(1, "Keine Beacon-Daten übermittelt")
    for i, item in enumerate(items, 1):
        if not isinstance(item, dict) or not isinstance(item.get("beacon"), str) or not item["beacon"]:
            return r(1, f"Eintrag {i}: Beacon-ID fehlt")
        if not all(is_number(item.get(k)) for k in ("latitude", "longitude", "timestamp")):
            return r(1, f"Eintrag {i}: latitude, longitude und timestamp müssen Zahlen sein")
    acc.setdefault("sightings", []).extend(items)
    return r(0, f"{len(items)} Beacon-Daten gespeichert")

def insert_logs(acc, body):
    logs = body.get("crashLogs")
    if not isinstance(logs, list) or not logs:
        return r(1, "Keine Logs übermittelt")
    if not all(isinstance(x, dict) and isinstance(x.get("message"), str) for x in logs):
        return r(1, "Jeder Log-Eintrag braucht einen Text (message)")
    acc.setdefault("crashLogs", []).extend(logs)
    return r(0, f"{len(logs)} Logs gespeichert")

# ---- work time ----

def get_workers(acc, body):
    drivers = [{"driverId": s(w, "driverId"), "name": s(w, "name")} for w in acc.get("workers", [])]
    return r(0, f"{len(drivers)} Mitarbeiter gefunden", drivers=drivers)

def get_cost_centers(acc, body):
    centers = [{"geozoneId": s(c, "geozoneId"), "description": s(c, "description")} for c in acc.get("costCenters", [])]
    return r(0, f"{len(centers)} Kostenstellen gefunden", costCenters=centers)

def parse_work_day(acc, wd):
    """The stored fields of a workDay (all but logId), or None if it is invalid."""
    if not isinstance(wd, dict) or not isinstance(wd.get("tStart"), str):
        return None
    driver, worklog = s(wd, "driverId"), wd.get("worklog")
    if not driver or driver not in [s(w, "driverId") for w in acc.get("workers", [])]:
        return None
    if not isinstance(worklog, dict) or not isinstance(worklog.get("logEntries"), list):
        return None
    day = {"driverId": driver, "type": s(wd, "type") or "WORKDAY", "tStart": wd["tStart"], "tEnd": s(wd, "tEnd")}
    if isinstance(wd.get("location"), dict):
        day["location"] = wd["location"]
    day["logEntries"] = worklog["logEntries"]
    return day

def find_work_day(acc, log_id):
    return next((d for d in acc.get("workLogs", []) if str(d.get("logId")) == log_id), None)

def add_work_log(acc, body):
    day = parse_work_day(acc, body.get("workDay"))
    if day is None:
        return r(-1, "Arbeitstag ungültig")
    log_id, NEXT_LOG_ID[0] = NEXT_LOG_ID[0], NEXT_LOG_ID[0] + 1
    acc.setdefault("workLogs", []).append(dict(logId=log_id, **day))
    return r(0, "Arbeitstag gespeichert", logId=log_id)

def update_work_log(acc, body):
    stored = find_work_day(acc, s(body, "logId"))
    if stored is None:
        return r(-2, "Arbeitstag nicht gefunden")
    day = parse_work_day(acc, body.get("workDay"))
    if day is None:
        return r(-1, "Arbeitstag ungültig")
    log_id = stored["logId"]
    stored.clear()
    stored.update(dict(logId=log_id, **day))
    return r(0, "Arbeitstag aktualisiert")

def get_worklog(acc, body):
    days = [d for d in acc.get("workLogs", []) if s(d, "driverId") == s(body, "driverId")]
    days.sort(key=lambda d: d["logId"])
    return r(0, f"{len(days)} Arbeitstage gefunden", workLogs=days)

def delete_work_log(acc, body):
    day = find_work_day(acc, s(body, "logId"))
    if day is None or s(day, "driverId") != s(body, "driverId"):
        return r(-2, "Arbeitstag nicht gefunden")
    acc["workLogs"].remove(day)
    return r(0, "Arbeitstag gelöscht")

PUBLIC = {"login": login, "EntraLogin": entra_login}
ACTIONS = {
    "getBeacons": get_beacons, "checkBeacon": check_beacon, "createBeacon": create_beacon,
    "findDevice": find_device_action, "saveDevice": save_device, "initDevice": init_device,
    "getAddData": get_add_data, "saveAddData": save_add_data, "saveNote": save_note,
    "getDocuments": get_documents, "uploadDocument": upload_document,
    "getServiceData": get_service_data, "saveServiceData": save_service_data,
    "requestUpdateBeacon": update_beacons, "requestInsertLogs": insert_logs,
    "getWorkers": get_workers, "getCostCenters": get_cost_centers, "addWorkLog": add_work_log,
    "updateWorkLog": update_work_log, "getWorklog": get_worklog, "deleteWorkLog": delete_work_log,
}

class Handler(BaseHTTPRequestHandler):
    def send(self, status, obj):
        data = json.dumps(obj).encode("ascii")  # non-ASCII is escaped, so no charset is needed
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        path = self.path.split("?", 1)[0]
        action = path[len("/test/"):] if path.startswith("/test/") else path[1:]
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length > 0 else b""
        if action not in PUBLIC and action not in ACTIONS:
            return self.send(404, r(-1, f"Unbekannte Aktion: {action}"))
        try:
            body = json.loads(raw.decode("utf-8"))
        except ValueError:
            body = None
        if not isinstance(body, dict):
            return self.send(400, r(-1, "Die Anfrage muss ein JSON-Objekt sein"))
        with LOCK:
            if action in PUBLIC:
                result = PUBLIC[action](body)
            else:
                acc = authenticate(body)
                result = ACTIONS[action](acc, body) if acc else r(-1, "Anmeldung fehlgeschlagen")
            result = json.loads(json.dumps(result))  # a copy, so the reply is written outside the lock
        self.send(200, result)

    def log_message(self, format, *args):
        pass  # quiet

def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    default = os.path.join(os.path.dirname(os.path.abspath(__file__)), "beaconws_data.json")
    with open(sys.argv[2] if len(sys.argv) > 2 else default, encoding="utf-8") as f:
        STATE.update(json.load(f))
    ids = [d.get("logId") for a in STATE["accounts"] for d in a.get("workLogs", [])]
    NEXT_LOG_ID[0] = max([i for i in ids if isinstance(i, int)], default=0) + 1
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print(f"BeaconWS stand-in on http://127.0.0.1:{port}/", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()

if __name__ == "__main__":
    main()
