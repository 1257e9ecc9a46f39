"""Stand-in for the PC client (the real one drives PCs on the network, which cannot be had here).

brivero_pc.py [--json] VERB ...: discover, set ID [--address A], current, pair ID, connect,
pc-status, help. Each answer is computed from the arguments and the saved state
(brivero_pc_trust) and, for reachability, from TCP to the PC's address (brivero_pc_transport).
With --json it prints one JSON object, {"ok":true,"cmd":VERB,"data":{...}} or
{"ok":false,"cmd":VERB,"error":{"code","message","hint"}}, else text. Exit 0, 1 on an error and
2 on bad arguments. Texts come from messages.json, which PcRuntime writes beside it.
"""
import json
import os
import re
import sys

import brivero_pc_transport as transport
import brivero_pc_trust as trust


class Failure(Exception):
    def __init__(self, code):
        super().__init__(code)
        self.code = code


def messages():
    try:
        with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "messages.json"),
                  encoding="utf-8") as source:
            return json.load(source)
    except (OSError, ValueError):
        return {}


def pc_id(args):
    if not args or not re.fullmatch(r"[A-Za-z0-9][A-Za-z0-9._-]{0,63}", args[0]):
        raise Failure("bad_arguments")
    return args[0]


def selected(state):
    if not state.get("selected"):
        raise Failure("pc_not_selected")
    return state["selected"], state["pcs"].get(state["selected"], {})


def run(verb, args):
    state = trust.load()
    if verb == "help" and not args:
        return {"help": messages().get("help", ""),
                "verbs": ["discover", "set ID [--address A]", "current", "pair ID", "connect",
                          "pc-status", "help"]}
    if verb == "discover" and not args:
        return {"computers": [{"name": name, "pc_id": name, "address": pc["address"]}
                              for name, pc in sorted(state["pcs"].items())
                              if pc.get("address") and transport.reachable(pc["address"])]}
    if verb == "set" and len(args) in (1, 3):
        name = pc_id(args)
        pc = state["pcs"].setdefault(name, {"address": None, "paired": False})
        if len(args) == 3:
            if args[1] != "--address" or transport.split(args[2]) is None:
                raise Failure("bad_arguments")
            pc["address"] = args[2]
        state["selected"] = name
        trust.save(state)
        return {"pc_id": name, "address": pc["address"], "paired": pc["paired"]}
    if verb == "current" and not args:
        pc = state["pcs"].get(state.get("selected"), {})
        return {"pc_id": state.get("selected"), "address": pc.get("address"),
                "paired": pc.get("paired", False)}
    if verb == "pair" and len(args) == 1:
        name = pc_id(args)
        path = trust.enroll(name)
        state["pcs"].setdefault(name, {"address": None, "paired": False})["paired"] = True
        trust.save(state)
        return {"pc_id": name, "enrollment_path": path, "client": trust.identity()}
    if verb == "pc-status" and not args:
        name, pc = selected(state)
        return {"pc_id": name, "address": pc.get("address"), "paired": pc.get("paired", False),
                "reachable": bool(pc.get("address")) and transport.reachable(pc["address"])}
    if verb == "connect" and not args:
        name, pc = selected(state)
        if not pc.get("paired"):
            raise Failure("pc_not_paired")
        if not pc.get("address"):
            raise Failure("pc_unreachable")
        try:
            greeting = transport.greet(pc["address"], 5.0)
        except OSError:
            raise Failure("pc_unreachable")
        return {"pc_id": name, "address": pc["address"], "connected": True, "greeting": greeting,
                "client": trust.identity()}
    raise Failure("bad_arguments")


def main(argv):
    json_mode = "--json" in argv
    args = [a for a in argv if a != "--json"]
    verb = args[0] if args else "help"
    if verb == "--help":
        verb = "help"
    try:
        reply = {"ok": True, "cmd": verb, "data": run(verb, args[1:])}
    except Failure as failure:
        texts = messages()
        reply = {"ok": False, "cmd": verb, "error": {
            "code": failure.code, "message": texts.get("errors", {}).get(failure.code, failure.code),
            "hint": texts.get("hint", "gxm network help")}}
    if json_mode:
        print(json.dumps(reply, ensure_ascii=False))
    elif not reply["ok"]:
        print(reply["error"]["message"] + "\n" + reply["error"]["code"] + "\n" + reply["error"]["hint"])
    elif verb == "help":
        print(reply["data"]["help"])
    else:
        for key, value in reply["data"].items():
            if key == "computers":
                for pc in value:
                    print("%s %s" % (pc["pc_id"], pc["address"]))
            else:
                print("%s=%s" % (key, value if isinstance(value, str) else json.dumps(value)))
    return 0 if reply["ok"] else 2 if reply["error"]["code"] == "bad_arguments" else 1


if __name__ == "__main__":
    sys.exit(main(sys.argv[1:]))
