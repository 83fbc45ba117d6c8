// Stand-in for the gateway's API (c5277_interfaces): only what the driver calls.
package c5277_interfaces.enums;

public enum EProcResult {
	OK, REJECTED, FAULT
}
