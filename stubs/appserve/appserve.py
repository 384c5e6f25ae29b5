#!/usr/bin/env python3
"""Stand-in for the church content server that the app syncs with.

The real server can't be had here. This one answers the same requests from a data folder of
church content (see README.md beside this file), building every answer from that content when it
is asked: the church list, the first download (images zip and prebaked database), the hashes
database, object groups, live feeds, bible chapters and versions, and media files.

Python 3 standard library only:  python3 appserve.py [--port 8765] [--data FOLDER] [--log FILE]
"""
import argparse
import datetime
import hashlib
import io
import json
import os
import re
import sqlite3
import tarfile
import tempfile
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlparse

PREBAKED_NAME = "com.selriro.churchapp.prebaked.sqlite"

# The 12 tables that the app imports from the prebaked database, with the columns it copies.
PREBAKED_SCHEMA = """
CREATE TABLE config_lookup (lookup_key TEXT, lookup_value TEXT);
CREATE TABLE ondevice_sections (id INTEGER PRIMARY KEY, sf_tag TEXT, display_label TEXT, ui_location INTEGER,
    position_index INTEGER, last_update INTEGER, external_id INTEGER, titles_enabled INTEGER, layout INTEGER,
    parent_id INTEGER);
CREATE TABLE section_content (id INTEGER PRIMARY KEY, ondevice_section_id INTEGER, parent_id INTEGER,
    position_index INTEGER, content TEXT, last_update INTEGER);
CREATE TABLE section_content_meta (section_content_id INTEGER, meta_key TEXT, meta_value TEXT);
CREATE TABLE bible_access_history (id INTEGER PRIMARY KEY, path TEXT, access_time INTEGER);
CREATE TABLE bible_books (id INTEGER PRIMARY KEY, abbreviation TEXT, full_name TEXT);
CREATE TABLE bible_version_to_book (version_id INTEGER, book_id INTEGER, last_chapter INTEGER, book_order INTEGER);
CREATE TABLE bible_versions (id INTEGER PRIMARY KEY, abbreviation TEXT, full_name TEXT, copyright TEXT,
    sync_version INTEGER, language TEXT, api_provider TEXT, api_key TEXT, path TEXT, is_downloaded INTEGER,
    access_time INTEGER);
CREATE TABLE playlist_to_section (playlist_section_content_id INTEGER, ondevice_section_id INTEGER);
CREATE TABLE post_to_section (post_section_content_id INTEGER, ondevice_section_id INTEGER);
CREATE TABLE sermon_to_playlist (sermon_section_content_id INTEGER, playlist_section_content_id INTEGER);
CREATE TABLE ondevice_section_meta (ondevice_section_data_id INTEGER, meta_key TEXT, meta_value TEXT);
"""


def q(value):
    """URL-encodes a value the way the app's URLDecoder reads it back."""
    return quote(str(value), safe="")


def md5(text):
    return hashlib.md5(text.encode("utf-8")).hexdigest()


def active(item):
    return item.get("active", True)


class Church:
    """One church's content, read from <data>/<uaid>/church.json when a request needs it."""

    def __init__(self, data_dir, uaid, base_url):
        self.data_dir = data_dir
        self.uaid = uaid
        self.base = base_url
        with open(os.path.join(data_dir, uaid, "church.json"), encoding="utf-8") as f:
            self.c = json.load(f)

    def media_url(self, name):
        return "%s/media/%s/%s" % (self.base, self.uaid, name) if name else ""

    # Sections: top-level ones first (position 0 is the first section), then the children.
    def sections(self):
        top = [s for s in self.c["sections"] if not s.get("parent")]
        children = [s for s in self.c["sections"] if s.get("parent")]
        rows = []
        for position, s in enumerate(top + children):
            rows.append({"external_id": s["id"], "sf_tag": s["tag"], "display_label": s["label"],
                         "position_index": position, "layout": s.get("layout", 0),
                         "titles_enabled": s.get("titles", 1), "parent_id": s.get("parent", 0),
                         "thumbnailorigin": self.media_url(s.get("thumbnail", ""))})
        return rows

    def post_type(self, post):
        return post.get("type", "post")

    def calendar_content(self, calendar):
        """The {"ordereditems": {"yyyy-MM-dd": [events]}} text, months counted from today."""
        today = datetime.date.today()
        items = {}
        for e in calendar["events"]:
            month0 = today.month - 1 + e["month"]
            date = datetime.date(today.year + month0 // 12, month0 % 12 + 1, e["day"])
            key = date.isoformat()
            items.setdefault(key, []).append({
                "title": q(e["title"]), "description": q(e["description"]), "location": q(e["location"]),
                "start": q(key), "end": key, "startTime": str(e["startTime"]), "endTime": str(e["endTime"])})
        return json.dumps({"ordereditems": dict(sorted(items.items()))}, sort_keys=True, separators=(",", ":"))

    def bible_version(self, abbreviation):
        with open(os.path.join(self.data_dir, "bibles", abbreviation, "version.json"), encoding="utf-8") as f:
            return json.load(f)

    def inbox_rows(self):
        return [{"content": q(i["content"]), "objecttype": i["objecttype"], "payload": q(i.get("payload", "")),
                 "postdate": str(i["postdate"]), "image": q(self.media_url(i.get("image", ""))),
                 "externalid": str(i.get("externalid", ""))} for i in self.c["inbox"] if active(i)]

    # The strings whose md5 the app stores for each object after saving it.
    def hash_theme(self):
        return md5(self.c["config"]["theme"] + self.c["config"]["nav_color"])

    def hash_sections(self):
        return md5("".join("%d%s%s%d%d%d%d" % (s["external_id"], s["sf_tag"], s["display_label"], s["position_index"],
                                               s["layout"], s["titles_enabled"], s["parent_id"])
                           for s in sorted(self.sections(), key=lambda s: s["external_id"])))

    def hash_inbox(self):
        rows = sorted(self.inbox_rows(), key=lambda r: (int(r["postdate"]), r["content"]))
        return md5("".join(r["postdate"] + r["objecttype"] + r["payload"] + r["image"] + r["externalid"] + r["content"]
                           for r in rows))

    def hash_post(self, p):
        return md5(p["title"] + p["content"] + str(p["date"]) + self.media_url(p.get("image", "")) + p["includedIn"]
                   + p.get("cats", ""))

    def hash_playlist(self, p):
        return md5(p["title"] + p["preacher"] + self.media_url(p.get("image", "")) + p["includedIn"])

    def hash_sermon(self, s):
        return md5(s["title"] + s["description"] + self.media_url(s.get("audio", "")) + s.get("video", "")
                   + self.media_url(s.get("notes", "")) + str(s["date"]) + str(s["playlist"]))

    def hash_connect(self, c):
        return md5(c["email"] + c["phone"] + c["facebook"] + c["twitter"] + c["content"])

    def hash_location(self, loc):
        return md5(loc["address"] + loc["city"] + loc["state"] + loc["zip"])

    def hash_link(self, link):
        return md5(link["url"])

    def hash_stream(self, s):
        return md5(s["streamid"] + s["url"] + s["content"] + s["source"] + s["memberid"])

    def hash_bible(self, bible):
        return md5("".join(v + str(self.bible_version(v)["sync_version"]) for v in sorted(bible["versions"])))

    def hash_calendar(self, calendar):
        return md5(calendar["calendarid"] + self.calendar_content(calendar) + calendar["content"])

    def sync_objects(self):
        """(syncObjectId, isActive, v2HashValue, objectType) of every object of the church."""
        c = self.c
        rows = [(c["theme_id"], 1, self.hash_theme(), "theme"),
                (c["sections_id"], 1, self.hash_sections(), "sections"),
                (c["inbox_id"], 1, self.hash_inbox(), "inbox")]
        rows += [(p["id"], int(active(p)), self.hash_post(p), "post") for p in c["posts"]]
        rows += [(p["id"], int(active(p)), self.hash_playlist(p), "playlist") for p in c["playlists"]]
        live = {p["id"] for p in c["playlists"] if active(p)}
        # A sermon of an inactive playlist is inactive too: the app keeps sermons in their playlists.
        rows += [(s["id"], int(active(s) and s["playlist"] in live), self.hash_sermon(s), "sermon") for s in c["sermons"]]
        rows += [(x["id"], int(active(x)), self.hash_connect(x), "connect") for x in c["connect"]]
        rows += [(x["id"], int(active(x)), self.hash_location(x), "location") for x in c["locations"]]
        rows += [(x["id"], int(active(x)), self.hash_link(x), x["type"]) for x in c["links"]]
        rows += [(x["id"], int(active(x)), self.hash_stream(x), "stream") for x in c["streams"]]
        if c.get("bible"):
            rows.append((c["bible"]["id"], int(active(c["bible"])), self.hash_bible(c["bible"]), "bible"))
        rows += [(x["id"], int(active(x)), self.hash_calendar(x), "calendar") for x in c["calendars"]]
        return rows

    # The objects of an object group, each in the shape that the app's sync reads.
    def objects(self, oids):
        c = self.c
        out = []
        by_id = {}
        for p in c["posts"]:
            by_id[p["id"]] = lambda p=p: {
                "type": self.post_type(p), "title": q(p["title"]), "content": q(p["content"]), "date": str(p["date"]),
                "includedIn": q(p["includedIn"]), "cats": q(p.get("cats", "")), "primaryId": str(p.get("wpId", 0)),
                "thumbnail": q(self.media_url(p.get("image", "")))}
        for p in c["playlists"]:
            by_id[p["id"]] = lambda p=p: {
                "type": "playlist", "image": q(self.media_url(p.get("image", ""))), "primaryId": q(p["preacher"]),
                "secondaryId": q(p["title"]), "includedIn": p["includedIn"]}
        for s in c["sermons"]:
            by_id[s["id"]] = lambda s=s: {
                "type": "sermon", "title": q(s["title"]), "description": q(s["description"]),
                "audio": q(self.media_url(s.get("audio", ""))), "video": q(s.get("video", "")),
                "notes": q(self.media_url(s.get("notes", ""))), "date": str(s["date"]),
                "includedIn": str(s["playlist"]), "downloadable": str(s.get("downloadable", 1))}
        for x in c["connect"]:
            by_id[x["id"]] = lambda x=x: {
                "type": "connect", "email": q(x["email"]), "phone": q(x["phone"]), "facebook": q(x["facebook"]),
                "twitter": q(x["twitter"]), "connectcontent": q(x["content"]), "includedIn": str(x["section"]),
                "primaryId": str(x["section"])}
        for x in c["locations"]:
            by_id[x["id"]] = lambda x=x: {
                "type": "location", "address": q(x["address"]), "city": q(x["city"]), "state": q(x["state"]),
                "zip": q(x["zip"]), "includedIn": str(x["section"]), "primaryId": str(x["section"])}
        for x in c["links"]:
            by_id[x["id"]] = lambda x=x: {
                "type": x["type"], "donateurl": q(x["url"]), "includedIn": str(x["section"]),
                "primaryId": str(x["section"])}
        for x in c["streams"]:
            by_id[x["id"]] = lambda x=x: {
                "type": "stream", "streamid": q(x["streamid"]), "source": q(x["source"]), "content": q(x["content"]),
                "url": q(x["url"]), "includedIn": str(x["section"]), "memberId": str(x["memberid"])}
        bible = c.get("bible")
        calendars = {x["id"]: x for x in c["calendars"]}
        items = {p["id"]: p for p in c["posts"] + c["playlists"] + c["sermons"] + c["connect"] + c["locations"]
                 + c["links"] + c["streams"]}

        for oid in oids:
            if oid == "theme":
                out.append({"type": "theme", "id": str(c["theme_id"]), "active": "1",
                            "theme": q(c["config"]["theme"]), "navcolor": q(c["config"]["nav_color"])})
            elif oid == "sections":
                out.append({"type": "section", "id": str(c["sections_id"]), "active": "1",
                            "sections": json.dumps(self.sections())})
            elif oid == "inbox":
                out.append({"type": "inbox", "id": str(c["inbox_id"]), "response": json.dumps(self.inbox_rows())})
            elif bible and oid == bible["id"]:
                entry = {"id": bible["id"], "primaryId": str(bible["section"]), "version": bible["versions"]}
                for v in bible["versions"]:
                    entry[v] = self.bible_version(v)
                out.append(entry)
            elif oid in calendars:
                x = calendars[oid]
                out.append({"id": x["id"], "includedIn": str(x["section"]), "calendarid": x["calendarid"],
                            "parsedcontent": self.calendar_content(x), "content": x["content"]})
            elif oid in by_id:
                obj = by_id[oid]()
                obj["id"] = str(oid)
                obj["active"] = "1" if active(items[oid]) else "0"
                out.append(obj)
        return out

    def feed(self, stream_id):
        return [{"topId": stream_id, "title": i["title"], "description": i["description"],
                 "image": self.media_url(i.get("image", "")), "position": str(n), "resourceId": i["id"],
                 "id": i["id"], "timestamp": str(i["timestamp"]), "type": i["type"],
                 "contentType": i["contentType"], "content": i["content"]}
                for n, i in enumerate(self.c["feeds"].get(stream_id, []))]

    def prebaked(self, path):
        """The first download's database: the 12 import tables filled the way the app stores them."""
        c = self.c
        db = sqlite3.connect(path)
        db.executescript(PREBAKED_SCHEMA)
        for key, value in c["config"].items():
            db.execute("INSERT INTO config_lookup VALUES (?, ?)", (key, value))
        local = {}
        for n, s in enumerate(self.sections(), 1):
            local[s["external_id"]] = n
            db.execute("INSERT INTO ondevice_sections VALUES (?, ?, ?, 0, ?, 0, ?, ?, ?, ?)",
                       (n, s["sf_tag"], s["display_label"], s["position_index"], s["external_id"],
                        s["titles_enabled"], s["layout"], s["parent_id"]))
            if s["thumbnailorigin"]:
                self.section_metas(db, n, {"thumbnailorigin": s["thumbnailorigin"], "thumbnail": ""})
        tags = {s["external_id"]: s["sf_tag"] for s in self.sections()}
        first_sermons = next((local[e] for e, t in tags.items() if t == "sermons"), 0)

        def content(section, parent, position, text, metas):
            cur = db.execute("INSERT INTO section_content (ondevice_section_id, parent_id, position_index, content, "
                             "last_update) VALUES (?, ?, ?, ?, 0)", (section, parent, position, text))
            for key, value in metas.items():
                db.execute("INSERT INTO section_content_meta VALUES (?, ?, ?)", (cur.lastrowid, key, value))
            return cur.lastrowid

        for p in filter(active, c["posts"]):
            included = [int(x) for x in p["includedIn"].split(",") if x]
            row = content(local[included[0]], 0, p["date"], p["content"], {
                "title": p["title"], "postdate": str(p["date"]), "thumbnailorigin": self.media_url(p.get("image", "")),
                "thumbnail": "", "externalid": str(p["id"]), "includedIn": p["includedIn"], "cats": p.get("cats", ""),
                "wpid": str(p.get("wpId", 0))})
            for x in included:
                db.execute("INSERT INTO post_to_section VALUES (?, ?)", (row, local[x]))
        playlists = {}
        live = list(filter(active, c["playlists"]))
        for p in live:
            # Like the app's setOrder: a series sorts by its newest sermon.
            newest = max([s["date"] for s in c["sermons"] if s["playlist"] == p["id"] and active(s)] or [0])
            row = content(first_sermons, 0, newest, p["title"], {
                "preacher": p["preacher"], "thumbnail": "", "thumbnailorigin": self.media_url(p.get("image", "")),
                "externalid": str(p["id"]), "includedIn": p["includedIn"]})
            playlists[p["id"]] = row
            for x in p["includedIn"].split(","):
                db.execute("INSERT INTO playlist_to_section VALUES (?, ?)", (row, local[int(x)]))
        for s in filter(active, c["sermons"]):
            if s["playlist"] not in playlists:
                continue
            row = content(first_sermons, playlists[s["playlist"]], s["date"], s["title"], {
                "description": s["description"], "audiourl": self.media_url(s.get("audio", "")),
                "videourl": s.get("video", ""), "notesurl": self.media_url(s.get("notes", "")),
                "date": str(s["date"]), "externalid": str(s["id"]), "includedIn": str(s["playlist"]),
                "downloadable": str(s.get("downloadable", 1))})
            db.execute("INSERT INTO sermon_to_playlist VALUES (?, ?)", (row, playlists[s["playlist"]]))
        inbox = next((local[e] for e, t in tags.items() if t == "inbox"), 0)
        for r in self.inbox_rows():
            content(inbox, 0, int(r["postdate"]), r["content"], {k: r[k] for k in
                    ("objecttype", "payload", "postdate", "image", "externalid")})
        for x in filter(active, c["connect"]):
            self.section_metas(db, local[x["section"]], {k: x[k] for k in
                               ("email", "phone", "facebook", "twitter", "content")})
        for x in filter(active, c["locations"]):
            self.section_metas(db, local[x["section"]], {"address": x["address"], "city": x["city"],
                               "state": x["state"], "zip": x["zip"], "externalid": str(x["id"])})
        for x in filter(active, c["links"]):
            self.section_metas(db, local[x["section"]], {"donateurl": x["url"]})
        for x in filter(active, c["streams"]):
            self.section_metas(db, local[x["section"]], {"streamid": x["streamid"], "url": x["url"],
                               "content": x["content"], "source": x["source"], "memberid": x["memberid"],
                               "externalid": str(x["id"])})
        for x in filter(active, c["calendars"]):
            self.section_metas(db, local[x["section"]], {"calendarid": x["calendarid"],
                               "parsedcontent": self.calendar_content(x), "content": x["content"]})
        bible = c.get("bible")
        if bible and active(bible):
            content(local[bible["section"]], 0, 0, "", {})
            books = {}
            for v in bible["versions"]:
                info = self.bible_version(v)
                db.execute("INSERT INTO bible_versions VALUES (?, ?, ?, ?, ?, ?, '', '', '', 0, 0)",
                           (info["id"], v, info["full_name"], info["copyright"], info["sync_version"],
                            info["language"]))
                for b in info["books"]:
                    books[b["id"]] = (b["abbreviation"], b["full_name"])
                    db.execute("INSERT INTO bible_version_to_book VALUES (?, ?, ?, ?)",
                               (info["id"], b["id"], b["last_chapter"], b["book_order"]))
            for book_id, (abbreviation, name) in books.items():
                db.execute("INSERT INTO bible_books VALUES (?, ?, ?)", (book_id, abbreviation, name))
            bible_row = db.execute("SELECT id FROM section_content WHERE ondevice_section_id = ?",
                                   (local[bible["section"]],)).fetchone()[0]
            for v in bible["versions"]:
                db.execute("INSERT INTO section_content_meta VALUES (?, 'version', ?)", (bible_row, v))
        db.commit()
        db.close()

    @staticmethod
    def section_metas(db, section, metas):
        for key, value in metas.items():
            db.execute("INSERT INTO ondevice_section_meta VALUES (?, ?, ?)", (section, key, value))

    def hashes(self, path):
        db = sqlite3.connect(path)
        db.execute("CREATE TABLE SyncObjects (syncObjectId INTEGER, isActive INTEGER, v2HashValue TEXT, "
                   "objectType TEXT)")
        db.executemany("INSERT INTO SyncObjects VALUES (?, ?, ?, ?)", self.sync_objects())
        db.commit()
        db.close()


class Handler(BaseHTTPRequestHandler):
    data_dir = "."
    log_file = None

    def base_url(self):
        return "http://" + self.headers.get("Host", "127.0.0.1")

    def church(self, uaid):
        if not re.fullmatch(r"[A-Za-z0-9]+", uaid or "") or \
                not os.path.isfile(os.path.join(self.data_dir, uaid, "church.json")):
            return None
        return Church(self.data_dir, uaid, self.base_url())

    def send(self, body, content_type="text/plain; charset=utf-8", status=200):
        if isinstance(body, str):
            body = body.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def send_json(self, value):
        self.send(json.dumps(value), "application/json")

    def send_built(self, build):
        """Builds a database into a temporary file with build(path) and sends it."""
        with tempfile.TemporaryDirectory() as tmp:
            path = os.path.join(tmp, "built.sqlite")
            build(path)
            with open(path, "rb") as f:
                self.send(f.read(), "application/octet-stream")

    def not_found(self):
        self.send("not found", status=404)

    def do_GET(self):
        if self.log_file:
            with open(self.log_file, "a", encoding="utf-8") as log:
                log.write(self.path + "\n")
        url = urlparse(self.path)
        params = {k: v[0] for k, v in parse_qs(url.query).items()}
        parts = [p for p in url.path.split("/") if p]
        try:
            if parts == ["singleApp.php"]:
                self.single_app(params)
            elif parts[:1] == ["hashes"] and len(parts) == 2 and parts[1].endswith(".sqlite"):
                church = self.church(parts[1][:-len(".sqlite")])
                self.send_built(church.hashes) if church else self.not_found()
            elif parts[:1] == ["userfiles"] and len(parts) == 5:
                self.userfiles(parts[1] + parts[2], parts[3], parts[4])
            elif parts[:1] == ["bible"] and len(parts) >= 4:
                self.bible(parts[1:])
            elif parts[:1] == ["media"] and len(parts) == 3:
                self.file(os.path.join(self.data_dir, parts[1], "media"), parts[2], parts[1])
            else:
                self.not_found()
        except (KeyError, ValueError, IndexError) as e:
            self.send("bad request: %s" % e, status=400)

    def single_app(self, params):
        action = params.get("action")
        if action == "getChurchList":
            with open(os.path.join(self.data_dir, "churches.json"), encoding="utf-8") as f:
                self.send_json(json.load(f))
            return
        church = self.church(params.get("i"))
        if church is None:
            self.not_found()
        elif action == "getHashes":
            self.send("%s/hashes/%s.sqlite" % (self.base_url(), church.uaid))
        elif action == "getObjectGroup":
            self.send_json(church.objects(json.loads(params["oid"])))
        elif action == "getLiveFeedItems":
            self.send_json(church.feed(params.get("id", "")))
        else:
            self.not_found()

    def userfiles(self, uaid, kind, name):
        church = self.church(uaid)
        if church is None:
            self.not_found()
        elif kind == "images" and name == "inapp.zip":
            buffer = io.BytesIO()
            folder = os.path.join(self.data_dir, uaid, "inapp")
            with zipfile.ZipFile(buffer, "w") as z:
                for file in sorted(os.listdir(folder)) if os.path.isdir(folder) else []:
                    z.write(os.path.join(folder, file), file)
            self.send(buffer.getvalue(), "application/zip")
        elif kind == "data" and name == PREBAKED_NAME:
            self.send_built(church.prebaked)
        else:
            self.not_found()

    def bible(self, parts):
        """<uaid>/chapter/<version>/<BOOK><n> or <uaid>/version/<version>.tar.bz2"""
        if self.church(parts[0]) is None:
            return self.not_found()
        bibles = os.path.join(self.data_dir, "bibles")
        if parts[1] == "chapter" and len(parts) == 4:
            match = re.fullmatch(r"(.+?)(\d+)", parts[3])
            if not match or not re.fullmatch(r"[A-Za-z0-9]+", parts[2] + match.group(1)):
                return self.not_found()
            self.file(os.path.join(bibles, parts[2], match.group(1)), match.group(2) + ".html")
        elif parts[1] == "version" and len(parts) == 3 and parts[2].endswith(".tar.bz2"):
            version = parts[2][:-len(".tar.bz2")]
            folder = os.path.join(bibles, version)
            if not re.fullmatch(r"[A-Za-z0-9]+", version) or not os.path.isdir(folder):
                return self.not_found()
            buffer = io.BytesIO()
            with tarfile.open(fileobj=buffer, mode="w:bz2", format=tarfile.USTAR_FORMAT) as tar:
                for book in sorted(os.listdir(folder)):
                    if os.path.isdir(os.path.join(folder, book)):
                        tar.add(os.path.join(folder, book), "%s/%s" % (version, book))
            self.send(buffer.getvalue(), "application/x-bzip2")
        else:
            self.not_found()

    def file(self, folder, name, uaid=None):
        if (uaid is not None and self.church(uaid) is None) or not re.fullmatch(r"[A-Za-z0-9._-]+", name) \
                or name.startswith(".") or not os.path.isfile(os.path.join(folder, name)):
            return self.not_found()
        types = {".png": "image/png", ".wav": "audio/wav", ".pdf": "application/pdf", ".html": "text/html"}
        with open(os.path.join(folder, name), "rb") as f:
            self.send(f.read(), types.get(os.path.splitext(name)[1], "application/octet-stream"))

    def log_message(self, fmt, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "data"))
    parser.add_argument("--log", help="a file to append each request's path to")
    args = parser.parse_args()
    Handler.data_dir = os.path.abspath(args.data)
    Handler.log_file = args.log
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("appserve: serving %s on port %d" % (Handler.data_dir, args.port), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
