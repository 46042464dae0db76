package com.calretro.busquery.train;

public class Facility {
	public String name;
	public String url;
	
	/**
	 * Both fields are stored as given; neither is checked for null.
	 */
	public Facility(String name, String url) {
		this.name = name;
		this.url = url;
	}
}
