/*
 * Ties a place's id and name to the list of corner points that outline it. The list is stored as
 * passed, so changes made through getPoints show up in the square.
 */
package com.talronia.textenApp;

import java.util.ArrayList;

// A square of a place, given by its four corner points
public class Square {

	private int idSquare;
	private ArrayList<Points> points;
	private String idPlace;
	private String namePlace;

	public Square(int idSquare, ArrayList<Points> points, String idPlace, String namePlace) {
		this.idSquare = idSquare;
		this.points = points;
		this.idPlace = idPlace;
		this.namePlace = namePlace;
	}

	public ArrayList<Points> getPoints() {
		return points;
	}

	public String getIdPlace() {
		return idPlace;
	}

	public String getNamePlace() {
		return namePlace;
	}
}
