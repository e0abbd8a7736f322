// Part of the stand-in for the app's API server (tests and local runs only): serves the app's
// /api/v1 endpoints (also under the English /en prefix) on 127.0.0.1 from the data that Store holds
// in memory. Every answer is {"result":200|500,"errCode":int,"msg":"...","data":...}.
//
// errCodes: 100001 a parameter is missing or invalid; 200001 no such account or record (login: the
// mobile number is unknown); 200002 wrong password at login, or a request that is no longer pending
// (approve, forward) or a code already in use (sendPhotoApp); 200005 a request that can no longer
// be recalled; 300001 a door that cannot be opened; 400001 no shift (schedule) for that
// user/month; 400002 missing or unknown token; 401 not allowed for this user.
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import apiserver.Store.Dept;
import apiserver.Store.Machine;
import apiserver.Store.Rec;
import apiserver.Store.Req;
import apiserver.Store.Staff;
import apiserver.Store.Type;

public final class ApiServer {
    private final HttpServer http;
    private final ExecutorService pool;
    private final Store store;
    private final Clock clock;
    private final Map<String, Long> tokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** Starts on 127.0.0.1 at the port (0 = a free one) with the seed /apiserver/seed.json. */
    public static ApiServer start(int port) {
        return start(port, Clock.systemDefaultZone());
    }

    /** As start(port), with the clock the server reads "now" from (sign-in stamps, report). */
    public static ApiServer start(int port, Clock clock) {
        try (InputStream in = ApiServer.class.getResourceAsStream("/apiserver/seed.json")) {
            if (in == null) throw new IllegalStateException("resource /apiserver/seed.json not found");
            return new ApiServer(port, clock, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private ApiServer(int port, Clock clock, String seed) throws IOException {
        this.store = Store.load(seed);
        this.clock = clock;
        this.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.pool = Executors.newFixedThreadPool(4);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** java apiserver.ApiServer PORT [seed.json]: serves until the process is stopped. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ApiServer s = args.length > 1
                ? new ApiServer(port, Clock.systemDefaultZone(), Files.readString(Paths.get(args[1])))
                : start(port);
        System.out.println("API stand-in listening on http://127.0.0.1:" + s.port() + "/api/v1/ (and /en/api/v1/)");
    }

    // ---------------------------------------------------------------- HTTP plumbing

    /** A failed call: answered with result 500 and this errCode. */
    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private interface Handler {
        Object apply(Call c);
    }

    private static final class Call {
        String method, path;
        boolean en;
        Map<String, List<String>> query = new HashMap<>();
        Map<String, Object> body = new HashMap<>();
        Staff user;

        String q(String key) {
            List<String> v = query.get(key);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        Object b(String key) {
            return body.get(key);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Map<String, Object> reply;
        try {
            String raw = ex.getRequestURI().getRawPath();
            int at = raw.indexOf("/api/v1/");
            String prefix = at < 0 ? null : raw.substring(0, at);
            Call c = new Call();
            c.method = ex.getRequestMethod().toUpperCase();
            Handler h = null;
            if (prefix != null && (prefix.isEmpty() || prefix.equals("/en"))) {
                c.en = prefix.equals("/en");
                c.path = URLDecoder.decode(raw.substring(at + "/api/v1/".length()), StandardCharsets.UTF_8);
                h = route(c.method, c.path);
            }
            if (h == null) {
                status = 404;
                reply = answer(500, 404, "no such endpoint: " + c.method + " " + raw, null);
            } else {
                parseQuery(ex.getRequestURI().getRawQuery(), c.query);
                byte[] body = ex.getRequestBody().readAllBytes();
                synchronized (store) {
                    reply = call(h, c, body, token(ex));
                }
            }
        } catch (RuntimeException e) {
            status = 500;
            reply = answer(500, 500, "server error: " + e, null);
        }
        byte[] out = Json.write(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> call(Handler h, Call c, byte[] body, String token) {
        try {
            if (!c.path.equals("login")) {
                Long id = token == null ? null : tokens.get(token);
                c.user = id == null ? null : store.staffs.get(id);
                if (c.user == null) throw new Fail(400002, "token missing or unknown, log in again");
            }
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (!text.isEmpty() && (c.method.equals("POST") || c.method.equals("PUT"))) {
                Object parsed;
                try {
                    parsed = Json.parse(text);
                } catch (IllegalArgumentException e) {
                    throw new Fail(100001, "body is not JSON: " + e.getMessage());
                }
                if (!(parsed instanceof Map)) throw new Fail(100001, "body must be a JSON object");
                c.body = (Map<String, Object>) parsed;
            }
            return answer(200, 0, "success", h.apply(c));
        } catch (Fail f) {
            return answer(500, f.code, f.getMessage(), null);
        }
    }

    private static Map<String, Object> answer(int result, int errCode, String msg, Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("result", result);
        m.put("errCode", errCode);
        m.put("msg", msg);
        m.put("data", data);
        return m;
    }

    /** The token from the header "token", else from "Authorization" (with or without "Bearer "). */
    private static String token(HttpExchange ex) {
        String t = ex.getRequestHeaders().getFirst("token");
        if (t == null || t.isBlank()) {
            t = ex.getRequestHeaders().getFirst("Authorization");
            if (t != null && t.regionMatches(true, 0, "Bearer ", 0, 7)) t = t.substring(7);
        }
        return t == null || t.isBlank() ? null : t.trim();
    }

    private static void parseQuery(String raw, Map<String, List<String>> into) {
        if (raw == null) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            into.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
    }

    private Handler route(String method, String path) {
        switch (method + " " + path) {
            case "GET login": return this::login;
            case "GET admin/machines": return this::machines;
            case "POST admin/opendoor": return this::openDoor;
            case "GET leaveType": return c -> types(c, store.leaveTypes);
            case "GET supplementType": return c -> types(c, store.supplementTypes);
            case "GET overtimeType": return c -> types(c, store.overtimeTypes);
            case "GET staff/admin": return this::approvers;
            case "GET cardRecord": return c -> records(c, false);
            case "POST cardRecord": return c -> addRecord(c, false);
            case "GET fieldRecord": return c -> records(c, true);
            case "POST fieldRecord": return c -> addRecord(c, true);
            case "GET staffShift": return this::staffShift;
            case "GET report": return this::report;
            case "GET admin/approveCenter": return this::approveCenter;
            case "GET admin/approveCenterDetail": return this::approveCenterDetail;
            case "GET admin/leave": return this::dayLeaves;
            case "GET admin/overtime": return this::dayOvertime;
            case "GET admin/fieldCardRecord": return this::dayFieldRecords;
            case "GET admin/report": return this::companyReport;
            case "GET staffs": return this::staffTree;
            case "GET departments": return this::departments;
            case "GET validStaffCode": return c -> codeInUse(c, "staffCode");
            case "GET validStaffEnrollId": return c -> codeInUse(c, "enrollId");
            case "POST sendPhotoApp": return this::addStaff;
            case "GET qrDevice": return c -> store.qrDevices;
            case "GET comInfo": return c -> store.comInfo;
            case "POST qrcode": return this::addPass;
            default: break;
        }
        for (int t = 0; t < Store.KINDS.length; t++) {
            final int type = t;
            String kind = Store.KINDS[t];
            if (path.equals(kind) && method.equals("GET")) return c -> listRequests(c, type);
            if (path.equals(kind) && method.equals("POST")) return c -> createRequest(c, type);
            if (path.startsWith(kind + "/") && method.equals("DELETE")) {
                return c -> recall(c, type, path.substring(kind.length() + 1));
            }
            if (path.equals("admin/" + kind + "Approve") && method.equals("POST")) return c -> approve(c, type);
            if (path.equals("admin/" + kind + "Change") && method.equals("POST")) return c -> forward(c, type);
        }
        return null;
    }

    // ---------------------------------------------------------------- account and home

    private Object login(Call c) {
        String mobile = c.q("mobile"), password = c.q("password");
        if (blank(mobile) || blank(password)) throw new Fail(100001, "mobile and password are required");
        Staff s = store.byMobile(mobile.trim());
        if (s == null) throw new Fail(200001, "no account with this mobile number");
        if (!s.password.equalsIgnoreCase(password.trim())) throw new Fail(200002, "wrong password");
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder token = new StringBuilder();
        for (byte x : b) token.append(String.format("%02x", x));
        tokens.put(token.toString(), s.id);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("token", token.toString());
        m.put("id", s.id);
        m.put("name", s.name);
        m.put("showContact", s.showContact);
        m.put("senior", s.senior);
        m.put("doorPerm", s.doorPerm);
        return m;
    }

    private Object machines(Call c) {
        if (!c.user.doorPerm) throw new Fail(401, "no door rights");
        List<Object> rows = new ArrayList<>();
        for (Machine mc : store.machines) {
            if (!mc.staffIds.contains(c.user.id)) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("attenceMachineId", mc.id);
            m.put("attenceMachineName", mc.name);
            for (int d = 1; d <= 4; d++) m.put("door" + d, mc.doors[d]);
            rows.add(m);
        }
        return rows;
    }

    private Object openDoor(Call c) {
        if (!c.user.doorPerm) throw new Fail(401, "no door rights");
        Long machineId = num(c.b("attenceMachineId")), door = num(c.b("door"));
        if (machineId == null || door == null) throw new Fail(100001, "attenceMachineId and door are required");
        Machine mc = null;
        for (Machine x : store.machines) if (x.id == machineId) mc = x;
        if (mc == null || !mc.staffIds.contains(c.user.id) || door < 1 || door > 4 || !mc.doors[door.intValue()]) {
            throw new Fail(300001, "this door cannot be opened");
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", store.nextId());
        m.put("attenceMachineId", mc.id);
        m.put("attenceMachineName", mc.name);
        m.put("door", door);
        m.put("imei", str(c.b("imei")));
        m.put("staffId", c.user.id);
        m.put("time", now());
        store.doorOpens.add(m);
        return m;
    }

    // ---------------------------------------------------------------- employee requests

    private Object types(Call c, List<Type> list) {
        List<Object> rows = new ArrayList<>();
        for (Type t : list) rows.add(idName(t.id, t.name(c.en)));
        return rows;
    }

    private Object approvers(Call c) {
        List<Object> rows = new ArrayList<>();
        for (Staff s : store.staffs.values()) if (s.approver) rows.add(idName(s.id, s.name));
        return rows;
    }

    private Object listRequests(Call c, int type) {
        long staffId = staffParam(c, c.q("staffId"));
        Set<Integer> passeds = passeds(c);
        List<Req> found = new ArrayList<>();
        for (Req q : store.reqs) {
            if (q.type == type && q.staffId == staffId && passeds.contains(q.passed)) found.add(q);
        }
        found.sort(NEWEST_FIRST);
        List<Object> rows = new ArrayList<>();
        for (Req q : found) rows.add(row(q, c.en));
        return page(rows, c);
    }

    private Object createRequest(Call c, int type) {
        ownStaff(c);
        Req q = new Req();
        q.type = type;
        q.staffId = c.user.id;
        q.applyTime = now();
        q.remark = str(c.b("remark"));
        if (type == 0 || type == 3 || type == 4) {
            List<Type> list = type == 0 ? store.leaveTypes : type == 3 ? store.overtimeTypes : store.supplementTypes;
            Type t = Store.type(list, num(c.b("typeId")));
            if (t == null) throw new Fail(100001, "typeId is missing or unknown");
            q.typeId = t.id;
            q.typeName = t.name;
        } else {
            q.typeName = store.tripTypes.get(Store.KINDS[type]).name;
        }
        if (type == 3 || type == 4) {
            LocalDate d = date(c.b("date"));
            if (d == null) throw new Fail(100001, "date is required");
            q.date = store.ms(d);
            if (type == 3) {
                LocalTime s = timeOfDay(c.b("startTime")), e = timeOfDay(c.b("endTime"));
                if (s == null || e == null) throw new Fail(100001, "startTime and endTime are required");
                q.start = store.ms(d, s);
                q.end = store.ms(d, e);
            } else {
                LocalTime t = timeOfDay(c.b("time"));
                if (t == null) throw new Fail(100001, "time is required");
                q.start = q.end = store.ms(d, t);
            }
        } else {
            Long s = time(c.b("startTime")), e = time(c.b("endTime"));
            if (s == null || e == null) throw new Fail(100001, "startTime and endTime are required");
            q.start = s;
            q.end = e;
            q.date = store.ms(store.day(s));
        }
        if (type != 4 && q.end <= q.start) throw new Fail(100001, "the end must be after the start");
        Long approveId = num(c.b("approveId"));
        if (approveId == null) throw new Fail(100001, "approveId is required");
        Staff approver = store.staffs.get(approveId);
        if (approver == null || !approver.approver) throw new Fail(200001, "no such approver");
        q.approverId = approver.id;
        q.id = store.nextId();
        store.reqs.add(q);
        return row(q, c.en);
    }

    private Object recall(Call c, int type, String id) {
        Req q = find(num(id), type);
        if (q.staffId != c.user.id) throw new Fail(401, "only the applicant may recall a request");
        if (q.passed != 0) throw new Fail(200005, "the request has been decided and can no longer be recalled");
        store.reqs.remove(q);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", q.id);
        return m;
    }

    // ---------------------------------------------------------------- sign-in and field records

    private Object records(Call c, boolean field) {
        long staffId = staffParam(c, c.q("staffId"));
        Long from = time(c.q("startTime")), to = time(c.q("endTime"));
        List<Rec> found = new ArrayList<>();
        for (Rec r : store.recs) {
            if (r.field == field && r.staffId == staffId && (from == null || r.time >= from) && (to == null || r.time <= to)) {
                found.add(r);
            }
        }
        return page(recordRows(found), c);
    }

    private Object addRecord(Call c, boolean field) {
        ownStaff(c);
        if (c.b("longitude") == null || c.b("latitude") == null) {
            throw new Fail(100001, "longitude and latitude are required");
        }
        Rec r = new Rec();
        r.id = store.nextId();
        r.staffId = c.user.id;
        r.time = now();
        r.field = field;
        r.address = c.b("address") == null ? "" : c.b("address");
        r.longitude = c.b("longitude");
        r.latitude = c.b("latitude");
        r.remark = str(c.b("remark"));
        store.recs.add(r);
        return recordRows(List.of(r)).get(0);
    }

    private List<Object> recordRows(List<Rec> recs) {
        List<Rec> sorted = new ArrayList<>(recs);
        sorted.sort(Comparator.comparingLong((Rec r) -> r.time).thenComparingLong(r -> r.id).reversed());
        List<Object> rows = new ArrayList<>();
        for (Rec r : sorted) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", r.id);
            m.put("staffId", r.staffId);
            m.put("staffName", store.staffName(r.staffId));
            m.put("arriveDate", store.ms(store.day(r.time)));
            m.put("arriveTime", r.time);
            m.put("address", r.address);
            m.put("longitude", r.longitude);
            m.put("latitude", r.latitude);
            m.put("remark", r.remark);
            rows.add(m);
        }
        return rows;
    }

    // ---------------------------------------------------------------- schedule and statistics

    private Object staffShift(Call c) {
        Staff s = c.user;
        if (s.shift == null) throw new Fail(400001, "no shift is set for this user");
        LocalDate from = date(c.q("startDate")), to = date(c.q("endDate"));
        if (from == null || to == null || to.isBefore(from) || from.plusDays(62).isBefore(to)) {
            throw new Fail(100001, "startDate and endDate (yyyy-MM-dd, at most 62 days apart) are required");
        }
        List<Object> days = new ArrayList<>();
        for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
            List<long[]> periods = store.workPeriods(s, d);
            List<Object> times = new ArrayList<>();
            for (long[] p : periods) {
                Map<String, Object> t = new LinkedHashMap<>();
                t.put("startTime", p[0]);
                t.put("endTime", p[1]);
                times.add(t);
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("day", store.ms(d));
            m.put("rest", periods.isEmpty());
            m.put("times", times);
            days.add(m);
        }
        return days;
    }

    private Object report(Call c) {
        Map<String, Object> r = store.report(c.user, month(c), now());
        if (r == null) throw new Fail(400001, "no shift for this month");
        return r;
    }

    private Object companyReport(Call c) {
        senior(c);
        YearMonth ym = month(c);
        List<Object> rows = new ArrayList<>();
        for (Staff s : store.staffs.values()) {
            Map<String, Object> r = store.report(s, ym, now());
            if (r == null) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("staffId", s.id);
            m.put("staffName", s.name);
            m.putAll(r);
            rows.add(m);
        }
        if (rows.isEmpty()) throw new Fail(400001, "no shift for this month");
        return rows;
    }

    // ---------------------------------------------------------------- manager

    private Object approveCenter(Call c) {
        senior(c);
        long approveId = blank(c.q("approveId")) ? c.user.id : num(c.q("approveId"));
        Set<Integer> passeds = passeds(c);
        List<Req> found = new ArrayList<>();
        for (Req q : store.reqs) {
            boolean pending = q.passed == 0 && q.approverId == approveId;
            boolean decided = q.passed != 0 && q.decidedBy != null && q.decidedBy == approveId;
            if ((pending || decided) && passeds.contains(q.passed)) found.add(q);
        }
        found.sort(NEWEST_FIRST);
        List<Object> rows = new ArrayList<>();
        for (Req q : found) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("detailId", q.id);
            m.put("type", q.type);
            m.put("applyTime", q.applyTime);
            m.put("staffName", store.staffName(q.staffId));
            m.put("dataDate", q.type == 3 ? q.date : q.start);
            m.put("typeName", typeName(q, c.en));
            m.put("passed", q.passed);
            rows.add(m);
        }
        return page(rows, c);
    }

    private Object approveCenterDetail(Call c) {
        senior(c);
        Long type = num(c.q("type"));
        if (type == null || type < 0 || type > 4) throw new Fail(100001, "type must be 0 to 4");
        Req q = find(num(c.q("detailId")), type.intValue());
        Map<String, Object> m = row(q, c.en);
        m.put("forwards", q.forwards);
        return m;
    }

    private Object approve(Call c, int type) {
        senior(c);
        Req q = find(num(c.b("id")), type);
        Long passed = num(c.b("passed"));
        if (passed == null || (passed != 1 && passed != 2)) throw new Fail(100001, "passed must be 1 or 2");
        if (q.passed != 0) throw new Fail(200002, "the request has already been decided");
        if (q.approverId != c.user.id) throw new Fail(401, "the request waits on another approver");
        q.passed = passed.intValue();
        q.decidedBy = c.user.id;
        if (type == 3) {
            q.signin = flag(c.b("signin"));
            q.signout = flag(c.b("signout"));
        }
        Map<String, Object> step = new LinkedHashMap<>();
        step.put("approveTime", now());
        step.put("approveName", c.user.name);
        step.put("passed", q.passed);
        step.put("remark", str(c.b("remark")));
        q.results.add(step);
        return row(q, c.en);
    }

    private Object forward(Call c, int type) {
        senior(c);
        Req q = find(num(c.b("id")), type);
        if (q.passed != 0) throw new Fail(200002, "the request has already been decided");
        if (q.approverId != c.user.id) throw new Fail(401, "the request waits on another approver");
        Long to = num(c.b("approveId"));
        if (to == null) throw new Fail(100001, "approveId is required");
        Staff next = store.staffs.get(to);
        if (next == null || !next.approver) throw new Fail(200001, "no such approver");
        Map<String, Object> step = new LinkedHashMap<>();
        step.put("time", now());
        step.put("fromName", c.user.name);
        step.put("toName", next.name);
        step.put("remark", str(c.b("remark")));
        q.forwards.add(step);
        q.approverId = next.id;
        return row(q, c.en);
    }

    /** Leave requests (pending or passed, all staff) overlapping startTime..endTime. */
    private Object dayLeaves(Call c) {
        senior(c);
        Long from = time(c.q("startTime")), to = time(c.q("endTime"));
        if (from == null || to == null) throw new Fail(100001, "startTime and endTime are required");
        List<Req> found = new ArrayList<>();
        for (Req q : store.reqs) if (q.type == 0 && q.passed != 2 && q.start <= to && q.end >= from) found.add(q);
        found.sort(Comparator.comparingLong((Req q) -> q.start).thenComparingLong(q -> q.id));
        List<Object> rows = new ArrayList<>();
        for (Req q : found) rows.add(row(q, c.en));
        return page(rows, c);
    }

    /** Overtime requests (pending or passed, all staff) dated on that day. */
    private Object dayOvertime(Call c) {
        senior(c);
        LocalDate d = date(c.q("date"));
        if (d == null) throw new Fail(100001, "date (yyyy-MM-dd) is required");
        long day = store.ms(d);
        List<Req> found = new ArrayList<>();
        for (Req q : store.reqs) if (q.type == 3 && q.passed != 2 && q.date == day) found.add(q);
        found.sort(Comparator.comparingLong((Req q) -> q.start).thenComparingLong(q -> q.id));
        List<Object> rows = new ArrayList<>();
        for (Req q : found) rows.add(row(q, c.en));
        return page(rows, c);
    }

    /** Every staff member's field-work records in startTime..endTime, newest first. */
    private Object dayFieldRecords(Call c) {
        senior(c);
        Long from = time(c.q("startTime")), to = time(c.q("endTime"));
        if (from == null || to == null) throw new Fail(100001, "startTime and endTime are required");
        List<Rec> found = new ArrayList<>();
        for (Rec r : store.recs) if (r.field && r.time >= from && r.time <= to) found.add(r);
        return page(recordRows(found), c);
    }

    // ---------------------------------------------------------------- address book, staff, visitor pass

    private Object staffTree(Call c) {
        if (!c.user.showContact) throw new Fail(401, "no contact rights");
        return deptChildren(0);
    }

    private List<Object> deptChildren(long parentId) {
        List<Object> out = new ArrayList<>();
        for (Dept d : store.depts) {
            if (d.parentId != parentId) continue;
            List<Object> staffs = new ArrayList<>();
            for (Staff s : store.staffs.values()) {
                if (s.departmentId != d.id) continue;
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", s.id);
                m.put("name", s.name);
                m.put("mobile", nz(s.mobile));
                m.put("email", nz(s.email));
                m.put("phone", nz(s.phone));
                m.put("address", nz(s.address));
                m.put("departmentName", d.name);
                staffs.add(m);
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", d.id);
            m.put("name", d.name);
            m.put("children", deptChildren(d.id));
            m.put("staffs", staffs);
            out.add(m);
        }
        return out;
    }

    private Object departments(Call c) {
        List<Object> rows = new ArrayList<>();
        addDepartments(0, rows);
        return rows;
    }

    private void addDepartments(long parentId, List<Object> rows) {
        for (Dept d : store.depts) {
            if (d.parentId != parentId) continue;
            Map<String, Object> m = idName(d.id, d.name);
            m.put("parentId", d.parentId);
            rows.add(m);
            addDepartments(d.id, rows);
        }
    }

    /** result 200 when the staff code / enrol id is already used, 500 (200001) when it is free. */
    private Object codeInUse(Call c, String key) {
        String code = c.q(key);
        if (blank(code)) throw new Fail(100001, key + " is required");
        Staff s = byCode(key, code.trim());
        if (s == null) throw new Fail(200001, key + " is free");
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(key, code.trim());
        m.put("staffId", s.id);
        m.put("used", true);
        return m;
    }

    private Staff byCode(String key, String code) {
        for (Staff s : store.staffs.values()) {
            if (code.equals(key.equals("staffCode") ? s.staffCode : s.enrollId)) return s;
        }
        return null;
    }

    private Object addStaff(Call c) {
        senior(c);
        String enrollId = str(c.b("enrollId")).trim(), staffNumber = str(c.b("staffNumber")).trim();
        String name = str(c.b("name")).trim(), photo = str(c.b("photoBase64")).trim();
        if (enrollId.isEmpty() || staffNumber.isEmpty() || name.isEmpty() || photo.isEmpty()) {
            throw new Fail(100001, "enrollId, staffNumber, name and photoBase64 are required");
        }
        Long deptId = num(c.b("departmentId"));
        Dept d = deptId == null ? null : store.dept(deptId);
        if (d == null) throw new Fail(200001, "no such department");
        if (byCode("staffCode", staffNumber) != null || byCode("enrollId", enrollId) != null) {
            throw new Fail(200002, "the staff code or enrol id is already in use");
        }
        byte[] image;
        try {
            image = Base64.getMimeDecoder().decode(photo);
        } catch (IllegalArgumentException e) {
            throw new Fail(100001, "photoBase64 is not Base64");
        }
        Staff s = new Staff();
        long id = 0;
        for (long k : store.staffs.keySet()) id = Math.max(id, k);
        s.id = id + 1;
        s.name = name;
        s.staffCode = staffNumber;
        s.enrollId = enrollId;
        s.departmentId = d.id;
        s.photoBytes = image.length;
        s.mobile = s.password = s.email = s.phone = s.address = "";
        store.staffs.put(s.id, s);
        Map<String, Object> m = idName(s.id, s.name);
        m.put("staffCode", s.staffCode);
        m.put("enrollId", s.enrollId);
        m.put("departmentId", d.id);
        m.put("departmentName", d.name);
        m.put("photoBytes", s.photoBytes);
        return m;
    }

    private Object addPass(Call c) {
        String visitor = str(c.b("visitorName")).trim();
        if (visitor.isEmpty()) throw new Fail(100001, "visitorName is required");
        Long machineId = num(c.b("machineId"));
        Map<String, Object> device = null;
        for (Map<String, Object> m : store.qrDevices) {
            if (machineId != null && num(m.get("id")).equals(machineId)) device = m;
        }
        if (device == null) throw new Fail(200001, "no such visitor-pass device");
        Long from = time(c.b("startTime")), to = time(c.b("validtimes"));
        if (from == null || to == null || to <= from) throw new Fail(100001, "startTime must be before validtimes");
        Long count = num(c.b("effectiveTime"));
        if (count == null || count < 1) throw new Fail(100001, "effectiveTime must be a positive count");
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", store.nextId());
        m.put("staffId", c.user.id);
        m.put("staffName", c.user.name);
        m.put("temporayyCardNum", str(c.b("temporayyCardNum")));
        m.put("machineId", machineId);
        m.put("deviceName", device.get("name"));
        m.put("serial", str(c.b("serial")));
        m.put("visitorName", visitor);
        m.put("startTime", from);
        m.put("validtimes", to);
        m.put("effectiveTime", count);
        m.put("remark", str(c.b("remark")));
        m.put("createTime", now());
        store.passes.add(m);
        return m;
    }

    // ---------------------------------------------------------------- helpers

    private static final Comparator<Req> NEWEST_FIRST =
            Comparator.comparingLong((Req q) -> q.applyTime).thenComparingLong(q -> q.id).reversed();

    private long now() {
        return clock.millis();
    }

    private Map<String, Object> row(Req q, boolean en) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", q.id);
        m.put("type", q.type);
        m.put("applyTime", q.applyTime);
        m.put("staffId", q.staffId);
        m.put("staffName", store.staffName(q.staffId));
        if (q.typeId != null) m.put("typeId", q.typeId);
        m.put("typeName", typeName(q, en));
        m.put("date", q.date);
        m.put("startTime", q.start);
        m.put("endTime", q.end);
        if (q.type == 4) m.put("arriveTime", q.start);
        if (q.type == 3) {
            m.put("signin", q.signin == null ? 0 : q.signin);
            m.put("signout", q.signout == null ? 0 : q.signout);
        }
        m.put("passed", q.passed);
        m.put("approveId", q.approverId);
        m.put("approveName", store.staffName(q.approverId));
        m.put("remark", q.remark);
        m.put("processResults", Json.write(q.results));
        return m;
    }

    private String typeName(Req q, boolean en) {
        Type t = q.type == 0 ? Store.type(store.leaveTypes, q.typeId)
                : q.type == 3 ? Store.type(store.overtimeTypes, q.typeId)
                : q.type == 4 ? Store.type(store.supplementTypes, q.typeId)
                : store.tripTypes.get(Store.KINDS[q.type]);
        return t == null ? q.typeName : t.name(en);
    }

    private Req find(Long id, int type) {
        if (id == null) throw new Fail(100001, "id is required");
        for (Req q : store.reqs) if (q.id == id && q.type == type) return q;
        throw new Fail(200001, "no such " + Store.KINDS[type] + " request");
    }

    private static Map<String, Object> idName(long id, String name) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("name", name);
        return m;
    }

    private static Map<String, Object> page(List<Object> rows, Call c) {
        Long offset = num(c.q("offset")), limit = num(c.q("limit"));
        int from = (int) Math.min(rows.size(), Math.max(0, offset == null ? 0 : offset));
        int to = limit == null ? from + 20 : limit <= 0 ? rows.size() : (int) Math.min(Integer.MAX_VALUE, from + limit);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("total", rows.size());
        m.put("rows", new ArrayList<>(rows.subList(from, Math.min(to, rows.size()))));
        return m;
    }

    /** passeds=0 or passeds=1&passeds=2 or passeds=1,2; none given means every state. */
    private static Set<Integer> passeds(Call c) {
        Set<Integer> set = new LinkedHashSet<>();
        List<String> values = c.query.getOrDefault("passeds", List.of());
        for (String v : values) {
            for (String part : v.split(",")) {
                if (part.isBlank()) continue;
                Long p = num(part);
                if (p < 0 || p > 2) throw new Fail(100001, "passeds must be 0, 1 or 2");
                set.add(p.intValue());
            }
        }
        if (set.isEmpty()) set.addAll(List.of(0, 1, 2));
        return set;
    }

    /** The staffId a list asks for: the caller's own, or anyone's for a senior user. */
    private static long staffParam(Call c, String raw) {
        long id = blank(raw) ? c.user.id : num(raw);
        if (id != c.user.id && !c.user.senior) throw new Fail(401, "only your own records");
        return id;
    }

    /** A body staffId, when sent, must be the caller: requests and records are filed for oneself. */
    private static void ownStaff(Call c) {
        Long id = num(c.b("staffId"));
        if (id != null && id != c.user.id) throw new Fail(401, "staffId is not the logged-in user");
    }

    private static void senior(Call c) {
        if (!c.user.senior) throw new Fail(401, "managers only");
    }

    private YearMonth month(Call c) {
        String m = c.q("month");
        try {
            return YearMonth.parse(m == null ? "" : m.trim());
        } catch (DateTimeParseException e) {
            throw new Fail(100001, "month (yyyy-MM) is required");
        }
    }

    /** A number or numeric text as a long; null when absent or blank. */
    private static Long num(Object v) {
        if (v == null) return null;
        if (v instanceof Number) return ((Number) v).longValue();
        String t = v.toString().trim();
        if (t.isEmpty() || t.equals("null")) return null;
        try {
            return t.matches("-?\\d+") ? Long.parseLong(t) : (long) Double.parseDouble(t);
        } catch (NumberFormatException e) {
            throw new Fail(100001, "not a number: " + t);
        }
    }

    private static Integer flag(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 1 : 0;
        String t = v.toString().trim();
        return t.equals("true") || (t.matches("-?\\d+(\\.\\d+)?") && Double.parseDouble(t) != 0) ? 1 : 0;
    }

    private static final DateTimeFormatter[] DATE_TIMES = {
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")};

    /** Epoch ms from a number, numeric text, "yyyy-MM-dd HH:mm[:ss]" or "yyyy-MM-dd"; null when absent. */
    private Long time(Object v) {
        if (v == null || v.toString().isBlank()) return null;
        String t = v.toString().trim();
        if (v instanceof Number || t.matches("-?\\d+(\\.\\d+)?")) return num(v);
        for (DateTimeFormatter f : DATE_TIMES) {
            try {
                return LocalDateTime.parse(t, f).atZone(store.zone).toInstant().toEpochMilli();
            } catch (DateTimeParseException e) {
                // try the next form
            }
        }
        LocalDate d = date(t);
        return store.ms(d);
    }

    /** A day from "yyyy-MM-dd" or from epoch ms (the day it falls on); null when absent. */
    private LocalDate date(Object v) {
        if (v == null || v.toString().isBlank()) return null;
        String t = v.toString().trim();
        if (t.matches("\\d{4}-\\d{1,2}-\\d{1,2}")) {
            String[] p = t.split("-");
            try {
                return LocalDate.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
            } catch (java.time.DateTimeException e) {
                throw new Fail(100001, "not a date: " + t);
            }
        }
        if (v instanceof Number || t.matches("-?\\d+")) return store.day(num(v));
        throw new Fail(100001, "not a date: " + t);
    }

    /** A time of day from "HH:mm" or from epoch ms (its local time of day); null when absent. */
    private LocalTime timeOfDay(Object v) {
        if (v == null || v.toString().isBlank()) return null;
        String t = v.toString().trim();
        if (t.matches("\\d{1,2}:\\d{2}(:\\d{2})?")) {
            try {
                return LocalTime.parse(t.length() == 4 || t.indexOf(':') == 1 ? "0" + t : t);
            } catch (DateTimeParseException e) {
                throw new Fail(100001, "not a time: " + t);
            }
        }
        return Instant.ofEpochMilli(num(v)).atZone(store.zone).toLocalTime();
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    private static String str(Object v) {
        return v == null ? "" : v.toString();
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
