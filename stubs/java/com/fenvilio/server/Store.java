// Part of the stand-in for the Fenvilio app's server (see Server): the in-memory data, seeded
// from server-seed.json, and the JSON routes of "Server API" in design.md. Times are epoch seconds.
package com.fenvilio.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.*;

class Store {
    // ---- seed file shape (start and end are offsets in seconds from the server's start) and state ----
    static class Seed { List<Event> events; }
    static class Event { String eid, description; double money; long start, end; Sponsor sponsor; }
    static class Sponsor { String name; double money; transient int n; } // n: avatar number
    static class Video {
        final String vid, eid, oid, key;
        Video(String vid, String eid, String oid, String key) { this.vid = vid; this.eid = eid; this.oid = oid; this.key = key; }
    }

    /** An HTTP error status to answer with. */
    static class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        HttpError(int status, String message) { super(message); this.status = status; }
    }

    private final Random random = new Random();
    private final Map<String, Event> events = new LinkedHashMap<>();
    private final List<Sponsor> sponsors = new ArrayList<>();
    private final Map<String, Video> videos = new LinkedHashMap<>();
    private final Map<String, List<Map<String, String>>> comments = new HashMap<>();
    private final Map<String, Map<String, String>> votes = new HashMap<>(); // eid -> uid -> vid
    private final List<String> reports = new ArrayList<>();
    private final Set<String> tokens = new HashSet<>();
    private final Set<String> uploaded = new HashSet<>();
    private final Map<String, String> smsCodes = new HashMap<>();   // phone -> last code
    private final Map<String, String> phoneUsers = new HashMap<>(); // phone -> uid
    private final Set<String> users = new HashSet<>();
    private final Set<String> wechatBound = new HashSet<>();
    private final Map<String, Double> withdrawn = new HashMap<>();
    private final Map<String, Long> lastWithdraw = new HashMap<>();
    private final Map<String, Long> postedFetched = new HashMap<>();
    private final Map<String, Long> votedFetched = new HashMap<>();

    Store(Seed seed) {
        long now = now();
        for (Event e : seed.events) {
            e.eid = String.valueOf(events.size() + 1);
            e.start += now;
            e.end += now;
            events.put(e.eid, e);
            if (e.sponsor != null) {
                e.sponsor.n = sponsors.size() + 1;
                sponsors.add(e.sponsor);
            }
        }
    }

    static long now() { return System.currentTimeMillis() / 1000; }

    /** One API request: method, path parts (relative to the base URL), JSON body and media base URL. */
    static class Req {
        final String method, media;
        final String[] p;
        final JsonObject body;
        Req(String method, String[] p, JsonObject body, String media) {
            this.method = method; this.p = p; this.body = body; this.media = media;
        }
        boolean is(String m, String pattern) {
            String[] q = pattern.split("/");
            if (!m.equals(method) || q.length != p.length) return false;
            for (int i = 0; i < q.length; i++) if (!q[i].equals("*") && !q[i].equals(p[i])) return false;
            return true;
        }
        String field(String name) {
            JsonElement e = body.get(name);
            if (e == null || e.isJsonNull()) throw new HttpError(400, "missing " + name);
            if (!e.isJsonPrimitive()) throw new HttpError(400, "bad " + name);
            return e.getAsString();
        }
        String type(int i) {
            if (!p[i].equals("posted") && !p[i].equals("voted")) throw new HttpError(404, "no such list");
            return p[i];
        }
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    // ---- the API ----
    synchronized Object api(Req r) {
        String[] p = r.p;
        if (r.is("GET", "user/*/events")) {
            List<Object> list = new ArrayList<>();
            for (Event e : events.values()) {
                if (e.end > now()) list.add(obj("eid", e.eid, "poster", poster(r, e), "description", e.description,
                        "money", e.money, "start", e.start, "end", e.end));
            }
            return obj("events", list);
        }
        if (r.is("GET", "event/*/videos")) {
            event(p[1]);
            List<Video> list = new ArrayList<>();
            for (Video v : videos.values()) if (v.eid.equals(p[1])) list.add(v);
            return videoList(r, list);
        }
        if (r.is("GET", "user/*/event/*/videos/*")) {
            event(p[3]);
            return videoList(r, userVideos(p[1], p[3], r.type(5)));
        }
        if (r.is("GET", "video/*/comments")) {
            video(null, p[1]);
            return obj("comments", comments.getOrDefault(p[1], new ArrayList<Map<String, String>>()));
        }
        if (r.is("POST", "video/*/comments")) {
            video(null, p[1]);
            Map<String, String> c = new LinkedHashMap<>();
            for (String k : Arrays.asList("content", "x", "y", "oid", "time")) {
                JsonElement e = r.body.get(k);
                c.put(k, e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString());
            }
            if (c.get("content") == null) throw new HttpError(400, "missing content");
            comments.computeIfAbsent(p[1], k -> new ArrayList<>()).add(c);
            return obj("error", 0);
        }
        if (r.is("GET", "user/*/event/*/status")) { // lenient: an unknown uid or eid has nothing there
            return obj("posted", !userVideos(p[1], p[3], "posted").isEmpty(), "voted", votesOf(p[3]).get(p[1]));
        }
        if (r.is("POST", "event/*/video/*/vote")) {
            Video v = video(p[1], p[3]);
            String oid = r.field("oid");
            Map<String, String> ev = votesOf(v.eid);
            if (ev.containsKey(oid)) return obj("error", 1);
            ev.put(oid, v.vid);
            return obj("error", 0);
        }
        if (r.is("POST", "report")) {
            String vid = r.field("vid");
            if (!videos.containsKey(vid)) return obj("error", 1);
            reports.add(vid);
            return obj("error", 0);
        }
        if (r.is("GET", "event/*/video/*/share")) {
            Video v = video(p[1], p[3]);
            return obj("say", "我在「" + event(v.eid).description + "」拍了一个视频，快来投票吧！" + r.media + "video/" + v.key);
        }
        if (r.is("GET", "upload/token")) {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            return obj("token", token);
        }
        if (r.is("POST", "event/*/videos")) {
            event(p[1]);
            String key = r.field("key"), oid = r.field("oid");
            if (!uploaded.contains(key)) throw new HttpError(400, "key was not uploaded");
            Video v = new Video(String.valueOf(videos.size() + 1), p[1], oid, key);
            videos.put(v.vid, v);
            return obj("vid", v.vid);
        }
        if (r.is("GET", "rank")) {
            List<Sponsor> sorted = new ArrayList<>(sponsors);
            sorted.sort((a, b) -> Double.compare(b.money, a.money));
            List<Object> list = new ArrayList<>();
            for (Sponsor s : sorted) list.add(obj("name", s.name, "avatar", r.media + "avatar/" + s.n + ".png"));
            return obj("sponsors", list, "self", null);
        }
        if (r.is("POST", "sms")) {
            String phone = r.field("phone"), code = String.format("%04d", random.nextInt(10000));
            smsCodes.put(phone, code);
            System.out.println("SMS code for " + phone + ": " + code);
            System.out.flush();
            return obj("error", 0);
        }
        if (r.is("POST", "users")) {
            String type = r.field("type"), id = r.field("id");
            if (type.equals("phone")) {
                JsonElement code = r.body.get("smscode");
                if (code == null || !code.isJsonPrimitive() || !code.getAsString().equals(smsCodes.get(id))) {
                    return obj("error", 1);
                }
                String uid = phoneUsers.get(id);
                if (uid == null) phoneUsers.put(id, uid = newUser());
                return obj("uid", uid, "error", 0);
            }
            if (type.equals("wechat")) {
                String uid = newUser();
                wechatBound.add(uid);
                return obj("uid", uid, "error", 0);
            }
            throw new HttpError(400, "unknown type " + type);
        }
        if (r.is("POST", "user/*/wechat")) {
            if (!users.contains(p[1])) throw new HttpError(404, "no such user");
            r.field("unionid");
            wechatBound.add(p[1]);
            return obj("error", 0);
        }
        if (r.is("GET", "user/*/events/*")) {
            String uid = p[1], type = r.type(3);
            (type.equals("posted") ? postedFetched : votedFetched).put(uid, now());
            List<Object> list = new ArrayList<>();
            for (Event e : events.values()) {
                List<Video> mine = userVideos(uid, e.eid, type);
                if (!mine.isEmpty()) list.add(obj("eid", e.eid, "poster", poster(r, e), "description", e.description,
                        "money", e.money, "end", e.end, "won", anyWon(mine)));
            }
            return obj("events", list);
        }
        if (r.is("GET", "user/*/profile")) {
            return obj("money", money(p[1]), "punread", unread(p[1], "posted", postedFetched),
                    "vunread", unread(p[1], "voted", votedFetched));
        }
        if (r.is("POST", "withdraw")) {
            String uid = r.field("uid");
            Long last = lastWithdraw.get(uid);
            if (last != null && now() - last < 60) return obj("error", 3);
            if (!wechatBound.contains(uid)) return obj("error", 2);
            double money = money(uid);
            if (money <= 0) return obj("error", 1);
            withdrawn.put(uid, withdrawn.getOrDefault(uid, 0.0) + money);
            lastWithdraw.put(uid, now());
            return obj("error", 0);
        }
        throw new HttpError(404, "no such route");
    }

    // ---- helpers over the state (called with the lock held) ----
    private Event event(String eid) {
        Event e = events.get(eid);
        if (e == null) throw new HttpError(404, "no such event");
        return e;
    }

    /** The video vid, which must be in event eid unless eid is null. */
    private Video video(String eid, String vid) {
        if (eid != null) event(eid);
        Video v = videos.get(vid);
        if (v == null || (eid != null && !v.eid.equals(eid))) throw new HttpError(404, "no such video in that event");
        return v;
    }

    private Map<String, Object> videoList(Req r, List<Video> list) {
        List<Object> out = new ArrayList<>();
        for (Video v : list) out.add(obj("vid", v.vid, "url", r.media + "video/" + v.key,
                "cover", r.media + "cover/" + v.vid + ".png", "won", won(v)));
        return obj("videos", out);
    }

    /** uid -> vid of the votes in eid; made only for a known event. */
    private Map<String, String> votesOf(String eid) {
        return events.containsKey(eid) ? votes.computeIfAbsent(eid, k -> new HashMap<>()) : new HashMap<String, String>();
    }

    private String newUser() {
        String uid = "u" + (users.size() + 1);
        users.add(uid);
        return uid;
    }

    private String poster(Req r, Event e) { return r.media + "poster/" + e.eid + ".png"; }

    /** The videos uid posted in eid ("posted"), or the one uid voted for there ("voted"). */
    private List<Video> userVideos(String uid, String eid, String type) {
        List<Video> list = new ArrayList<>();
        if (type.equals("posted")) {
            for (Video v : videos.values()) if (v.eid.equals(eid) && v.oid.equals(uid)) list.add(v);
        } else {
            String vid = votesOf(eid).get(uid);
            if (vid != null) list.add(videos.get(vid));
        }
        return list;
    }

    private long voteCount(Video v) {
        return votesOf(v.eid).values().stream().filter(v.vid::equals).count();
    }

    /** The event has ended and v has the most votes there (at least one; ties all win). */
    private boolean won(Video v) {
        if (events.get(v.eid).end > now()) return false;
        long n = voteCount(v);
        if (n == 0) return false;
        for (Video o : videos.values()) if (o.eid.equals(v.eid) && voteCount(o) > n) return false;
        return true;
    }

    private boolean anyWon(List<Video> list) {
        return list.stream().anyMatch(this::won);
    }

    private double money(String uid) {
        double sum = 0;
        for (Event e : events.values()) if (anyWon(userVideos(uid, e.eid, "posted"))) sum += e.money;
        return sum - withdrawn.getOrDefault(uid, 0.0);
    }

    /** An event in uid's list ended after the list was last fetched (or it never was). */
    private boolean unread(String uid, String type, Map<String, Long> fetched) {
        Long at = fetched.get(uid);
        long now = now();
        return events.values().stream().anyMatch(e ->
                e.end <= now && (at == null || e.end > at) && !userVideos(uid, e.eid, type).isEmpty());
    }

    synchronized Video videoOrNull(String vid) { return videos.get(vid); }
    synchronized boolean hasEvent(String eid) { return events.containsKey(eid); }
    synchronized boolean hasSponsor(int n) { return n >= 1 && n <= sponsors.size(); }
    synchronized boolean hasUpload(String key) { return uploaded.contains(key); }
    synchronized boolean validToken(String token) { return token != null && tokens.contains(token); }
    synchronized void addUpload(String key) { uploaded.add(key); }
    synchronized String smsCode(String phone) { return smsCodes.get(phone); }
}
