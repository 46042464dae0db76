package com.calretro.busquery.prepareData;

/**
 * Fields are public and mutable; without equals or hashCode, pairs compare by identity.
 */
public class NameCountPair
{
	public String text;
	public int count;
	
	public NameCountPair(String s, int ct)
	{
		this.text = s;
		this.count = ct;
	}
	
}
