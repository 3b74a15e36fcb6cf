// One image of the business gallery.
package com.solvovel.ladycarepartner;

/**
 * A gallery image: its position in the list, its bg_id, its URL and whether it is the selected
 * image ("1") or not.
 */
public class GalleryList {
    int position;
    String id;
    String imageURL;
    String checked;

    public GalleryList(int position, String id, String imageURL, String checked) {
        this.position = position;
        this.id = id;
        this.imageURL = imageURL;
        this.checked = checked;
    }
}
