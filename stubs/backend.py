#!/usr/bin/env python3
"""Stand-in for the app's PHP backend, for local runs and tests.

Python 3 standard library only. State (accounts, rewards, reset codes) lives in
memory and is lost when the process stops; the catalogue (ads, movie trailers,
YouTube videos, music, genres) is read from content.json next to this file.

Start:      python3 stubs/backend.py --port 8080          (binds 127.0.0.1)
Activate:   python3 stubs/backend.py activate EMAIL --port 8080
Deactivate: python3 stubs/backend.py deactivate EMAIL --port 8080

The app's base URL is <server>/api/, so every call is served at
/api/<name>.php. Replies are JSON {"success": bool, "data": ..., "error": "..."}
(error replies also carry the same text as "message").

HTTP statuses:
  200  success true, and also success false for checks the screens show to the
       user (duplicate email, wrong code, unknown user id, ...): the app only
       reads body().error from 2xx replies.
  400  body is not JSON, or a required field/query parameter is missing or of
       the wrong type.
  401  login with a wrong password;  404  login with an unknown email.
  409  second reward claim for the same item ("Already claimed").
  404/405  unknown path / wrong HTTP method.

Admin (no auth, loopback only): POST /admin/activate and /admin/deactivate
with JSON {"email": "..."} (or {"user_id": n}).
"""
import argparse
import hashlib
import json
import os
import random
import secrets
import string
import sys
import threading
import time
import urllib.error
import urllib.request
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
REFERRAL_BONUS = 50          # points for the referrer once the referred user is active
RESET_CODE_TTL = 15 * 60     # seconds a password reset code stays valid
RANDOM_PICK = 6              # items returned by the get_random_* calls
MIN_PASSWORD = 6


def log(msg):
    print(msg, flush=True)


def hms(seconds):
    return "%02d:%02d:%02d" % (seconds // 3600, seconds % 3600 // 60, seconds % 60)


class ApiError(Exception):
    def __init__(self, error, status=200):
        super().__init__(error)
        self.error, self.status = error, status


def need_str(args, key):
    value = args.get(key)
    if not isinstance(value, (str, int)) or not str(value).strip():
        raise ApiError(f"{key} is required", 400)
    return str(value).strip()


def need_int(args, key):
    value = args.get(key)
    if isinstance(value, bool):
        raise ApiError(f"{key} must be an integer", 400)
    try:
        return int(value)
    except (TypeError, ValueError):
        raise ApiError(f"{key} is required and must be an integer", 400)


def hash_password(password, salt=None):
    salt = salt or secrets.token_hex(8)
    digest = hashlib.pbkdf2_hmac("sha256", password.encode(), salt.encode(), 50_000).hex()
    return f"{salt}${digest}"


def check_password(password, stored):
    salt = stored.split("$", 1)[0]
    return secrets.compare_digest(hash_password(password, salt), stored)


# ---------------------------------------------------------------- catalogue

class Catalogue:
    """Read-only content from content.json, shaped like the app's models."""

    def __init__(self, path):
        with open(path, encoding="utf-8") as fh:
            raw = json.load(fh)
        self.ads = raw["ads"]
        self.genres = sorted(raw["genres"], key=lambda g: (g["display_order"], g["id"]))
        self.movies = [self._video(v, watched=False) for v in raw["movies"]]
        self.youtube = [self._video(v) for v in raw["youtube"]]
        self.music = [dict(t, watch_time=hms(t["watch_seconds"])) for t in raw["music"]]

    @staticmethod
    def _video(item, **extra):
        return dict(item, watchTime=hms(item["watchSeconds"]), **extra)

    @staticmethod
    def grouped(items, key):
        groups = {}
        for item in items:
            groups.setdefault(item["category"], []).append(item)
        return [{"category": name, key: group} for name, group in groups.items()]

    def find(self, kind, item_id):
        items = {"movie": self.movies, "youtube": self.youtube,
                 "music": self.music, "ad": self.ads}[kind]
        return next((i for i in items if i["id"] == item_id), None)


# ---------------------------------------------------------------- backend

ROUTES = {}  # endpoint name -> (HTTP method, function)


def route(method, name):
    def register(fn):
        ROUTES[name] = (method, fn)
        return fn
    return register


class Backend:
    def __init__(self, catalogue):
        self.content = catalogue
        self.lock = threading.RLock()
        self.users = {}        # id -> user record
        self.next_id = 1
        self.ledger = {}       # (user_id, kind, item_id) -> points; kind "referral" uses the referred id
        self.resets = {}       # email -> (code, expiry time)

    # ---- helpers
    def user(self, user_id):
        user = self.users.get(user_id)
        if user is None:
            raise ApiError("User not found")
        return user

    def by_email(self, email):
        email = email.lower()
        return next((u for u in self.users.values() if u["email"] == email), None)

    def username_taken(self, username, except_id=None):
        return any(u["username"].lower() == username.lower() and u["id"] != except_id
                   for u in self.users.values())

    def balance(self, user_id):
        return sum(p for (uid, _, _), p in self.ledger.items() if uid == user_id)

    @staticmethod
    def public(user):
        return {k: user[k] for k in ("id", "email", "first_name", "last_name",
                                     "username", "referral_code", "is_active", "is_premium")}

    def new_referral_code(self):
        alphabet = string.ascii_uppercase + string.digits
        while True:
            code = "REF" + "".join(secrets.choice(alphabet) for _ in range(6))
            if not any(u["referral_code"] == code for u in self.users.values()):
                return code

    def ranking(self):
        active = [u for u in self.users.values() if u["is_active"] == 1]
        rows = [(self.balance(u["id"]), u) for u in active]
        rows.sort(key=lambda r: (-r[0], r[1]["id"]))
        return [{"id": u["id"], "username": u["username"], "first_name": u["first_name"],
                 "last_name": u["last_name"], "total_points": pts, "rank": n}
                for n, (pts, u) in enumerate(rows, start=1)]

    def referrals_of(self, user_id):
        return sorted((u for u in self.users.values() if u["referred_by"] == user_id),
                      key=lambda u: u["id"])

    def referral_stats(self, user):
        earned = sum(p for (uid, kind, _), p in self.ledger.items()
                     if uid == user["id"] and kind == "referral")
        return {"referral_code": user["referral_code"],
                "total_referrals": len(self.referrals_of(user["id"])),
                "total_earned": earned}

    def pay_referral(self, referrer_id, referred):
        """Pays the bonus for one referral if the referred user is active and unpaid."""
        key = (referrer_id, "referral", referred["id"])
        if referred["is_active"] != 1 or key in self.ledger or referrer_id not in self.users:
            return 0
        self.ledger[key] = REFERRAL_BONUS
        log(f"[referral] user {referrer_id} +{REFERRAL_BONUS} for referring user {referred['id']}")
        return REFERRAL_BONUS

    def credit(self, user_id, kind, item_id, points):
        key = (user_id, kind, item_id)
        if key in self.ledger:
            raise ApiError("Already claimed", 409)
        self.ledger[key] = points
        return {"success": True, "new_balance": self.balance(user_id), "earned": points}

    def set_active(self, args, active):
        if "email" in args:
            user = self.by_email(need_str(args, "email"))
            if user is None:
                raise ApiError("No account with this email")
        else:
            user = self.user(need_int(args, "user_id"))
        user["is_active"] = 1 if active else 0
        log(f"[admin] {'activated' if active else 'deactivated'} {user['email']} (id {user['id']})")
        return self.public(user)

    # ---- accounts
    @route("POST", "register")
    def register(self, a):
        email = need_str(a, "email").lower()
        password = need_str(a, "password")
        first, last = need_str(a, "first_name"), need_str(a, "last_name")
        username = need_str(a, "username")
        code = str(a.get("referral_code") or "").strip().upper()
        local, _, domain = email.partition("@")
        if not local or "." not in domain:
            raise ApiError("Invalid email address")
        if len(password) < MIN_PASSWORD:
            raise ApiError(f"Password must be at least {MIN_PASSWORD} characters")
        if self.by_email(email):
            raise ApiError("Email already registered")
        if self.username_taken(username):
            raise ApiError("Username already taken")
        referrer = None
        if code:
            referrer = next((u for u in self.users.values() if u["referral_code"] == code), None)
            if referrer is None:
                raise ApiError("Invalid referral code")
        user = {"id": self.next_id, "email": email, "first_name": first, "last_name": last,
                "username": username, "password": hash_password(password),
                "referral_code": self.new_referral_code(), "is_active": 0, "is_premium": 0,
                "referred_by": referrer["id"] if referrer else None,
                "created_at": datetime.now().strftime("%Y-%m-%d %H:%M:%S")}
        self.users[user["id"]] = user
        self.next_id += 1
        return {"user_id": user["id"], "email": email, "first_name": first, "last_name": last,
                "username": username, "referral_code": user["referral_code"], "is_active": 0,
                "message": "Account created. Pending activation."}

    @route("POST", "login")
    def login(self, a):
        user = self.by_email(need_str(a, "email"))
        if user is None:
            raise ApiError("Account not found", 404)
        if not check_password(need_str(a, "password"), user["password"]):
            raise ApiError("Invalid email or password", 401)
        return {"user": self.public(user)}

    @route("GET", "get_user")
    def get_user(self, a):
        return self.public(self.user(need_int(a, "user_id")))

    @route("POST", "update_profile")
    def update_profile(self, a):
        user = self.user(need_int(a, "user_id"))
        first, last = need_str(a, "first_name"), need_str(a, "last_name")
        username = need_str(a, "username")
        if self.username_taken(username, except_id=user["id"]):
            raise ApiError("Username already taken")
        user.update(first_name=first, last_name=last, username=username)
        return self.public(user)

    @route("POST", "change_password")
    def change_password(self, a):
        user = self.user(need_int(a, "user_id"))
        old, new = need_str(a, "old_password"), need_str(a, "new_password")
        if not check_password(old, user["password"]):
            raise ApiError("Current password is incorrect")
        if len(new) < MIN_PASSWORD:
            raise ApiError(f"Password must be at least {MIN_PASSWORD} characters")
        user["password"] = hash_password(new)
        return {"message": "Password changed"}

    @route("POST", "delete_user")
    def delete_user(self, a):
        user = self.user(need_int(a, "user_id"))
        del self.users[user["id"]]
        self.resets.pop(user["email"], None)
        for key in [k for k in self.ledger if k[0] == user["id"]]:
            del self.ledger[key]
        return {"message": "Account deleted"}

    # ---- password reset
    def valid_code(self, email, code):
        entry = self.resets.get(email)
        if entry is None or entry[1] < time.time():
            self.resets.pop(email, None)
            raise ApiError("No valid reset code for this email; request a new one")
        if not secrets.compare_digest(entry[0], code):
            raise ApiError("Invalid code")

    @route("POST", "forgot_password")
    def forgot_password(self, a):
        user = self.by_email(need_str(a, "email"))
        if user is None:
            raise ApiError("No account with this email")
        code = f"{secrets.randbelow(10**6):06d}"
        self.resets[user["email"]] = (code, time.time() + RESET_CODE_TTL)
        log(f"[mail] reset code for {user['email']}: {code}")
        return {"message": "Reset code sent"}

    @route("POST", "verify_code")
    def verify_code(self, a):
        self.valid_code(need_str(a, "email").lower(), need_str(a, "code"))
        return {"message": "Code verified"}

    @route("POST", "reset_password")
    def reset_password(self, a):
        email, code = need_str(a, "email").lower(), need_str(a, "code")
        password = need_str(a, "password")
        self.valid_code(email, code)
        if len(password) < MIN_PASSWORD:
            raise ApiError(f"Password must be at least {MIN_PASSWORD} characters")
        user = self.by_email(email)
        if user is None:
            raise ApiError("No account with this email")
        user["password"] = hash_password(password)
        del self.resets[email]
        return {"message": "Password reset"}

    # ---- activation, wallet, leaderboard
    @route("GET", "activation_status")
    def activation_status(self, a):
        return {"is_active": self.user(need_int(a, "user_id"))["is_active"] == 1}

    @route("GET", "get_wallet_balance")
    def get_wallet_balance(self, a):
        return {"balance": self.balance(self.user(need_int(a, "user_id"))["id"])}

    @route("GET", "get_leaderboard")
    def get_leaderboard(self, a):
        return self.ranking()

    @route("GET", "get_user_rank")
    def get_user_rank(self, a):
        user_id = self.user(need_int(a, "user_id"))["id"]
        entry = next((e for e in self.ranking() if e["id"] == user_id), None)
        if entry is None:
            raise ApiError("User is not ranked (account not active)")
        return entry

    # ---- rewards (points come from the catalogue, not from the request)
    @route("POST", "reward_points")
    def reward_points(self, a):
        user = self.user(need_int(a, "user_id"))
        kind, item_id = need_str(a, "content_type").lower(), need_int(a, "content_id")
        if kind not in ("movie", "youtube"):
            raise ApiError("content_type must be movie or youtube")
        item = self.content.find(kind, item_id)
        if item is None:
            raise ApiError(f"Unknown {kind} id {item_id}")
        return self.credit(user["id"], kind, item_id, item["points"])

    @route("POST", "reward_ad_points")
    def reward_ad_points(self, a):
        user = self.user(need_int(a, "user_id"))
        item_id = need_int(a, "content_id")
        item = self.content.find("ad", item_id)
        if item is None:
            raise ApiError(f"Unknown ad id {item_id}")
        return self.credit(user["id"], "ad", item_id, item["points"])

    @route("POST", "reward_music_points")
    def reward_music_points(self, a):
        user = self.user(need_int(a, "user_id"))
        item_id = need_int(a, "music_id")
        item = self.content.find("music", item_id)
        if item is None:
            raise ApiError(f"Unknown music id {item_id}")
        return self.credit(user["id"], "music", item_id, item["points"])

    # ---- referrals
    @route("GET", "get_referral_stats")
    def get_referral_stats(self, a):
        return self.referral_stats(self.user(need_int(a, "user_id")))

    @route("GET", "get_referral_list")
    def get_referral_list(self, a):
        user = self.user(need_int(a, "user_id"))
        return [{"username": r["username"], "first_name": r["first_name"],
                 "last_name": r["last_name"], "created_at": r["created_at"],
                 "points_awarded": self.ledger.get((user["id"], "referral", r["id"]), 0),
                 "referred_user_active": r["is_active"]}
                for r in self.referrals_of(user["id"])]

    @route("GET", "check_and_award_referrals")
    def check_and_award_referrals(self, a):
        user = self.user(need_int(a, "user_id"))
        for referred in self.referrals_of(user["id"]):
            self.pay_referral(user["id"], referred)
        return self.referral_stats(user)

    @route("POST", "award_pending_referral_points")
    def award_pending_referral_points(self, a):
        """Pays pending bonuses where user_id is the referrer, or the referred user."""
        user = self.user(need_int(a, "user_id"))
        awarded = sum(self.pay_referral(user["id"], r) for r in self.referrals_of(user["id"]))
        if user["referred_by"] is not None:
            awarded += self.pay_referral(user["referred_by"], user)
        return {"awarded_points": awarded, "balance": self.balance(user["id"])}

    # ---- content
    @route("GET", "get_ads")
    def get_ads(self, a):
        return self.content.ads

    @route("GET", "get_movie_trailers")
    def get_movie_trailers(self, a):
        return self.content.grouped(self.content.movies, "movies")

    @route("GET", "get_random_movies")
    def get_random_movies(self, a):
        movies = self.content.movies
        return random.sample(movies, min(RANDOM_PICK, len(movies)))

    @route("GET", "get_youtube_videos")
    def get_youtube_videos(self, a):
        return self.content.grouped(self.content.youtube, "videos")

    @route("GET", "get_random_youtube_videos")
    def get_random_youtube_videos(self, a):
        videos = self.content.youtube
        return random.sample(videos, min(RANDOM_PICK, len(videos)))

    @route("GET", "get_trending_music")
    def get_trending_music(self, a):
        return [t for t in self.content.music if t["is_trending"] == 1]

    @route("GET", "get_genres")
    def get_genres(self, a):
        return self.content.genres

    @route("GET", "get_music_by_genre")
    def get_music_by_genre(self, a):
        genre = need_str(a, "genre").lower()
        return [t for t in self.content.music if t["genre"].lower() == genre]


# ---------------------------------------------------------------- HTTP

class Handler(BaseHTTPRequestHandler):
    backend = None  # set in serve()
    server_version = "BackendStandIn/1.0"

    def log_message(self, fmt, *args):
        log(f"{self.address_string()} {fmt % args}")

    def log_request(self, code="-", size="-"):
        log(f"{self.command} {self.path} -> {code}")

    def reply(self, status, payload):
        body = json.dumps(payload).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def fail(self, status, error):
        self.reply(status, {"success": False, "data": None, "error": error, "message": error})

    def read_json(self):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length > 0 else b""
        try:
            args = json.loads(raw or b"{}")
        except (ValueError, UnicodeDecodeError):
            raise ApiError("Request body must be JSON", 400)
        if not isinstance(args, dict):
            raise ApiError("Request body must be a JSON object", 400)
        return args

    def handle_any(self):
        url = urlsplit(self.path)
        path = url.path.rstrip("/")
        try:
            if path in ("/admin/activate", "/admin/deactivate"):
                if self.command != "POST":
                    raise ApiError("Use POST", 405)
                args = self.read_json()
                with self.backend.lock:
                    data = self.backend.set_active(args, path.endswith("/activate"))
            else:
                name = path[len("/api/"):-len(".php")] \
                    if path.startswith("/api/") and path.endswith(".php") else None
                if name not in ROUTES:
                    raise ApiError(f"Unknown endpoint {url.path}", 404)
                method, fn = ROUTES[name]
                if self.command != method:
                    raise ApiError(f"Use {method} for {name}.php", 405)
                if method == "POST":
                    args = self.read_json()
                else:
                    args = {k: v[-1] for k, v in parse_qs(url.query).items()}
                with self.backend.lock:
                    data = fn(self.backend, args)
        except ApiError as exc:
            return self.fail(exc.status, exc.error)
        except Exception as exc:  # keep serving; report the bug
            log(f"[error] {type(exc).__name__}: {exc}")
            return self.fail(500, "Internal error")
        self.reply(200, {"success": True, "data": data})

    do_GET = do_POST = do_PUT = do_DELETE = handle_any


def serve(port, content_path):
    Handler.backend = Backend(Catalogue(content_path))
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    log(f"Backend stand-in on http://127.0.0.1:{port}/api/ ({len(ROUTES)} endpoints)")
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


def admin(action, email, port):
    req = urllib.request.Request(
        f"http://127.0.0.1:{port}/admin/{action}", method="POST",
        data=json.dumps({"email": email}).encode(),
        headers={"Content-Type": "application/json"})
    try:
        with urllib.request.urlopen(req, timeout=10) as resp:
            payload = json.load(resp)
    except urllib.error.HTTPError as exc:
        payload = json.load(exc)
    except urllib.error.URLError as exc:
        sys.exit(f"Cannot reach the stand-in on port {port}: {exc.reason}")
    if not payload.get("success"):
        sys.exit(f"{action} failed: {payload.get('error')}")
    user = payload["data"]
    print(f"{email}: is_active={user['is_active']} (user id {user['id']})")


def main():
    parser = argparse.ArgumentParser(description=__doc__.split("\n\n")[0])
    parser.add_argument("action", nargs="?", default="serve",
                        choices=("serve", "activate", "deactivate"))
    parser.add_argument("email", nargs="?", help="account email for activate/deactivate")
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--content", default=os.path.join(HERE, "content.json"),
                        help="catalogue file (default: content.json next to this file)")
    args = parser.parse_args()
    if args.action == "serve":
        serve(args.port, args.content)
    elif not args.email:
        parser.error(f"{args.action} needs an EMAIL")
    else:
        admin(args.action, args.email, args.port)


if __name__ == "__main__":
    main()
