package com.calretro.busquery.util;

// start-up of the command-line tools
public class RuntimeSetup {
	public static void initialize() {
		ApiConfig.initialize();
	}
}
