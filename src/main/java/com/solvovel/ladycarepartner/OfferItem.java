// One service row of a special offer.
package com.solvovel.ladycarepartner;

/**
 * A service in a special offer: its id, name, current price and the new offer price.
 */
public class OfferItem {
    String id;
    String serviceName;
    String oldPrice;
    String newPrice;

    public OfferItem(String id, String serviceName, String oldPrice, String newPrice) {
        this.id = id;
        this.serviceName = serviceName;
        this.oldPrice = oldPrice;
        this.newPrice = newPrice;
    }
}
