// Stand-in for the gateway's API (c5277_interfaces): only what the driver calls.
package c5277_interfaces.enums;

public enum EMeasureType {
	DATA_PORT(1), CUSTOM(2);

	private final int id;

	EMeasureType(int _id) {
		id = _id;
	}

	public int getId() {
		return id;
	}
}
