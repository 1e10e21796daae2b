/*
 * Holds one corner of a place's square as an id with a latitude and a longitude. Only the two
 * coordinates can be read back.
 */
package com.talronia.textenApp;

// A corner point of a place's square
public class Points {

	private int idPoint;
	private double latitude;
	private double longitude;

	public Points(int idPoint, double latitude, double longitude) {
		this.idPoint = idPoint;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
