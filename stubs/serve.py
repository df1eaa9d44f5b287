"""Starts every stub server on localhost in threads: mempool, CoinGecko, Plaid, Supabase.

Run from the project folder: python3 stubs/serve.py (stops on Ctrl-C)."""
import threading
from http.server import ThreadingHTTPServer
import mempool, coingecko, plaid, supabase

for stub in (mempool, coingecko, plaid, supabase):
    server = ThreadingHTTPServer(("localhost", stub.PORT), stub.Handler)
    threading.Thread(target=server.serve_forever, daemon=True).start()
    print("%-9s http://localhost:%d/" % (stub.__name__, stub.PORT), flush=True)
try:
    threading.Event().wait()
except KeyboardInterrupt:
    pass
