#!/usr/bin/env python3
"""A stand-in for the outside servers RadioLyrics calls, not the real services: Radio Browser, iTunes
Search, MusicBrainz, Wikipedia, the Whisper model host, an OpenAI-compatible transcription API, ICY radio
streams (one HLS) and a DLNA renderer. It answers from its own small data in stubs/data/; stdlib only;
127.0.0.1 only. `python3 stubs/server.py --help` lists the options (port 8765, SSDP udp 1900).

https://HOST/PATH?Q is served as http://127.0.0.1:PORT/HOST/PATH?Q (the app's rewrite under
-Dradiolyrics.stub). Own routes: /stream/ID, /hls/ID/index.m3u8, /art/..., /dlna/... (/dlna/state: JSON).
"""
import argparse, atexit, email.utils, hashlib, json, os, re, shutil, signal, socket, struct
import subprocess, sys, tempfile, threading, time, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlsplit
from xml.etree import ElementTree as ET
from xml.sax.saxutils import escape

HERE = os.path.dirname(os.path.abspath(__file__))
def load(name):
    with open(os.path.join(HERE, "data", name), encoding="utf-8") as f:
        return json.load(f)
STATIONS, ARTISTS, WIKI = load("stations.json"), load("artists.json"), load("wiki.json")
TRACKS = [dict(zip(("artistName", "trackName", "collectionName", "releaseDate", "primaryGenreName"), t))
          for t in load("tracks.json")]
BY_ID = {s["id"]: s for s in STATIONS}
RB_HOSTS = {h + ".api.radio-browser.info" for h in ("de1", "de2", "fi1", "nl1")}
MODELS = {"ggml-tiny-q5_1.bin", "ggml-base-q5_1.bin", "ggml-small-q5_1.bin", "ggml-medium-q5_0.bin",
          "ggml-large-v3-turbo-q5_0.bin"}  # WhisperModels.catalog
T0 = time.time()
LOCK = threading.Lock()
OPT = None  # the parsed options
def base(): return "http://127.0.0.1:%d" % OPT.port
def crc(s): return zlib.crc32(s.encode())
def art(key, size=None):
    k = hashlib.sha1(key.encode()).hexdigest()[:10]
    return "%s/art/%s%s" % (base(), k, "/%dx%dbb.png" % (size, size) if size else ".png")

# ---- MP3: MPEG-1 Layer III, 128 kbps, 44.1 kHz, mono; one spectral line a granule, so a tone ----
FRAME_SEC = 1152 / 44100
_frames = {}
def mp3_frame(line, pad):
    """A frame whose two granules hold spectral line `line` = 1 (Huffman table 1, no scalefactors)."""
    if (line, pad) not in _frames:
        pairs = line // 2 + 1
        data = "".join("010" if 2 * p == line else "0010" if 2 * p + 1 == line else "1" for p in range(pairs))
        # main_data_begin, private bits, scfsi; then each granule: part2_3_length, big_values, global_gain 196,
        # scalefac_compress 0, long blocks, tables 1/1/1, region counts, preflag, scalefac_scale, count1table
        bits = "0" * 18 + ("{:012b}{:09b}{:08b}000000000100001000010000000000".format(len(data), pairs, 196)) * 2
        bits += data * 2
        bits += "0" * (-len(bits) % 8)
        f = bytes([0xFF, 0xFB, 0x90 | pad << 1, 0xC4]) + int(bits, 2).to_bytes(len(bits) // 8, "big")
        _frames[(line, pad)] = f + bytes(417 + pad - len(f))
    return _frames[(line, pad)]

NOTES = [10, 11, 13, 15, 17, 15, 13, 11]  # spectral lines, about 38 Hz apart: a small tune
def frame_at(st, n):
    """Frame n of a station's endless stream; padding as 128 kbps at 44.1 kHz asks."""
    pad = int((n + 1) * 42300 // 44100 > n * 42300 // 44100)
    return mp3_frame(NOTES[(n // 19 + crc(st["id"])) % len(NOTES)], pad)

def song_now(st):
    return st["songs"][int((time.time() - T0) / OPT.song_seconds) % len(st["songs"])]

_png = {}
def png(key, w):
    """A solid colour square, its colour from the key."""
    if (key, w) not in _png:
        rgb = bytes(64 + b % 160 for b in hashlib.md5(key.encode()).digest()[:3])
        chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
        _png[(key, w)] = (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, w, 8, 2, 0, 0, 0))
                          + chunk(b"IDAT", zlib.compress((b"\0" + rgb * w) * w, 9)) + chunk(b"IEND", b""))
    return _png[(key, w)]

# ---- Radio Browser ----
def rb_station(s):
    url = base() + ("/hls/%s/index.m3u8" if s.get("hls") else "/stream/%s") % s["id"]
    return dict({k: v for k, v in s.items() if k not in ("id", "songs")}, url=url, url_resolved=url,
                homepage=base() + "/", favicon=art(s["id"]), codec="MP3", bitrate=128, hls=s.get("hls", 0))

def rb_search(q):
    name, cc = q.get("name", "").lower(), q.get("countrycode", "").upper()
    order = q.get("order", "name")
    with LOCK:
        res = [rb_station(s) for s in STATIONS if name in s["name"].lower() and cc in ("", s["countrycode"])
               and (s["lastcheckok"] or q.get("hidebroken") != "true")]
    res.sort(key=lambda s: s["name"].lower() if order == "name" else s.get(order, 0), reverse=q.get("reverse") == "true")
    off = int(q.get("offset", 0))
    return res[off:off + int(q.get("limit", 100000))]

# ---- iTunes Search, MusicBrainz, Wikipedia ----
def norm(s): return re.sub(r"[\s\-–—/／&()（）'\".,!?:]+", " ", s.lower()).strip()

def itunes(q):
    words = norm(q.get("term", "")).split()
    out = []
    for t in [t for t in TRACKS if words and all(w in norm(" ".join(list(t.values())[:3])) for w in words)]:
        cover = t["artistName"] + "/" + t["collectionName"]
        cid, tid = crc(cover) % 10**9, crc(cover + t["trackName"]) % 10**9
        out.append(dict(t, wrapperType="track", kind="song", collectionId=cid, trackId=tid, releaseDate=t["releaseDate"] + "T12:00:00Z",
                        artworkUrl100=art(cover, 100), trackViewUrl="https://music.apple.com/jp/album/%d?i=%d" % (cid, tid)))
    out = out[:int(q.get("limit", 50))]
    return {"resultCount": len(out), "results": out}

def mb_score(query, a):
    """100 for the name or an alias; else shared words, or one name inside the other, as a share."""
    best, q = 0, norm(query)
    for n in [norm(n) for n in [a["name"]] + a.get("aliases", [])]:
        if q == n: return 100
        tq, tn = set(q.split()), set(n.split())
        best = max(best, 100 * len(tq & tn) // max(1, len(tq | tn)),
                   100 * min(len(q), len(n)) // max(len(q), len(n), 1) if q and n and (q in n or n in q) else 0)
    return best

def musicbrainz(q):
    m = re.search(r'artist:"((?:[^"\\]|\\.)*)"', q.get("query", "")) or re.search(r"artist:(\S+)", q.get("query", ""))
    name = re.sub(r"\\(.)", r"\1", m.group(1)) if m else q.get("query", "")
    hits = sorted(((mb_score(name, a), i) for i, a in enumerate(ARTISTS)), key=lambda h: (-h[0], h[1]))
    out = []
    for score, i in [h for h in hits if h[0] > 0][:int(q.get("limit", 25))]:
        a = ARTISTS[i]
        j = {k: a[k] for k in ("type", "name", "sort-name", "country", "disambiguation") if k in a}
        j.update(id="%08x-0000-4000-8000-%012x" % (crc(a["name"]), crc(a["area"])), score=score,
                 area={"name": a["area"]}, tags=[{"count": c, "name": t} for t, c in a["tags"].items()],
                 **{"life-span": dict({"begin": a["begin"], "ended": "end" in a}, **({"end": a["end"]} if "end" in a else {}))})
        out.append(j)
    return {"count": len(out), "offset": 0, "artists": out}

def wikipedia(lang, raw):
    cap = lambda s: s[:1].upper() + s[1:]  # the first letter's case does not count
    title = cap(unquote(raw).replace("_", " "))
    t = next((t for t in WIKI[lang] if cap(t) == title), None)
    if t is None:
        return 404, {"type": "https://mediawiki.org/wiki/HyperSwitch/errors/not_found", "title": "Not found.",
                     "method": "get", "detail": "Page or revision not found."}
    page, u = WIKI[lang][t], quote(t.replace(" ", "_"))
    j = {"type": page.get("type", "standard"), "title": t, "lang": lang, "description": page["description"],
         "extract": page["extract"], "content_urls": {"desktop": {"page": "https://%s.wikipedia.org/wiki/%s" % (lang, u)},
                                                      "mobile": {"page": "https://%s.m.wikipedia.org/wiki/%s" % (lang, u)}}}
    if j["type"] == "standard": j["thumbnail"] = {"source": art("wiki:" + t, 320), "width": 320, "height": 320}
    return 200, j

# ---- Whisper model host: one small ggml model made by native/make_model.py on first use ----
_model = {}
def model_path():
    with LOCK:
        if "path" not in _model:
            if "dir" not in _model:
                _model["dir"] = tempfile.mkdtemp(prefix="rl-stub-")
                atexit.register(shutil.rmtree, _model["dir"], True)
            p = os.path.join(_model["dir"], "model.bin")
            subprocess.run([sys.executable, os.path.normpath(os.path.join(HERE, "..", "native", "make_model.py")), p],
                           check=True, stdout=subprocess.DEVNULL)
            _model["path"] = p
        return _model["path"]

def multipart(ctype, body):
    """{name: (filename or None, bytes)} of a multipart/form-data body."""
    m = re.search(r'boundary="?([^";]+)"?', ctype or "")
    fields = {}
    for part in body.split(b"--" + m.group(1).encode())[1:] if m else []:
        head, _, data = part.partition(b"\r\n\r\n")
        d = re.search(rb'name="([^"]*)"(?:; filename="([^"]*)")?', head)
        if d: fields[d.group(1).decode()] = ((d.group(2) or b"").decode(), data[:-2])
    return fields

def oai_error(msg, code=None):
    return {"error": {"message": msg, "type": "invalid_request_error", "param": None, "code": code}}

# ---- DLNA renderer ----
UDN = "uuid:5f2a3c1e-7b1d-4c8e-9a00-0000000d1e01"
DEV = "urn:schemas-upnp-org:device:MediaRenderer:1"
SVC = {"AVTransport": {"SetAVTransportURI": ["CurrentURI", "CurrentURIMetaData"], "Play": ["Speed"], "Stop": [],
                       "Pause": [], "GetTransportInfo": [], "GetMediaInfo": []},
       "RenderingControl": {"GetVolume": ["Channel"], "SetVolume": ["Channel", "DesiredVolume"]}}
DLNA = {"uri": "", "metadata": "", "state": "NO_MEDIA_PRESENT", "volume": 30}
ENV = ('<?xml version="1.0" encoding="utf-8"?><s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" '
       's:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/"><s:Body>%s</s:Body></s:Envelope>')
FAULTS = {401: "Invalid Action", 402: "Invalid Args", 701: "Transition not available", 714: "Illegal MIME-type"}

def description():
    svcs = "".join("<service><serviceType>urn:schemas-upnp-org:service:{0}:1</serviceType><serviceId>urn:upnp-org:"
                   "serviceId:{0}</serviceId><SCPDURL>/dlna/{0}/scpd.xml</SCPDURL><controlURL>/dlna/{0}/control"
                   "</controlURL><eventSubURL>/dlna/{0}/event</eventSubURL></service>".format(s) for s in SVC)
    return ('<?xml version="1.0" encoding="utf-8"?><root xmlns="urn:schemas-upnp-org:device-1-0"><specVersion><major>1'
            '</major><minor>0</minor></specVersion><URLBase>%s/</URLBase><device><deviceType>%s</deviceType><friendlyName>'
            'Living Room Speaker (stand-in)</friendlyName><manufacturer>RadioLyrics stubs</manufacturer><modelName>StandIn'
            ' Renderer</modelName><UDN>%s</UDN><serviceList>%s</serviceList></device></root>' % (base(), DEV, UDN, svcs))

def scpd(svc):
    arg = "<argument><name>%s</name><direction>in</direction></argument>"
    return ('<?xml version="1.0"?><scpd xmlns="urn:schemas-upnp-org:service-1-0"><specVersion><major>1</major><minor>0'
            '</minor></specVersion><actionList>%s</actionList></scpd>' % "".join(
                "<action><name>%s</name><argumentList>%s</argumentList></action>" % (
                    a, "".join(arg % x for x in ["InstanceID"] + args)) for a, args in SVC[svc].items()))

def soap(svc, action, args):
    """(HTTP status, SOAP body) of one control action; it keeps the renderer's state in DLNA."""
    def fault(code):
        return 500, ENV % ('<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>'
                           '<UPnPError xmlns="urn:schemas-upnp-org:control-1-0"><errorCode>%d</errorCode><errorDescription>'
                           '%s</errorDescription></UPnPError></detail></s:Fault>' % (code, FAULTS[code]))
    if action not in SVC[svc]: return fault(401)
    need = SVC[svc][action]
    if args.get("InstanceID") != "0" or any(a not in args for a in need) or args.get("Channel", "Master") != "Master":
        return fault(402)
    out = {}
    with LOCK:
        if action == "SetAVTransportURI":
            if OPT.dlna_refuse: return fault(714)
            DLNA.update(uri=args["CurrentURI"], metadata=args["CurrentURIMetaData"],
                        state="PLAYING" if DLNA["state"] == "PLAYING" else "STOPPED")
        elif action in ("Play", "Pause", "Stop"):
            if not DLNA["uri"]: return fault(701)
            DLNA["state"] = {"Play": "PLAYING", "Pause": "PAUSED_PLAYBACK", "Stop": "STOPPED"}[action]
        elif action == "GetTransportInfo":
            out = {"CurrentTransportState": DLNA["state"], "CurrentTransportStatus": "OK", "CurrentSpeed": "1"}
        elif action == "GetMediaInfo":
            out = {"NrTracks": str(int(bool(DLNA["uri"]))), "MediaDuration": "NOT_IMPLEMENTED", "CurrentURI": DLNA["uri"],
                   "CurrentURIMetaData": DLNA["metadata"], "PlayMedium": "NETWORK"}
        elif action == "GetVolume":
            out = {"CurrentVolume": str(DLNA["volume"])}
        else:  # SetVolume
            v = args["DesiredVolume"]
            if not v.isdigit() or int(v) > 100: return fault(402)
            DLNA["volume"] = int(v)
    body = "".join("<%s>%s</%s>" % (k, escape(v), k) for k, v in out.items())
    return 200, ENV % '<u:{0}Response xmlns:u="urn:schemas-upnp-org:service:{1}:1">{2}</u:{0}Response>'.format(
        action, svc, body)

def ssdp_loop(sock):
    """Answers M-SEARCH for ssdp:all, the root device, the UDN, MediaRenderer:1 or one of its services."""
    targets = ["upnp:rootdevice", UDN, DEV] + ["urn:schemas-upnp-org:service:%s:1" % s for s in SVC]
    while True:
        try:
            data, addr = sock.recvfrom(4096)
        except OSError:
            return
        lines = data.decode("utf-8", "replace").split("\r\n")
        h = {k.strip().upper(): v.strip() for k, _, v in (l.partition(":") for l in lines[1:])}
        if not lines[0].startswith("M-SEARCH") or h.get("MAN", "").strip('"') != "ssdp:discover": continue
        st = h.get("ST", "")
        for t in targets if st == "ssdp:all" else [st] if st in targets else []:
            sock.sendto(("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nDATE: %s\r\nEXT:\r\nLOCATION: %s/dlna/"
                         "description.xml\r\nSERVER: Linux/6 UPnP/1.0 RadioLyricsStub/1.0\r\nST: %s\r\nUSN: %s\r\n\r\n"
                         % (email.utils.formatdate(usegmt=True), base(), t, UDN if t == UDN else UDN + "::" + t))
                        .encode(), addr)

class Handler(BaseHTTPRequestHandler):
    server_version = "RadioLyricsStub/1.0"

    def log_message(self, fmt, *a):
        if OPT.verbose: sys.stderr.write("%s %s\n" % (self.log_date_time_string(), fmt % a))

    def send(self, code, body, ctype="application/json; charset=utf-8", headers=()):
        if isinstance(body, (dict, list)): body = json.dumps(body, ensure_ascii=False)
        if isinstance(body, str): body = body.encode()
        self.send_response(code)
        for k, v in (("Content-Type", ctype), ("Content-Length", str(len(body)))) + tuple(headers):
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD": self.wfile.write(body)

    def do_GET(self): self.route()
    do_HEAD = do_POST = do_GET

    def route(self):
        u = urlsplit(self.path)
        q = {k: v[-1] for k, v in parse_qs(u.query).items()}
        host, _, rest = u.path.lstrip("/").partition("/")
        rest = "/" + rest
        try:
            if host in OPT.down:
                return self.send(503, {"error": "host is down (--down)"})
            if host in RB_HOSTS and rest == "/json/stations/search":
                return self.send(200, rb_search(q))
            if host in RB_HOSTS and rest.startswith("/json/url/"):
                with LOCK:
                    s = next((s for s in STATIONS if s["stationuuid"] == rest[10:]), None)
                    if not s: return self.send(404, {"ok": False, "message": "did not find station with matching uuid"})
                    s["clickcount"] += 1
                    j = rb_station(s)
                return self.send(200, {"ok": True, "message": "retrieved station url", "stationuuid": j["stationuuid"],
                                       "name": j["name"], "url": j["url_resolved"]})
            if host == "itunes.apple.com" and rest == "/search":
                return self.send(200, itunes(q), "text/javascript; charset=utf-8")
            if host == "musicbrainz.org" and rest.rstrip("/") == "/ws/2/artist":
                return self.send(200, musicbrainz(q))
            m = re.fullmatch(r"/api/rest_v1/page/summary/(.+)", rest)
            if host in ("ja.wikipedia.org", "en.wikipedia.org") and m:
                return self.send(*wikipedia(host[:2], m.group(1)))
            if host == "huggingface.co" and rest.startswith("/ggerganov/whisper.cpp/resolve/main/"):
                return self.model(rest.rsplit("/", 1)[1])
            if "/v1/audio/transcriptions" in (u.path, host == "api.openai.com" and rest) and self.command == "POST":
                return self.transcribe()
            m = re.fullmatch(r"/(stream|hls)/([\w-]+)(?:/([\w.]+))?", u.path)
            if m and m.group(2) in BY_ID and (m.group(1) == "hls") == bool(m.group(3)):
                return self.hls(BY_ID[m.group(2)], m.group(3)) if m.group(3) else self.icy(BY_ID[m.group(2)])
            m = re.fullmatch(r"/art/(\w+)(?:/(\d+)x\d+bb)?\.png", u.path)
            if m:
                return self.send(200, png(m.group(1), min(600, int(m.group(2) or 64))), "image/png")
            if host == "dlna":
                return self.dlna(rest)
            self.send(404, {"error": "not found: %s" % u.path})
        except (BrokenPipeError, ConnectionResetError):
            pass
        except ValueError as e:  # a malformed number in the query
            self.send(400, {"error": str(e)})

    def model(self, name):
        if name not in MODELS:
            return self.send(404, "Entry not found", "text/plain; charset=utf-8")
        try:
            with open(model_path(), "rb") as f:
                self.send(200, f.read(), "application/octet-stream")
        except (OSError, subprocess.CalledProcessError) as e:
            self.send(500, "cannot make the model: %s" % e, "text/plain; charset=utf-8")

    def transcribe(self):
        auth = self.headers.get("Authorization", "")
        key = auth[7:].strip() if auth.startswith("Bearer ") else ""
        if not key:
            return self.send(401, oai_error("You didn't provide an API key. You need to provide your API key in an "
                                            "Authorization header using Bearer auth (i.e. Authorization: Bearer YOUR_KEY)."))
        if key != OPT.api_key:
            shown = key[:3] + "*" * (len(key) - 7) + key[-4:] if len(key) > 7 else key
            return self.send(401, oai_error("Incorrect API key provided: %s. You can find your API key at https://"
                                            "platform.openai.com/account/api-keys." % shown, "invalid_api_key"))
        f = multipart(self.headers.get("Content-Type"), self.rfile.read(int(self.headers.get("Content-Length", 0))))
        val = lambda k: f[k][1].decode("utf-8", "replace") if k in f else ""
        if not f.get("file", (0, b""))[1] or not val("model"):
            return self.send(400, oai_error("you must provide a model and a file"))
        text = "（スタンドインの文字起こし）%s を受け取りました: %d バイト、モデル %s、言語 %s" % (
            f["file"][0], len(f["file"][1]), val("model"), val("language") or "自動")
        if val("prompt"): text += "、ヒント「%s」" % val("prompt")
        if val("response_format") == "text":
            return self.send(200, text + "\n", "text/plain; charset=utf-8")
        self.send(200, {"text": text})

    def icy(self, st):
        meta = self.headers.get("Icy-MetaData", "").strip() == "1"
        self.send_response(200)
        for k, v in (("Content-Type", "audio/mpeg"), ("icy-name", st["name"]), ("icy-genre", st["tags"]), ("icy-br", "128"),
                     ("Cache-Control", "no-cache")) + ((("icy-metaint", str(OPT.metaint)),) if meta else ()):
            self.send_header(k, v)
        self.end_headers()
        if self.command == "HEAD": return
        start, n, count, last = time.monotonic(), 0, 0, None
        while True:  # one second at once, then at the pace of the audio
            due = int(1 / FRAME_SEC) + int((time.monotonic() - start) / FRAME_SEC)
            data, n = b"".join(frame_at(st, i) for i in range(n, due)), due
            while data:
                k = min(len(data), OPT.metaint - count) if meta else len(data)
                self.wfile.write(data[:k])
                data, count = data[k:], count + k
                if meta and count == OPT.metaint:  # a metadata block after each metaint audio bytes
                    title, count = song_now(st), 0
                    b = b"" if title == last else ("StreamTitle='%s';" % title).encode()[:255 * 16]
                    self.wfile.write(bytes([-(-len(b) // 16)]) + b + bytes(-len(b) % 16))
                    last = title
            time.sleep(FRAME_SEC)

    SEG = 153  # frames a segment: 3.997 s
    def hls(self, st, name):
        """A live playlist of the last five segments; each a packed MP3 segment with its ID3 timestamp."""
        live = int((time.time() - T0) / (self.SEG * FRAME_SEC)) + 5  # segments complete ("began" before the start)
        if name == "index.m3u8":
            return self.send(200, "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:%d\n%s" % (
                live - 5, "".join("#EXTINF:%.3f,%s\n%d.mp3\n" % (self.SEG * FRAME_SEC, st["songs"][i % len(st["songs"])], i)
                                  for i in range(live - 5, live))), "application/vnd.apple.mpegurl")
        m = re.fullmatch(r"(\d+)\.mp3", name)
        if not m or int(m.group(1)) >= live:
            return self.send(404, {"error": "no such segment"})
        i = int(m.group(1))
        priv = b"PRIV\0\0\0\x35\0\0com.apple.streaming.transportStreamTimestamp\0" + struct.pack(
            ">Q", i * self.SEG * 1152 * 90000 // 44100 % (1 << 33))  # the segment's start, 90 kHz
        self.send(200, b"ID3\4\0\0\0\0\0\x3f" + priv + b"".join(frame_at(st, i * self.SEG + k) for k in range(self.SEG)),
                  "audio/mpeg")

    def dlna(self, rest):
        if rest == "/description.xml":
            return self.send(200, description(), 'text/xml; charset="utf-8"')
        if rest == "/state":
            with LOCK: return self.send(200, dict(DLNA))
        m = re.fullmatch(r"/(\w+)/(scpd\.xml|control)", rest)
        if not m or m.group(1) not in SVC:
            return self.send(404, {"error": "not found"})
        if m.group(2) == "scpd.xml":
            return self.send(200, scpd(m.group(1)), 'text/xml; charset="utf-8"')
        try:
            call = next(iter(next(e for e in ET.fromstring(self.rfile.read(int(self.headers.get("Content-Length", 0))))
                                  if e.tag.endswith("}Body"))))
            action, args = call.tag.split("}")[-1], {a.tag.split("}")[-1]: a.text or "" for a in call}
        except (ET.ParseError, StopIteration):
            action, args = "", {}
        if self.headers.get("SOAPACTION", "").strip('"') != "urn:schemas-upnp-org:service:%s:1#%s" % (m.group(1), action):
            action = ""  # the SOAPACTION header names another action or service
        self.send(*soap(m.group(1), action, args), 'text/xml; charset="utf-8"', [("EXT", "")])


def main():
    global OPT
    ap = argparse.ArgumentParser(description="RadioLyrics stand-in server (not the real services)")
    ap.add_argument("--port", type=int, default=8765)
    ap.add_argument("--ssdp-port", type=int, default=1900)
    ap.add_argument("--api-key", default="sk-test", help="the Bearer key the transcription stand-in accepts")
    ap.add_argument("--song-seconds", type=float, default=8, help="seconds each song title lasts")
    ap.add_argument("--metaint", type=int, default=16000, help="ICY audio bytes between metadata blocks")
    ap.add_argument("--dlna-refuse", action="store_true", help="refuse every SetAVTransportURI (fault 714)")
    ap.add_argument("--down", action="append", default=[], metavar="HOST", help="answer 503 under this host")
    ap.add_argument("-v", "--verbose", action="store_true", help="log each request")
    OPT = ap.parse_args()
    ThreadingHTTPServer.block_on_close = False  # open streams do not hold up the exit
    httpd = ThreadingHTTPServer(("127.0.0.1", OPT.port), Handler)
    OPT.port = httpd.server_address[1]
    udp = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    udp.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    udp.bind(("127.0.0.1", OPT.ssdp_port))
    threading.Thread(target=ssdp_loop, args=(udp,), daemon=True).start()
    signal.signal(signal.SIGINT, signal.default_int_handler)  # Ctrl-C, even when started in the background
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    print("stand-in server on %s (SSDP udp 127.0.0.1:%d)" % (base(), udp.getsockname()[1]), file=sys.stderr, flush=True)
    try:
        httpd.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        httpd.server_close()
        udp.close()


if __name__ == "__main__":
    main()
