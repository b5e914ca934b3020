#!/usr/bin/env python3
"""Stand-in for a local Ollama model server, for local runs of the host.

The host reaches local models through an Ollama server (OllamaModelProviderAdapter, and model discovery at
start from OLLAMA_HOST), and none can be had here. This server answers exactly what the adapter calls, in
Ollama's answer shapes; it rebuilds no language model:
  GET  /api/tags   the models it was started with
  POST /api/show   the details the adapter reads for one model (capabilities, context length)
  POST /api/chat   with "stream": true, a reply streamed as Ollama's line-by-line JSON, computed from the
                   words of the last line of the last user message (a leading "Speaker: " label is left out);
                   a model it does not have gets Ollama's error form ({"error": ...}, HTTP 404).

Start:  python3 model_provider_standin.py --models tiny-chat:1b[,other:7b] [--port 11434]
        Listens on 127.0.0.1 only.
Host:   OLLAMA_HOST=http://127.0.0.1:11434 (discovery at start), or an OLLAMA provider with that endpoint.
"""
import argparse, datetime, hashlib, json, re, sys, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

CONTEXT_LENGTH = 8192
MODELS = {}
LABEL = re.compile(r"^[^:\s][^:]{0,39}:\s+")


def timestamp():
    return datetime.datetime.now(datetime.timezone.utc).isoformat().replace("+00:00", "Z")


def reply_to(messages):
    """The reply, as streamed pieces: the words of the last line the user wrote, counted and echoed."""
    said = next((m.get("content") or "" for m in reversed(messages) if m.get("role") == "user"), "")
    line = next((l.strip() for l in reversed(said.splitlines()) if l.strip()), "")
    words = LABEL.sub("", line).split()
    if not words:
        return ["I", " received", " no", " words."]
    return ["Echo", f" ({len(words)} word{'s' if len(words) != 1 else ''}):"] + [" " + w for w in words]


class Handler(BaseHTTPRequestHandler):
    server_version = "OllamaStandIn/1"
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        sys.stderr.write("[model stand-in] %s %s\n" % (self.address_string(), fmt % args))

    def answer(self, status, payload):
        data = json.dumps(payload).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def chunk(self, payload):
        data = (json.dumps(payload) + "\n").encode()
        self.wfile.write(b"%x\r\n%s\r\n" % (len(data), data))
        self.wfile.flush()

    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        try:
            body = json.loads(self.rfile.read(length) or b"{}")
        except json.JSONDecodeError:
            body = None
        return body if isinstance(body, dict) else None

    def do_GET(self):
        if self.path.split("?")[0] != "/api/tags":
            return self.answer(404, {"error": "404 page not found"})
        self.answer(200, {"models": list(MODELS.values())})

    def do_POST(self):
        path, body = self.path.split("?")[0], self.body()
        if path not in ("/api/show", "/api/chat"):
            return self.answer(404, {"error": "404 page not found"})
        if body is None:
            return self.answer(400, {"error": "invalid JSON body"})
        name = body.get("model") or body.get("name") or ""
        if path == "/api/show":
            if name not in MODELS:
                return self.answer(404, {"error": f"model '{name}' not found"})
            return self.answer(200, {"details": MODELS[name]["details"], "capabilities": ["completion"],
                                     "model_info": {"general.architecture": "standin",
                                                    "standin.context_length": CONTEXT_LENGTH}})
        if name not in MODELS:
            return self.answer(404, {"error": f"model \"{name}\" not found, try pulling it first"})
        messages = body.get("messages")
        if not isinstance(messages, list) or not all(isinstance(m, dict) for m in messages):
            return self.answer(400, {"error": "messages must be a list of objects"})
        if body.get("stream") is False:
            return self.answer(400, {"error": "this stand-in answers streamed chats only (\"stream\": true)"})
        started = time.monotonic_ns()
        pieces = reply_to(messages)
        self.send_response(200)
        self.send_header("Content-Type", "application/x-ndjson")
        self.send_header("Transfer-Encoding", "chunked")
        self.end_headers()
        for piece in pieces:
            self.chunk({"model": name, "created_at": timestamp(),
                        "message": {"role": "assistant", "content": piece}, "done": False})
        prompt_words = sum(len(str(m.get("content") or "").split()) for m in messages)
        self.chunk({"model": name, "created_at": timestamp(), "message": {"role": "assistant", "content": ""},
                    "done_reason": "stop", "done": True, "total_duration": time.monotonic_ns() - started,
                    "prompt_eval_count": prompt_words, "eval_count": len(pieces)})
        self.wfile.write(b"0\r\n\r\n")
        self.wfile.flush()


def main():
    parser = argparse.ArgumentParser(description="Ollama model-server stand-in (loopback only)")
    parser.add_argument("--port", type=int, default=11434)
    parser.add_argument("--models", required=True, help="model names, comma-separated (e.g. tiny-chat:1b)")
    args = parser.parse_args()
    started = timestamp()
    for name in (n.strip() for n in args.models.split(",")):
        if name:
            family = name.split(":")[0]
            MODELS[name] = {"name": name, "model": name, "modified_at": started, "size": 0,
                            "digest": hashlib.sha256(name.encode()).hexdigest(),
                            "details": {"format": "gguf", "family": family, "families": [family]}}
    if not MODELS:
        parser.error("--models needs at least one model name")
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"model stand-in listening on http://127.0.0.1:{server.server_address[1]} "
          f"(models: {', '.join(MODELS)})", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
