package com.calretro.busquerysystematl;

/**
 * Declares no fields or methods, so an instance carries no state.
 */
public class ConfigGroupChildItem {
}
