// Stand-in for the gateway's API (c5277_interfaces): only what the driver calls.
package c5277_interfaces.enums;

public enum EMeasureCustomType {
	SCRIPT(1), CMD_SHELL(2), IPTABLES_PACKETS(3), IPTABLES_BYTES(4);

	private final int id;

	EMeasureCustomType(int _id) {
		id = _id;
	}

	public static EMeasureCustomType fromInt(int _id) {
		for (EMeasureCustomType type : values())
			if (type.id == _id)
				return type;
		return null;
	}
}
