package com.calretro.busquery.prepareData;


/**
 * Has no fields or methods, so instances carry no state or behaviour.
 */
public class EmptyHolderOne {
                            }
