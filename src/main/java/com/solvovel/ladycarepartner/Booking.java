/*
 * Holds one booking's details as plain strings; the constructor sets every field except theraName.
 */
package com.solvovel.ladycarepartner;

public class Booking {
    String id, clientName, list, date, time, homesalon, location, state, theraName;
    public Booking(String id , String clientName, String list, String date, String time, String homesalon, String location , String state) {
        this.id = id;
        this.clientName = clientName;
        this.list = list;
        this.date = date;
        this.time = time;
        this.homesalon = homesalon;
        this.location = location;
        this.state = state;
    }
}
