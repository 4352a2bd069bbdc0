/*
 * Holds a country's name, its size and its latitude and longitude, all set once by the constructor
 * and afterwards only read through getters.
 */
package com.fenrivo.travel;

public class Country {
	private String name;
	private long size;
	private float lat;
	private float lon;

	public Country(String name, long size, float lat, float lon) {
		this.name = name;
		this.size = size;
		this.lat = lat;
		this.lon = lon;
	}

	public String getName() {
		return name;
	}

	public long getSize() {
		return size;
	}

	public float getLat() {
		return lat;
	}

	public float getLon() {
		return lon;
	}
}
