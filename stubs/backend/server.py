# Stand-in for the app's backend server (the real one cannot be had): serves only the
# requests the app makes, computed from the data file it is given.
# Usage: python3 stubs/backend/server.py DATA_FILE [--port N]   (binds 127.0.0.1, default port 8808)
import hashlib, html, io, json, secrets, sys, threading, time, zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit, urlencode

BRIDGE = ("window.XYJSBridge={seq:0,cbs:{},call:function(n,a,cb){var id='cb'+(++this.seq);"
          "if(cb)this.cbs[id]=cb;XYJSBridgeANDROID.callHandler(n,typeof a==='string'?a:JSON.stringify(a||{}),id);},"
          "callback:function(id,e,r){var cb=this.cbs[id];if(cb)cb(e,r);}};")
DATA, USERS, DEVICES, ISSUED, LOCK = {}, [], {}, set(), threading.Lock()


def md5(s):
    return hashlib.md5(str(s).encode("utf-8")).hexdigest()


def toint(v):
    try:
        return int(v)
    except (TypeError, ValueError):
        return None


def log(line):
    print(line, flush=True)


def esc(v):
    return html.escape(str(v if v is not None else ""), quote=True)


def gb_json(obj):
    # GB2312 JSON; characters outside GB2312 become \uXXXX escapes (surrogate pairs above the BMP)
    text = json.dumps(obj, ensure_ascii=False)
    out = bytearray()
    for c in text:
        try:
            out += c.encode("gb2312")
        except UnicodeEncodeError:
            out += json.dumps(c)[1:-1].encode("ascii")
    return bytes(out)


def page(title, body):
    return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
            "content=\"width=device-width,initial-scale=1\"><title>%s</title></head><body>%s</body></html>"
            % (esc(title), body))


def user_by(key, value, need_account=True):
    for u in USERS:
        if str(u.get(key, "")) == str(value) and (u.get("account") or not need_account):
            return u
    return None


def token_user(tok):
    # Token = account|md5(account + md5(password) + appToken)
    acc = tok.partition("|")[0]
    u = user_by("account", acc) if acc else None
    if u and tok == acc + "|" + md5(acc + md5(u["password"]) + DATA["keys"]["appToken"]):
        return u
    return None


def add_user(acc, password, nickname, realname, mobile, ident, src):
    # Callers hold LOCK
    uid = max([toint(u.get("userid")) or 0 for u in USERS] + [0]) + 1
    USERS.append({"userid": uid, "account": acc, "password": password, "nickname": nickname,
                  "realname": realname, "mobile": mobile, "identify": ident, "source": src})
    return uid


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def send(self, code, body, ctype, headers=()):
        if isinstance(body, str):
            body = body.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(body)

    def html(self, text, code=200):
        self.send(code, text, "text/html; charset=utf-8")

    def answer(self, status, data=None, message=None, gb=False):
        obj = {"Status": status}
        if status == 200:
            obj["ResponseData"] = data
        else:
            obj["Message"] = message
        if gb:
            self.send(200, gb_json(obj), "application/json; charset=GB2312")
        else:
            self.send(200, json.dumps(obj, ensure_ascii=False), "application/json; charset=utf-8")

    def refuse(self, path, reason, status=401, message="unauthorized"):
        log("%s refused %s" % (path, reason))
        self.answer(status, message=message)

    def notfound(self, path, reason="notfound"):
        log("%s refused %s" % (path, reason))
        self.send(404, "not found", "text/plain; charset=utf-8")

    def base(self):
        return "http://" + (self.headers.get("Host") or "127.0.0.1") + "/"

    def do_GET(self):
        url = urlsplit(self.path)
        path, q = url.path, {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        apk, web = DATA.get("apk", {}), DATA.get("webapp", {})
        if path == "/apk/version":
            text = apk.get("version", "") + (",1" if apk.get("force") else "")
            log("%s ok %s" % (path, text))
            self.send(200, text, "text/plain; charset=utf-8")
        elif path == "/apk/download":
            try:
                with open(apk.get("file", ""), "rb") as f:
                    body = f.read()
            except OSError:
                return self.notfound(path, "nofile")
            log("%s ok %d bytes" % (path, len(body)))
            self.send(200, body, "application/vnd.android.package-archive")
        elif path == "/webapp/version":
            log("%s ok %s" % (path, web.get("version", "")))
            self.send(200, web.get("version", ""), "text/plain; charset=utf-8")
        elif path == "/webapp/download":
            buf = io.BytesIO()
            with zipfile.ZipFile(buf, "w", zipfile.ZIP_DEFLATED) as z:
                for name, text in web.get("files", {}).items():
                    z.writestr(name, text.encode("utf-8"))
            log("%s ok %d files" % (path, len(web.get("files", {}))))
            self.send(200, buf.getvalue(), "application/zip")
        elif path == "/index":
            log("/index ok")
            self.html(page("首页", "<h1>欢迎</h1><p><a href=\"/passport\">通行证登录</a> | "
                                 "<a href=\"/check\">注册 / 找回密码</a> | <a href=\"/company\">公司网站</a></p>"))
        elif path.startswith("/home/"):
            acc = path[len("/home/"):]
            u = user_by("account", acc)
            if not u:
                return self.notfound(path, "nouser")
            log("%s ok %s" % (path, acc))
            self.html(page("主页", "<h1>%s</h1><p>账号 %s</p>"
                           "<button id=\"tb\">设置标题按钮</button><p id=\"out\"></p><script>%s\n"
                           "document.getElementById('tb').onclick=function(){XYJSBridge.call('setTitleButtons',"
                           "{buttons:[null,{title:'新建',image:'add',id:'new'}]},function(e,r){"
                           "document.getElementById('out').textContent=e?('错误: '+e):('结果: '+r);});};</script>"
                           % (esc(u.get("nickname")), esc(acc), BRIDGE)))
        elif path == "/check":
            log("/check ok")
            self.html(page("注册", "<h1>注册 / 找回密码</h1><form method=\"get\" action=\"/register\">"
                           "账号 <input name=\"account\"><br>昵称 <input name=\"nickname\"><br>"
                           "手机 <input name=\"mobile\"><br><button>注册</button></form>"
                           "<p>忘记密码请致电 %s</p>" % esc(DATA.get("company", {}).get("phone"))))
        elif path == "/register":
            acc, pw, ident, note = q.get("account", ""), q.get("password"), q.get("identify", ""), ""
            if pw is not None:
                with LOCK:
                    if not acc or not pw:
                        note = "请填写账号和密码"
                    elif user_by("account", acc):
                        note = "账号已存在"
                    else:
                        uid = add_user(acc, pw, q.get("nickname", ""), q.get("realname", ""), q.get("mobile", ""),
                                       ident, toint(q.get("source")))
                if not note:
                    log("/register ok %s userid=%d" % (acc, uid))
                    obj = json.dumps({"user": acc, "pass": md5(pw), "identify": ident}).replace("</", "<\\/")
                    return self.html(page("注册成功", "<h1>注册成功</h1><p>账号 %s</p><script>%s\n"
                                          "XYJSBridge.call('postmessage',{module:'login',event:'autologin',"
                                          "object:%s});</script>" % (esc(acc), BRIDGE, obj)))
                log("/register refused %s" % ("duplicate" if acc and pw else "empty"))
            else:
                log("/register ok form %s" % acc)
            fields = [("account", "账号"), ("nickname", "昵称"), ("realname", "姓名"), ("mobile", "手机")]
            self.html(page("注册", "<h1>通行证用户注册</h1>%s<form method=\"get\" action=\"/register\">%s"
                           "密码 <input name=\"password\" type=\"password\"><br>%s<button>注册</button></form>" % (
                               "<p>%s</p>" % note if note else "",
                               "".join("%s <input name=\"%s\" value=\"%s\"><br>" % (label, k, esc(q.get(k, "")))
                                       for k, label in fields),
                               "".join("<input type=\"hidden\" name=\"%s\" value=\"%s\">" % (k, esc(q[k]))
                                       for k in ("identify", "source") if q.get(k)))))
        elif path == "/company":
            c = DATA.get("company", {})
            log("/company ok")
            self.html(page(c.get("name", ""), "<h1>%s</h1><p>%s</p><p>电话 %s</p>"
                           % (esc(c.get("name")), esc(c.get("text")), esc(c.get("phone")))))
        elif path == "/passport":
            log("/passport ok form")
            self.html(self.passport_form(""))
        elif path == "/passport/callback":
            log("/passport/callback ok %s" % q.get("accountNo", ""))
            self.html(page("已登录", "<h1>signed in</h1><p>已登录 %s</p>" % esc(q.get("accountNo", ""))))
        else:
            self.notfound(path)

    def passport_form(self, note):
        return page("通行证", "<h1>通行证登录</h1>%s<form method=\"post\" action=\"/passport\">"
                    "账号 <input name=\"accountNo\"><br>密码 <input name=\"password\" type=\"password\"><br>"
                    "<button>登录</button></form>" % note)

    def do_POST(self):
        path = urlsplit(self.path).path
        n = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(n).decode("utf-8", "replace") if n else ""
        form = {k: v[0] for k, v in parse_qs(raw, keep_blank_values=True).items()}
        keys, tok = DATA["keys"], form.get("Token", "")
        if path == "/passport":
            a, p = form.get("accountNo", ""), form.get("password", "")
            u = user_by("passport", a, need_account=False) if a else None
            if not u or str(u.get("password")) != p:
                log("/passport refused password")
                return self.html(self.passport_form("<p>登录失败 (sign-in failed)</p>"))
            t, ts = secrets.token_hex(8), int(time.time())
            ISSUED.add(t)
            loc = self.base() + "passport/callback?" + urlencode(
                [("token", t), ("accountNo", a), ("timestamp", ts), ("ckey", md5(t + a + str(ts) + keys["appToken"]))])
            log("/passport ok %s token=%s" % (a, t))
            return self.send(302, "", "text/plain", [("Location", loc)])
        if path == "/contact/search":
            kw = form.get("keyword", "")
            found = [u for u in USERS if kw and kw in (str(u.get("passport", "")), str(u.get("mobile", "")),
                                                      str(u.get("account", "")))]
            xml = "<users>%s</users>" % "".join('<user mobile="%s" realname="%s" nickname="%s"/>' % (
                esc(u.get("mobile")), esc(u.get("realname")), esc(u.get("nickname"))) for u in found)
            log("/contact/search ok keyword=%s found=%d" % (kw, len(found)))
            return self.send(200, xml.encode("gb2312", "xmlcharrefreplace"), "text/xml; charset=GB2312")
        if path not in ("/account/login", "/account/register", "/account/thirdparty",
                        "/message/index", "/message/tasknum", "/device/register"):
            return self.notfound(path)
        try:
            req = json.loads(form["RequestData"]) if "RequestData" in form else {}
            if not isinstance(req, dict):
                raise ValueError
        except ValueError:
            return self.refuse(path, "badjson", 400, "bad RequestData")
        if path == "/account/login":
            acc, pw = str(req.get("account", "")), str(req.get("password", ""))
            if tok != acc + "|" + md5(acc + pw + keys["appKey"]):
                return self.refuse(path, "signature")
            u = user_by("account", acc) if acc else None
            if not u or md5(u["password"]) != pw:
                log("%s ok %s wrong-password" % (path, acc))
                return self.answer(200, "0")
            log("%s ok %s userid=%s" % (path, acc, u["userid"]))
            return self.answer(200, {"userid": u["userid"], "url": self.base() + "home/" + acc})
        if path == "/account/register":
            acc, ident, src = str(req.get("account", "")), str(req.get("identify", "") or ""), toint(req.get("source"))
            with LOCK:
                if ident:
                    for u in USERS:
                        if u.get("account") and str(u.get("identify", "")) == ident and toint(u.get("source")) == src:
                            log("%s ok %s existing userid=%s" % (path, u["account"], u["userid"]))
                            return self.answer(200, {"userid": u["userid"]})
                if not acc:
                    return self.refuse(path, "noaccount", 400, "account missing")
                if user_by("account", acc):
                    return self.refuse(path, "duplicate", 409, "account exists")
                uid = add_user(acc, str(req.get("password", "")), req.get("nickname", ""), req.get("nickname", ""),
                               "", ident, src)
            log("%s ok %s userid=%d" % (path, acc, uid))
            return self.answer(200, {"userid": uid})
        if path == "/account/thirdparty":
            x = tok.partition("|")[0]
            if not tok or tok != x + "|" + md5(x + keys["appToken"]):
                return self.refuse(path, "signature")
            ident, src = str(req.get("identify", "")), toint(req.get("source"))
            if src == 1:
                t = str(req.get("token", ""))
                if req.get("ckey") != md5(t + ident + str(req.get("timestamp", "")) + keys["appToken"]):
                    return self.refuse(path, "ckey")
                if t not in ISSUED:
                    return self.refuse(path, "passport-token")
            for u in USERS:
                if u.get("account") and ident and str(u.get("identify", "")) == ident and toint(u.get("source")) == src:
                    log("%s ok %s userid=%s" % (path, u["account"], u["userid"]))
                    return self.answer(200, {"userid": u["userid"], "url": self.base() + "home/" + u["account"],
                                             "account": u["account"], "password": md5(u["password"])})
            log("%s ok nobody identify=%s" % (path, ident))
            return self.answer(200, "0")
        u = token_user(tok)
        if not u:
            return self.refuse(path, "signature")
        acc = u["account"]
        mine = [m for m in DATA.get("messages", []) if toint(m.get("receiveid")) == toint(u.get("userid"))]
        if path == "/message/index":
            after, first = toint(req.get("id")) or 0, toint(req.get("isfirst")) == 1
            keys_out = ("id", "createid", "receiveid", "title", "msgurl", "msgtype", "msggroup",
                        "createtime", "msglevel", "content", "source")
            out = [{k: m.get(k) for k in keys_out} for m in sorted(mine, key=lambda m: m["id"]) if m["id"] > after]
            log("%s ok %s count=%d%s" % (path, acc, len(out), " first" if first else ""))
            return self.answer(200, out, gb=True)
        if path == "/message/tasknum":
            num = sum(1 for m in mine if toint(m.get("msgtype")) == 3)
            log("%s ok %s tasknum=%d" % (path, acc, num))
            return self.answer(200, num)
        DEVICES[acc] = {k: req.get(k) for k in ("sb", "ver", "device", "token")}
        log("%s ok %s token=%s device=%s" % (path, acc, req.get("token", ""), req.get("device", "")))
        return self.answer(200, "ok")


def main():
    args, port = sys.argv[1:], 8808
    if "--port" in args:
        i = args.index("--port")
        port = int(args[i + 1])
        del args[i:i + 2]
    if len(args) != 1:
        sys.exit("usage: server.py DATA_FILE [--port N]")
    with open(args[0], encoding="utf-8") as f:
        DATA.update(json.load(f))
    USERS.extend(dict(u) for u in DATA.get("users", []))
    srv = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    srv.daemon_threads = True
    log("listening on http://127.0.0.1:%d/" % srv.server_address[1])
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
