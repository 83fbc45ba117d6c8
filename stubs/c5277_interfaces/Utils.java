// Stand-in for the gateway's API (c5277_interfaces): only what the driver calls.
package c5277_interfaces;

import java.util.HexFormat;

public class Utils {
	public static String Int2Hex(int _value) {
		return String.format("0x%08X", _value);
	}

	public static boolean isWindows() {
		return System.getProperty("os.name").toLowerCase().startsWith("windows");
	}

	public static byte[] parseHexBinary(String _text) {
		return HexFormat.of().parseHex(_text);
	}
}
