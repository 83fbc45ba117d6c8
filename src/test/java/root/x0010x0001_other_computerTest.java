/*
 * Checks the driver by calling init, inquire and exec on it as the gateway would. Each test fills
 * the shared params map and calls init then inquire through initAndPoll. It then reads the
 * measures under keys that put the slot in the top byte. The firewall test polls twice, because
 * its counters only give values on a later poll.
 */
package root;

import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.EMeasureType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;
import org.junit.Test;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.*;

//	runs as root, in the network namespace of src/test/bin/java
public class x0010x0001_other_computerTest {
	//	custom measure types, as the README numbers them
	private static final String SCRIPT = "1", CMD_SHELL = "2", IPTABLES_PACKETS = "3", IPTABLES_BYTES = "4";

	/**
	 * Each line the driver logs is stored as its type then its text, so the tests can check what
	 * was written and what was not.
	 */
	private final List<String> log = new ArrayList<>();
	/**
	 * JUnit 4 builds a new test object for each test method, so this driver, log and params start
	 * fresh every time.
	 */
	private final x0010x0001_other_computer driver = new x0010x0001_other_computer((_type, _text) -> log.add(_type + " " + _text), null, 0);
	private final HashMap<Integer, String> params = new HashMap<>();

	//	custom measure _slot, keyed as the gateway keys it
	private void custom(int _slot, String _type, String _param, String _varType) {
		// The slot goes in the top byte, so slot 3 gives 0x03000000 plus the parameter's id.
		params.put((_slot << 24) + EParamType.CUSTOM_TYPE.getId(), _type);
		params.put((_slot << 24) + EParamType.CUSTOM_PARAM.getId(), _param);
		params.put((_slot << 24) + EParamType.CUSTOM_VAR_TYPE.getId(), _varType);
	}

	private static int key(int _slot) {
		// Slot 1 gives 0x01000000 plus CUSTOM's id, which matches the keys that custom() writes.
		return (_slot << 24) + EMeasureType.CUSTOM.getId();
	}

	private HashMap<Integer, Object> poll() {
		HashMap<Integer, Object> measures = new HashMap<>();
		// inquire must return OK, and the events map is thrown away.
		assertEquals(EProcResult.OK, driver.inquire(measures, new HashMap<>()));
		return measures;
	}

	private HashMap<Integer, Object> initAndPoll() {
		// init runs again on every call, so changes made to params between polls take effect.
		assertEquals(EProcResult.OK, driver.init(null, null, params));
		return poll();
	}

	@Test
	public void reachability() {
		// Setting bit 24 is the same as slot 1, because the id fits in the low bits.
		int key = EMeasureType.DATA_PORT.getId() | 0x1000000;
		// With no IP_ADDR there is no such measure at all; loopback gives true, and a name under
		// the reserved .invalid domain gives false.
		assertFalse(initAndPoll().containsKey(key));
		params.put(EParamType.IP_ADDR.getId(), "127.0.0.1");
		assertEquals(true, initAndPoll().get(key));
		params.put(EParamType.IP_ADDR.getId(), "no-such-host.invalid");
		assertEquals(false, initAndPoll().get(key));
	}

	@Test
	public void shellCommandMeasures() {
		// "42.9" as an integer gives 42, so the fraction is cut off; type 6 keeps only the trimmed
		// first line; an unknown type or null keeps the raw text as a String.
		Object[][] cases = {	//	var type, what the command prints, the measure
			{"1", "y", true}, {"1", "TRUE", true}, {"1", "1", true}, {"1", "no", false},
			{"2", "42.9", 42}, {"3", "12345678901.5", 12345678901L}, {"5", "2.5", 2.5}, {"4", "1.25", 1.25f},
			{"6", " first \\nsecond", "first"}, {"99", "7", "7"}, {null, "8", "8"}};
		// Case i goes in slot i + 1.
		for (int i = 0; i < cases.length; i++)
			custom(i + 1, CMD_SHELL, "printf '" + cases[i][1] + "'", (String) cases[i][0]);
		// Type 7 turns the hex text into bytes, and type 8 gives a percentage.
		custom(20, CMD_SHELL, "echo 0aff", "7");
		custom(21, CMD_SHELL, "echo 42.5%", "8");
		// An empty custom type, or text that the var type cannot parse, leaves no measure for that
		// slot.
		custom(22, "", "echo 1", "6");
		custom(23, CMD_SHELL, "echo abc", "2");
		// The expected 1 shows the value comes from the first line only.
		custom(24, CMD_SHELL, "seq 100000", "2");	//	more than a pipe holds
		HashMap<Integer, Object> measures = initAndPoll();
		for (int i = 0; i < cases.length; i++)
			assertEquals("var type " + cases[i][0], cases[i][2], measures.get(key(i + 1)));
		assertArrayEquals(new byte[] {0x0a, (byte) 0xff}, (byte[]) measures.get(key(20)));
		// This is compared by its text form.
		assertEquals("42.5%", measures.get(key(21)).toString());
		assertFalse(measures.containsKey(key(22)));
		assertFalse(measures.containsKey(key(23)));
		assertEquals(1, measures.get(key(24)));
	}

	@Test
	public void scriptMeasures() throws Exception {
		File script = new File("scripts/test-measure");
		script.getParentFile().mkdirs();
		// The script prints only the length of PASSWORD, which is 9 for "s3cret-pw", so the secret
		// never shows in its output.
		Files.writeString(script.toPath(), "#!/bin/sh\necho \"$2 $1 $HOST $LOGIN $SSH_PORT ${#PASSWORD}\"\n");
		script.setExecutable(true);
		try
		{
			params.put(EParamType.HOST.getId(), "host.example");
			params.put(EParamType.LOGIN.getId(), "admin");
			params.put(EParamType.PASSWORD.getId(), "s3cret-pw");
			params.put(EParamType.SSH_PORT.getId(), "2222");
			// The parameter is the script's name under scripts/, followed by the arguments a and
			// b.
			custom(1, SCRIPT, "test-measure a b", null);
			custom(2, SCRIPT, "no-such-script", null);
			HashMap<Integer, Object> measures = initAndPoll();
			assertEquals("b a host.example admin 2222 9", measures.get(key(1)));
			assertFalse(measures.containsKey(key(2)));
			// The logged environment must show the password masked and never show its value.
			assertTrue(log.stream().anyMatch(_line -> _line.contains("PASSWORD=***")));
			assertFalse(log.stream().anyMatch(_line -> _line.contains("s3cret-pw")));
			params.remove(EParamType.LOGIN.getId());
			// With LOGIN removed that variable is empty, which leaves two spaces.
			assertEquals("b a host.example  2222 9", initAndPoll().get(key(1)));
		}
		finally
		{
			script.delete();
			// The folder can only be deleted once the script is gone.
			script.getParentFile().delete();
		}
	}

	private static void iptables(String... _args) throws Exception {
		List<String> command = new ArrayList<>(List.of("sudo", "/usr/sbin/iptables"));
		command.addAll(List.of(_args));
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}

	@Test
	public void firewallCounters() throws Exception {
		iptables("-N", "TESTCOUNT");
		iptables("-A", "OUTPUT", "-p", "udp", "--dport", "9999", "-j", "TESTCOUNT");
		iptables("-A", "OUTPUT", "-p", "udp", "--dport", "9999", "-j", "ACCEPT");
		// With -n, iptables-restore adds chain TESTBIG without flushing the rules that are already
		// there.
		Process restore = new ProcessBuilder("sudo", "/usr/sbin/iptables-restore", "-n").start();	//	a listing larger than a pipe holds
		restore.getOutputStream().write(("*filter\n:TESTBIG - [0:0]\n" + "-A TESTBIG -j RETURN\n".repeat(2000) + "COMMIT\n").getBytes());
		restore.getOutputStream().close();
		assertEquals(0, restore.waitFor());
		custom(1, IPTABLES_PACKETS, "TESTCOUNT", null);
		custom(2, IPTABLES_BYTES, "TESTCOUNT", null);
		custom(3, IPTABLES_PACKETS, "NO_SUCH_TARGET", null);
		custom(4, IPTABLES_PACKETS, "ACCEPT", null);	//	also the policy of the built-in chains
		// Right after init the counter gives null, and values appear only on a later poll.
		assertNull(initAndPoll().get(key(1)));
		try (DatagramSocket socket = new DatagramSocket())
		{
			// Nothing listens on port 9999, but OUTPUT still counts the five datagrams.
			for (int i = 0; i < 5; i++)
				socket.send(new DatagramPacket(new byte[100], 100, InetAddress.getLoopbackAddress(), 9999));
		}
		Thread.sleep(500);	//	under a second between the polls
		HashMap<Integer, Object> measures = poll();
		float packets = (Float) measures.get(key(1)), bytes = (Float) measures.get(key(2));
		assertTrue(1 < packets && 1 < (Float) measures.get(key(4)));	//	packets a second
		// Each packet is 100 bytes of payload plus 8 of UDP and 20 of IPv4, which is 128 bytes, or
		// 1024 bits, or exactly 1.0.
		assertEquals((100 + 28) * 8 / 1024.0, bytes / packets, 2 / 128.0);	//	kilobits a packet
		assertFalse(measures.containsKey(key(3)));
	}

	@Test
	public void wakeOnLan() throws Exception {
		params.put(EParamType.MAC_ADDRESS.getId(), "01:23:45:67:89:AB");
		driver.init(null, null, params);
		// Binding port 9 needs root; the timeout makes the test fail instead of hang.
		try (DatagramSocket socket = new DatagramSocket(9))
		{
			socket.setSoTimeout(5000);
			assertEquals(EProcResult.OK, driver.exec(ECommandType.EXECUTE, 1, null));
			DatagramPacket packet = new DatagramPacket(new byte[200], 200);
			socket.receive(packet);
			// The magic packet is six 0xFF bytes followed by the MAC 16 times, 6 + 96 = 102 bytes,
			// which the loop fills to the end.
			ByteBuffer magic = ByteBuffer.allocate(102).put(new byte[] {-1, -1, -1, -1, -1, -1});
			while (magic.hasRemaining())
				magic.put(new byte[] {0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xAB});
			assertArrayEquals(magic.array(), Arrays.copyOf(packet.getData(), packet.getLength()));
		}
		// Channel 2 and a null command are both rejected.
		assertEquals(EProcResult.REJECTED, driver.exec(ECommandType.EXECUTE, 2, null));
		assertEquals(EProcResult.REJECTED, driver.exec(null, 1, null));
		params.put(EParamType.MAC_ADDRESS.getId(), "01:23:45");
		driver.init(null, null, params);
		// A three-byte MAC gives FAULT, and no MAC at all gives REJECTED.
		assertEquals(EProcResult.FAULT, driver.exec(ECommandType.EXECUTE, 1, null));
		params.remove(EParamType.MAC_ADDRESS.getId());
		driver.init(null, null, params);
		assertEquals(EProcResult.REJECTED, driver.exec(ECommandType.EXECUTE, 1, null));
	}
}
