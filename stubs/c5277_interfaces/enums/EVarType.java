// Stand-in for the gateway's API (c5277_interfaces): only what the driver calls.
package c5277_interfaces.enums;

public enum EVarType {
	UNSUPPORTED(0), BOOLEAN(1), INTEGER(2), LONG(3), FLOAT(4), DOUBLE(5), STRING(6), HEXBYTES(7), PERCENTAGE(8), TIMESTAMP(9);

	private final int id;

	EVarType(int _id) {
		id = _id;
	}

	//	UNSUPPORTED for a number it doesn't know
	public static EVarType fromInt(int _id) {
		for (EVarType type : values())
			if (type.id == _id)
				return type;
		return UNSUPPORTED;
	}
}
