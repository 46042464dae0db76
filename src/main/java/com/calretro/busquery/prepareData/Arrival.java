package com.calretro.busquery.prepareData;

/**
 * Holds only two integer keys and has no behaviour of its own.
 */
class Arrival {
    int primaryKey;
    int secondaryKey;
}
