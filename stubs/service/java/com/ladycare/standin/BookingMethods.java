// Stand-in for the app's SOAP web service (not the real server)
package com.ladycare.standin;

import static com.ladycare.standin.ServiceStandIn.list;
import static com.ladycare.standin.ServiceStandIn.num;
import static com.ladycare.standin.ServiceStandIn.obj;
import static com.ladycare.standin.ServiceStandIn.ok;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.ladycare.standin.ServiceStandIn.Err;
import com.ladycare.standin.ServiceStandIn.Handler;
import com.ladycare.standin.ServiceStandIn.Req;

/**
 * Bookings, clients and reviews. State codes (as the app reads them): bm_state "0" opened,
 * "1" started, "2" ended, "3" canceled, "4" confirmed; bd_state (a therapist's part) "0" not
 * started, "1" started, "2" ended.
 */
final class BookingMethods {
    private final Store db;

    BookingMethods(ServiceStandIn srv) {
        this.db = srv.store;
    }

    void register(Map<String, Handler> m) {
        m.put("Business_GetBooking", this::getBookings);
        m.put("Booking_Partner_History", this::history);
        m.put("Booking_Start", r -> therapistStep(r, true));
        m.put("Booking_End", r -> therapistStep(r, false));
        m.put("Booking_End_By_Partner", this::endByPartner);
        m.put("Booking_GetServices", this::bookingServices);
        m.put("Booking_SetTherapist_ToServices", this::setTherapists);
        m.put("Business_GetClientsTotalBooking", this::clientTotals);
        m.put("Business_GetClientsReviews", this::clientReviews);
    }

    // ---- shared computations ----

    /** A booking detail's price: its own, else the business service's current price. */
    static double price(Store db, Map<String, String> bd) {
        String p = bd.get("bd_price");
        if (p == null) {
            Map<String, String> bs = db.byId("business_services", bd.get("business_service_id"));
            p = bs == null ? "0" : bs.get("bs_price");
        }
        return Double.parseDouble(p);
    }

    static double total(Store db, Map<String, String> bm) {
        double sum = 0;
        for (Map<String, String> bd : db.find("booking_details", "bm_id", bm.get("bm_id"))) sum += price(db, bd);
        return sum;
    }

    /** Average review rate of the bookings with a part assigned to the therapist ("0" if none). */
    static String therapistRate(Store db, String userId) {
        double sum = 0;
        int n = 0;
        for (Map<String, String> rv : db.find("reviews"))
            if (!db.find("booking_details", "bm_id", rv.get("bm_id"), "bd_therapist_user_id", userId).isEmpty()) {
                sum += Double.parseDouble(rv.get("r_rate"));
                n++;
            }
        return n == 0 ? "0" : num(sum / n);
    }

    /** Busy while one of his parts of a booking is started. */
    static boolean therapistBusy(Store db, String userId) {
        for (Map<String, String> bd : db.find("booking_details", "bd_therapist_user_id", userId, "bd_state", "1")) {
            Map<String, String> bm = db.byId("bookings", bd.get("bm_id"));
            if (bm != null && !"2".equals(bm.get("bm_state")) && !"3".equals(bm.get("bm_state"))) return true;
        }
        return false;
    }

    private String serviceName(String businessServiceId) {
        Map<String, String> bs = db.byId("business_services", businessServiceId);
        Map<String, String> svc = bs == null ? null : db.byId("services", bs.get("bs_service_id"));
        return svc == null ? null : svc.get("service_name");
    }

    private static String join(List<String> parts) {
        StringBuilder sb = new StringBuilder();
        for (String p : parts) if (p != null) sb.append(sb.length() == 0 ? "" : ", ").append(p);
        return sb.toString();
    }

    private static final Comparator<Map<String, String>> BY_TIME =
            Comparator.comparing(bm -> bm.get("booking_date") + " " + bm.get("booking_time"));

    /** One booking as the lists read it; for a therapist only his parts count. */
    private JSONObject bookingRow(Map<String, String> bm, String therapistUserId) {
        List<String> names = new ArrayList<>();
        boolean started = false, allEnded = true, any = false;
        for (Map<String, String> bd : db.find("booking_details", "bm_id", bm.get("bm_id"))) {
            if (therapistUserId != null && !therapistUserId.equals(bd.get("bd_therapist_user_id"))) continue;
            any = true;
            names.add(serviceName(bd.get("business_service_id")));
            started |= "1".equals(bd.get("bd_state"));
            allEnded &= "2".equals(bd.get("bd_state"));
        }
        String bdState = "3".equals(bm.get("bm_state")) ? "3" : started ? "1" : any && allEnded ? "2" : "0";
        Map<String, String> client = db.byId("clients", bm.get("client_id"));
        return obj("bm_id", bm.get("bm_id"), "client_id", bm.get("client_id"),
                "client_name", client == null ? null : client.get("client_name"),
                "booking_date", bm.get("booking_date"), "booking_time", bm.get("booking_time"),
                "booking_type", bm.get("booking_type"), "client_address", bm.get("client_address"),
                "services_list", join(names), "bm_state", bm.get("bm_state"), "bd_state", bdState,
                "booking_total", num(total(db, bm)));
    }

    // ---- booking lists ----

    private String getBookings(Req r) {
        Map<String, String> u = db.byId("users", r.s("user_id"));
        List<JSONObject> out = new ArrayList<>();
        if (u == null) return list(out);
        boolean therapist = "therapist".equals(u.get("u_type"));
        String businessId = therapist || !r.has("business_id") ? AccountMethods.businessIdOf(db, u) : r.s("business_id");
        List<Map<String, String>> bookings = db.find("bookings", "business_id", businessId);
        bookings.sort(BY_TIME);
        for (Map<String, String> bm : bookings) {
            if (therapist && db.find("booking_details", "bm_id", bm.get("bm_id"), "bd_therapist_user_id", u.get("u_id")).isEmpty())
                continue;
            out.add(bookingRow(bm, therapist ? u.get("u_id") : null));
        }
        return list(out);
    }

    private String history(Req r) {
        Map<String, String> u = db.byId("users", r.s("user_id"));
        List<JSONObject> out = new ArrayList<>();
        if (u == null || !"partner".equals(u.get("u_type"))) return list(out);
        List<Map<String, String>> bookings = db.find("bookings", "business_id", AccountMethods.businessIdOf(db, u));
        bookings.sort(BY_TIME.reversed());
        for (Map<String, String> bm : bookings) out.add(bookingRow(bm, null));
        return list(out);
    }

    // ---- booking steps (plain-text answers: "true" or the error words) ----

    private Map<String, String> openBooking(Req r) throws Err {
        Map<String, String> bm = db.byId("bookings", r.s("bm_id"));
        if (bm == null) throw new Err("Booking_not_found");
        if ("3".equals(bm.get("bm_state"))) throw new Err("This_booking_is_canceled");
        if ("2".equals(bm.get("bm_state"))) throw new Err("This_booking_is_already_ended");
        return bm;
    }

    private String therapistStep(Req r, boolean start) throws Err {
        Map<String, String> bm = openBooking(r);
        List<Map<String, String>> mine = db.find("booking_details", "bm_id", bm.get("bm_id"), "bd_therapist_user_id", r.s("user_id"));
        if (mine.isEmpty()) throw new Err("No_service_of_this_booking_is_assigned_to_you");
        String from = start ? "0" : "1";
        boolean moved = false;
        for (Map<String, String> bd : mine)
            if (from.equals(bd.get("bd_state"))) {
                bd.put("bd_state", start ? "1" : "2");
                moved = true;
            }
        if (!moved) throw new Err(start ? "This_booking_is_already_started" : "This_booking_is_not_started");
        if (start) {
            bm.put("bm_state", "1");
        } else {
            boolean allEnded = true;
            for (Map<String, String> bd : db.find("booking_details", "bm_id", bm.get("bm_id"))) allEnded &= "2".equals(bd.get("bd_state"));
            if (allEnded) bm.put("bm_state", "2");
        }
        return "true";
    }

    private String endByPartner(Req r) throws Err {
        Map<String, String> bm = openBooking(r);
        Map<String, String> b = db.byId("businesses", bm.get("business_id"));
        if (b == null || !b.get("b_user_id").equals(r.s("user_id"))) throw new Err("Not_allowed");
        bm.put("bm_state", "2");
        for (Map<String, String> bd : db.find("booking_details", "bm_id", bm.get("bm_id"))) bd.put("bd_state", "2");
        return "true";
    }

    // ---- a booking's services and their therapists ----

    private String bookingServices(Req r) {
        StringBuilder out = new StringBuilder("[");
        for (Map<String, String> bd : db.find("booking_details", "bm_id", r.s("master_offer_id"))) {
            String bsId = bd.get("business_service_id");
            String assigned = bd.get("bd_therapist_user_id");
            JSONArray therapists = new JSONArray();
            for (Map<String, String> l : db.find("therapist_services", "bts_business_service_id", bsId)) {
                Map<String, String> bt = db.byId("therapists", l.get("bts_business_therapist_id"));
                Map<String, String> u = bt == null ? null : db.byId("users", bt.get("user_id"));
                if (u == null) continue;
                boolean isAssigned = u.get("u_id").equals(assigned);
                if (!isAssigned && (!"1".equals(l.get("bts_state")) || !"1".equals(bt.get("bt_state")))) continue;
                therapists.put(obj("business_therapist_service_id", l.get("bts_id"),
                        "booking_details_business_therapist_service_id", isAssigned ? l.get("bts_id") : "-1",
                        "therapist_name", ServiceMethods.therapistName(u)));
            }
            Map<String, String> bs = db.byId("business_services", bsId);
            String row = obj("booking_details_id", bd.get("bd_id"), "service_id", bs == null ? null : bs.get("bs_service_id"),
                    "service_name", serviceName(bsId), "business_service_id", bsId, "bd_state", bd.get("bd_state"),
                    "bd_price", num(price(db, bd)), "0", therapists).toString();
            out.append(out.length() > 1 ? "," : "").append(row);
        }
        return out.append("]").toString();
    }

    private String setTherapists(Req r) throws Err {
        JSONArray items = r.list("Services_json");
        List<Map<String, String>> details = new ArrayList<>();
        List<String> users = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject o = items.optJSONObject(i);
            Map<String, String> bd = db.byId("booking_details", o == null ? null : o.optString("booking_details_id"));
            if (bd == null) throw new Err("Booking_service_not_found");
            String link = o.optString("business_therapist_service_id", "-1");
            String user = null;
            if (!link.matches("-1|No Therapists|")) {
                Map<String, String> l = db.byId("therapist_services", link);
                Map<String, String> bt = l == null ? null : db.byId("therapists", l.get("bts_business_therapist_id"));
                if (bt == null || !l.get("bts_business_service_id").equals(bd.get("business_service_id")))
                    throw new Err("This_therapist_does_not_offer_this_service");
                user = bt.get("user_id");
            }
            details.add(bd);
            users.add(user);
        }
        for (int i = 0; i < details.size(); i++) {
            if (users.get(i) == null) details.get(i).remove("bd_therapist_user_id");
            else details.get(i).put("bd_therapist_user_id", users.get(i));
        }
        return ok();
    }

    // ---- clients ----

    private String clientTotals(Req r) {
        Map<String, List<Map<String, String>>> byClient = new LinkedHashMap<>();
        List<Map<String, String>> bookings = db.find("bookings", "business_id", r.s("business_id"));
        bookings.sort(Comparator.comparing((Map<String, String> bm) -> Integer.parseInt(bm.get("client_id"))).thenComparing(BY_TIME));
        for (Map<String, String> bm : bookings) {
            if (!byClient.containsKey(bm.get("client_id"))) byClient.put(bm.get("client_id"), new ArrayList<>());
            byClient.get(bm.get("client_id")).add(bm);
        }
        List<JSONObject> out = new ArrayList<>();
        for (Map.Entry<String, List<Map<String, String>>> e : byClient.entrySet()) {
            int count = 0, reviews = 0;
            double money = 0, rates = 0;
            String last = "0";
            for (Map<String, String> bm : e.getValue()) {
                if ("3".equals(bm.get("bm_state"))) continue;
                count++;
                money += total(db, bm);
                Map<String, String> rv = db.one("reviews", "bm_id", bm.get("bm_id"));
                if (rv == null) continue;
                reviews++;
                rates += Integer.parseInt(rv.get("r_rate"));
                last = rv.get("r_rate");
            }
            if (count == 0) continue;
            Map<String, String> client = db.byId("clients", e.getKey());
            out.add(obj("client_id", e.getKey(), "client_name", client == null ? null : client.get("client_name"),
                    "bcs_no_of_booking", String.valueOf(count), "bcs_total_money", num(money),
                    "bcs_last_rate", last, "bcs_average_rate", reviews == 0 ? "0" : num(rates / reviews)));
        }
        return list(out);
    }

    private String clientReviews(Req r) {
        List<Map<String, String>> bookings = db.find("bookings", "business_id", r.s("business_id"), "client_id", r.s("client_id"));
        bookings.sort(BY_TIME.reversed());
        List<JSONObject> out = new ArrayList<>();
        for (Map<String, String> bm : bookings) {
            Map<String, String> rv = db.one("reviews", "bm_id", bm.get("bm_id"));
            if (rv == null) continue;
            List<String> therapists = new ArrayList<>();
            for (Map<String, String> bd : db.find("booking_details", "bm_id", bm.get("bm_id"))) {
                Map<String, String> u = db.byId("users", bd.get("bd_therapist_user_id"));
                if (u != null && !therapists.contains(ServiceMethods.therapistName(u))) therapists.add(ServiceMethods.therapistName(u));
            }
            out.add(obj("bm_id", bm.get("bm_id"), "order_date", bm.get("booking_date"), "order_time", bm.get("booking_time"),
                    "order_rate", rv.get("r_rate"), "order_review", rv.get("r_review"),
                    "order_money", num(total(db, bm)), "order_therapist", join(therapists)));
        }
        return list(out);
    }

    // ---- customer-side data ----

    /**
     * Loads what only the customer app creates. Format (JSON):
     * <pre>
     * {"bookings": [ {
     *     "business_id": "1",                       required; may name a business created later
     *     "client_name": "Mona Adel",               required
     *     "client_mobilenumber": "01000000001",     optional; a client is reused by mobile number
     *                                               (by name when there is none)
     *     "client_address": "12 Nile St, Maadi",    optional, default ""
     *     "booking_date": "2025-05-01",             yyyy-MM-dd, or "today", "today+N", "today-N"
     *     "booking_time": "14:30",                  H:mm or HH:mm[:ss], answered as HH:mm
     *     "booking_type": "Salon",                  optional, default "Salon" (shown as is)
     *     "bm_state": "0",                          optional, default "0": 0 opened, 1 started,
     *                                               2 ended, 3 canceled, 4 confirmed
     *     "services": [ {                           required, at least one
     *         "business_service_id": "1",           required; may name one created later
     *         "price": "150",                       optional; default the service's price then
     *         "bd_state": "0",                      optional, default "0": 0, 1 started, 2 ended
     *         "therapist_user_id": "3" } ],         optional: the assigned therapist's u_id
     *     "review": {"rate": 4, "review": "..."}    optional; rate a whole number 0..5
     * } ] }
     * </pre>
     * Ids are checked when answering, not when loading, so a file read at start can name the
     * business, services and therapists the app creates later (ids count from 1 in creation
     * order); or call ServiceStandIn.loadCustomers after creating them.
     */
    static void loadCustomers(Store db, JSONObject data) {
        JSONArray bookings = data.optJSONArray("bookings");
        if (bookings == null) throw new IllegalArgumentException("customer data: no \"bookings\" array");
        for (int i = 0; i < bookings.length(); i++) {
            JSONObject b = bookings.optJSONObject(i);
            String where = "customer data: booking " + i + ": ";
            if (b == null) throw new IllegalArgumentException(where + "not an object");
            Map<String, String> bm = new HashMap<>();
            bm.put("business_id", need(b, "business_id", where));
            bm.put("booking_date", date(need(b, "booking_date", where), where));
            bm.put("booking_time", time(need(b, "booking_time", where), where));
            bm.put("booking_type", b.optString("booking_type", "Salon"));
            bm.put("bm_state", code(b.optString("bm_state", "0"), "[0-4]", where + "bm_state"));
            String name = need(b, "client_name", where), mobile = b.optString("client_mobilenumber", "").trim();
            String address = b.optString("client_address", "");
            bm.put("client_address", address);
            JSONArray services = b.optJSONArray("services");
            if (services == null || services.length() == 0) throw new IllegalArgumentException(where + "needs services");
            List<Map<String, String>> details = new ArrayList<>();
            for (int j = 0; j < services.length(); j++) {
                JSONObject s = services.optJSONObject(j);
                String w = where + "service " + j + ": ";
                if (s == null) throw new IllegalArgumentException(w + "not an object");
                Map<String, String> bd = new HashMap<>();
                bd.put("business_service_id", need(s, "business_service_id", w));
                if (s.has("price")) {
                    try {
                        bd.put("bd_price", num(Double.parseDouble(s.optString("price"))));
                    } catch (NumberFormatException e) {
                        throw new IllegalArgumentException(w + "price is not a number");
                    }
                }
                bd.put("bd_state", code(s.optString("bd_state", "0"), "[0-2]", w + "bd_state"));
                if (s.has("therapist_user_id") && !s.isNull("therapist_user_id")) bd.put("bd_therapist_user_id", s.optString("therapist_user_id"));
                details.add(bd);
            }
            JSONObject review = b.optJSONObject("review");
            Map<String, String> rv = null;
            if (review != null) {
                rv = new HashMap<>();
                rv.put("r_rate", code(review.optString("rate"), "[0-5]", where + "review rate"));
                rv.put("r_review", review.optString("review", ""));
            }
            Map<String, String> client = mobile.isEmpty() ? db.one("clients", "client_name", name) : db.one("clients", "client_mobilenumber", mobile);
            if (client == null) {
                client = new HashMap<>();
                client.put("client_name", name);
                client.put("client_mobilenumber", mobile);
                client.put("client_address", address);
                client = db.insert("clients", client);
            }
            bm.put("client_id", client.get("client_id"));
            String bmId = db.insert("bookings", bm).get("bm_id");
            for (Map<String, String> bd : details) {
                bd.put("bm_id", bmId);
                db.insert("booking_details", bd);
            }
            if (rv != null) {
                rv.put("bm_id", bmId);
                db.insert("reviews", rv);
            }
        }
    }

    private static String need(JSONObject o, String key, String where) {
        String v = o.isNull(key) ? "" : o.optString(key, "").trim();
        if (v.isEmpty()) throw new IllegalArgumentException(where + "needs " + key);
        return v;
    }

    private static String code(String value, String allowed, String what) {
        if (!value.matches(allowed)) throw new IllegalArgumentException(what + " must match " + allowed + ", not " + value);
        return value;
    }

    private static String date(String v, String where) {
        try {
            if (v.startsWith("today")) {
                String n = v.substring(5);
                return LocalDate.now().plusDays(n.isEmpty() ? 0 : Long.parseLong(n.startsWith("+") ? n.substring(1) : n)).toString();
            }
            return LocalDate.parse(v).toString();
        } catch (RuntimeException e) {
            throw new IllegalArgumentException(where + "bad booking_date " + v);
        }
    }

    private static String time(String v, String where) {
        if (!v.matches("\\d{1,2}:\\d{2}(:\\d{2})?")) throw new IllegalArgumentException(where + "bad booking_time " + v);
        String[] p = v.split(":");
        int h = Integer.parseInt(p[0]), m = Integer.parseInt(p[1]);
        if (h > 23 || m > 59) throw new IllegalArgumentException(where + "bad booking_time " + v);
        return String.format("%02d:%02d", h, m);
    }
}
