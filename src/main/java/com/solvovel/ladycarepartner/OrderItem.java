/*
 * Holds one service row of a booking as parsed by OrderDetails.fetchData; therapists keeps the raw
 * JSON array text that OrderTherapistAdapter.fillSpinner parses for that row.
 */
package com.solvovel.ladycarepartner;

public class OrderItem {
    String booking_details_id;
    String service_id;
    String service_name;
    String business_service_id;
    String therapists;

    public OrderItem(String booking_details_id, String service_id, String service_name, String business_service_id, String therapists) {
        this.booking_details_id = booking_details_id;
        this.service_id = service_id;
        this.service_name = service_name;
        this.business_service_id = business_service_id;
        this.therapists = therapists;
    }
}
