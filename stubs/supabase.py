"""Stands in for Supabase's PostgREST read: GET /rest/v1/portfolio_balances (rows and apikey in data.json).

Honours select (* or a comma list of columns) and order (column.asc|desc, comma-separated)."""
from urllib.parse import urlsplit, parse_qs
from common import DATA, JsonHandler

PORT = 8084
CONF = DATA["supabase"]
COLUMNS = ["id", "institution", "account_name", "balance_usd", "holdings", "updated_at"]


class Handler(JsonHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        if url.path.rstrip("/") != "/rest/v1/portfolio_balances":
            return self.send_json({"code": "42P01", "message": "relation does not exist"}, 404)
        if self.headers.get("apikey") != CONF["apikey"]:
            return self.send_json({"message": "Invalid API key"}, 401)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        cols = COLUMNS if q.get("select", "*") == "*" else [c.strip() for c in q["select"].split(",")]
        terms = [t.split(".") for t in q["order"].split(",")] if q.get("order") else []
        bad = [c for c in cols + [t[0] for t in terms] if c not in COLUMNS]
        if bad or any(len(t) > 1 and t[1] not in ("asc", "desc") for t in terms):
            return self.send_json({"code": "42703", "message": "bad column or order: %s" % (bad or q["order"])}, 400)
        rows = list(CONF["rows"])
        for t in reversed(terms):  # stable sorts, last key first; nulls last when ascending, as in Postgres
            rows.sort(key=lambda r: (r[t[0]] is None, r[t[0]]), reverse=len(t) > 1 and t[1] == "desc")
        self.send_json([{c: r[c] for c in cols} for r in rows])
