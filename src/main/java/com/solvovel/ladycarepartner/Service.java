/*
 * Holds the data for one service of a business in public fields that callers read and set
 * directly. The full constructor fills the descriptive fields. The second pairs id, sID and name
 * with the check and oldCheck flags, and the third sets only sID and name. Any field a constructor
 * does not set stays null or false.
 */
package com.solvovel.ladycarepartner;

public class Service {

    public String id , name , price , dur_id , dur_name , cat_id , cat_name ;
    public  String description , notes , state;
    public boolean check , oldCheck;
    public String sID;

    public Service(String id, String sID, String name, String cat_name, String cat_id, String price, String dur_name, String dur_id, String description, String state, String notes) {
        this.id = id;
        this.sID = sID;
        this.name = name;
        this.cat_name = cat_name;
        this.cat_id = cat_id;
        this.price = price;
        this.dur_name = dur_name;
        this.dur_id = dur_id;
        this.description = description;
        this.notes = notes;
        this.state = state;
    }

    public Service(String id, String sID, String name , boolean check , boolean oldCheck)
    {
        this.id = id;
        this.sID = sID;
        this.name = name;
        this.check = check;
        this.oldCheck = oldCheck;
    }

    public Service(String sID , String name)
    {
        this.sID = sID;
        this.name = name;
    }
}
