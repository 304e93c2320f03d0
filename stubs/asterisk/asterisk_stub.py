#!/usr/bin/env python3
"""
Stand-in for Asterisk, for development and tests (Asterisk itself is not installed here).

Speaks the Asterisk Manager Interface (AMI) over TCP, as the Pline service and asterisk-java use it:
logins checked against the accounts in <config>/manager.conf and <config>/manager.d/*.conf (plain
Secret or the MD5 Challenge), Logoff, Command (a small CLI answered from this stand-in's own
state), Originate, Status, CoreSettings, GetVar, QueueStatus, Agents and Reload; any other action
gets "Invalid/unknown command". Channels exist only in memory (made by Originate, answered at
once, ended by the CLI's hangup request); queues come from <config>/queues.conf plus the members
added through the CLI. Nothing carries media, no dialplan runs and no call reaches a queue.

Start from the repo root:  python3 stubs/asterisk/asterisk_stub.py --config runtime/base/etc/asterisk
It listens on --host (default 127.0.0.1) at the [general] port= of manager.conf (default 5038).
"""
import argparse, csv, glob, hashlib, os, random, re, socketserver, threading, time

VERSION = "20.0.0-stub"
BANNER = "Asterisk Call Manager/9.0.0"
CONF_DIR = os.path.join(os.path.dirname(os.path.realpath(__file__)), "..", "..", "runtime", "base", "etc", "asterisk")
START = time.time()
STATES = ["Down", "Rsrvd", "OffHook", "Dialing", "Ring", "Ringing", "Up", "Busy", "Dialing Offhook", "Pre-ring"]
DEVSTATES = ["Unknown", "Not in use", "In use", "Busy", "Invalid", "Unavailable", "Ringing", "Ring+Inuse", "On Hold"]
PERMS = ["system", "call", "log", "verbose", "command", "agent", "user", "config", "dtmf", "reporting", "cdr",
         "dialplan", "originate", "agi", "cc", "aoc", "test", "security", "message"]
# module -> the config file it reads when reloaded
MODULES = {"app_queue.so": "queues.conf", "res_pjsip.so": "pjsip.conf", "chan_pjsip.so": "pjsip.conf",
           "pbx_config.so": "extensions.conf", "manager": "manager.conf", "res_musiconhold.so": "musiconhold.conf",
           "app_voicemail.so": "voicemail.conf", "features": "features.conf", "http": "http.conf",
           "res_ari.so": "ari.conf", "res_fax.so": "res_fax.conf"}

LOCK = threading.RLock()
SESSIONS = set()
CHANNELS = {}   # name -> channel dict
QUEUES = {}     # name -> {"strategy", "maxlen", "weight", "servicelevel", "ringinuse", "members": {iface.lower(): member}}
STATE = {"seq": 0, "processed": 0, "reload": START}


# ---- configuration files -------------------------------------------------------------------
def read_config(name, sections=None, seen=None):
    """Reads an Asterisk .conf file (following #include/#tryinclude, with globs, and templates)
    into a list of {"name", "template", "items": [(key, value)]}."""
    sections, seen = ([] if sections is None else sections), (set() if seen is None else seen)
    path = os.path.realpath(name if os.path.isabs(name) else os.path.join(CONF_DIR, name))
    if path in seen or not os.path.isfile(path):
        return sections
    seen.add(path)
    cur = sections[-1] if sections else None
    with open(path, encoding="utf-8", errors="replace") as f:
        for raw in f:
            line = re.sub(r"(?<!\\);.*", "", raw).replace("\\;", ";").strip()
            inc = re.match(r'#(?:try)?include\s+"?([^"]+)"?', line)
            head = re.match(r"\[([^\]]+)\]\s*(?:\(([^)]*)\))?", line)
            if inc:
                pattern = inc.group(1).strip()
                for p in sorted(glob.glob(pattern if os.path.isabs(pattern) else os.path.join(CONF_DIR, pattern))):
                    read_config(p, sections, seen)
                cur = sections[-1] if sections else None
            elif head:
                opts = [o.strip() for o in (head.group(2) or "").split(",") if o.strip()]
                items = [i for t in opts for s in sections if s["name"] == t for i in s["items"]]
                cur = {"name": head.group(1).strip(), "template": "!" in opts, "items": items}
                sections.append(cur)
            elif cur is not None and "=" in line:
                key, value = re.match(r"([^=]+?)\s*=>?\s*(.*)", line).groups()
                cur["items"].append((key.strip().lower(), value.strip()))
    return sections


def val(section, key, default=None):
    found = [v for k, v in section["items"] if k == key]
    return found[-1] if found else default


def num(value, default=0):
    try:
        return int(str(value).strip())
    except (TypeError, ValueError):
        return default


def ami_port():
    general = [s for s in read_config("manager.conf") if s["name"] == "general"]
    return num(val(general[-1], "port") if general else None, 5038) or 5038


def ami_accounts():
    sections, seen = [], set()
    read_config("manager.conf", sections, seen)
    for p in sorted(glob.glob(os.path.join(CONF_DIR, "manager.d", "*.conf"))):
        read_config(p, sections, seen)
    accounts = {}
    for s in sections:
        if s["name"] != "general" and not s["template"] and val(s, "secret") is not None:
            accounts.setdefault(s["name"], s)
    return accounts


def perm_mask(value):
    names = [n.strip().lower() for n in (value or "").split(",")]
    return sum(1 << i for i, p in enumerate(PERMS) if p in names or "all" in names)


def load_queues():
    with LOCK:
        new = {}
        for s in read_config("queues.conf"):
            if s["template"] or s["name"] == "general":
                continue
            old = QUEUES.get(s["name"], {"members": {}})
            q = {"strategy": val(s, "strategy", "ringall"), "maxlen": num(val(s, "maxlen")), "weight": num(val(s, "weight")),
                 "servicelevel": num(val(s, "servicelevel")), "ringinuse": val(s, "ringinuse", "yes") == "yes", "members": {}}
            for spec in [v for k, v in s["items"] if k == "member"]:
                f = next(csv.reader([spec], skipinitialspace=True)) + [""] * 6
                m = new_member(f[0].strip(), num(f[1]), f[2] or f[0].strip(), f[3], f[4] == "yes" if f[4] else q["ringinuse"], False)
                prev = old["members"].get(m["iface"].lower())
                if prev and not prev["dynamic"]:
                    m.update(paused=prev["paused"], reason=prev["reason"], login=prev["login"])
                q["members"][m["iface"].lower()] = m
            for key, m in old["members"].items():
                if m["dynamic"]:
                    q["members"].setdefault(key, m)
            new[s["name"]] = q
        QUEUES.clear()
        QUEUES.update(new)
        return len(QUEUES)


def new_member(iface, penalty, name, state_iface, ringinuse, dynamic):
    return {"iface": iface, "penalty": penalty, "name": name or iface, "state": state_iface, "ringinuse": ringinuse,
            "dynamic": dynamic, "paused": False, "reason": "", "login": time.time()}


def reload_modules(names=None):
    """Re-reads the configuration of the named modules (all when None); returns [(module, sections)]."""
    done = [(m, load_queues() if m == "app_queue.so" else len(read_config(MODULES[m]))) for m in (names or sorted(MODULES))]
    STATE["reload"] = time.time()
    print("reloaded: " + ", ".join("%s (%d)" % d for d in done), flush=True)
    return done


# ---- events, channels, queues ------------------------------------------------------------------
def packet(pairs):
    return "".join("%s: %s\r\n" % (k, v) for k, v in pairs) + "\r\n"


def broadcast(name, pairs, privilege="call,all"):
    text = packet([("Event", name), ("Privilege", privilege)] + pairs)
    for s in list(SESSIONS):
        if s.events:
            s.send(text)


def chan_pairs(c):
    return [("Channel", c["name"]), ("ChannelState", c["state"]), ("ChannelStateDesc", STATES[c["state"]]),
            ("CallerIDNum", c["cidnum"]), ("CallerIDName", c["cidname"]), ("ConnectedLineNum", "<unknown>"),
            ("ConnectedLineName", "<unknown>"), ("Language", "en"), ("AccountCode", c["account"]),
            ("Context", c["context"]), ("Exten", c["exten"]), ("Priority", c["priority"]),
            ("Uniqueid", c["uid"]), ("Linkedid", c["uid"])]


def hms(seconds):
    seconds = int(seconds)
    return "%02d:%02d:%02d" % (seconds // 3600, seconds // 60 % 60, seconds % 60)


def originate(p):
    spec = p["channel"]
    cid = re.match(r'\s*"?([^"<]*?)"?\s*<([^>]*)>', p.get("callerid", "")) or re.match(r"()(.*)", p.get("callerid", ""))
    with LOCK:
        STATE["seq"] += 1
        STATE["processed"] += 1
        base = "/".join(spec.split("/")[:2])
        c = {"name": "%s-%08x%s" % (base, STATE["seq"], ";1" if base.lower().startswith("local/") else ""),
             "uid": "%d.%d" % (START, STATE["seq"]), "state": 0, "start": time.time(), "bridge": "",
             "context": p.get("context", "default"), "exten": p.get("exten", "s"), "priority": p.get("priority", "1"),
             "app": p.get("application", ""), "data": p.get("data", ""), "cidname": cid.group(1).strip(),
             "cidnum": cid.group(2).strip(), "account": p.get("account", ""), "vars": {}}
        for assignment in p.get("variable_list", []):
            key, _, value = assignment.partition("=")
            c["vars"][key.strip().lstrip("_")] = value
        CHANNELS[c["name"]] = c
    broadcast("Newchannel", chan_pairs(c))
    c["state"] = 6  # the stand-in answers every originated channel at once
    broadcast("Newstate", chan_pairs(c))
    return c


def hangup(name):
    with LOCK:
        c = CHANNELS.pop(name, None)
    if c:
        broadcast("Hangup", chan_pairs(c) + [("Cause", 16), ("Cause-txt", "Normal Clearing")])
    return c


def devstate(m):
    base = re.sub(r"/[a-z]*$", "", m["iface"]) if m["iface"].lower().startswith("local/") else m["iface"]
    return 2 if any(n.lower().startswith(base.lower() + "-") for n in CHANNELS) else 1


def member_pairs(qname, m, status=False):
    """Fields of a QueueMember event (status=True, as QueueStatus lists them) or of QueueMemberAdded/Removed/Pause."""
    return [("Queue", qname), ("Name" if status else "MemberName", m["name"]), ("Location" if status else "Interface", m["iface"]),
            ("StateInterface", m["state"] or m["iface"]),
            ("Membership", "dynamic" if m["dynamic"] else "static"), ("Penalty", m["penalty"]), ("CallsTaken", 0),
            ("LastCall", 0), ("LastPause", 0), ("LoginTime", int(m["login"])), ("InCall", 0),
            ("Status", devstate(m)), ("Paused", int(m["paused"])), ("PausedReason", m["reason"]),
            ("Wrapuptime", 0)]


def member_line(m, now):
    s = "      " + m["name"]
    if m["name"] != m["iface"]:
        s += " (%s%s)" % (m["iface"], " from " + m["state"] if m["state"] and m["state"] != m["iface"] else "")
    s += " with penalty %d" % m["penalty"] if m["penalty"] else ""
    s += " (ringinuse %s)" % ("enabled" if m["ringinuse"] else "disabled")
    s += " (dynamic)" if m["dynamic"] else ""
    s += " (paused%s)" % (":" + m["reason"] if m["reason"] else "") if m["paused"] else ""
    s += " (%s)" % DEVSTATES[devstate(m)]
    return s + " has taken no calls yet (login was %d secs ago)" % (now - m["login"])  # no call reaches a queue here


def queue_cli(w):
    """queue show [q] | queue add member I to Q [penalty N [as NAME [state_interface S]]] |
    queue remove member I from Q | queue pause|unpause member I [queue Q] [reason R]"""
    now = time.time()
    with LOCK:
        if w[1] == "show":
            names = [n for n in sorted(QUEUES) if len(w) < 3 or n == w[2]]
            if not names:
                return True, ["No such queue: %s." % w[2] if len(w) > 2 else "No queues."]
            out = []
            for n in names:
                q = QUEUES[n]
                out.append("%s has 0 calls (max %s) in '%s' strategy (0s holdtime, 0s talktime), W:%d, C:0, A:0, SL:0.0%%, "
                           "SL2:0.0%% within %ds" % (n, q["maxlen"] or "unlimited", q["strategy"], q["weight"], q["servicelevel"]))
                out += ["   Members: "] + [member_line(m, now) for m in q["members"].values()] if q["members"] else ["   No Members"]
                out += ["   No Callers", ""]
            return True, out
        if len(w) < 4 or w[2] != "member":
            return False, ["Usage: queue {add|remove|pause|unpause} member <interface> ..."]
        iface, opts = w[3], dict(zip(w[4::2], w[5::2]))
        if w[1] == "add" and "to" in opts:
            q = QUEUES.get(opts["to"])
            if q is None:
                return True, ["Unable to add interface to queue '%s': No such queue" % opts["to"]]
            if iface.lower() in q["members"]:
                return True, ["Unable to add interface '%s' to queue '%s': Already there" % (iface, opts["to"])]
            m = q["members"][iface.lower()] = new_member(iface, num(opts.get("penalty")), opts.get("as"),
                                                          opts.get("state_interface", ""), q["ringinuse"], True)
            broadcast("QueueMemberAdded", member_pairs(opts["to"], m), "agent,all")
            return True, ["Added interface '%s' to queue '%s'" % (iface, opts["to"])]
        if w[1] == "remove" and "from" in opts:
            q = QUEUES.get(opts["from"])
            m = q and q["members"].get(iface.lower())
            if q is None:
                return True, ["Unable to remove interface from queue '%s': No such queue" % opts["from"]]
            if m is None or not m["dynamic"]:
                return True, ["Unable to remove interface '%s' from queue '%s': %s" % (iface, opts["from"], "Not there" if m is None else "Not dynamic")]
            del q["members"][iface.lower()]
            broadcast("QueueMemberRemoved", member_pairs(opts["from"], m), "agent,all")
            return True, ["Removed interface %s from queue '%s'" % (iface, opts["from"])]
        if w[1] in ("pause", "unpause"):
            paused, qname, reason = w[1] == "pause", opts.get("queue"), opts.get("reason", "")
            targets = [(n, q["members"][iface.lower()]) for n, q in QUEUES.items()
                       if qname in (None, n) and iface.lower() in q["members"]]
            for n, m in targets:
                m.update(paused=paused, reason=reason if paused else "")
                broadcast("QueueMemberPause", member_pairs(n, m), "agent,all")
            text = "%spaused interface '%s'%s%s" % ("" if paused else "un", iface, " in queue '%s'" % qname if qname else "",
                                                   " for reason '%s'" % reason if reason else "")
            return True, [text if targets else "Unable to " + text.replace("paused", "pause", 1)]
        return False, ["Usage: queue {add|remove|pause|unpause} member <interface> ..."]


# ---- CLI ------------------------------------------------------------------------------------
def max_calls():
    options = [s for s in read_config("asterisk.conf") if s["name"] == "options"]
    return num(val(options[-1], "maxcalls")) if options else 0


def calls_lines():
    active, limit = len({c["uid"] for c in CHANNELS.values()}), max_calls()
    plural = "" if active == 1 else "s"
    first = ("%d of %d max active call%s (%5.2f%% of capacity)" % (active, limit, plural, active * 100.0 / limit)
             if limit > 0 else "%d active call%s" % (active, plural))
    return [first, "%d call%s processed" % (STATE["processed"], "" if STATE["processed"] == 1 else "s")]


def pjsip_aor(name):
    aors = [s for s in read_config("pjsip.conf") if not s["template"] and val(s, "type") == "aor" and s["name"] == name]
    if not aors:
        return ["Unable to find object %s." % name, ""]
    s, out = aors[-1], ["", "      Aor:  <Aor..............................................>  <MaxContact>",
                        "    Contact:  <Aor/ContactUri............................> <Hash....> <Status> <RTT(ms)..>",
                        "=" * 90, ""]
    out.append("      Aor:  %-50s %-12s" % (name, val(s, "max_contacts", "0")))
    for uri in [u.strip() for u in (val(s, "contact") or "").split(",") if u.strip()]:
        out.append("    Contact:  %-48s %-10s %-10s %s" % (name + "/" + uri, hashlib.md5(uri.encode()).hexdigest()[:10], "NonQual", "nan"))
    out += ["", " ParameterName        : ParameterValue", " " + "=" * 52]
    return out + [" %-20s : %s" % kv for kv in sorted(dict(s["items"]).items())] + [""]


def cli(cmd):
    """Runs one CLI command; returns (known command, output lines)."""
    w, now = cmd.split(), time.time()
    c = " ".join(w).lower()
    with LOCK:
        chans = sorted(CHANNELS.values(), key=lambda x: x["start"])
        if c == "core show version":
            return True, ["Asterisk %s built by stand-in @ %s on a %s running Linux (a stand-in for Asterisk, for development and tests)"
                          % (VERSION, os.uname().nodename, os.uname().machine)]
        if c == "core show channels concise":
            return True, ["%s!%s!%s!%s!%s!%s!%s!%s!%s!!3!%d!%s!%s" % (x["name"], x["context"], x["exten"], x["priority"],
                          STATES[x["state"]], x["app"] or "(None)", x["data"], x["cidnum"], x["account"], now - x["start"],
                          x["bridge"], x["uid"]) for x in chans]
        if c == "core show channels":
            out = ["%-20.20s %-20.20s %-7.7s %-30.30s" % ("Channel", "Location", "State", "Application(Data)")]
            out += ["%-20.20s %-20.20s %-7.7s %-30.30s" % (x["name"], "%s@%s:%s" % (x["exten"], x["context"], x["priority"]),
                    STATES[x["state"]], "%s(%s)" % (x["app"], x["data"]) if x["app"] else "(None)") for x in chans]
            return True, out + ["%d active channel%s" % (len(chans), "" if len(chans) == 1 else "s")] + calls_lines()
        if c == "core show calls uptime seconds":
            return True, calls_lines() + ["System uptime: %d" % (now - START)]
        if c == "manager show connected":
            fmt = "  %-15.15s  %-55.55s  %-10.10s  %-10.10s  %-8.8s  %-8.8s  %-10.10s  %-10.10s"
            out = [fmt % ("Username", "IP Address", "Start", "Elapsed", "FileDes", "HttpCnt", "ReadPerms", "WritePerms")]
            for s in sorted(SESSIONS, key=lambda x: x.start):
                out.append(fmt % (s.user, s.client_address[0], int(s.start), int(now - s.start), s.connection.fileno(), 0,
                                  s.perms[0], s.perms[1]))
            return True, out + ["%d users connected." % len(SESSIONS)]
        if w[:2] == ["hangup", "request"] and len(w) == 3:
            names = list(CHANNELS) if w[2] == "all" else [w[2]] if w[2] in CHANNELS else []
            if not names:
                return True, ["%s is not a known channel" % w[2]]
    if w[:2] == ["hangup", "request"] and len(w) == 3:
        return True, ["Requested Hangup on channel '%s'" % n for n in names if hangup(n)]
    if len(w) >= 2 and w[0] == "queue" and w[1] in ("show", "add", "remove", "pause", "unpause"):
        return queue_cli(w)
    if c.startswith("pjsip show aor ") and len(w) == 4:
        return True, pjsip_aor(w[3])
    if c == "pjsip show channelstats":
        pj = [x for x in chans if x["name"].lower().startswith("pjsip/")]
        if not pj:
            return True, ["No objects found.", ""]
        out = ["%8.8s %-18.18s %-8.8s %-6.6s %6s %6s %3s %7s %6s %6s %3s %7s %7s" % ("BridgeId", "ChannelId", "UpTime..", "Codec.",
               "Count", "Lost", "Pct", "Jitter", "Count", "Lost", "Pct", "Jitter", "RTT....")]
        out += ["%8.8s %-18.18s %-8.8s %-6.6s %6d %6d %3d %7.3f %6d %6d %3d %7.3f %7.3f" % (x["bridge"], x["name"][6:], hms(now - x["start"]),
                "ulaw", 0, 0, 0, 0, 0, 0, 0, 0, 0) for x in pj]  # no media passes through the stand-in
        return True, out + ["", "Objects found: %d" % len(pj)]
    if c == "queue reload all":
        return True, ["Module '%s' reloaded successfully. (%d sections read)" % d for d in reload_modules(["app_queue.so"])]
    return False, ["No such command '%s' (type 'core show help %s' for other possible commands)" % (cmd, cmd)]


# ---- AMI sessions ---------------------------------------------------------------------------
class Session(socketserver.StreamRequestHandler):
    def send(self, text):
        with self.wlock:
            try:
                self.wfile.write(text.encode("utf-8"))
                self.wfile.flush()
            except OSError:
                pass

    def reply(self, p, pairs):
        aid = [("ActionID", p["actionid"])] if "actionid" in p else []
        self.send(packet(pairs[:1] + aid + pairs[1:]))

    def event_list(self, p, message, name, items, complete, extra=()):
        self.reply(p, [("Response", "Success"), ("EventList", "start"), ("Message", message)])
        aid = [("ActionID", p["actionid"])] if "actionid" in p else []
        for item in items:  # pairs, or (event name, pairs) when name is None
            self.send(packet([("Event", name or item[0])] + aid + (item if name else item[1])))
        self.send(packet([("Event", complete)] + aid + [("EventList", "Complete"), ("ListItems", len(items))] + list(extra)))

    def handle(self):
        self.user, self.challenge, self.events, self.start = None, None, True, time.time()
        self.wlock, self.perms = threading.Lock(), (0, 0)
        self.send(BANNER + "\r\n")
        p = {}
        try:
            for raw in self.rfile:
                line = raw.decode("utf-8", "replace").rstrip("\r\n")
                if line.strip():
                    key, _, value = line.partition(":")
                    key = key.strip().lower()
                    p.setdefault(key, value.strip())
                    if key == "variable":
                        p.setdefault("variable_list", []).append(value.strip())
                elif p:
                    if not self.dispatch(p):
                        break
                    p = {}
        finally:
            with LOCK:
                SESSIONS.discard(self)

    def dispatch(self, p):
        action = p.get("action", "").lower()
        if self.user is None and action not in ("login", "challenge", "logoff"):
            self.reply(p, [("Response", "Error"), ("Message", "Permission denied")])
            return True
        handler = getattr(self, "a_" + action, None) if action.isalnum() else None
        if handler is None:
            self.reply(p, [("Response", "Error"), ("Message", "Invalid/unknown command")])
            return True
        return handler(p) is not False

    def a_challenge(self, p):
        if p.get("authtype", "").lower() != "md5":
            return self.reply(p, [("Response", "Error"), ("Message", "Must specify AuthType")])
        self.challenge = str(random.randint(100000000, 999999999))
        self.reply(p, [("Response", "Success"), ("Challenge", self.challenge)])

    def a_login(self, p):
        account = ami_accounts().get(p.get("username", ""))
        ok = account is not None
        if ok and p.get("authtype", "").lower() == "md5":
            ok = self.challenge is not None and p.get("key", "").lower() == hashlib.md5(
                (self.challenge + val(account, "secret", "")).encode()).hexdigest()
        elif ok:
            ok = p.get("secret", "") == val(account, "secret", "")
        print("AMI login %s from %s: %s" % (p.get("username"), self.client_address[0], "accepted" if ok else "failed"), flush=True)
        if not ok:
            self.reply(p, [("Response", "Error"), ("Message", "Authentication failed")])
            return False
        self.user, self.events = p["username"], p.get("events", "on").lower() != "off"
        self.perms = (perm_mask(val(account, "read")), perm_mask(val(account, "write")))
        self.reply(p, [("Response", "Success"), ("Message", "Authentication accepted")])
        with LOCK:
            SESSIONS.add(self)
        if self.events:
            self.send(packet([("Event", "FullyBooted"), ("Privilege", "system,all"), ("Uptime", int(time.time() - START)),
                              ("LastReload", int(time.time() - STATE["reload"])), ("Status", "Fully Booted")]))

    def a_logoff(self, p):
        self.reply(p, [("Response", "Goodbye"), ("Message", "Thanks for all the fish.")])
        return False

    def a_command(self, p):
        known, lines = cli(p.get("command", ""))
        self.reply(p, [("Response", "Success" if known else "Error"), ("Message", "Command output follows")]
                   + [("Output", line) for line in lines])

    def a_coresettings(self, p):
        self.reply(p, [("Response", "Success"), ("AMIversion", BANNER.split("/")[1]), ("AsteriskVersion", VERSION),
                       ("SystemName", ""), ("CoreMaxCalls", max_calls()), ("CoreMaxLoadAvg", "0.000000"),
                       ("CoreRunUser", ""), ("CoreRunGroup", ""), ("CoreMaxFilehandles", 0),
                       ("CoreRealTimeEnabled", "No"), ("CoreCDRenabled", "No"), ("CoreHTTPenabled", "No")])

    def a_reload(self, p):  # the service reloads every module at once
        reload_modules()
        self.reply(p, [("Response", "Success"), ("Message", "Module Reloaded.")])

    def a_originate(self, p):
        if "/" not in p.get("channel", ""):
            return self.reply(p, [("Response", "Error"), ("Message", "Invalid channel" if p.get("channel") else "Channel not specified")])
        async_ = p.get("async", "").lower() in ("true", "yes", "1", "on")
        if async_:  # queued: the answer comes first, then the channel's events and OriginateResponse
            self.reply(p, [("Response", "Success"), ("Message", "Originate successfully queued")])
        c = originate(p)
        if not async_:
            return self.reply(p, [("Response", "Success"), ("Message", "Originate successfully queued")])
        broadcast("OriginateResponse", ([("ActionID", p["actionid"])] if "actionid" in p else []) + [
            ("Response", "Success"), ("Channel", c["name"]), ("Context", c["context"]), ("Exten", c["exten"]),
            ("Application", c["app"]), ("Data", c["data"]), ("Reason", 4), ("Uniqueid", c["uid"]),
            ("CallerIDNum", c["cidnum"] or "<unknown>"), ("CallerIDName", c["cidname"] or "<unknown>")])

    def a_getvar(self, p):
        with LOCK:
            c = CHANNELS.get(p["channel"]) if p.get("channel") else None
            if p.get("channel") and c is None:
                return self.reply(p, [("Response", "Error"), ("Message", "No such channel")])
            value = c["vars"].get(p.get("variable", "").lstrip("_"), "") if c else ""  # the stand-in keeps no globals
        self.reply(p, [("Response", "Success"), ("Variable", p.get("variable", "")), ("Value", value)])

    def a_status(self, p):
        now = time.time()
        with LOCK:
            items = [chan_pairs(c) + [("Application", c["app"]), ("Data", c["data"]), ("Seconds", int(now - c["start"])),
                     ("BridgeID", c["bridge"])] for c in CHANNELS.values() if p.get("channel") in (None, "", c["name"])]
        self.event_list(p, "Channel status will follow", "Status", items, "StatusComplete", [("Items", len(items))])

    def a_agents(self, p):  # the stand-in has no agents (chan_agent/app_agent_pool)
        self.event_list(p, "Agents will follow", "Agents", [], "AgentsComplete")

    def a_queuestatus(self, p):
        items = []
        with LOCK:
            for n, q in sorted(QUEUES.items()):
                if p.get("queue") in (None, "", n):
                    items.append(("QueueParams", [("Queue", n), ("Max", q["maxlen"]), ("Strategy", q["strategy"]), ("Calls", 0),
                                  ("Holdtime", 0), ("TalkTime", 0), ("Completed", 0), ("Abandoned", 0),
                                  ("ServiceLevel", q["servicelevel"]), ("ServicelevelPerf", "0.0"),
                                  ("ServicelevelPerf2", "0.0"), ("Weight", q["weight"])]))
                    items += [("QueueMember", member_pairs(n, m, True)) for m in q["members"].values()
                              if p.get("member") in (None, "", m["iface"])]
        self.event_list(p, "Queue status will follow", None, items, "QueueStatusComplete")


class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address, daemon_threads = True, True


def main():
    global CONF_DIR
    parser = argparse.ArgumentParser(description="Asterisk stand-in (AMI) for development and tests")
    parser.add_argument("--config", default=CONF_DIR, help="Asterisk config folder (manager.conf, queues.conf, ...)")
    parser.add_argument("--host", default="127.0.0.1")
    args = parser.parse_args()
    CONF_DIR = os.path.abspath(args.config)
    load_queues()
    port = ami_port()
    with Server((args.host, port), Session) as server:
        print("Asterisk stand-in %s: AMI on %s:%d, config %s, %d queues" % (VERSION, args.host, port, CONF_DIR, len(QUEUES)), flush=True)
        server.serve_forever()


if __name__ == "__main__":
    main()
