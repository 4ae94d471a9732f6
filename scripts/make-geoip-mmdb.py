#!/usr/bin/env python3
# Made src/main/assets/GeoLite2-Country.mmdb once (it is committed): a small IPv4 country database in
# MaxMind DB format 2.0 from the ranges below. usage: make-geoip-mmdb.py <out.mmdb>
import ipaddress, struct, sys, time

RANGES = [("1.0.1.0/24", "CN"), ("114.114.114.0/24", "CN"), ("223.5.5.0/24", "CN"),
          ("8.8.8.0/24", "US"), ("17.0.0.0/8", "US"), ("1.1.1.0/24", "AU"),
          ("1.0.16.0/20", "JP"), ("5.1.0.0/16", "DE"), ("203.160.0.0/19", "HK")]

def ctrl(t, size):
    return bytes([t << 5 | size]) if t < 8 else bytes([size, t - 7])

def enc(v):
    if isinstance(v, str):
        b = v.encode(); return ctrl(2, len(b)) + b
    if isinstance(v, dict):
        return ctrl(7, len(v)) + b"".join(enc(k) + enc(x) for k, x in v.items())
    if isinstance(v, list):
        return ctrl(11, len(v)) + b"".join(enc(x) for x in v)
    t, n = v  # (type, int)
    b = n.to_bytes(max(1, (n.bit_length() + 7) // 8), "big") if n else b""
    return ctrl(t, len(b)) + b

data, offsets = b"", {}
for _, cc in RANGES:
    if cc not in offsets:
        offsets[cc] = len(data)
        data += enc({"country": {"iso_code": cc, "names": {"en": cc}}})

tree = [[None, None]]  # node: [left, right]; a child is a node index or ("data", cc)
for cidr, cc in RANGES:
    net = ipaddress.ip_network(cidr)
    bits, node = int(net.network_address), 0
    for depth in range(net.prefixlen):
        bit = bits >> (31 - depth) & 1
        if depth == net.prefixlen - 1:
            tree[node][bit] = ("data", cc)
        else:
            if tree[node][bit] is None:
                tree.append([None, None]); tree[node][bit] = len(tree) - 1
            node = tree[node][bit]

count = len(tree)
def record(child):
    if child is None: return count
    if isinstance(child, tuple): return count + 16 + offsets[child[1]]
    return child
out = b"".join(struct.pack(">I", record(l))[1:] + struct.pack(">I", record(r))[1:] for l, r in tree)
meta = {"node_count": (6, count), "record_size": (5, 24), "ip_version": (5, 4),
        "database_type": "GeoLite2-Country", "languages": ["en"],
        "binary_format_major_version": (5, 2), "binary_format_minor_version": (5, 0),
        "build_epoch": (9, int(time.time())), "description": {"en": "Surfboard test ranges"}}
with open(sys.argv[1], "wb") as f:
    f.write(out + b"\0" * 16 + data + b"\xab\xcd\xefMaxMind.com" + enc(meta))
