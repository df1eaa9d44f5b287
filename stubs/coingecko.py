"""Stands in for CoinGecko's GET /api/v3/simple/price?ids=..&vs_currencies=.. (prices from data.json)."""
from urllib.parse import urlsplit, parse_qs
from common import DATA, JsonHandler

PORT = 8082


class Handler(JsonHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        if url.path.rstrip("/") != "/api/v3/simple/price":
            return self.send_json({"error": "not found"}, 404)
        q = {k: v[0].lower().split(",") for k, v in parse_qs(url.query).items()}
        if "vs_currencies" not in q:
            return self.send_json({"error": "Missing parameter vs_currencies"}, 400)
        prices = DATA["coingecko"]
        self.send_json({c: {v: prices[c][v] for v in q["vs_currencies"] if v in prices[c]}
                        for c in q.get("ids", []) if c in prices})
