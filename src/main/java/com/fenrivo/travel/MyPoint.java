/*
 * Holds a named point with a free-text description and a mapsforge LatLong position, all fixed by
 * the constructor and only read through getters.
 */
package com.fenrivo.travel;

import org.mapsforge.core.model.LatLong;

public class MyPoint {
	private String name;
	private String description;
	private LatLong position;

	public MyPoint(String name, String description, LatLong position) {
		this.name = name;
		this.description = description;
		this.position = position;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public LatLong getPosition() {
		return position;
	}
}
