// Stand-in for the app's SOAP web service (not the real server)
package com.ladycare.standin;

import static com.ladycare.standin.ServiceStandIn.list;
import static com.ladycare.standin.ServiceStandIn.number;
import static com.ladycare.standin.ServiceStandIn.obj;
import static com.ladycare.standin.ServiceStandIn.ok;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.ladycare.standin.ServiceStandIn.Err;
import com.ladycare.standin.ServiceStandIn.Handler;
import com.ladycare.standin.ServiceStandIn.Req;

/** Users, countries and areas, and the business's own settings: info, gallery, location, hours, payment. */
final class AccountMethods {
    private final ServiceStandIn srv;
    private final Store db;

    AccountMethods(ServiceStandIn srv) {
        this.srv = srv;
        this.db = srv.store;
    }

    void register(Map<String, Handler> m) {
        m.put("User_Login", this::login);
        m.put("User_Device_Insert", this::deviceInsert);
        m.put("User_Partner_SignUp", this::signUp);
        m.put("Countries_Get", r -> rowsOf("countries", "c_id", "c_name"));
        m.put("User_ForgetPassword", this::forgetPassword);
        m.put("User_ChangePassword", this::changePassword);
        m.put("User_UpdatePassword", this::updatePassword);
        m.put("User_GetPartner", this::getPartner);
        m.put("User_Update_Partner", this::updatePartner);
        m.put("Area_Get", this::areas);
        m.put("Business_InsertBasic", this::insertBasic);
        m.put("Business_InsertInformation", this::insertInformation);
        m.put("Business_UpdateInformation", this::updateInformation);
        m.put("Business_GetInfo", this::getInfo);
        m.put("Business_ReinsertGallery", r -> addGallery(r, true));
        m.put("Business_InsertGallery", r -> addGallery(r, false));
        m.put("Business_GetGallery", this::getGallery);
        m.put("Business_DeleteGallery", this::deleteGallery);
        m.put("Business_SelectImageFromGallery", this::selectImage);
        m.put("Business_InsertLocation", this::insertLocation);
        m.put("Business_Insert_Update_WorkHours", this::saveWorkHours);
        m.put("Business_GetWorkHours", this::getWorkHours);
        m.put("Business_GetPaymentSettings", this::getPayment);
        m.put("Business_Insert_Update_payment_setting", this::savePayment);
    }

    // ---- shared look-ups (also used by the other method classes) ----

    static Map<String, String> user(Store db, String id) throws Err {
        Map<String, String> u = db.byId("users", id);
        if (u == null) throw new Err("User_not_found");
        return u;
    }

    static Map<String, String> business(Store db, String id) throws Err {
        Map<String, String> b = db.byId("businesses", id);
        if (b == null) throw new Err("Business_not_found");
        return b;
    }

    /** The business a user works for: a partner's own, a therapist's employer; null if none. */
    static String businessIdOf(Store db, Map<String, String> user) {
        if ("therapist".equals(user.get("u_type"))) return user.get("business_id");
        Map<String, String> b = db.one("businesses", "b_user_id", user.get("u_id"));
        return b == null ? null : b.get("b_id");
    }

    static boolean mobileTaken(Store db, String mobile, String exceptUserId) {
        for (Map<String, String> u : db.find("users", "u_mobilenumber", mobile))
            if (!u.get("u_id").equals(exceptUserId)) return true;
        return false;
    }

    private boolean emailTaken(String email, String exceptUserId) {
        for (Map<String, String> u : db.rows("users"))
            if (email.equalsIgnoreCase(u.get("u_email")) && !u.get("u_id").equals(exceptUserId)) return true;
        return false;
    }

    private String rowsOf(String table, String... columns) {
        List<JSONObject> out = new ArrayList<>();
        for (Map<String, String> row : db.find(table)) out.add(pick(row, columns));
        return list(out);
    }

    private static JSONObject pick(Map<String, String> row, String... columns) {
        Object[] kv = new Object[columns.length * 2];
        for (int i = 0; i < columns.length; i++) {
            kv[2 * i] = columns[i];
            kv[2 * i + 1] = row.get(columns[i]);
        }
        return obj(kv);
    }

    private static void copy(Req r, Map<String, String> row, String... keys) {
        for (String k : keys) if (r.has(k)) row.put(k, r.s(k).trim());
    }

    private static String flag(Req r, String key) {
        return "1".equals(r.s(key)) ? "1" : "0";
    }

    // ---- users ----

    private String login(Req r) {
        String mobile = r.s("u_mobilenumber") == null ? "" : r.s("u_mobilenumber").trim();
        String typesText = r.s("u_type") == null ? "partner,therapist" : r.s("u_type");
        List<String> types = Arrays.asList(typesText.trim().split("\\s*,\\s*"));
        Map<String, String> u = null;
        for (Map<String, String> row : db.find("users", "u_mobilenumber", mobile))
            if (types.contains(row.get("u_type"))) u = row;
        if (u == null) return new JSONArray().put(obj("u_id", "-1", "error_msg", "This_mobile_number_is_not_registered")).toString();
        if (!u.get("u_password").equals(r.s("u_password")))
            return new JSONArray().put(obj("u_id", "-1", "error_msg", "Wrong_password")).toString();
        return ok("u_id", u.get("u_id"), "u_type", u.get("u_type"), "u_firstname", u.get("u_firstname"),
                "u_lastname", u.get("u_lastname"), "u_country_id", u.get("u_country_id"),
                "u_mobilenumber", u.get("u_mobilenumber"), "u_email", u.get("u_email"),
                "u_reset_password", u.get("u_reset_password"), "business_id", businessIdOf(db, u));
    }

    private String deviceInsert(Req r) throws Err {
        Map<String, String> u = user(db, r.s("user_id"));
        Map<String, String> d = db.one("devices", "user_id", u.get("u_id"), "ud_device_type", String.valueOf(r.s("ud_device_type")));
        if (d == null) {
            Map<String, String> v = new HashMap<>();
            v.put("user_id", u.get("u_id"));
            d = db.insert("devices", v);
        }
        if (!r.has("ud_token_id")) d.remove("ud_token_id");
        copy(r, d, "ud_token_id", "ud_os_type", "ud_os_version", "ud_device_type", "ud_app_version", "ud_loginstate", "ud_installed_date");
        return ok();
    }

    private String signUp(Req r) throws Err {
        String first = r.need("u_firstname", "Please_enter_your_name");
        String mobile = r.need("u_mobilenumber", "Please_enter_your_mobile_number");
        String password = r.need("u_password", "Please_enter_a_password");
        String email = r.need("u_email", "Please_enter_your_email");
        String country = r.s("u_country_id");
        if (db.byId("countries", country) == null) throw new Err("Please_choose_your_country");
        if (mobileTaken(db, mobile, null)) throw new Err("This_mobile_number_is_already_registered");
        if (emailTaken(email, null)) throw new Err("This_Email_is_already_registered");
        Map<String, String> v = new HashMap<>();
        v.put("u_type", "partner");
        v.put("u_firstname", first);
        v.put("u_lastname", r.s("u_lastname") == null ? "" : r.s("u_lastname").trim());
        v.put("u_country_id", country);
        v.put("u_mobilenumber", mobile);
        v.put("u_email", email);
        v.put("u_password", password);
        v.put("u_reset_password", "0");
        return ok("user_id", db.insert("users", v).get("u_id"));
    }

    private String forgetPassword(Req r) throws Err {
        String mobile = r.need("u_mobilenumber", "Please_enter_your_mobile_number");
        String email = r.need("u_email", "Please_enter_your_email");
        List<String> types = Arrays.asList((r.has("u_type") ? r.s("u_type") : "partner").split("\\s*,\\s*"));
        for (Map<String, String> u : db.find("users", "u_mobilenumber", mobile)) {
            if (!types.contains(u.get("u_type")) || !email.equalsIgnoreCase(u.get("u_email"))) continue;
            String chars = "abcdefghjkmnpqrstuvwxyz23456789";
            StringBuilder temp = new StringBuilder();
            SecureRandom random = new SecureRandom();
            for (int i = 0; i < 8; i++) temp.append(chars.charAt(random.nextInt(chars.length())));
            u.put("u_password", temp.toString());
            u.put("u_reset_password", "1");
            System.out.println("[service stand-in] User_ForgetPassword: temporary password for " + mobile + " (" + email + "): " + temp);
            return ok();
        }
        throw new Err("Mobile_number_and_email_do_not_match");
    }

    private String changePassword(Req r) throws Err {
        Map<String, String> u = user(db, r.s("u_id"));
        u.put("u_password", r.need("u_password", "Please_enter_the_new_password"));
        u.put("u_reset_password", "0");
        return ok();
    }

    private String updatePassword(Req r) throws Err {
        Map<String, String> u = user(db, r.s("u_id"));
        if (!u.get("u_password").equals(r.s("u_old_password"))) throw new Err("Old_password_is_wrong");
        u.put("u_password", r.need("new_password", "Please_enter_the_new_password"));
        u.put("u_reset_password", "0");
        return ok();
    }

    private String getPartner(Req r) {
        Map<String, String> u = db.byId("users", r.s("user_id"));
        List<JSONObject> out = new ArrayList<>();
        if (u != null) out.add(pick(u, "u_id", "u_country_id", "u_firstname", "u_lastname", "u_mobilenumber", "u_email"));
        return list(out);
    }

    private String updatePartner(Req r) throws Err {
        Map<String, String> u = user(db, r.s("u_id"));
        String first = r.need("u_firstname", "Please_enter_your_name");
        String mobile = r.need("u_mobilenumber", "Please_enter_your_mobile_number");
        String email = r.need("u_email", "Please_enter_your_email");
        if (db.byId("countries", r.s("u_country_id")) == null) throw new Err("Please_choose_your_country");
        if (mobileTaken(db, mobile, u.get("u_id"))) throw new Err("This_mobile_number_is_already_registered");
        if (emailTaken(email, u.get("u_id"))) throw new Err("This_email_is_already_registered");
        u.put("u_firstname", first);
        u.put("u_lastname", r.s("u_lastname") == null ? "" : r.s("u_lastname").trim());
        u.put("u_country_id", r.s("u_country_id"));
        u.put("u_mobilenumber", mobile);
        u.put("u_email", email);
        return ok();
    }

    private String areas(Req r) {
        List<JSONObject> out = new ArrayList<>();
        for (Map<String, String> a : db.find("areas", "a_country_id", r.s("Country_id")))
            out.add(pick(a, "a_id", "a_name", "a_coordinations"));
        return list(out);
    }

    // ---- business profile ----

    private String insertBasic(Req r) throws Err {
        Map<String, String> u = user(db, r.s("b_user_id"));
        if (!"partner".equals(u.get("u_type"))) throw new Err("Only_partners_can_create_a_business");
        String name = r.need("b_name", "Please_enter_business_name");
        if (!"1".equals(r.s("b_salonservice")) && !"1".equals(r.s("b_homeservice")))
            throw new Err("Please_select_home_or_salon_service");
        if (businessIdOf(db, u) != null) throw new Err("You_already_have_a_business");
        Map<String, String> v = new HashMap<>();
        v.put("b_user_id", u.get("u_id"));
        v.put("b_name", name);
        v.put("b_salonservice", flag(r, "b_salonservice"));
        v.put("b_homeservice", flag(r, "b_homeservice"));
        v.put("b_visibletoclient", "1");
        return ok("business_id", db.insert("businesses", v).get("b_id"));
    }

    private String insertInformation(Req r) throws Err {
        Map<String, String> b = business(db, r.s("b_id"));
        String image = srv.saveImage(r.s("image_encoded"), r.s("image_ext"), "business" + b.get("b_id"));
        if (image != null) b.put("b_profileimage", image);
        copy(r, b, "b_website", "b_phonenumber", "b_about");
        return ok();
    }

    private String updateInformation(Req r) throws Err {
        Map<String, String> b = business(db, r.s("b_id"));
        String name = r.need("b_name", "Please_enter_business_name");
        if (!"1".equals(r.s("b_salonservice")) && !"1".equals(r.s("b_homeservice")))
            throw new Err("Please_select_home_or_salon_service");
        String image = srv.saveImage(r.s("image_encoded"), r.s("image_ext"), "business" + b.get("b_id"));
        if (image != null) b.put("b_profileimage", image);
        b.put("b_name", name);
        copy(r, b, "b_website", "b_phonenumber", "b_about");
        b.put("b_salonservice", flag(r, "b_salonservice"));
        b.put("b_homeservice", flag(r, "b_homeservice"));
        if (r.has("b_visibletoclient")) b.put("b_visibletoclient", flag(r, "b_visibletoclient"));
        return ok();
    }

    private String getInfo(Req r) {
        Map<String, String> b = db.byId("businesses", r.s("business_id"));
        List<JSONObject> out = new ArrayList<>();
        if (b != null) {
            JSONObject o = pick(b, "b_id", "b_name", "b_salonservice", "b_homeservice", "b_visibletoclient",
                    "b_website", "b_phonenumber", "b_about", "b_area_id", "b_block", "b_street", "b_building_floor",
                    "b_special_location_instruction", "b_gbs_location");
            out.add(put(o, "full_profileimage_path", srv.imageUrl(b.get("b_profileimage"))));
        }
        return list(out);
    }

    private static JSONObject put(JSONObject o, String key, Object value) {
        try {
            return o.put(key, value == null ? JSONObject.NULL : value);
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // ---- gallery ----

    private String addGallery(Req r, boolean replace) throws Err {
        Map<String, String> b = business(db, r.s("business_id"));
        JSONArray images = r.list("json_images");
        if (!replace && images.length() == 0) throw new Err("Please_select_images");
        List<Map<String, String>> old = db.find("gallery", "business_id", b.get("b_id"));
        if ((replace ? 0 : old.size()) + images.length() > 20) throw new Err("Maximum_20_photos");
        List<Map<String, String>> added = new ArrayList<>();
        for (int i = 0; i < images.length(); i++) {
            JSONObject img = images.optJSONObject(i);
            if (img == null) throw new Err("Invalid_image");
            Map<String, String> v = new HashMap<>();
            v.put("business_id", b.get("b_id"));
            v.put("bg_image", srv.saveImage(img.optString("image_encoded", ""), img.optString("image_ext", ""), "gallery" + b.get("b_id")));
            if (v.get("bg_image") == null) throw new Err("Invalid_image");
            v.put("bg_selected", "1".equals(img.optString("bg_selected")) ? "1" : "0");
            added.add(v);
        }
        if (replace) for (Map<String, String> g : old) db.delete("gallery", g);
        for (Map<String, String> v : added) db.insert("gallery", v);
        return ok();
    }

    private String getGallery(Req r) {
        List<JSONObject> out = new ArrayList<>();
        for (Map<String, String> g : db.find("gallery", "business_id", r.s("business_id")))
            out.add(obj("bg_id", g.get("bg_id"), "full_image_path", srv.imageUrl(g.get("bg_image")), "bg_selected", g.get("bg_selected")));
        return list(out);
    }

    private String deleteGallery(Req r) throws Err {
        Map<String, String> g = db.byId("gallery", r.s("business_gallery_id"));
        if (g == null) throw new Err("Image_not_found");
        db.delete("gallery", g);
        return ok();
    }

    private String selectImage(Req r) throws Err {
        Map<String, String> g = db.byId("gallery", r.s("business_gallery_id"));
        if (g == null) throw new Err("Image_not_found");
        for (Map<String, String> other : db.find("gallery", "business_id", g.get("business_id"))) other.put("bg_selected", "0");
        g.put("bg_selected", "1");
        return ok();
    }

    // ---- location, hours, payment ----

    private String insertLocation(Req r) throws Err {
        Map<String, String> b = business(db, r.s("business_id"));
        if (r.has("b_area_id") && db.byId("areas", r.s("b_area_id")) == null) throw new Err("Please_select_area");
        if (r.has("b_gbs_location")) {
            String[] ll = r.s("b_gbs_location").split(",");
            try {
                if (ll.length != 2) throw new NumberFormatException();
                Double.parseDouble(ll[0].trim());
                Double.parseDouble(ll[1].trim());
            } catch (NumberFormatException e) {
                throw new Err("Invalid_location");
            }
        }
        copy(r, b, "b_area_id", "b_block", "b_street", "b_building_floor", "b_special_location_instruction", "b_gbs_location");
        return ok();
    }

    private static String time(String t) throws Err {
        if (t == null || !t.trim().matches("\\d{1,2}:\\d{2}(:\\d{2})?")) throw new Err("Invalid_time");
        String[] p = t.trim().split(":");
        int h = Integer.parseInt(p[0]), m = Integer.parseInt(p[1]);
        if (h > 23 || m > 59) throw new Err("Invalid_time");
        return String.format("%02d:%02d", h, m);
    }

    private String saveWorkHours(Req r) throws Err {
        Map<String, String> b = business(db, r.s("business_id"));
        JSONArray days = r.list("json_days");
        List<Map<String, String>> parsed = new ArrayList<>();
        boolean working = false;
        for (int i = 0; i < days.length(); i++) {
            JSONObject d = days.optJSONObject(i);
            String day = d == null ? "" : d.optString("day_id");
            if (!day.matches("[1-7]")) throw new Err("Invalid_day");
            Map<String, String> v = new HashMap<>();
            v.put("bwh_day_id", day);
            v.put("bwh_starttime", time(d.optString("start_date")));
            v.put("bwh_endtime", time(d.optString("end_date")));
            v.put("bwh_off", "1".equals(d.optString("day_off")) ? "1" : "0");
            working |= v.get("bwh_off").equals("0");
            parsed.add(v);
        }
        if (!working) throw new Err("Cant_be_off_all_days");
        for (Map<String, String> v : parsed) {
            Map<String, String> row = db.one("work_hours", "business_id", b.get("b_id"), "bwh_day_id", v.get("bwh_day_id"));
            if (row == null) {
                v.put("business_id", b.get("b_id"));
                db.insert("work_hours", v);
            } else {
                row.putAll(v);
            }
        }
        return ok();
    }

    private String getWorkHours(Req r) {
        List<Map<String, String>> rows = db.find("work_hours", "business_id", r.s("business_id"));
        rows.sort(Comparator.comparing(w -> w.get("bwh_day_id")));
        List<JSONObject> out = new ArrayList<>();
        for (Map<String, String> w : rows) out.add(pick(w, "bwh_id", "bwh_day_id", "bwh_starttime", "bwh_endtime", "bwh_off"));
        return list(out);
    }

    private static final String[] PAYMENT = {"ps_deposit_percentage", "ps_min_deposit", "ps_travel_fee", "ps_min_orders"};

    private String getPayment(Req r) {
        Map<String, String> b = db.byId("businesses", r.s("business_id"));
        List<JSONObject> out = new ArrayList<>();
        if (b != null) {
            Map<String, String> ps = db.one("payment_settings", "business_id", b.get("b_id"));
            JSONObject o = obj("business_id", b.get("b_id"), "b_homeservice", b.get("b_homeservice"));
            for (String k : PAYMENT) put(o, k, ps == null ? "" : ps.get(k));
            out.add(o);
        }
        return list(out);
    }

    private String savePayment(Req r) throws Err {
        Map<String, String> b = business(db, r.s("business_id"));
        Map<String, String> v = new HashMap<>();
        for (String k : PAYMENT) v.put(k, ServiceStandIn.num(number(r.s(k), "Please_enter_valid_numbers")));
        if (Double.parseDouble(v.get("ps_deposit_percentage")) > 100) throw new Err("Deposit_percentage_cant_be_more_than_100");
        Map<String, String> ps = db.one("payment_settings", "business_id", b.get("b_id"));
        if (ps == null) {
            v.put("business_id", b.get("b_id"));
            db.insert("payment_settings", v);
        } else {
            ps.putAll(v);
        }
        return ok();
    }
}
