// Stand-in for the app's SOAP web service (not the real server)
package com.ladycare.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * In-memory tables of rows (column name to text value). Each table has an id column whose values
 * are assigned incrementally from 1 (a row inserted with its id already set keeps it).
 * Tables and their id columns:
 * <ul>
 * <li>users (u_id): u_type "partner"|"therapist", u_firstname, u_lastname, u_country_id,
 *     u_mobilenumber, u_email, u_password, u_reset_password "0"|"1", business_id (therapists)</li>
 * <li>devices (ud_id): user_id and the ud_* fields of User_Device_Insert</li>
 * <li>businesses (b_id): b_user_id, b_name, b_salonservice, b_homeservice, b_visibletoclient,
 *     b_website, b_phonenumber, b_about, b_profileimage (file name), b_area_id, b_block, b_street,
 *     b_building_floor, b_special_location_instruction, b_gbs_location</li>
 * <li>work_hours (bwh_id): business_id, bwh_day_id, bwh_starttime, bwh_endtime, bwh_off</li>
 * <li>gallery (bg_id): business_id, bg_image (file name), bg_selected</li>
 * <li>payment_settings (ps_id): business_id, ps_deposit_percentage, ps_min_deposit, ps_travel_fee,
 *     ps_min_orders</li>
 * <li>business_services (bs_id): business_id, bs_service_id, bs_price, bs_duration_id, bs_notes,
 *     bs_state, bs_approved ("2" waiting), bs_reject_reason</li>
 * <li>therapists (bt_id): business_id, user_id, bt_state</li>
 * <li>therapist_services (bts_id): bts_business_therapist_id, bts_business_service_id, bts_state</li>
 * <li>offers (so_id): business_id, so_name, so_image, so_startdate, so_enddate,
 *     so_booking_startdate, so_booking_enddate, so_state, so_approved</li>
 * <li>offer_services (sod_id): sod_offer_id, sod_service_id (catalogue id), sod_new_price,
 *     sod_state</li>
 * <li>clients (client_id): client_name, client_mobilenumber, client_address</li>
 * <li>bookings (bm_id): business_id, client_id, booking_date, booking_time, booking_type,
 *     client_address, bm_state</li>
 * <li>booking_details (bd_id): bm_id, business_service_id, bd_price, bd_state,
 *     bd_therapist_user_id (absent when no therapist is assigned)</li>
 * <li>reviews (r_id): bm_id, r_rate, r_review</li>
 * <li>reference data: countries (c_id), areas (a_id; a_country_id, a_name, a_coordinations),
 *     service_categories (sc_id), services (service_id; service_category_id, service_name,
 *     service_description), durations (d_id)</li>
 * </ul>
 */
public class Store {
    private static final String[] ID_COLUMNS = {
            "users", "u_id", "devices", "ud_id", "businesses", "b_id", "work_hours", "bwh_id",
            "gallery", "bg_id", "payment_settings", "ps_id", "business_services", "bs_id",
            "therapists", "bt_id", "therapist_services", "bts_id", "offers", "so_id",
            "offer_services", "sod_id", "clients", "client_id", "bookings", "bm_id",
            "booking_details", "bd_id", "reviews", "r_id", "countries", "c_id", "areas", "a_id",
            "service_categories", "sc_id", "services", "service_id", "durations", "d_id"};

    private final Map<String, List<Map<String, String>>> tables = new HashMap<>();
    private final Map<String, Integer> lastIds = new HashMap<>();

    static String idColumn(String table) {
        for (int i = 0; i < ID_COLUMNS.length; i += 2)
            if (ID_COLUMNS[i].equals(table)) return ID_COLUMNS[i + 1];
        throw new IllegalArgumentException("no table " + table);
    }

    private List<Map<String, String>> table(String name) {
        idColumn(name);
        List<Map<String, String>> t = tables.get(name);
        if (t == null) tables.put(name, t = new ArrayList<>());
        return t;
    }

    /** Copies of the rows of a table, in insertion order (for tests). */
    public synchronized List<Map<String, String>> rows(String table) {
        List<Map<String, String>> copy = new ArrayList<>();
        for (Map<String, String> row : table(table)) copy.add(new LinkedHashMap<>(row));
        return copy;
    }

    /** Adds a row, giving it the next id unless it has one; returns the stored (live) row. */
    synchronized Map<String, String> insert(String table, Map<String, String> values) {
        String idCol = idColumn(table);
        Map<String, String> row = new LinkedHashMap<>();
        int last = lastIds.containsKey(table) ? lastIds.get(table) : 0;
        String id = values.get(idCol);
        if (id == null) id = String.valueOf(last + 1);
        try {
            last = Math.max(last, Integer.parseInt(id));
        } catch (NumberFormatException ignored) {
        }
        lastIds.put(table, last);
        row.put(idCol, id);
        for (Map.Entry<String, String> e : values.entrySet())
            if (e.getValue() != null && !e.getKey().equals(idCol)) row.put(e.getKey(), e.getValue());
        table(table).add(row);
        return row;
    }

    /** Live rows whose columns equal the given values (pairs column, value); none if a value is null. */
    synchronized List<Map<String, String>> find(String table, String... columnValues) {
        List<Map<String, String>> out = new ArrayList<>();
        for (int i = 1; i < columnValues.length; i += 2) if (columnValues[i] == null) return out;
        rows:
        for (Map<String, String> row : table(table)) {
            for (int i = 0; i < columnValues.length; i += 2)
                if (!columnValues[i + 1].equals(row.get(columnValues[i]))) continue rows;
            out.add(row);
        }
        return out;
    }

    synchronized Map<String, String> one(String table, String... columnValues) {
        List<Map<String, String>> found = find(table, columnValues);
        return found.isEmpty() ? null : found.get(0);
    }

    synchronized Map<String, String> byId(String table, String id) {
        return one(table, idColumn(table), id);
    }

    synchronized void delete(String table, Map<String, String> row) {
        table(table).remove(row);
    }

    /** Fills the reference tables from reference.json: {"countries":[...],"areas":[...],...}. */
    synchronized void loadReference(JSONObject data) {
        for (String t : new String[]{"countries", "areas", "service_categories", "services", "durations"}) {
            JSONArray list = data.optJSONArray(t);
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject o = list.optJSONObject(i);
                Map<String, String> row = new LinkedHashMap<>();
                for (Iterator<String> k = o.keys(); k.hasNext(); ) {
                    String key = k.next();
                    if (!o.isNull(key)) row.put(key, o.opt(key).toString());
                }
                insert(t, row);
            }
        }
    }
}
