/*
 * Holds one service row of a special offer as plain strings: the service id and name, its duration
 * and category, notes and regular price, plus the offer-detail id, state and new price. The
 * constructor copies its eleven arguments into package-private fields in the same order, and
 * OfferServicesAdapter reads service_name and service_price to build its rows.
 */
package com.solvovel.ladycarepartner;

public class OfferServices {

	String service_id;
	String service_name;
	String duration_id;
	String service_duration_name;
	String service_category_id;
	String service_category_name;
	String service_notes;
	String service_price;
	String special_offer_details_id;
	String special_offer_details_state;
	String special_offer_details_new_price;


    /**
     * All parameters are Strings, so arguments passed in the wrong order still compile and land in
     * the wrong fields.
     */
    public OfferServices(String service_id,String service_name,String duration_id,
    		String service_duration_name,String service_category_id,String service_category_name,
    		String service_notes,String service_price,String special_offer_details_id,
    		String special_offer_details_state,
    		String special_offer_details_new_price
    		
    		)
	{
		super();
	    this.service_id=service_id;
	    this.service_name=service_name;
	    this.duration_id=duration_id;
	    this.service_duration_name=service_duration_name;
	    this.service_category_id=service_category_id;
	    this.service_category_name=service_category_name;
	    this.service_notes=service_notes;
	    this.service_price=service_price;
	    this.special_offer_details_id=special_offer_details_id;
	    this.special_offer_details_state=special_offer_details_state;
	    this.special_offer_details_new_price=special_offer_details_new_price;

	}
}
