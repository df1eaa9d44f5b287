"""Stands in for Plaid's API: POST /link/token/create, /item/public_token/exchange, /investments/holdings/get.

The accepted client_id/secret and the institutions are in data.json. A public token is
"public-sandbox-<institution_id>" (what the Plaid Link stand-in hands the app); each exchange makes a new
item, kept in memory. Errors are Plaid-shaped JSON with HTTP 400."""
import threading, uuid
from datetime import datetime, timedelta, timezone
from common import DATA, JsonHandler

PORT = 8083
CONF = DATA["plaid"]
ITEMS = {}  # access_token -> (item_id, institution_id)
LOCK = threading.Lock()


class PlaidFail(Exception):
    def __init__(self, code, message, display=None):
        super().__init__(message)
        self.body = {"error_type": "INVALID_INPUT", "error_code": code, "error_message": message,
                     "display_message": display}


def link_token(req):
    if not (req.get("user") or {}).get("client_user_id") or not req.get("products"):
        raise PlaidFail("INVALID_FIELD", "user.client_user_id and products are required")
    expires = datetime.now(timezone.utc) + timedelta(hours=4)
    return {"link_token": "link-sandbox-" + str(uuid.uuid4()), "expiration": expires.strftime("%Y-%m-%dT%H:%M:%SZ")}


def exchange(req):
    token = req.get("public_token") or ""
    ins = token[len("public-sandbox-"):] if token.startswith("public-sandbox-") else None
    if ins not in CONF["institutions"]:
        raise PlaidFail("INVALID_PUBLIC_TOKEN", "provided public token is in an invalid format. "
                        "expected format: public-sandbox-<institution_id>", "The bank sign-in could not be completed.")
    access, item_id = "access-sandbox-" + str(uuid.uuid4()), uuid.uuid4().hex
    with LOCK:
        ITEMS[access] = (item_id, ins)
    return {"access_token": access, "item_id": item_id}


def holdings(req):
    with LOCK:
        item = ITEMS.get(req.get("access_token"))
    if not item:
        raise PlaidFail("INVALID_ACCESS_TOKEN", "provided access token is invalid or has been removed")
    inst = CONF["institutions"][item[1]]
    accounts = [{"account_id": a["account_id"], "name": a["name"], "official_name": None, "type": "investment",
                 "subtype": a["subtype"], "balances": {"current": a["current"], "available": None,
                                                       "iso_currency_code": "USD"}} for a in inst["accounts"]]
    held = [{"account_id": acc, "security_id": sec, "quantity": q, "institution_price": p,
             "institution_value": round(q * p, 2), "cost_basis": None, "iso_currency_code": "USD"}
            for acc, sec, q, p in inst["holdings"]]
    securities = [dict(s, iso_currency_code="USD") for s in inst["securities"]]
    return {"accounts": accounts, "holdings": held, "securities": securities,
            "item": {"item_id": item[0], "institution_id": item[1], "consent_expiration_time": None}}


ROUTES = {"/link/token/create": link_token, "/item/public_token/exchange": exchange,
          "/investments/holdings/get": holdings}


class Handler(JsonHandler):
    def do_POST(self):
        route, req = ROUTES.get(self.path.split("?")[0]), self.read_json()
        if not route:
            return self.send_json({"error": "not found"}, 404)
        try:
            if (req.get("client_id"), req.get("secret")) != (CONF["client_id"], CONF["secret"]):
                raise PlaidFail("INVALID_API_KEYS", "invalid client_id or secret provided")
            body = route(req)
        except PlaidFail as e:
            return self.send_json(dict(e.body, request_id=uuid.uuid4().hex[:15]), 400)
        self.send_json(dict(body, request_id=uuid.uuid4().hex[:15]))
