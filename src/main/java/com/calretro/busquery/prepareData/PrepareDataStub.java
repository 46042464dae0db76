package com.calretro.busquery.prepareData;

/**
 * Declares no fields or methods, so it holds no state and has no behaviour.
 */
public class PrepareDataStub {

}
