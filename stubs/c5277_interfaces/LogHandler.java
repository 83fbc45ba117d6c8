// Stand-in for the gateway's API (c5277_interfaces): only what the driver calls.
package c5277_interfaces;

import c5277_interfaces.enums.ELogType;

//	takes the log lines of a device; the gateway supplies it
public interface LogHandler {
	void log(ELogType _type, String _text);
}
