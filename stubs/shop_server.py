# Stand-in for the shop server https://shop.example/ on 127.0.0.1:443, key target/shop.p12 (the tests trust it):
# while the command given runs, serves stubs/shops.properties at /api/shop-by-device and a web app page elsewhere.
import http.server, json, os, ssl, subprocess, sys, threading, urllib.parse

os.system("mkdir -p target; rm -f target/shop.p12; keytool -genkeypair -keystore target/shop.p12 -storepass changeit"
          " -keyalg RSA -dname CN=shop.example -ext SAN=dns:shop.example && openssl pkcs12 -in target/shop.p12"
          " -passin pass:changeit -nodes -out target/shop.pem")
shops = dict(line.strip().split("=", 1) for line in open("stubs/shops.properties"))


class Handler(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        url = urllib.parse.urlsplit(self.path)
        android_id = urllib.parse.parse_qs(url.query).get("android_id", [""])[0]
        api = url.path == "/api/shop-by-device"
        if api and not android_id:
            return self.send_error(400)
        self.send_response(200)
        self.end_headers()
        self.wfile.write(json.dumps({"shop_id": shops.get(android_id)}).encode() if api else b"<html></html>")


server = http.server.HTTPServer(("127.0.0.1", 443), Handler)
tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
tls.load_cert_chain("target/shop.pem")
server.socket = tls.wrap_socket(server.socket, server_side=True)
threading.Thread(target=server.serve_forever, daemon=True).start()
sys.exit(subprocess.run(sys.argv[1:]).returncode)
