#!/usr/bin/env python3
"""Packs places.txt into the raw resources that Places, StandardAirlinePhoneDb and arrays/* read.

Usage: python3 src/main/places/pack_places.py [places.txt] [res/raw dir]
Every file is a bit string, most significant bit first, padded with zeros to a whole byte.
Reruns write the same bytes.
"""
import math
import os
import re
import sys
import unicodedata

HERE = os.path.dirname(os.path.abspath(__file__))
TLA_ALPHABET = " ABCDEFGHIJKLMNOPQRSTUVWXYZ"
CXR_ALPHABET = TLA_ALPHABET + "0123456789"
NEARBY = 6  # nearby airports kept per location (the app shows 5, and allows up to 27)


def designator(s, alphabet, length):
  assert len(s) == length and all(c in alphabet for c in s), s
  v = 0
  for c in s:
    v = v * len(alphabet) + alphabet.index(c)
  return v


def tla(s):
  return designator(s, TLA_ALPHABET, 3)


def country(s):
  return designator(s, TLA_ALPHABET, 2)


def cxr(s):
  return designator(s, CXR_ALPHABET, 2)


def pack(fields):
  """fields: (value, width) pairs, written MSB first."""
  bits = []
  for value, width in fields:
    assert 0 <= value < (1 << width), (value, width)
    bits.append(format(value, "0%db" % width))
  s = "".join(bits)
  s += "0" * (-len(s) % 8)
  return bytes(int(s[i:i + 8], 2) for i in range(0, len(s), 8))


def ints(values, width):
  return pack((v, width) for v in values)


def strings(texts, width):
  """Concatenated UTF-8 bytes and their width-bit cumulative offsets (len+1 of them)."""
  data = b""
  offsets = [0]
  for t in texts:
    data += t.encode("utf-8")
    offsets.append(len(data))
  return data, ints(offsets, width)


def read(path):
  tables, rows = {}, None
  with open(path, encoding="utf-8") as f:
    for line in f:
      line = line.strip()
      if not line or line.startswith("#"):
        continue
      m = re.match(r"\[(\w+)\]", line)
      if m:
        rows = tables.setdefault(m.group(1), [])
      else:
        rows.append([x.strip() for x in line.split("|")])
  return tables


def lat16(lat):
  return min(int((90 + lat) * 65536 / 180), 65535)


def lon16(lon):
  return min(int((180 + lon) * 65536 / 360), 65535)


def km(a, b):
  (la1, lo1), (la2, lo2) = [(math.radians(x), math.radians(y)) for x, y in (a, b)]
  h = (math.sin((la2 - la1) / 2) ** 2
       + math.cos(la1) * math.cos(la2) * math.sin((lo2 - lo1) / 2) ** 2)
  return 2 * 6371 * math.asin(min(1, math.sqrt(h)))


def sanitize(s):
  """As LocationEditText.sanitize does to typed text."""
  s = re.sub(" +", " ", s.lower().lstrip(" "))
  return re.sub("[^ a-z]", "", s).rstrip(" ")


def search_keys(text):
  """The typed forms of text (as is, accents folded, punctuation as spaces) and their word suffixes."""
  folded = "".join(c for c in unicodedata.normalize("NFKD", text) if not unicodedata.combining(c))
  keys = set()
  for v in (text, folded):
    for w in (v, re.sub(r"[-/.']", " ", v)):
      k = sanitize(w)
      keys.update(k[i:] for i in range(len(k)) if k[i] != " " and (i == 0 or k[i - 1] == " "))
  return keys


def trie(entries):
  """entries: (key, index). Nodes depth first from the root, children in letter order; see AirportTrie."""
  root = ({}, set())
  for key, index in entries:
    node = root
    for c in key:
      node = node[0].setdefault(0 if c == " " else ord(c) - ord("a") + 1, ({}, set()))
    node[1].add(index)
  order = []

  def visit(node):
    order.append(node)
    for letter in sorted(node[0]):
      visit(node[0][letter])
  visit(root)
  gcd_index, bit = {}, 0
  for node in order:
    gcd_index[id(node)] = bit // 7
    bit += 35 + 14 * len(node[1]) + 21 * len(node[0])
  fields = []
  for children, matches in order:
    fields += [(len(matches), 8), (sum(1 << letter for letter in children), 27)]
    fields += [(m, 14) for m in sorted(matches)]
    fields += [(gcd_index[id(children[letter])], 21) for letter in sorted(children)]
  return pack(fields)


def build(tables):
  countries = {c: n for c, n in tables["countries"]}
  currencies = sorted(tables["currencies"])
  cities = sorted(tables["cities"], key=lambda r: (-int(r[6]), r[0]))
  airports = sorted(tables["airports"], key=lambda r: (-int(r[5]), r[0]))
  city_index = {r[0]: i for i, r in enumerate(cities)}
  assert len(city_index) == len(cities) and len({r[0] for r in airports}) == len(airports)
  for r in cities:
    assert r[2] in countries and (not r[3] or r[2] == "US"), r
  for r in airports:
    assert r[2] in city_index, r
  out = {}

  out["airport_tlas"] = ints([tla(r[0]) for r in airports], 15)
  out["airport_city_tlas"] = ints([tla(r[2]) for r in airports], 15)
  out["airport_sizes"] = ints([int(r[5]) for r in airports], 8)
  out["airport_name_bytes"], out["airport_name_indices"] = strings([r[1] for r in airports], 16)
  out["city_tlas"] = ints([tla(r[0]) for r in cities], 15)
  out["city_countries"] = ints([country(r[2]) for r in cities], 10)
  out["city_regions"] = ints([country(r[3]) if r[3] else 0 for r in cities], 10)
  out["city_sizes"] = ints([int(r[6]) for r in cities], 8)
  out["city_name_bytes"], out["city_name_indices"] = strings([r[1] for r in cities], 17)

  # Coordinates: airports, then cities. Distances use the stored (decoded) values, as the app does.
  coded = [(lat16(float(r[3])), lon16(float(r[4]))) for r in airports]
  coded += [(lat16(float(r[4])), lon16(float(r[5]))) for r in cities]
  out["latlong"] = pack(f for la, lo in coded for f in ((la, 16), (lo, 16)))
  where = [(90 * (la - 32768) / 32768, 180 * (lo - 32768) / 32768) for la, lo in coded]

  # Bins of 2048 x 2048 16-bit units hold the airports with service.
  served = [i for i, r in enumerate(airports) if int(r[5]) > 0]
  bins = [[] for _ in range(1024)]
  for i in served:
    bins[(coded[i][0] >> 11) * 32 + (coded[i][1] >> 11)].append(i)
  out["latlong_bin_locations"] = ints([i for b in bins for i in b], 16)
  out["latlong_bin_indices"] = ints([sum(len(b) for b in bins[:n]) for n in range(1025)], 16)
  # The nearest-airport search (Places.nearestAirportAux) ends once it has seen an airport closer
  # than 10,000 km; keep every point on Earth well within that of one.
  for la in range(-90, 91, 3):
    for lo in range(-180, 180, 3):
      assert min(km((la, lo), where[i]) for i in served) < 9000, (la, lo)

  def nearby(here, own):
    near = sorted((i for i in served if i != here), key=lambda i: km(where[here], where[i]))
    keep = set(near[:NEARBY]) | {i for i in served if airports[i][2] == own}
    return sorted(keep, key=lambda i: km(where[here], where[i]))[:27]
  for name, lists in (("airport", [nearby(i, None) for i in range(len(airports))]),
                      ("city", [nearby(len(airports) + j, r[0]) for j, r in enumerate(cities)])):
    out[name + "_nearby_airports"] = ints([i for l in lists for i in l], 15)
    out[name + "_nearby_airport_indices"] = ints([sum(len(l) for l in lists[:n])
                                                  for n in range(len(lists) + 1)], 18)

  names = [""] * 729
  for code, name in countries.items():
    names[country(code)] = name
  out["country_name_bytes"], out["country_name_indices"] = strings(names, 16)

  out["currency_codes"] = ints([tla(r[0]) for r in currencies], 15)
  out["currency_plural_bytes"], out["currency_plural_indices"] = strings([r[1] for r in currencies], 16)
  out["currency_symbol_bytes"], out["currency_symbol_indices"] = strings([r[2] for r in currencies], 16)

  phones = [""] * 1369
  for code, phone in tables["airline_phones"]:
    assert re.fullmatch(r"[+0-9 -]+", phone), phone
    phones[cxr(code)] = phone
  out["airline_phone_bytes"], out["airline_phone_indices"] = strings(phones, 16)

  city_names = {r[0]: r[1] for r in cities}
  out["airport_trie"] = trie((k, i) for i, r in enumerate(airports)
                             for text in (r[0], r[1], city_names[r[2]]) for k in search_keys(text))
  out["city_trie"] = trie((k, j) for j, r in enumerate(cities)
                          for text in (r[0], r[1]) for k in search_keys(text))
  return out


def main():
  source = sys.argv[1] if len(sys.argv) > 1 else os.path.join(HERE, "places.txt")
  raw = sys.argv[2] if len(sys.argv) > 2 else os.path.join(HERE, "..", "res", "raw")
  os.makedirs(raw, exist_ok=True)
  for name, data in sorted(build(read(source)).items()):
    with open(os.path.join(raw, name), "wb") as f:
      f.write(data)


if __name__ == "__main__":
  main()
