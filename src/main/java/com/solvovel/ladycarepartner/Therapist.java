/*
 * Holds a therapist's id, bt_id, name and phone as given; the constructor leaves bts_id null.
 */
package com.solvovel.ladycarepartner;

public class Therapist {
    String bts_id;
    String id;
    String bt_id;
    String name;
    String phone;

    public Therapist(String id,String bt_id, String name, String phone) {
        this.bt_id = bt_id;
        this.id = id;
        this.name = name;
        this.phone = phone;
    }

}
