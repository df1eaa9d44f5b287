"""Stands in for the mempool.space address API (GET /api/address/{address}).

Stats are summed from the transactions in data.json: confirmed ones go to chain_stats,
unconfirmed ones to mempool_stats; an address with no transactions gets all zeros."""
from common import DATA, JsonHandler

PORT = 8081


def stats(address, confirmed):
    s = dict(funded_txo_count=0, funded_txo_sum=0, spent_txo_count=0, spent_txo_sum=0, tx_count=0)
    for tx in DATA["mempool"]["transactions"]:
        if tx["confirmed"] != confirmed:
            continue
        outs = [v for a, v in tx["out"] if a == address]
        ins = [v for a, v in tx["in"] if a == address]
        s["funded_txo_count"] += len(outs)
        s["funded_txo_sum"] += sum(outs)
        s["spent_txo_count"] += len(ins)
        s["spent_txo_sum"] += sum(ins)
        s["tx_count"] += 1 if outs or ins else 0
    return s


class Handler(JsonHandler):
    def do_GET(self):
        parts = self.path.split("?")[0].strip("/").split("/")
        if len(parts) != 3 or parts[:2] != ["api", "address"]:
            return self.send_json({"error": "not found"}, 404)
        a = parts[2]
        self.send_json({"address": a, "chain_stats": stats(a, True), "mempool_stats": stats(a, False)})
