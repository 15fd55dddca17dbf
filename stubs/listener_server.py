#!/usr/bin/env python3
# 商户服务器的替身（stand-in），真实服务器不在本仓库：只实现 App 调用的两个接口，
# 按服务端同样的规范串自行校验设备号与 HMAC-SHA256 签名。
# 用法：python3 stubs/listener_server.py PORT DEVICE_ID DEVICE_SECRET（监听 127.0.0.1）
import hashlib, hmac, json, sys
from http.server import BaseHTTPRequestHandler, HTTPServer

PORT, DEVICE_ID, SECRET = int(sys.argv[1]), sys.argv[2], sys.argv[3]


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, why):
        print(f"{code} {self.path}: {why}", flush=True)
        data = json.dumps({"ok": code == 200}).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        h = self.headers
        fields = [h.get("X-Timestamp", ""), h.get("X-Nonce", ""), h.get("X-Device-Id", "")]
        if self.path == "/api/listener/notify":
            fields += [str(body.get("amount_cents")), str(body.get("posted_at")), body.get("raw_text", "")]
        elif self.path != "/api/listener/heartbeat":
            return self.answer(404, "无此接口")
        if fields[2] != DEVICE_ID or body.get("device_id") != DEVICE_ID:
            return self.answer(401, f"未知设备 {fields[2]!r}")
        sign = hmac.new(SECRET.encode(), "\n".join(fields).encode(), hashlib.sha256).hexdigest()
        if not hmac.compare_digest(sign, h.get("X-Sign", "")):
            return self.answer(401, "签名不符")
        if len(fields) == 3:
            return self.answer(200, f"心跳 设备={DEVICE_ID}")
        self.answer(200, f"收款 {body['amount_cents'] / 100:.2f} 元 包={body.get('package')} "
                         f"posted_at={body['posted_at']} 文本={body['raw_text']!r}")


HTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
