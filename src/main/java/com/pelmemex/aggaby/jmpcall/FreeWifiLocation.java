/*
 * A plain holder for one place: title, address, coordinates, content id, distance text, two image
 * references, a grade and a type. The seven-argument constructor hands off to the full one with
 * both images set to the "No Image" marker. Neither constructor sets type, so it stays 0 (the
 * Wi-Fi kind) until setType is called.
 */
package com.pelmemex.aggaby.jmpcall;

/**
 * One place on the search list or the map: a tour item (type 1) or a free Wi-Fi access point
 * (type 0). Entries built without images carry the "No Image" marker the screens check.
 */
public class FreeWifiLocation {

    String title, address, contentID, distance, image1, image2;
    double latitude, longitude;
    int grade, type;

    public FreeWifiLocation(String title, String address, double latitude, double longitude, String contentID,
                            String distance, String image1, String image2, int grade) {
        this.title = title;
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
        this.contentID = contentID;
        this.distance = distance;
        this.image1 = image1;
        this.image2 = image2;
        this.grade = grade;
    }

    public FreeWifiLocation(String title, String address, double latitude, double longitude, String contentID,
                            String distance, int grade) {
        // Both image fields get the same marker, so a screen checking either one sees the entry as
        // having no image.
        this(title, address, latitude, longitude, contentID, distance, "No Image", "No Image", grade);
    }

    public String getTitle() { return title; }

    public String getAddress() { return address; }

    public double getLatitude() { return latitude; }

    public double getLongitude() { return longitude; }

    public String getContentID() { return contentID; }

    public String getImage2() { return image2; }

    public int getType() { return type; }

    /**
     * The only mutator; tour items have to be marked with setType(1) after construction.
     */
    public void setType(int type) { this.type = type; }
}
