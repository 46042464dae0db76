package com.calretro.busquery.train;

public class FlightInfo {
	/**
	 * Every field starts empty rather than null, so unset values can be appended or compared
	 * without null checks.
	 */
	public String airLineId = "";
	public String flightNo = "";
	public String departureAirport = "";
	public String arrivalAirport = "";
	public String departureTime = "";
	public String arrivalTime = "";
	public String actualDeparture = "";
	public String actualArrival = "";
	public String departureMark = "";
	public String arrivalMark = "";
	public String departureTerminal = "";
	public String arrivalTerminal = "";
	public String departureGate = "";
	public String arrivalGate = "";
	public String belt = "";
}
