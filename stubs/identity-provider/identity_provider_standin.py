#!/usr/bin/env python3
"""Stand-in for the founder HQ identity provider (an Entra ID / OpenID Connect issuer), for local runs.

The host accepts founder HQ, ops and governance calls (/api/hq, /api/ops, /api/security, HQ approvals) only
with a bearer token from the issuer named by COLTER_ENTRA_TENANT_ID, COLTER_ENTRA_AUDIENCE and
COLTER_ENTRA_AUTHORITY (AuthIdentityProvider). That sign-in service cannot be reached here. This server
serves what the host's validation reads, over https on 127.0.0.1 only:
  GET  /<tenant>/v2.0/.well-known/openid-configuration   discovery (issuer, jwks_uri)
  GET  /<tenant>/discovery/v2.0/keys                      the RS256 signing key set (kty RSA, use sig, kid, n, e)
and issues access tokens for a user the person running it names:
  POST /standin/token  {"user": "owner@example.test", "name": "...", "roles": ["OWNER"], "mfaAgeSeconds": 0,
                        "ttlSeconds": 3600}
Tokens are RS256 JWTs with iss (the authority), aud, tid, oid/sub (stable per user), name, preferred_username,
roles, amr (["pwd", "mfa"] when mfaAgeSeconds is given, else ["pwd"]), auth_time (the last MFA, now minus
mfaAgeSeconds), iat, nbf, exp, and scp / azp when started with --scope / --client-id.
It grants identity only: no subscription, licence or entitlement claim is ever issued.

Start:  python3 identity_provider_standin.py serve --port 8923 [--tenant GUID] [--audience api://colter-hq]
        [--scope NAME] [--client-id ID] [--dir DIR]
        At start it makes (or reuses from DIR, default $TMPDIR/colter-idp-standin-PORT) its RSA signing key
        (pure Python), a self-signed TLS certificate for 127.0.0.1 (openssl), a PKCS12 trust store holding that
        certificate and the JDK's own CA certificates (keytool), and DIR/host.env with the host's settings:
        COLTER_ENTRA_TENANT_ID, COLTER_ENTRA_AUDIENCE, COLTER_ENTRA_AUTHORITY and JAVA_TOOL_OPTIONS naming the
        trust store.
Token:  python3 identity_provider_standin.py token --port 8923 --user owner@example.test --role OWNER --mfa-age 0
        prints a signed access token (ask the running stand-in; --role repeats; no --mfa-age: no MFA claim).
"""
import argparse, base64, hashlib, json, os, re, secrets, shutil, ssl, subprocess, sys, tempfile, threading, time
import urllib.request, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

LOCK = threading.RLock()
CFG = {}
SMALL_PRIMES = [p for p in range(3, 2000) if all(p % q for q in range(2, int(p ** 0.5) + 1))]
# DER DigestInfo prefix for SHA-256 (RFC 8017, section 9.2, note 1).
SHA256_DIGEST_INFO = bytes.fromhex("3031300d060960864801650304020105000420")
TRUST_STORE_PASSWORD = "changeit"


def b64url(data):
    return base64.urlsafe_b64encode(data).rstrip(b"=").decode("ascii")


def int_bytes(value, length=None):
    return value.to_bytes(length or (value.bit_length() + 7) // 8, "big")


class Refusal(Exception):
    def __init__(self, status, code, message):
        super().__init__(message)
        self.status, self.code, self.message = status, code, message


def refuse(status, code, message):
    raise Refusal(status, code, message)


# ---- RSA key and RS256 signatures ---------------------------------------------------------------

def probable_prime(n, rounds=40):
    if n < 2:
        return False
    for p in SMALL_PRIMES:
        if n % p == 0:
            return n == p
    d, s = n - 1, 0
    while d % 2 == 0:
        d, s = d // 2, s + 1
    for _ in range(rounds):
        x = pow(secrets.randbelow(n - 3) + 2, d, n)
        if x in (1, n - 1):
            continue
        for _ in range(s - 1):
            x = pow(x, 2, n)
            if x == n - 1:
                break
        else:
            return False
    return True


def random_prime(bits, e):
    while True:
        candidate = secrets.randbits(bits) | (3 << (bits - 2)) | 1
        if probable_prime(candidate) and (candidate - 1) % e != 0:
            return candidate


def generate_key(bits=2048, e=65537):
    while True:
        p, q = random_prime(bits // 2, e), random_prime(bits // 2, e)
        n = p * q
        if p != q and n.bit_length() == bits:
            return {"n": n, "e": e, "d": pow(e, -1, (p - 1) * (q - 1)), "p": p, "q": q}


def public_jwk(key):
    jwk = {"e": b64url(int_bytes(key["e"])), "kty": "RSA", "n": b64url(int_bytes(key["n"]))}
    # RFC 7638 thumbprint of the required members, in lexicographic order, as the key id.
    kid = b64url(hashlib.sha256(json.dumps(jwk, separators=(",", ":"), sort_keys=True).encode()).digest())
    return {**jwk, "use": "sig", "alg": "RS256", "kid": kid}


def sign_rs256(key, message):
    k = (key["n"].bit_length() + 7) // 8
    t = SHA256_DIGEST_INFO + hashlib.sha256(message).digest()
    encoded = b"\x00\x01" + b"\xff" * (k - len(t) - 3) + b"\x00" + t
    m = int.from_bytes(encoded, "big")
    p, q, d = key["p"], key["q"], key["d"]
    # Chinese remainder theorem: the same result as pow(m, d, n), several times faster.
    m1, m2 = pow(m, d % (p - 1), p), pow(m, d % (q - 1), q)
    h = (pow(q, -1, p) * (m1 - m2)) % p
    return int_bytes(m2 + h * q, k)


def load_or_make_key(directory):
    path = os.path.join(directory, "signing-key.json")
    if os.path.exists(path):
        with open(path) as f:
            return {name: int(value) for name, value in json.load(f).items()}
    key = generate_key()
    fd = os.open(path, os.O_WRONLY | os.O_CREAT | os.O_TRUNC, 0o600)
    with os.fdopen(fd, "w") as f:
        json.dump({name: str(value) for name, value in key.items()}, f)
    return key


# ---- TLS certificate and the JVM's trust store ---------------------------------------------------

def jdk_cacerts():
    keytool = shutil.which("keytool")
    if keytool is None:
        return None
    path = os.path.join(os.path.dirname(os.path.dirname(os.path.realpath(keytool))), "lib", "security", "cacerts")
    return path if os.path.exists(path) else None


def make_tls_material(directory):
    cert, key, store = (os.path.join(directory, name) for name in ("tls-cert.pem", "tls-key.pem", "truststore.p12"))
    if not (os.path.exists(cert) and os.path.exists(key)):
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-sha256", "-days", "30",
                        "-keyout", key, "-out", cert, "-subj", "/CN=127.0.0.1",
                        "-addext", "subjectAltName=IP:127.0.0.1,DNS:localhost",
                        "-addext", "basicConstraints=critical,CA:FALSE"],
                       check=True, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
        if os.path.exists(store):
            os.remove(store)
    if not os.path.exists(store):
        keytool = shutil.which("keytool") or sys.exit("keytool (JDK) is needed to write the JVM trust store")
        cacerts = jdk_cacerts()
        # The JVM trusts only the store it is given, so the JDK's own CAs go in too: other https calls still work.
        if cacerts:
            subprocess.run([keytool, "-importkeystore", "-noprompt", "-srckeystore", cacerts, "-srcstorepass",
                            TRUST_STORE_PASSWORD, "-destkeystore", store, "-deststoretype", "PKCS12",
                            "-deststorepass", TRUST_STORE_PASSWORD],
                           check=False, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
        subprocess.run([keytool, "-importcert", "-noprompt", "-alias", "colter-idp-standin", "-file", cert,
                        "-keystore", store, "-storetype", "PKCS12", "-storepass", TRUST_STORE_PASSWORD],
                       check=True, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
    return cert, key, store


# ---- issuer documents and tokens ------------------------------------------------------------------

def discovery(tenant):
    if tenant != CFG["tenant"]:
        refuse(404, "tenant_not_found", f"No tenant {tenant} at this issuer")
    return 200, {
        "issuer": CFG["issuer"],
        "jwks_uri": f"{CFG['base']}/{tenant}/discovery/v2.0/keys",
        "token_endpoint": f"{CFG['base']}/standin/token",
        "id_token_signing_alg_values_supported": ["RS256"],
        "claims_supported": ["iss", "aud", "tid", "oid", "sub", "name", "preferred_username", "roles", "amr",
                             "auth_time", "iat", "nbf", "exp", "scp", "azp"],
    }


def keys(tenant):
    if tenant != CFG["tenant"]:
        refuse(404, "tenant_not_found", f"No tenant {tenant} at this issuer")
    return 200, {"keys": [CFG["jwk"]]}


def issue_token(body):
    user = str(body.get("user") or "").strip().lower()
    if not re.match(r"^[^@\s]+@[^@\s]+$", user):
        refuse(400, "invalid_request", "user (a sign-in name such as owner@example.test) is required")
    roles = body.get("roles") or []
    if not isinstance(roles, list) or not all(isinstance(r, str) and r.strip() for r in roles):
        refuse(400, "invalid_request", "roles must be a list of role names")
    ttl = body.get("ttlSeconds", 3600)
    mfa_age = body.get("mfaAgeSeconds")
    if not isinstance(ttl, int) or ttl <= 0 or (mfa_age is not None and (not isinstance(mfa_age, int) or mfa_age < 0)):
        refuse(400, "invalid_request", "ttlSeconds must be positive and mfaAgeSeconds, when given, not negative")
    now = int(time.time())
    object_id = str(uuid.uuid5(uuid.NAMESPACE_URL, f"{CFG['issuer']}#{user}"))
    claims = {
        "aud": CFG["audience"], "iss": CFG["issuer"], "iat": now, "nbf": now, "exp": now + ttl,
        "tid": CFG["tenant"], "oid": object_id, "sub": object_id,
        "name": str(body.get("name") or "").strip() or user, "preferred_username": user,
        "roles": [r.strip() for r in roles],
        "amr": ["pwd", "mfa"] if mfa_age is not None else ["pwd"],
        "auth_time": now - (mfa_age or 0), "uti": b64url(secrets.token_bytes(16)), "ver": "2.0",
    }
    if CFG.get("scope"):
        claims["scp"] = CFG["scope"]
    if CFG.get("client_id"):
        claims["azp"] = CFG["client_id"]
    header = {"alg": "RS256", "kid": CFG["jwk"]["kid"], "typ": "JWT"}
    signing_input = f"{b64url(json.dumps(header).encode())}.{b64url(json.dumps(claims).encode())}".encode()
    with LOCK:
        signature = sign_rs256(CFG["key"], signing_input)
    sys.stderr.write(f"[identity-provider stand-in] token for {user} roles={claims['roles']} amr={claims['amr']}\n")
    return 200, {"token_type": "Bearer", "access_token": f"{signing_input.decode()}.{b64url(signature)}",
                 "expires_in": ttl, "oid": object_id, "tid": CFG["tenant"]}


class Handler(BaseHTTPRequestHandler):
    server_version = "IdentityProviderStandIn/1"

    def log_message(self, fmt, *args):
        sys.stderr.write("[identity-provider stand-in] %s %s\n" % (self.address_string(), fmt % args))

    def answer(self, status, payload):
        data = json.dumps(payload).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.send_header("Cache-Control", "no-store")
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")

    def dispatch(self, method):
        path = self.path.split("?", 1)[0]
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length).decode("utf-8", "replace") if length else ""
        try:
            if method == "GET" and (m := re.fullmatch(r"/([^/]+)/v2\.0/\.well-known/openid-configuration", path)):
                return self.answer(*discovery(m.group(1)))
            if method == "GET" and (m := re.fullmatch(r"/([^/]+)/discovery/v2\.0/keys", path)):
                return self.answer(*keys(m.group(1)))
            if method == "POST" and path == "/standin/token":
                body = json.loads(raw) if raw else {}
                if not isinstance(body, dict):
                    refuse(400, "invalid_request", "A JSON object body is required")
                return self.answer(*issue_token(body))
            refuse(404, "not_found", f"{method} {path} is not served by this stand-in")
        except json.JSONDecodeError:
            self.answer(400, {"error": "invalid_request", "error_description": "The body is not valid JSON"})
        except Refusal as r:
            self.answer(r.status, {"error": r.code, "error_description": r.message})


def default_dir(port):
    return os.path.join(tempfile.gettempdir(), f"colter-idp-standin-{port}")


def serve(args):
    directory = args.dir or default_dir(args.port)
    os.makedirs(directory, mode=0o700, exist_ok=True)
    tenant_file = os.path.join(directory, "tenant")
    tenant = args.tenant or (open(tenant_file).read().strip() if os.path.exists(tenant_file) else str(uuid.uuid4()))
    with open(tenant_file, "w") as f:
        f.write(tenant)
    key = load_or_make_key(directory)
    cert, tls_key, store = make_tls_material(directory)
    base = f"https://127.0.0.1:{args.port}"
    CFG.update(tenant=tenant, audience=args.audience, base=base, issuer=f"{base}/{tenant}/v2.0", key=key,
               jwk=public_jwk(key), scope=args.scope, client_id=args.client_id)
    settings = {"COLTER_ENTRA_TENANT_ID": tenant, "COLTER_ENTRA_AUDIENCE": args.audience,
                "COLTER_ENTRA_AUTHORITY": CFG["issuer"],
                "JAVA_TOOL_OPTIONS": f"-Djavax.net.ssl.trustStore={store} -Djavax.net.ssl.trustStoreType=PKCS12 "
                                     f"-Djavax.net.ssl.trustStorePassword={TRUST_STORE_PASSWORD}"}
    if args.scope:
        settings["COLTER_ENTRA_SCOPE"] = args.scope
    if args.client_id:
        settings["COLTER_ENTRA_AUTHORIZED_PARTY"] = args.client_id
    env_file = os.path.join(directory, "host.env")
    with open(env_file, "w") as f:
        f.writelines(f"export {name}='{value}'\n" for name, value in settings.items())
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, tls_key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print(f"identity-provider stand-in listening on {base} (issuer {CFG['issuer']}, audience {args.audience})\n"
          f"host settings: {env_file}\nCA certificate: {cert}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


def token(args):
    directory = args.dir or default_dir(args.port)
    body = {"user": args.user, "name": args.name, "roles": args.role, "ttlSeconds": args.ttl,
            "mfaAgeSeconds": args.mfa_age}
    request = urllib.request.Request(f"https://127.0.0.1:{args.port}/standin/token", json.dumps(body).encode(),
                                     {"Content-Type": "application/json"}, method="POST")
    context = ssl.create_default_context(cafile=os.path.join(directory, "tls-cert.pem"))
    try:
        with urllib.request.urlopen(request, context=context, timeout=10) as response:
            print(json.load(response)["access_token"])
    except urllib.error.HTTPError as e:
        sys.exit(f"refused: {e.code} {e.read().decode('utf-8', 'replace')}")


def main():
    parser = argparse.ArgumentParser(description="Founder HQ identity-provider stand-in (https, loopback only)")
    commands = parser.add_subparsers(dest="command", required=True)
    port = int(os.environ.get("IDENTITY_PROVIDER_STANDIN_PORT", "8923"))
    run = commands.add_parser("serve", help="serve discovery, keys and tokens on https://127.0.0.1:PORT")
    run.add_argument("--port", type=int, default=port)
    run.add_argument("--dir", help="where the key, certificate, trust store and host.env are kept")
    run.add_argument("--tenant", help="tenant id (tid); default: the one kept in --dir, else a new GUID")
    run.add_argument("--audience", default="api://colter-hq", help="aud of every token (COLTER_ENTRA_AUDIENCE)")
    run.add_argument("--scope", help="scp of every token (COLTER_ENTRA_SCOPE)")
    run.add_argument("--client-id", help="azp of every token (COLTER_ENTRA_AUTHORIZED_PARTY)")
    run.set_defaults(func=serve)
    get = commands.add_parser("token", help="print an access token from the running stand-in")
    get.add_argument("--port", type=int, default=port)
    get.add_argument("--dir", help="the serving stand-in's --dir")
    get.add_argument("--user", required=True, help="sign-in name, e.g. owner@example.test")
    get.add_argument("--name", default="", help="display name")
    get.add_argument("--role", action="append", default=[], help="OWNER, OPERATOR, ADVISOR_VIEWER, AUDITOR ...")
    get.add_argument("--mfa-age", type=int, help="seconds since the last MFA step-up; left out: no MFA claim")
    get.add_argument("--ttl", type=int, default=3600, help="token lifetime, seconds")
    get.set_defaults(func=token)
    args = parser.parse_args()
    args.func(args)


if __name__ == "__main__":
    main()
