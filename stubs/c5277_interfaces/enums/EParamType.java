// Stand-in for the gateway's API (c5277_interfaces): only what the driver calls.
package c5277_interfaces.enums;

//	a custom measure's slot N is put in the top byte of the key: (N << 24) + id
public enum EParamType {
	MAC_ADDRESS(1), IP_ADDR(2), HOST(3), LOGIN(4), PASSWORD(5), SSH_PORT(6), CUSTOM_TYPE(7), CUSTOM_PARAM(8), CUSTOM_VAR_TYPE(9);

	private final int id;

	EParamType(int _id) {
		id = _id;
	}

	public int getId() {
		return id;
	}

	public static EParamType fromId(int _id) {
		for (EParamType type : values())
			if (type.id == _id)
				return type;
		return null;
	}
}
