// Stand-in for the gateway's API (c5277_interfaces): only what the driver calls.
package c5277_interfaces;

public class Percentage {
	private final double value;

	private Percentage(double _value) {
		value = _value;
	}

	//	a number with an optional trailing '%'
	public static Percentage parsePercentage(String _text) {
		String text = _text.trim();
		return new Percentage(Double.parseDouble(text.endsWith("%") ? text.substring(0, text.length() - 1) : text));
	}

	@Override
	public String toString() {
		return value + "%";
	}
}
