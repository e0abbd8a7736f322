// Part of the stand-in for the app's API server (tests and local runs only): the data it holds in
// memory, seeded from seed.json, and the monthly attendance report computed from that data.
package apiserver;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class Store {
    /** Request kinds by the app's type code: 0 leave, 1 trip, 2 workLeave, 3 overtime, 4 supplement. */
    static final String[] KINDS = {"leave", "trip", "workLeave", "overtime", "supplement"};
    static final String[] WEEK = {"sun", "mon", "tue", "wed", "thu", "fri", "sat"};

    static final class Staff {
        long id, departmentId;
        String name, mobile, password, email, phone, address, staffCode, enrollId;
        boolean senior, showContact, doorPerm, approver;
        Shift shift;
        LocalDate shiftSince;
        int photoBytes;
    }

    static final class Dept {
        long id, parentId;
        String name;
    }

    static final class Type {
        long id;
        String name, nameEn, kind;

        String name(boolean en) {
            return en && nameEn != null ? nameEn : name;
        }
    }

    static final class Machine {
        long id;
        String name;
        final boolean[] doors = new boolean[5];
        final Set<Long> staffIds = new HashSet<>();
    }

    static final class Shift {
        long id;
        String name;
        /** Index 0 is Sunday; an empty list is a rest day. */
        final List<List<LocalTime[]>> week = new ArrayList<>();

        List<LocalTime[]> periods(LocalDate d) {
            return week.get(d.getDayOfWeek().getValue() % 7);
        }
    }

    /** A request of any kind. A supplement keeps its sign-in time in start (and end). */
    static final class Req {
        long id, staffId, applyTime, start, end, date, approverId;
        int type, passed;
        Long typeId, decidedBy;
        String typeName, remark;
        Integer signin, signout;
        final List<Map<String, Object>> results = new ArrayList<>();
        final List<Map<String, Object>> forwards = new ArrayList<>();
    }

    /** A sign-in (cardRecord) or field-work record (fieldRecord). */
    static final class Rec {
        long id, staffId, time;
        boolean field;
        Object address, longitude, latitude;
        String remark;
    }

    final ZoneId zone = ZoneId.systemDefault();
    Map<String, Object> comInfo;
    final List<Dept> depts = new ArrayList<>();
    final Map<Long, Staff> staffs = new LinkedHashMap<>();
    final List<Type> leaveTypes = new ArrayList<>();
    final List<Type> supplementTypes = new ArrayList<>();
    final List<Type> overtimeTypes = new ArrayList<>();
    final Map<String, Type> tripTypes = new LinkedHashMap<>();
    final List<Machine> machines = new ArrayList<>();
    final List<Map<String, Object>> qrDevices = new ArrayList<>();
    final List<Req> reqs = new ArrayList<>();
    final List<Rec> recs = new ArrayList<>();
    final List<Map<String, Object>> doorOpens = new ArrayList<>();
    final List<Map<String, Object>> passes = new ArrayList<>();
    private long nextId = 1;

    long nextId() {
        return nextId++;
    }

    @SuppressWarnings("unchecked")
    static Store load(String seedText) {
        Map<String, Object> seed = (Map<String, Object>) Json.parse(seedText);
        Store st = new Store();
        st.comInfo = (Map<String, Object>) seed.get("comInfo");
        Map<Long, Shift> shifts = new LinkedHashMap<>();
        for (Map<String, Object> m : maps(seed.get("shifts"))) {
            Shift sh = new Shift();
            sh.id = lng(m.get("id"));
            sh.name = (String) m.get("name");
            Map<String, Object> week = (Map<String, Object>) m.get("week");
            for (String day : WEEK) {
                List<LocalTime[]> periods = new ArrayList<>();
                if (week.get(day) instanceof List) {
                    for (Map<String, Object> p : maps(week.get(day))) {
                        periods.add(new LocalTime[] {LocalTime.parse((String) p.get("startTime")),
                                LocalTime.parse((String) p.get("endTime"))});
                    }
                }
                sh.week.add(periods);
            }
            shifts.put(sh.id, sh);
        }
        for (Map<String, Object> m : maps(seed.get("departments"))) {
            Dept d = new Dept();
            d.id = lng(m.get("id"));
            d.parentId = lng(m.get("parentId"));
            d.name = (String) m.get("name");
            st.depts.add(d);
        }
        for (Map<String, Object> m : maps(seed.get("staffs"))) {
            Staff s = new Staff();
            s.id = lng(m.get("id"));
            s.name = (String) m.get("name");
            s.mobile = (String) m.get("mobile");
            s.password = (String) m.get("password");
            s.departmentId = lng(m.get("departmentId"));
            s.email = (String) m.get("email");
            s.phone = (String) m.get("phone");
            s.address = (String) m.get("address");
            s.staffCode = (String) m.get("staffCode");
            s.enrollId = (String) m.get("enrollId");
            s.senior = Boolean.TRUE.equals(m.get("senior"));
            s.showContact = Boolean.TRUE.equals(m.get("showContact"));
            s.doorPerm = Boolean.TRUE.equals(m.get("doorPerm"));
            s.approver = Boolean.TRUE.equals(m.get("approver"));
            if (m.get("shiftId") != null) {
                s.shift = shifts.get(lng(m.get("shiftId")));
                s.shiftSince = LocalDate.parse((String) m.get("shiftSince"));
            }
            st.staffs.put(s.id, s);
        }
        types(seed.get("leaveTypes"), st.leaveTypes);
        types(seed.get("supplementTypes"), st.supplementTypes);
        types(seed.get("overtimeTypes"), st.overtimeTypes);
        Map<String, Object> trips = (Map<String, Object>) seed.get("tripTypes");
        for (String kind : new String[] {"trip", "workLeave"}) {
            Map<String, Object> m = (Map<String, Object>) trips.get(kind);
            Type t = new Type();
            t.name = (String) m.get("name");
            t.nameEn = (String) m.get("nameEn");
            t.kind = kind;
            st.tripTypes.put(kind, t);
        }
        for (Map<String, Object> m : maps(seed.get("machines"))) {
            Machine mc = new Machine();
            mc.id = lng(m.get("id"));
            mc.name = (String) m.get("name");
            for (int door = 1; door <= 4; door++) mc.doors[door] = Boolean.TRUE.equals(m.get("door" + door));
            for (Object id : (List<Object>) m.get("staffIds")) mc.staffIds.add(lng(id));
            st.machines.add(mc);
        }
        st.qrDevices.addAll(maps(seed.get("qrDevices")));
        return st;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> maps(Object list) {
        return list == null ? Collections.emptyList() : (List<Map<String, Object>>) list;
    }

    private static long lng(Object v) {
        return ((Number) v).longValue();
    }

    private static void types(Object list, List<Type> into) {
        for (Map<String, Object> m : maps(list)) {
            Type t = new Type();
            t.id = lng(m.get("id"));
            t.name = (String) m.get("name");
            t.nameEn = (String) m.get("nameEn");
            t.kind = (String) m.get("kind");
            into.add(t);
        }
    }

    Staff byMobile(String mobile) {
        for (Staff s : staffs.values()) {
            if (s.mobile != null && !s.mobile.isEmpty() && s.mobile.equals(mobile)) return s;
        }
        return null;
    }

    Dept dept(long id) {
        for (Dept d : depts) if (d.id == id) return d;
        return null;
    }

    static Type type(List<Type> list, Long id) {
        if (id == null) return null;
        for (Type t : list) if (t.id == id) return t;
        return null;
    }

    String staffName(long id) {
        Staff s = staffs.get(id);
        return s == null ? "" : s.name;
    }

    long ms(LocalDate d) {
        return d.atStartOfDay(zone).toInstant().toEpochMilli();
    }

    long ms(LocalDate d, LocalTime t) {
        return d.atTime(t).atZone(zone).toInstant().toEpochMilli();
    }

    LocalDate day(long ms) {
        return Instant.ofEpochMilli(ms).atZone(zone).toLocalDate();
    }

    /** The staff member's work periods on that day as [start, end) epoch ms; empty on a rest day. */
    List<long[]> workPeriods(Staff s, LocalDate d) {
        List<long[]> out = new ArrayList<>();
        if (s.shift == null || s.shiftSince == null || d.isBefore(s.shiftSince)) return out;
        for (LocalTime[] p : s.shift.periods(d)) out.add(new long[] {ms(d, p[0]), ms(d, p[1])});
        return out;
    }

    /**
     * The month's figures for one staff member, or null when no shift applies in that month.
     * Rules: should = work days of the shift; sign-ins are the card records plus passed supplements
     * (a passed retroactive sign-in stands for the sign-in it asks for); ontime = work days with a
     * sign-in; late/lateMinute compare a work day's first sign-in with its first period's start,
     * lv/lvMinute its last sign-in with its last period's end (judged once that end has passed;
     * minutes rounded up); workHour = sum over days of last minus first sign-in; leave, vacation
     * and holiday days/hours come from passed leave requests by their type's kind, trip days/hours
     * from passed trips and official trips, both as the overlap with the work periods (a day counts
     * when it overlaps); overtime hours by the type's kind (normal, weekend, holiday) from passed
     * overtime dated in the month; absent = work days already over with neither a sign-in nor a
     * passed leave or trip overlapping them, absentHour their work hours.
     */
    Map<String, Object> report(Staff s, YearMonth ym, long now) {
        if (s.shift == null || s.shiftSince == null || ym.atEndOfMonth().isBefore(s.shiftSince)) return null;
        LocalDate first = ym.atDay(1), last = ym.atEndOfMonth();
        long from = ms(first), to = ms(last.plusDays(1));
        Map<LocalDate, List<Long>> signs = new TreeMap<>();
        for (Rec r : recs) {
            if (!r.field && r.staffId == s.id && r.time >= from && r.time < to) {
                signs.computeIfAbsent(day(r.time), k -> new ArrayList<>()).add(r.time);
            }
        }
        List<Req> passed = new ArrayList<>();
        for (Req q : reqs) {
            if (q.staffId != s.id || q.passed != 1) continue;
            if (q.type == 4) {
                if (q.start >= from && q.start < to) signs.computeIfAbsent(day(q.start), k -> new ArrayList<>()).add(q.start);
            } else {
                passed.add(q);
            }
        }
        int should = 0, ontime = 0, absent = 0, late = 0, lateMin = 0, lv = 0, lvMin = 0;
        long workMs = 0, absentMs = 0;
        // index 0 leave, 1 vacation, 2 holiday, 3 trip (trips and official trips)
        int[] days = new int[4];
        long[] spans = new long[4];
        long[] overtime = new long[3]; // normal, weekend, holiday
        for (LocalDate d = first; !d.isAfter(last); d = d.plusDays(1)) {
            List<Long> day = signs.get(d);
            if (day != null) {
                Collections.sort(day);
                workMs += day.get(day.size() - 1) - day.get(0);
            }
            List<long[]> periods = workPeriods(s, d);
            if (periods.isEmpty()) continue;
            should++;
            long dayStart = periods.get(0)[0], dayEnd = periods.get(periods.size() - 1)[1];
            boolean over = now >= dayEnd;
            boolean covered = false;
            for (Req q : passed) {
                if (q.type > 2) continue;
                long overlap = 0;
                for (long[] p : periods) overlap += Math.max(0, Math.min(q.end, p[1]) - Math.max(q.start, p[0]));
                if (overlap <= 0) continue;
                covered = true;
                int k = q.type == 0 ? leaveKind(q) : 3;
                days[k]++;
                spans[k] += overlap;
            }
            if (day != null) {
                ontime++;
                long f = day.get(0), l = day.get(day.size() - 1);
                if (f > dayStart) {
                    late++;
                    lateMin += minutesUp(f - dayStart);
                }
                if (over && l < dayEnd) {
                    lv++;
                    lvMin += minutesUp(dayEnd - l);
                }
            } else if (over && !covered) {
                absent++;
                for (long[] p : periods) absentMs += p[1] - p[0];
            }
        }
        for (Req q : passed) {
            if (q.type != 3 || q.date < from || q.date >= to) continue;
            Type t = type(overtimeTypes, q.typeId);
            String kind = t == null ? "normal" : t.kind;
            overtime["weekend".equals(kind) ? 1 : "holiday".equals(kind) ? 2 : 0] += q.end - q.start;
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("should", should);
        r.put("ontime", ontime);
        r.put("workHour", hours(workMs));
        r.put("absent", absent);
        r.put("absentHour", hours(absentMs));
        r.put("late", late);
        r.put("lateMinute", lateMin);
        r.put("lv", lv);
        r.put("lvMinute", lvMin);
        r.put("normalOvertimeHour", hours(overtime[0]));
        r.put("holiday", days[2]);
        r.put("holidayHour", hours(spans[2]));
        r.put("leave", days[0]);
        r.put("leaveHour", hours(spans[0]));
        r.put("vacation", days[1]);
        r.put("vacationHour", hours(spans[1]));
        r.put("trip", days[3]);
        r.put("tripHour", hours(spans[3]));
        r.put("weekendOvertimeHour", hours(overtime[1]));
        r.put("holidayOvertimeHour", hours(overtime[2]));
        return r;
    }

    private int leaveKind(Req q) {
        Type t = type(leaveTypes, q.typeId);
        String kind = t == null ? "leave" : t.kind;
        return "vacation".equals(kind) ? 1 : "holiday".equals(kind) ? 2 : 0;
    }

    private static int minutesUp(long ms) {
        return (int) ((ms + 59_999) / 60_000);
    }

    private static double hours(long ms) {
        return Math.round(ms / 360_000.0) / 10.0;
    }
}
