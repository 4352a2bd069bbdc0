package com.fenrivo.travel;

import java.util.ArrayList;

public class Site {

	private String name;
	private String type;
	private ArrayList<String> photoFiles;
	/**
	 * The empty default is overwritten by the constructor, even when it is passed null.
	 */
	private String description = "";
	private ArrayList<String> photoCopyright;
	private int rating;

	public Site(String name, int rating, String type, String description, 
			ArrayList<String> photoFiles, ArrayList<String> photoCopyright) {
		this.name = name;
		this.rating = rating;
		this.type = type;
		this.description = description;
		this.photoFiles = photoFiles;
		this.photoCopyright = photoCopyright;
	}
	
	public ArrayList<String> getPhotoFiles() {
		return photoFiles;
	}
	
	public ArrayList<String> getPhotoCopyright() {
		return photoCopyright;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getType() {
		return type;
	}
}
