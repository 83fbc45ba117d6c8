// Stand-in for the gateway program that loads the driver: it hands it the parameters given, then polls or sends exec.
package gateway;

import c5277_interfaces.Utils;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.EParamType;
import root.x0010x0001_other_computer;

import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

//	java -cp target/classes gateway.Gateway [exec] [COUNT] NAME=VALUE ...   (NAME: an EParamType, or N.NAME for custom measure N)
public class Gateway {
	public static void main(String[] _args) throws InterruptedException {
		boolean exec = false;
		int count = 1;
		HashMap<Integer, String> params = new HashMap<>();
		for (String arg : _args)
		{
			if (arg.equals("exec"))
				exec = true;
			else if (arg.matches("\\d+"))
				count = Integer.parseInt(arg);
			else
			{
				String name = arg.substring(0, arg.indexOf('='));
				int dot = name.indexOf('.');
				int slot = dot < 0 ? 0 : Integer.parseInt(name.substring(0, dot));
				params.put((slot << 24) + EParamType.valueOf(name.substring(dot + 1)).getId(), arg.substring(name.length() + 1));
			}
		}
		x0010x0001_other_computer driver = new x0010x0001_other_computer((_type, _text) -> System.err.println(_type + " " + _text), null, 0);
		System.out.println("init: " + driver.init(null, null, params));
		if (exec)
		{
			System.out.println("exec: " + driver.exec(ECommandType.EXECUTE, 1, null));
			return;
		}
		for (int poll = 0; poll < count; poll++)
		{
			if (0 < poll)
				Thread.sleep(1000);
			HashMap<Integer, Object> measures = new HashMap<>();
			driver.inquire(measures, new HashMap<>());
			for (Map.Entry<Integer, Object> measure : measures.entrySet())
			{
				Object value = measure.getValue();
				System.out.println(Utils.Int2Hex(measure.getKey()) + " = " + (value instanceof byte[] ? HexFormat.of().formatHex((byte[]) value) : value));
			}
		}
	}
}
