// Stand-in for the app's SOAP web service (not the real server)
package com.ladycare.standin;

import static com.ladycare.standin.AccountMethods.business;
import static com.ladycare.standin.AccountMethods.mobileTaken;
import static com.ladycare.standin.ServiceStandIn.list;
import static com.ladycare.standin.ServiceStandIn.num;
import static com.ladycare.standin.ServiceStandIn.number;
import static com.ladycare.standin.ServiceStandIn.obj;
import static com.ladycare.standin.ServiceStandIn.ok;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.ladycare.standin.ServiceStandIn.Err;
import com.ladycare.standin.ServiceStandIn.Handler;
import com.ladycare.standin.ServiceStandIn.Req;

/** The service catalogue, the business's services, its therapists and its special offers. */
final class ServiceMethods {
    private final ServiceStandIn srv;
    private final Store db;

    ServiceMethods(ServiceStandIn srv) {
        this.srv = srv;
        this.db = srv.store;
    }

    void register(Map<String, Handler> m) {
        m.put("ServiceCategories_Get", r -> catalogue("service_categories", null, null, "sc_id", "sc_name"));
        m.put("Durations_Get", r -> catalogue("durations", null, null, "d_id", "d_name"));
        m.put("Service_Get_AccordingCategory", r -> catalogue("services", "service_category_id", r.s("servicecategory_id"), "service_id", "service_name"));
        m.put("Business_InsertService", r -> saveService(r, true));
        m.put("Business_UpdateService", r -> saveService(r, false));
        m.put("Business_GetService", this::getServices);
        m.put("Business_InsertTherapist", this::insertTherapist);
        m.put("Business_UpdateTherapist", this::updateTherapist);
        m.put("Business_GetTherapists", this::getTherapists);
        m.put("Business_UpdateStateOfTherapist", this::therapistState);
        m.put("Business_GetService_ForUpdate", this::servicesForTherapist);
        m.put("Special_Offer_Get", this::getOffers);
        m.put("Special_Offer_Insert", r -> saveOffer(r, true));
        m.put("Special_Offer_Update", r -> saveOffer(r, false));
        m.put("Business_GetService_ForUpdate_offers", this::servicesForOffer);
    }

    private String catalogue(String table, String column, String value, String id, String name) {
        List<JSONObject> out = new ArrayList<>();
        for (Map<String, String> row : column == null ? db.find(table) : db.find(table, column, value))
            out.add(obj(id, row.get(id), name, row.get(name)));
        return list(out);
    }

    /** Name of a catalogue row's column, or null when the row is gone. */
    private String name(String table, String id, String column) {
        Map<String, String> row = db.byId(table, id);
        return row == null ? null : row.get(column);
    }

    static String therapistName(Map<String, String> user) {
        String last = user.get("u_lastname");
        return user.get("u_firstname") + (last == null || last.isEmpty() ? "" : " " + last);
    }

    // ---- business services ----

    private String saveService(Req r, boolean insert) throws Err {
        Map<String, String> bs = null;
        Map<String, String> b;
        if (insert) {
            b = business(db, r.s("business_id"));
        } else {
            bs = db.byId("business_services", r.s("business_service_id"));
            if (bs == null) throw new Err("Service_not_found");
            b = business(db, bs.get("business_id"));
        }
        String service = r.s("bs_service_id");
        if (db.byId("services", service) == null) throw new Err("Please_choose_service");
        if (db.byId("durations", r.s("bs_duration_id")) == null) throw new Err("Please_choose_duration");
        double price = number(r.s("bs_price"), "Please_enter_valid_price");
        if (price <= 0) throw new Err("Please_enter_valid_price");
        for (Map<String, String> same : db.find("business_services", "business_id", b.get("b_id"), "bs_service_id", service))
            if (same != bs) throw new Err("This_service_is_already_added_to_your_business");
        Map<String, String> v = new HashMap<>();
        v.put("bs_service_id", service);
        v.put("bs_price", num(price));
        v.put("bs_duration_id", r.s("bs_duration_id"));
        v.put("bs_notes", r.s("bs_notes") == null ? "" : r.s("bs_notes").trim());
        if (insert) {
            v.put("business_id", b.get("b_id"));
            v.put("bs_state", "1");
            v.put("bs_approved", "2");
            v.put("bs_reject_reason", "");
            return ok("business_service_id", db.insert("business_services", v).get("bs_id"));
        }
        if (r.has("bs_state")) v.put("bs_state", "0".equals(r.s("bs_state")) ? "0" : "1");
        bs.putAll(v);
        return ok();
    }

    private String getServices(Req r) {
        List<JSONObject> out = new ArrayList<>();
        for (Map<String, String> bs : db.find("business_services", "business_id", r.s("business_id"))) {
            Map<String, String> svc = db.byId("services", bs.get("bs_service_id"));
            String cat = svc == null ? null : svc.get("service_category_id");
            int bookings = 0;
            for (Map<String, String> bd : db.find("booking_details", "business_service_id", bs.get("bs_id"))) {
                Map<String, String> bm = db.byId("bookings", bd.get("bm_id"));
                if (bm != null && !"3".equals(bm.get("bm_state"))) bookings++;
            }
            out.add(obj("business_service_id", bs.get("bs_id"), "service_id", bs.get("bs_service_id"),
                    "service_name", svc == null ? null : svc.get("service_name"),
                    "service_category_name", name("service_categories", cat, "sc_name"), "service_category_id", cat,
                    "service_price", bs.get("bs_price"), "service_duration_name", name("durations", bs.get("bs_duration_id"), "d_name"),
                    "duration_id", bs.get("bs_duration_id"), "service_description", svc == null ? null : svc.get("service_description"),
                    "business_service_notes", bs.get("bs_notes"), "business_service_state", bs.get("bs_state"),
                    "business_service_approved_state", bs.get("bs_approved"), "services_no_of_booking", String.valueOf(bookings),
                    "business_service_reject_reason", bs.get("bs_reject_reason")));
        }
        return list(out);
    }

    // ---- therapists ----

    /** The business services named in a Services_json-like list, checked to belong to the business. */
    private List<String> businessServices(JSONArray items, String businessId) throws Err {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject o = items.optJSONObject(i);
            Map<String, String> bs = db.byId("business_services", o == null ? null : o.optString("business_service_id"));
            if (bs == null || !bs.get("business_id").equals(businessId)) throw new Err("Service_not_found");
            if (!ids.contains(bs.get("bs_id"))) ids.add(bs.get("bs_id"));
        }
        return ids;
    }

    private void link(String btId, String bsId) {
        Map<String, String> l = db.one("therapist_services", "bts_business_therapist_id", btId, "bts_business_service_id", bsId);
        if (l != null) {
            l.put("bts_state", "1");
            return;
        }
        Map<String, String> v = new HashMap<>();
        v.put("bts_business_therapist_id", btId);
        v.put("bts_business_service_id", bsId);
        v.put("bts_state", "1");
        db.insert("therapist_services", v);
    }

    private String insertTherapist(Req r) throws Err {
        Map<String, String> b = business(db, r.s("business_id"));
        String name = r.need("u_firstname", "Please_enter_valid_name");
        String mobile = r.need("u_mobilenumber", "Please_enter_valid_phone");
        String password = r.need("u_password", "Please_enter_valid_password");
        if (mobileTaken(db, mobile, null)) throw new Err("This_mobile_number_is_already_registered");
        List<String> services = businessServices(r.list("Services_json"), b.get("b_id"));
        if (services.isEmpty()) throw new Err("Select_at_least_one_service");
        Map<String, String> owner = db.byId("users", b.get("b_user_id"));
        Map<String, String> v = new HashMap<>();
        v.put("u_type", "therapist");
        v.put("u_firstname", name);
        v.put("u_lastname", "");
        v.put("u_email", "");
        v.put("u_country_id", owner == null ? null : owner.get("u_country_id"));
        v.put("u_mobilenumber", mobile);
        v.put("u_password", password);
        v.put("u_reset_password", "0");
        v.put("business_id", b.get("b_id"));
        String uid = db.insert("users", v).get("u_id");
        v = new HashMap<>();
        v.put("business_id", b.get("b_id"));
        v.put("user_id", uid);
        v.put("bt_state", "1");
        String btId = db.insert("therapists", v).get("bt_id");
        for (String bs : services) link(btId, bs);
        return ok("u_id", uid, "bt_id", btId);
    }

    private String updateTherapist(Req r) throws Err {
        Map<String, String> u = db.byId("users", r.s("u_id"));
        Map<String, String> bt = u == null ? null : db.one("therapists", "user_id", u.get("u_id"));
        if (bt == null) throw new Err("Therapist_not_found");
        String name = r.need("u_firstname", "Please_enter_valid_name");
        String mobile = r.need("u_mobilenumber", "Please_enter_valid_phone");
        if (mobileTaken(db, mobile, u.get("u_id"))) throw new Err("This_mobile_number_is_already_registered");
        List<String> inserts = businessServices(r.list("insert_Services_json"), bt.get("business_id"));
        JSONArray updates = r.list("update_Services_json");
        List<Map<String, String>> links = new ArrayList<>();
        for (int i = 0; i < updates.length(); i++) {
            JSONObject o = updates.optJSONObject(i);
            Map<String, String> l = db.byId("therapist_services", o == null ? null : o.optString("bts_id"));
            if (l == null || !l.get("bts_business_therapist_id").equals(bt.get("bt_id"))) throw new Err("Service_not_found");
            links.add(l);
        }
        u.put("u_firstname", name);
        u.put("u_mobilenumber", mobile);
        for (int i = 0; i < links.size(); i++)
            links.get(i).put("bts_state", "0".equals(updates.optJSONObject(i).optString("bts_state")) ? "0" : "1");
        for (String bs : inserts) link(bt.get("bt_id"), bs);
        return ok();
    }

    private String getTherapists(Req r) {
        List<JSONObject> out = new ArrayList<>();
        for (Map<String, String> bt : db.find("therapists", "business_id", r.s("business_id"))) {
            Map<String, String> u = db.byId("users", bt.get("user_id"));
            if (u == null) continue;
            StringBuilder services = new StringBuilder();
            for (Map<String, String> l : db.find("therapist_services", "bts_business_therapist_id", bt.get("bt_id"), "bts_state", "1")) {
                Map<String, String> bs = db.byId("business_services", l.get("bts_business_service_id"));
                String n = bs == null ? null : name("services", bs.get("bs_service_id"), "service_name");
                if (n != null) services.append(services.length() == 0 ? "" : ", ").append(n);
            }
            out.add(obj("u_id", u.get("u_id"), "bt_id", bt.get("bt_id"), "u_firstname", u.get("u_firstname"),
                    "u_mobilenumber", u.get("u_mobilenumber"), "list_of_services", services.toString(),
                    "bt_state", bt.get("bt_state"), "bt_rate", BookingMethods.therapistRate(db, u.get("u_id")),
                    "bt_busy", BookingMethods.therapistBusy(db, u.get("u_id")) ? "1" : "0"));
        }
        return list(out);
    }

    private String therapistState(Req r) throws Err {
        Map<String, String> bt = db.byId("therapists", r.s("bt_id"));
        if (bt == null) throw new Err("Therapist_not_found");
        if (!"0".equals(r.s("bt_state")) && !"1".equals(r.s("bt_state"))) throw new Err("Invalid_state");
        bt.put("bt_state", r.s("bt_state"));
        return ok();
    }

    private String servicesForTherapist(Req r) {
        List<JSONObject> out = new ArrayList<>();
        for (Map<String, String> bs : db.find("business_services", "business_id", r.s("business_id"))) {
            Map<String, String> l = db.one("therapist_services", "bts_business_therapist_id", r.s("bts_business_therapist_id"),
                    "bts_business_service_id", bs.get("bs_id"));
            out.add(obj("business_service_id", bs.get("bs_id"), "service_name", name("services", bs.get("bs_service_id"), "service_name"),
                    "business_therapist_service_state", l == null ? "0" : l.get("bts_state"),
                    "business_therapist_service_id", l == null ? "0" : l.get("bts_id")));
        }
        return list(out);
    }

    // ---- special offers ----

    private static String date(Req r, String key) throws Err {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        f.setLenient(false);
        String v = r.s(key) == null ? "" : r.s(key).trim();
        try {
            if (!v.matches("\\d{4}-\\d{1,2}-\\d{1,2}")) throw new ParseException(v, 0);
            return f.format(f.parse(v));
        } catch (ParseException e) {
            throw new Err("Please_select_valid_dates");
        }
    }

    /** The business service of a catalogue service in a business, or an error. */
    private Map<String, String> offered(String businessId, String serviceId) throws Err {
        Map<String, String> bs = db.one("business_services", "business_id", businessId, "bs_service_id", serviceId);
        if (bs == null) throw new Err("Service_not_found");
        return bs;
    }

    private String saveOffer(Req r, boolean insert) throws Err {
        Map<String, String> so = null;
        Map<String, String> b;
        if (insert) {
            b = business(db, r.s("business_id"));
        } else {
            so = db.byId("offers", r.s("so_id"));
            if (so == null) throw new Err("Offer_not_found");
            b = business(db, so.get("business_id"));
        }
        Map<String, String> v = new HashMap<>();
        v.put("so_name", r.need("so_name", "Please_enter_offer_name"));
        for (String k : new String[]{"so_startdate", "so_enddate", "so_booking_startdate", "so_booking_enddate"}) v.put(k, date(r, k));
        if (v.get("so_enddate").compareTo(v.get("so_startdate")) < 0) throw new Err("End_date_cant_be_before_start_date");
        if (v.get("so_booking_enddate").compareTo(v.get("so_booking_startdate")) < 0)
            throw new Err("Booking_end_date_cant_be_before_booking_start_date");
        // new offer services: [{"service_id","new_price"}]; updates: [{"sod_id","sod_state","new_price"}]
        JSONArray adds = r.list(insert ? "Services_json" : "insert_Services_json");
        JSONArray updates = insert ? new JSONArray() : r.list("update_Services_json");
        List<String[]> newServices = new ArrayList<>();
        for (int i = 0; i < adds.length(); i++) {
            JSONObject o = adds.optJSONObject(i);
            String service = o == null ? null : o.optString("service_id");
            offered(b.get("b_id"), service);
            newServices.add(new String[]{service, num(number(o.optString("new_price"), "Please_enter_valid_new_price"))});
        }
        if (insert && newServices.isEmpty()) throw new Err("Please_select_service");
        List<Map<String, String>> changed = new ArrayList<>();
        for (int i = 0; i < updates.length(); i++) {
            JSONObject o = updates.optJSONObject(i);
            Map<String, String> sod = db.byId("offer_services", o == null ? null : o.optString("sod_id"));
            if (sod == null || !sod.get("sod_offer_id").equals(so.get("so_id"))) throw new Err("Service_not_found");
            Map<String, String> c = new HashMap<>();
            c.put("sod_state", "0".equals(o.optString("sod_state")) ? "0" : "1");
            String price = o.optString("new_price", "").trim();
            if (!price.isEmpty()) c.put("sod_new_price", num(number(price, "Please_enter_valid_new_price")));
            else if (c.get("sod_state").equals("1")) throw new Err("Please_enter_valid_new_price");
            changed.add(sod);
            changed.add(c);
        }
        String image = srv.saveImage(r.s("image_encoded"), r.s("image_ext"), "offer" + b.get("b_id"));
        if (image != null) v.put("so_image", image);
        if (insert) {
            v.put("business_id", b.get("b_id"));
            v.put("so_state", "1");
            v.put("so_approved", "2");
            so = db.insert("offers", v);
        } else {
            if (r.has("so_state")) v.put("so_state", "0".equals(r.s("so_state")) ? "0" : "1");
            so.putAll(v);
        }
        for (int i = 0; i < changed.size(); i += 2) changed.get(i).putAll(changed.get(i + 1));
        for (String[] s : newServices) {
            Map<String, String> sod = db.one("offer_services", "sod_offer_id", so.get("so_id"), "sod_service_id", s[0]);
            if (sod == null) {
                sod = new HashMap<>();
                sod.put("sod_offer_id", so.get("so_id"));
                sod.put("sod_service_id", s[0]);
                sod = db.insert("offer_services", sod);
            }
            sod.put("sod_new_price", s[1]);
            sod.put("sod_state", "1");
        }
        return insert ? ok("offer_id", so.get("so_id")) : ok();
    }

    private String getOffers(Req r) {
        List<JSONObject> out = new ArrayList<>();
        for (Map<String, String> so : db.find("offers", "business_id", r.s("business_id"))) {
            int services = db.find("offer_services", "sod_offer_id", so.get("so_id"), "sod_state", "1").size();
            out.add(obj("offer_id", so.get("so_id"), "offer_name", so.get("so_name"),
                    "offer_startdate", so.get("so_startdate") + " 00:00:00", "offer_enddate", so.get("so_enddate") + " 00:00:00",
                    "booking_startdate", so.get("so_booking_startdate") + " 00:00:00",
                    "booking_enddate", so.get("so_booking_enddate") + " 00:00:00",
                    "offer_image_full_path", srv.imageUrl(so.get("so_image")), "no_of_services", String.valueOf(services),
                    "offer_state", so.get("so_state"), "so_approved", so.get("so_approved")));
        }
        return list(out);
    }

    private String servicesForOffer(Req r) {
        List<JSONObject> out = new ArrayList<>();
        for (Map<String, String> bs : db.find("business_services", "business_id", r.s("business_id"))) {
            Map<String, String> svc = db.byId("services", bs.get("bs_service_id"));
            String cat = svc == null ? null : svc.get("service_category_id");
            Map<String, String> sod = db.one("offer_services", "sod_offer_id", r.s("offer_master_id"), "sod_service_id", bs.get("bs_service_id"));
            out.add(obj("service_id", bs.get("bs_service_id"), "service_name", svc == null ? null : svc.get("service_name"),
                    "duration_id", bs.get("bs_duration_id"), "service_duration_name", name("durations", bs.get("bs_duration_id"), "d_name"),
                    "service_category_id", cat, "service_category_name", name("service_categories", cat, "sc_name"),
                    "service_notes", bs.get("bs_notes"), "service_price", bs.get("bs_price"),
                    "special_offer_details_id", sod == null ? "0" : sod.get("sod_id"),
                    "special_offer_details_state", sod == null ? "0" : sod.get("sod_state"),
                    "special_offer_details_new_price", sod == null ? "0" : sod.get("sod_new_price")));
        }
        return list(out);
    }
}
