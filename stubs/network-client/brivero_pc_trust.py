"""Stand-in for the PC client's trust store (the real one holds SSH keys and pinned PC hosts):
the saved selection and pairings, the client's identity and the enrollment files, all under
files/network-ssh, where PcActivity takes the enrollment file from."""
import hashlib
import json
import os
import secrets
import time


def root():
    return os.path.join(os.environ.get("BRIVERO_APP_FILES", os.getcwd()), "network-ssh")


def _write(path, text):
    os.makedirs(os.path.dirname(path), mode=0o700, exist_ok=True)
    with open(path + ".tmp", "w", encoding="utf-8") as out:
        out.write(text)
    os.replace(path + ".tmp", path)


def load():
    try:
        with open(os.path.join(root(), "state.json"), encoding="utf-8") as source:
            return json.load(source)
    except (OSError, ValueError):
        return {"selected": None, "pcs": {}}


def save(state):
    _write(os.path.join(root(), "state.json"), json.dumps(state, indent=1))


def identity():
    """The client's secret, made once; PCs know the client by its fingerprint."""
    path = os.path.join(root(), "identity")
    try:
        with open(path, encoding="utf-8") as source:
            secret = source.read().strip()
    except OSError:
        secret = secrets.token_hex(32)
        _write(path, secret + "\n")
    return hashlib.sha256(secret.encode()).hexdigest()


def enroll(pc_id):
    """Writes the enrollment file that the PC is given to accept this client; returns its path."""
    path = os.path.join(root(), "enrollment", pc_id, "ssh-enrollment.json")
    _write(path, json.dumps({"version": 1, "pc_id": pc_id, "client": identity(),
                             "nonce": secrets.token_hex(16), "created": int(time.time())}, indent=1) + "\n")
    return path
