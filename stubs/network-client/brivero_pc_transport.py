"""Stand-in for the PC client's transport (the real one speaks SSH to PCs that cannot be had
here): plain TCP to the PC's address, host or host:port, port 22 when none is given."""
import re
import socket

DEFAULT_PORT = 22


def split(address):
    """(host, port) of an address, or None when it is not one."""
    match = re.fullmatch(r"(\[[0-9A-Fa-f:.]+\]|[A-Za-z0-9.-]{1,253})(?::([0-9]{1,5}))?", address)
    if not match or (match.group(2) and not 0 < int(match.group(2)) < 65536):
        return None
    return match.group(1).strip("[]"), int(match.group(2) or DEFAULT_PORT)


def greet(address, timeout):
    """Connects and returns the first line the PC sends ("" if it sends none in time); raises
    OSError when the PC cannot be reached."""
    host, port = split(address)
    with socket.create_connection((host, port), timeout=timeout) as connection:
        try:
            return connection.recv(256).split(b"\n", 1)[0].decode("utf-8", "replace").strip()
        except socket.timeout:
            return ""


def reachable(address, timeout=1.0):
    try:
        with socket.create_connection(split(address), timeout=timeout):
            return True
    except (OSError, TypeError):
        return False
