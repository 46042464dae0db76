package com.calretro.busquery.prepareData;

/**
 * Has no fields or methods, so it holds no state or behaviour.
 */
public class PlaceholderTwo {

}
