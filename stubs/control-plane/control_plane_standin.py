#!/usr/bin/env python3
"""Stand-in for the outside control plane's account/sign-in API, for local runs and tests.

The desktop host signs its application account in against the maker's control plane, which cannot be
reached here. This server answers the paths the host's own client (AccountAuthCoordinator, the agent
store's workspace checks, RemoteConversationAuthorityClient) sends, with the answer shapes it reads.
It grants identity only: accounts, sessions, tokens, workspaces and memberships, kept in memory.
Every commercial answer refuses: capability evaluation, executive chat and executive portal
authorisation report no entitlement, workspaces carry licenceStatus UNLICENSED, and billing, store and
licence paths answer 402 (unpaid). Nothing is ever paid, licensed or entitled here.

Start:  python3 control_plane_standin.py --port 8787 --account you@example.test:secret[:Your Name]
        [--business you@example.test:"Example Ltd"] [--access-ttl 900] [--verification-uri URL]
        (port also from CONTROL_PLANE_STANDIN_PORT; accounts also from CONTROL_PLANE_STANDIN_ACCOUNTS,
        comma-separated). Listens on 127.0.0.1 only. Mail it would send (verification, reset codes)
        goes to stderr. Browser sign-in: the host shows an https address (it accepts no other); this
        server speaks plain http, so confirm the code at http://127.0.0.1:PORT/device instead.
Host:   COLTER_CONTROL_PLANE_URL=http://127.0.0.1:8787
"""
import argparse, hashlib, hmac, html, json, os, re, secrets, sys, threading, time, urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

SEGMENT = re.compile(r"^[A-Za-z0-9][A-Za-z0-9._-]{0,127}$")
PLATFORM = "__platform__"
LOCK = threading.RLock()
CFG = {"access_ttl": 900, "refresh_ttl": 30 * 86400, "device_ttl": 600, "verification_uri": ""}
ACCOUNTS, BY_EMAIL, TENANTS, FAMILIES, ACCESS, ATTEMPTS, CODES = {}, {}, {}, {}, {}, {}, {}


def now_ms():
    return int(time.time() * 1000)


def digest(token):
    return hashlib.sha256(token.encode()).hexdigest()


def hash_password(password, salt=None):
    salt = salt or secrets.token_bytes(16)
    return salt, hashlib.pbkdf2_hmac("sha256", password.encode(), salt, 100_000)


class Refusal(Exception):
    def __init__(self, status, code, message):
        super().__init__(message)
        self.status, self.code, self.message = status, code, message


def refuse(status, code, message):
    raise Refusal(status, code, message)


# ---- accounts and workspaces -------------------------------------------------------------------

def create_account(email, password, display_name="", verified=True):
    email = email.strip().lower()
    if not re.match(r"^[^@\s]+@[^@\s]+\.[^@\s]+$", email) or len(password) < 6:
        refuse(400, "VALIDATION_ERROR", "A valid email and a password of at least 6 characters are required")
    with LOCK:
        if email in BY_EMAIL:
            refuse(409, "ACCOUNT_EXISTS", "An account with this email already exists")
        account_id = "acct-" + secrets.token_hex(8)
        salt, pw = hash_password(password)
        name = display_name.strip() or email
        ACCOUNTS[account_id] = {"accountId": account_id, "email": email, "displayName": name, "salt": salt,
                                "password": pw, "emailVerified": verified, "status": "ACTIVE"}
        BY_EMAIL[email] = account_id
        ACCOUNTS[account_id]["personalWorkspaceId"] = create_tenant("PERSONAL", f"{name} (personal)", account_id)
        return ACCOUNTS[account_id]


def create_tenant(tenant_type, name, owner_id):
    tenant_id = ("ws-" if tenant_type == "PERSONAL" else "org-") + secrets.token_hex(8)
    TENANTS[tenant_id] = {"tenantId": tenant_id, "tenantType": tenant_type, "name": name, "status": "ACTIVE",
                          "members": {owner_id: {"role": "OWNER", "status": "ACTIVE", "membershipId": "mem-" + secrets.token_hex(8)}}}
    return tenant_id


def check_password(email, password):
    with LOCK:
        account = ACCOUNTS.get(BY_EMAIL.get((email or "").strip().lower(), ""))
    if account is None or not password:
        hash_password(password or "x")  # same work whether or not the account exists
        refuse(401, "INVALID_CREDENTIALS", "Email or password is incorrect")
    if not hmac.compare_digest(hash_password(password, account["salt"])[1], account["password"]):
        refuse(401, "INVALID_CREDENTIALS", "Email or password is incorrect")
    if account["status"] != "ACTIVE":
        refuse(403, "ACCOUNT_DISABLED", "This account is disabled")
    if not account["emailVerified"]:
        refuse(403, "EMAIL_NOT_VERIFIED", "Confirm your email address before signing in")
    return account


def tenant_view(tenant, account_id):
    member = tenant["members"].get(account_id, {})
    return {"tenantId": tenant["tenantId"], "tenantType": tenant["tenantType"], "name": tenant["name"],
            "status": tenant["status"], "role": member.get("role")}


def member_tenant(tenant_id, account_id):
    with LOCK:
        tenant = TENANTS.get(tenant_id)
        if tenant is None or account_id not in tenant["members"] or tenant["members"][account_id]["status"] != "ACTIVE":
            refuse(404, "TENANT_NOT_FOUND", "No such workspace for this account")
        return tenant


def workspace_view(tenant, account_id):
    member = tenant["members"][account_id]
    view = tenant_view(tenant, account_id)
    view.update(membershipId=member["membershipId"], licenceStatus="UNLICENSED",
                accountClassification="INDIVIDUAL" if tenant["tenantType"] == "PERSONAL" else "ORGANISATION")
    return view


# ---- sessions and tokens -----------------------------------------------------------------------

def open_family(account_id, device_id, kind, anchor_bearer=None):
    family_id = "fam-" + secrets.token_hex(12)
    FAMILIES[family_id] = {"accountId": account_id, "deviceId": device_id, "kind": kind, "revoked": False,
                           "refresh": None, "used": set(), "refreshExpires": now_ms() + CFG["refresh_ttl"] * 1000,
                           "anchor": digest(anchor_bearer) if anchor_bearer else None}
    return family_id


def grant(family_id):
    """Issues a fresh access token and rotates the refresh token of the family."""
    family = FAMILIES[family_id]
    account = ACCOUNTS[family["accountId"]]
    access, refresh = secrets.token_urlsafe(32), secrets.token_urlsafe(32)
    expires = now_ms() + CFG["access_ttl"] * 1000
    ACCESS[digest(access)] = {"family": family_id, "expires": expires}
    if family["refresh"]:
        family["used"].add(family["refresh"])
    family["refresh"] = digest(refresh)
    return {"accountId": account["accountId"], "email": account["email"], "displayName": account["displayName"],
            "personalWorkspaceId": account["personalWorkspaceId"], "accessToken": access, "refreshToken": refresh,
            "accessTokenExpiresAtMillis": expires, "sessionFamilyId": family_id}


def revoke_account_sessions(account_id):
    for family in FAMILIES.values():
        if family["accountId"] == account_id:
            family["revoked"] = True


def bearer_of(headers):
    value = headers.get("Authorization", "")
    if not value.lower().startswith("bearer ") or not value[7:].strip():
        refuse(401, "UNAUTHENTICATED", "A bearer token is required")
    return value[7:].strip()


def authenticate(headers):
    """The account behind the bearer; session family and device headers, when sent, must match it."""
    token = bearer_of(headers)
    with LOCK:
        record = ACCESS.get(digest(token))
        if record is None:
            refuse(401, "UNAUTHENTICATED", "The access token is not recognised")
        if record["expires"] <= now_ms():
            refuse(401, "TOKEN_EXPIRED", "The access token has expired")
        family = FAMILIES[record["family"]]
        if family["revoked"]:
            refuse(401, "SESSION_REVOKED", "The session has ended")
        family_hdr, device_hdr = headers.get("X-Colter-Session-Family"), headers.get("X-Colter-Device-Id")
        if family_hdr and family_hdr != record["family"]:
            # A hosted portal anchor: a family opened through /portal/sessions with this very bearer.
            anchored = FAMILIES.get(family_hdr)
            if (anchored is None or anchored["revoked"] or anchored["anchor"] != digest(token)
                    or anchored["refreshExpires"] <= now_ms() or anchored["accountId"] != family["accountId"]):
                refuse(401, "SESSION_MISMATCH", "The session family does not belong to this token")
            family = anchored
        if device_hdr and device_hdr != family["deviceId"]:
            refuse(401, "DEVICE_MISMATCH", "The device does not belong to this session")
        account = ACCOUNTS[family["accountId"]]
        if account["status"] != "ACTIVE":
            refuse(401, "ACCOUNT_DISABLED", "This account is disabled")
        return account, family


def require(body, *names):
    values = []
    for name in names:
        value = body.get(name)
        if not isinstance(value, str) or not value.strip():
            refuse(400, "VALIDATION_ERROR", f"'{name}' is required")
        values.append(value.strip())
    return values


def mail(kind, email, token):
    print(f"[control-plane stand-in] mail to {email}: {kind} code {token}", file=sys.stderr, flush=True)


# ---- routes ------------------------------------------------------------------------------------

def device_start(body, headers):
    (device_id,) = require(body, "deviceId")
    attempt_id = "att-" + secrets.token_hex(12)
    alphabet = "BCDFGHJKLMNPQRSTVWXZ"
    code = "".join(secrets.choice(alphabet) for _ in range(8))
    code = code[:4] + "-" + code[4:]
    expires = now_ms() + CFG["device_ttl"] * 1000
    with LOCK:
        ATTEMPTS[attempt_id] = {"deviceId": device_id, "deviceName": body.get("deviceName") or "", "userCode": code,
                                "expires": expires, "state": "PENDING", "accountId": None}
    return 200, {"attemptId": attempt_id, "verificationUri": CFG["verification_uri"], "userCode": code,
                 "expiresAtMillis": expires}


def attempt_for(attempt_id):
    attempt = ATTEMPTS.get(attempt_id)
    if attempt is None:
        refuse(404, "SIGN_IN_NOT_FOUND", "No such sign-in attempt")
    return attempt


def device_token(body, headers, attempt_id):
    (device_id,) = require(body, "deviceId")
    with LOCK:
        attempt = attempt_for(attempt_id)
        if not hmac.compare_digest(device_id, attempt["deviceId"]):
            refuse(403, "DEVICE_MISMATCH", "This sign-in was started by another device")
        if attempt["state"] in ("CANCELLED", "REDEEMED") or attempt["expires"] <= now_ms():
            refuse(410, "SIGN_IN_EXPIRED", "This sign-in attempt is no longer valid")
        if attempt["state"] == "DENIED":
            refuse(403, "SIGN_IN_DENIED", "The sign-in was denied")
        if attempt["state"] == "PENDING":
            return 428, {"code": "AUTHORIZATION_PENDING", "message": "Waiting for the user to confirm the code"}
        attempt["state"] = "REDEEMED"
        return 200, grant(open_family(attempt["accountId"], device_id, "device"))


def device_cancel(body, headers, attempt_id):
    with LOCK:
        attempt = attempt_for(attempt_id)
        if attempt["state"] == "PENDING":
            attempt["state"] = "CANCELLED"
    return 200, {"attemptId": attempt_id, "state": attempt["state"]}


def device_confirm(body, headers):
    """The verification page's post: the user confirms (or denies) the code with their credentials."""
    user_code, email = require(body, "userCode", "email")
    account = check_password(email, body.get("password") or "")
    with LOCK:
        attempt = next((a for a in ATTEMPTS.values() if a["userCode"] == user_code.upper() and a["state"] == "PENDING"
                        and a["expires"] > now_ms()), None)
        if attempt is None:
            refuse(404, "CODE_NOT_FOUND", "The code is unknown or has expired")
        denied = str(body.get("decision", "approve")).lower() == "deny"
        attempt["state"], attempt["accountId"] = ("DENIED", None) if denied else ("APPROVED", account["accountId"])
    return 200, {"state": attempt["state"], "deviceName": attempt["deviceName"]}


def sign_in(body, headers):
    email, device_id = require(body, "email", "deviceId")
    account = check_password(email, body.get("password") or "")
    with LOCK:
        return 200, grant(open_family(account["accountId"], device_id, "device"))


def refresh(body, headers):
    token, family_id, device_id = require(body, "refreshToken", "sessionFamilyId", "deviceId")
    with LOCK:
        family = FAMILIES.get(family_id)
        if family is None or family["revoked"] or family["deviceId"] != device_id:
            refuse(401, "REFRESH_REFUSED", "The session cannot be renewed")
        if digest(token) in family["used"]:
            family["revoked"] = True  # a rotated refresh token came back: the family is compromised
            refuse(401, "REFRESH_TOKEN_REUSED", "The session was ended because a used refresh token was presented")
        if family["refresh"] != digest(token) or family["refreshExpires"] <= now_ms():
            refuse(401, "REFRESH_REFUSED", "The session cannot be renewed")
        if ACCOUNTS[family["accountId"]]["status"] != "ACTIVE":
            refuse(403, "ACCOUNT_DISABLED", "This account is disabled")
        return 200, grant(family_id)


def sign_out(body, headers):
    account, family = authenticate(headers)
    with LOCK:
        family["revoked"] = True
    return 200, {"signedOut": True}


def profile(body, headers):
    account, _ = authenticate(headers)
    return 200, {k: account[k] for k in ("accountId", "email", "displayName", "status", "emailVerified", "personalWorkspaceId")}


def workspace(body, headers):
    account, _ = authenticate(headers)
    with LOCK:
        return 200, {"workspace": workspace_view(member_tenant(account["personalWorkspaceId"], account["accountId"]), account["accountId"])}


def tenants(body, headers):
    account, _ = authenticate(headers)
    aid = account["accountId"]
    with LOCK:
        mine = [tenant_view(t, aid) for t in TENANTS.values() if t["members"].get(aid, {}).get("status") == "ACTIVE"]
    return 200, {"tenants": mine}


def account_tenant(body, headers, tenant_id):
    account, _ = authenticate(headers)
    return 200, tenant_view(member_tenant(tenant_id, account["accountId"]), account["accountId"])


def tenant_detail(body, headers, tenant_id):
    account, _ = authenticate(headers)
    aid = account["accountId"]
    with LOCK:
        tenant = member_tenant(tenant_id, aid)
        member = dict(tenant["members"][aid], accountId=aid)
        view = dict(tenant_view(tenant, aid), licenceStatus="UNLICENSED")
        if tenant["tenantType"] == "BUSINESS":  # the tenant resource names the organisation class (agent store reads it)
            view["tenantType"] = "ORGANISATION"
    return 200, {"tenant": view, "callerMembership": member}


def capability_evaluate(body, headers):
    authenticate(headers)
    (capability,) = require(body, "capability")
    return 200, {"capability": capability, "allowed": False, "reasonCode": "NO_ACTIVE_ENTITLEMENT"}


def executive_chat(body, headers, tenant_id):
    account, _ = authenticate(headers)
    scopes, correlation = body.get("scopes"), body.get("correlationId")
    if not isinstance(scopes, list) or not scopes or not all(isinstance(s, str) and s for s in scopes) or not correlation:
        refuse(400, "VALIDATION_ERROR", "scopes and correlationId are required")
    aid = account["accountId"]
    tenant = member_tenant(tenant_id, aid)
    mode = "ACTIVE_COMMERCIAL_ENFORCEMENT"
    return 200, {
        "accountId": aid, "business": tenant_view(tenant, aid),
        "decisions": [{"tenantId": tenant_id, "principalAccountId": aid, "capability": f"executive-chat-advice:{s}",
                       "correlationId": f"{correlation}:{s}", "schemaVersion": 1, "enforcementMode": mode,
                       "allowed": False, "reasonCode": "DENY", "approvalRequired": False} for s in scopes],
        "gates": [{"tenantId": tenant_id, "principalAccountId": aid, "subjectKey": s, "correlationId": f"{correlation}:{s}",
                   "allowed": False, "denialReason": "NO_ACTIVE_SUBSCRIPTION", "enforcementMode": mode,
                   "subscriptionTier": "NONE", "securityOverrideActive": False, "schemaVersion": 1} for s in scopes],
    }


def executive_portal(body, headers, tenant_id, portal):
    account, _ = authenticate(headers)
    (correlation,) = require(body, "correlationId")
    member_tenant(tenant_id, account["accountId"])
    return 200, {"accountId": account["accountId"], "tenantId": tenant_id, "portal": portal, "correlationId": correlation,
                 "allowed": False, "reasonCode": "EXECUTIVE_PORTAL_NOT_ENTITLED"}


def portal_session(body, headers):
    account, family = authenticate({"Authorization": headers.get("Authorization", "")})
    context = body.get("organisationContext") or PLATFORM
    if context != PLATFORM:
        member_tenant(context, account["accountId"])
    with LOCK:
        family_id = open_family(account["accountId"], "portal-" + secrets.token_hex(8), "portal", bearer_of(headers))
        anchored = FAMILIES[family_id]
        anchored["refreshExpires"] = min(anchored["refreshExpires"], now_ms() + CFG["access_ttl"] * 1000 * 8)
    return 200, {"accountId": account["accountId"], "sessionFamilyId": family_id, "deviceId": anchored["deviceId"],
                 "expiresAtMillis": anchored["refreshExpires"], "organisationContext": context}


def portal_sign_in(body, headers):
    (email,) = require(body, "email")
    account = check_password(email, body.get("password") or "")
    with LOCK:
        return 200, grant(open_family(account["accountId"], "browser-" + secrets.token_hex(8), "browser"))


def portal_register(body, headers):
    email, password = require(body, "email", "password")
    account = create_account(email, password, body.get("displayName") or "", verified=False)
    issue_code("email-verification", account)
    return 201, {"accountId": account["accountId"], "emailVerificationRequired": True}


def issue_code(kind, account):
    token = secrets.token_urlsafe(24)
    with LOCK:
        CODES[digest(token)] = {"kind": kind, "accountId": account["accountId"], "expires": now_ms() + 3600_000}
    mail(kind, account["email"], token)


def use_code(kind, token):
    with LOCK:
        code = CODES.pop(digest(token or ""), None)
    if code is None or code["kind"] != kind or code["expires"] <= now_ms():
        refuse(400, "CODE_INVALID", "The code is invalid or has expired")
    return ACCOUNTS[code["accountId"]]


def verification_confirm(body, headers):
    (token,) = require(body, "token")
    account = use_code("email-verification", token)
    account["emailVerified"] = True
    return 200, {"emailVerified": True}


def verification_resend(body, headers):
    (email,) = require(body, "email")
    account = ACCOUNTS.get(BY_EMAIL.get(email.lower(), ""))
    if account and not account["emailVerified"]:
        issue_code("email-verification", account)
    return 202, {"accepted": True}  # the same answer whether or not the address is known


def reset_request(body, headers):
    (email,) = require(body, "email")
    account = ACCOUNTS.get(BY_EMAIL.get(email.lower(), ""))
    if account:
        issue_code("password-reset", account)
    return 202, {"accepted": True}


def reset_confirm(body, headers):
    token, password = require(body, "token", "newPassword")
    if len(password) < 6:
        refuse(400, "VALIDATION_ERROR", "The new password must have at least 6 characters")
    account = use_code("password-reset", token)
    with LOCK:
        account["salt"], account["password"] = hash_password(password)
        revoke_account_sessions(account["accountId"])
    return 200, {"passwordReset": True}


def remote_context(body, headers, device_id, query):
    """Binds a paired customer device session to one workspace, for 30 seconds."""
    account, family = authenticate(headers)
    if family["deviceId"] != device_id:
        refuse(403, "DEVICE_MISMATCH", "The device does not belong to this session")
    tenant_id = (query.get("tenantId") or [""])[0]
    installation = (query.get("installationId") or [""])[0]
    if not installation:
        refuse(400, "VALIDATION_ERROR", "installationId is required")
    member_tenant(tenant_id, account["accountId"])
    validated = now_ms()
    return 200, {"version": 1, "accountId": account["accountId"], "sessionFamilyId": headers.get("X-Colter-Session-Family") or "",
                 "deviceId": device_id, "installationId": installation, "tenantId": tenant_id,
                 "validatedAtEpochMillis": validated, "expiresAtEpochMillis": validated + 30_000}


def not_entitled(body, headers, *_):
    authenticate(headers)
    refuse(402, "PAYMENT_REQUIRED", "No paid subscription, purchase or licence exists for this account")


ROUTES = [
    ("POST", r"/account/auth/device-sessions", device_start),
    ("POST", r"/account/auth/device-sessions/([^/]+)/token", device_token),
    ("POST", r"/account/auth/device-sessions/([^/]+)/cancel", device_cancel),
    ("POST", r"/device", device_confirm),
    ("POST", r"/account/auth/sign-in", sign_in),
    ("POST", r"/account/auth/refresh", refresh),
    ("POST", r"/account/auth/sign-out", sign_out),
    ("GET", r"/account/profile", profile),
    ("GET", r"/account/workspace", workspace),
    ("GET", r"/account/tenants", tenants),
    ("GET", r"/account/tenants/([^/]+)", account_tenant),
    ("POST", r"/account/capabilities/evaluate", capability_evaluate),
    ("GET", r"/tenants/([^/]+)", tenant_detail),
    ("POST", r"/tenants/([^/]+)/executive-chat/authorise", executive_chat),
    ("POST", r"/tenants/([^/]+)/executive-portals/([^/]+)/authorize", executive_portal),
    ("POST", r"/portal/sessions", portal_session),
    ("POST", r"/portal/auth/sign-in", portal_sign_in),
    ("POST", r"/portal/registrations", portal_register),
    ("POST", r"/portal/email-verification/confirm", verification_confirm),
    ("POST", r"/portal/email-verification/resend", verification_resend),
    ("POST", r"/portal/auth/password-reset", reset_request),
    ("POST", r"/portal/auth/password-reset/confirm", reset_confirm),
    ("GET", r"/devices/([^/]+)/remote-context", remote_context),
    # Billing, store and licence: never paid, never licensed.
    ("*", r"/(billing|licen[cs]es?)(/.*)?", not_entitled),
    ("*", r"/tenants/([^/]+)/agent-store/.*", not_entitled),
]

DEVICE_PAGE = """<!doctype html><title>Confirm sign-in</title><h1>Confirm a device sign-in</h1>
<p>Control-plane stand-in for local runs.</p><form method="post" action="/device">
<label>Code <input name="userCode" value="{code}"></label><br><label>Email <input name="email"></label><br>
<label>Password <input name="password" type="password"></label><br>
<button name="decision" value="approve">Approve</button> <button name="decision" value="deny">Deny</button></form>"""


class Handler(BaseHTTPRequestHandler):
    server_version = "ControlPlaneStandIn/1"

    def log_message(self, fmt, *args):
        sys.stderr.write("[control-plane stand-in] %s %s\n" % (self.address_string(), fmt % args))

    def answer(self, status, payload, content_type="application/json"):
        data = payload.encode() if isinstance(payload, str) else json.dumps(payload).encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.send_header("Cache-Control", "no-store")
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")

    def do_PUT(self):
        self.dispatch("PUT")

    def do_DELETE(self):
        self.dispatch("DELETE")

    def dispatch(self, method):
        url = urllib.parse.urlsplit(self.path)
        path, query = url.path, urllib.parse.parse_qs(url.query)
        if method == "GET" and path == "/device":
            code = html.escape((query.get("code") or [""])[0])
            return self.answer(200, DEVICE_PAGE.format(code=code), "text/html; charset=utf-8")
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length).decode("utf-8", "replace") if length else ""
        form = self.headers.get("Content-Type", "").startswith("application/x-www-form-urlencoded")
        try:
            body = ({k: v[0] for k, v in urllib.parse.parse_qs(raw).items()} if form else json.loads(raw)) if raw else {}
            if not isinstance(body, dict):
                refuse(400, "VALIDATION_ERROR", "A JSON object body is required")
            for verb, pattern, handler in ROUTES:
                match = re.fullmatch(pattern, path)
                if match and verb in (method, "*"):
                    args = [urllib.parse.unquote(g) for g in match.groups() if g is not None]
                    if any(not SEGMENT.match(a) for a in args if not a.startswith("/")):
                        refuse(400, "VALIDATION_ERROR", "Invalid path segment")
                    extra = [query] if handler is remote_context else []
                    status, payload = handler(body, self.headers, *[a for a in args if not a.startswith("/")], *extra)
                    if form:
                        return self.answer(status, f"<p>Sign-in {html.escape(payload.get('state', 'done'))}.</p>", "text/html")
                    return self.answer(status, payload)
            refuse(404, "NOT_FOUND", f"{method} {path} is not served by this stand-in")
        except json.JSONDecodeError:
            self.answer(400, {"code": "VALIDATION_ERROR", "message": "The body is not valid JSON"})
        except Refusal as r:
            self.answer(r.status, {"code": r.code, "message": r.message})


def main():
    parser = argparse.ArgumentParser(description="Control-plane account/sign-in stand-in (loopback only)")
    parser.add_argument("--port", type=int, default=int(os.environ.get("CONTROL_PLANE_STANDIN_PORT", "0")))
    parser.add_argument("--account", action="append", default=[], help="email:password[:display name]")
    parser.add_argument("--business", action="append", default=[], help="owner-email:workspace name")
    parser.add_argument("--access-ttl", type=int, default=CFG["access_ttl"], help="access token lifetime, seconds")
    parser.add_argument("--verification-uri", default=os.environ.get("CONTROL_PLANE_STANDIN_VERIFICATION_URI"),
                        help="https address shown for browser sign-in (the host accepts https only)")
    args = parser.parse_args()
    CFG["access_ttl"] = args.access_ttl
    seeds = args.account + [a for a in os.environ.get("CONTROL_PLANE_STANDIN_ACCOUNTS", "").split(",") if a]
    for seed in seeds:
        email, _, rest = seed.partition(":")
        password, _, name = rest.partition(":")
        create_account(email, password, name)
    for spec in args.business:
        email, _, name = spec.partition(":")
        owner = BY_EMAIL.get(email.strip().lower())
        if owner is None or not name.strip():
            parser.error(f"--business {spec!r}: the owner must be one of the --account emails")
        create_tenant("BUSINESS", name.strip(), owner)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    port = server.server_address[1]
    CFG["verification_uri"] = args.verification_uri or f"https://localhost:{port}/device"
    print(f"control-plane stand-in listening on http://127.0.0.1:{port} ({len(ACCOUNTS)} accounts)", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
