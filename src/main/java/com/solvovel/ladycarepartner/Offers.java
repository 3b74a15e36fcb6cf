/*
 * Holds one offer as strings: id, name, image, booking window, active window and state. The
 * constructor fills all of these except approved, which stays null until assigned directly.
 */
package com.solvovel.ladycarepartner;

public class Offers {

	String id;
	String name;
	String image;
	String book_start;
	String book_end;
	String start;
	String end;
	String state;
	String approved;

    public Offers(String id,String name,String image,
    		String book_start,String book_end,String start,String end,
    		String state)
	{
		super();
	    this.id=id;
	    this.name=name;
	    this.image=image;
	    this.book_start=book_start;
	    this.book_end=book_end;
	    this.start=start;
	    this.end=end;
	    this.state=state;
	}
}
