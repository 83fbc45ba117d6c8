/*
 * Drives another computer through its parameters: init reads a MAC, an IP address, environment
 * entries for scripts and a list of custom measurements, and inquire and exec then use that state,
 * so init must run first. inquire pings the IP address and may run iptables once per call. It then
 * runs each custom measurement as a script, a shell command or an iptables counter lookup and
 * stores the typed result under a key that carries the subtype in its top byte. iptablesValuesMap
 * keeps the previous counter per subtype across inquire calls, so a rate appears only from the
 * second reading on. exec sends a Wake-on-LAN magic packet to every broadcast address of the host.
 */
package root;

import c5277_interfaces.DeviceInfo;
import c5277_interfaces.DeviceStorage;
import c5277_interfaces.LogHandler;
import c5277_interfaces.Percentage;
import c5277_interfaces.Utils;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EMeasureCustomType;
import c5277_interfaces.enums.EMeasureType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.enums.EVarType;
import c5277_interfaces.events.Event;
import c5277_interfaces.instances.DeviceInstance;
import c5277_interfaces.instances.Instance;
import c5277_interfaces.interfaces.Interface;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class x0010x0001_other_computer extends DeviceInstance {	
	//	CLASS VARIABLES

    private class CustomObject
    {
        /**
         * Subtype taken from the top byte of the parameter key; it keys iptablesValuesMap and
         * forms the measure key in inquire.
         */
        private int id;
        private EMeasureCustomType type;
        private String param;
        private EVarType varType;
        
        public CustomObject(int _id, EMeasureCustomType _type, String _param, EVarType _varType)
        {
            id = _id;
            type = _type;
            param = _param;
            varType = _varType;
        }

        public int getId() {
            return id;
        }

        public EMeasureCustomType getType() {
            return type;
        }

        public String getParam() {
            return param;
        }

        public EVarType getVarType() {
            return varType;
        }
    }
            
    /**
     * Counter reading stamped with its creation time, so that two readings give a rate per second.
     */
    private static class IptablesValue {
        public long timestamp = System.currentTimeMillis();
        public long value;
        
        public IptablesValue(long _value) {
            value = _value;
        }
    }
	
	private String mac = null;
    private String ipAddr;
    private LinkedList<CustomObject> cobjects = new LinkedList<>();
    /**
     * Entries in NAME=value form; they are passed as the whole environment of each child process,
     * so a script sees only these variables.
     */
    private LinkedList<String> scriptVars = new LinkedList<>();
    /**
     * Set by init when a custom object reads an iptables counter on a non-Windows host; it makes
     * inquire run one iptables listing per call.
     */
    private boolean iptablesRequired = false; 
    /**
     * Last counter reading per subtype id, kept between inquire calls.
     */
    private Map<Integer, IptablesValue> iptablesValuesMap = new HashMap<>();
    
    private static final int         WAKE_ON_LAN_PORT = 9; //  default port for wake on lan
    
	//	INSTANCE OBJECT METHODS
	
	//	constructor method
	public x0010x0001_other_computer(LogHandler _log, DeviceStorage _storage, long _timeDelta) {
		//	setup
		super(_log, _storage, _timeDelta);		
		//	set version string
		version = "0.0.2";		
	}	

	//	init method	
	public EProcResult init(Instance _parentGateway, Interface _iface, HashMap<Integer, String> _params) {	
		//	save params
		params = _params;
		//	get mac address
		mac = _params.get(EParamType.MAC_ADDRESS.getId());
		// Read by inquire for the reachability check; a null or blank value skips that check.
		ipAddr = _params.get(EParamType.IP_ADDR.getId());
        cobjects.clear();
        scriptVars.clear();
        // Each key holds the parameter type in its low 24 bits and a subtype index in its top
        // byte, so the key 0x03000000 plus the CUSTOM_TYPE id belongs to subtype 3.
        for (int id : _params.keySet())
		{	            
			//	get parameter type
			EParamType ept = EParamType.fromId(id & 0xffffff);
            String paramValue = _params.get(id);
			// The password value is masked in the log.
			log(ELogType.DBG, ept + " " + Utils.Int2Hex(id) + " = " + (EParamType.PASSWORD == ept ? "***" : paramValue));
			//	parse parameter
			switch(ept)
			{					
				// IP_ADDR and HOST both add a HOST entry, so with both present scriptVars holds
				// two of them.
				case IP_ADDR:
				case HOST:
					scriptVars.add("HOST=" + paramValue);
					break;
				case LOGIN:
					scriptVars.add("LOGIN=" + paramValue);
					break;					
				case PASSWORD:
					scriptVars.add("PASSWORD=" + paramValue);
					break;
				case SSH_PORT:
					scriptVars.add("SSH_PORT=" + paramValue);
					break;
				default:
                    // A custom measurement is defined only when its type value is non-empty; its
                    // other parameters are optional.
                    if (EParamType.CUSTOM_TYPE.getId() == (id & 0xffffff) && null != paramValue && !paramValue.isEmpty())
                    {
                        int subtypeId = id >> 24;
                        // The sibling parameters are found by putting the same subtype back into
                        // the top byte.
                        String param = _params.get((subtypeId << 24) + EParamType.CUSTOM_PARAM.getId());
                        EVarType varType = EVarType.STRING;
                        String varTypeParam = _params.get((subtypeId << 24) + EParamType.CUSTOM_VAR_TYPE.getId());
                        // A missing or unparsable variable type keeps STRING, and UNSUPPORTED also
                        // falls back to STRING.
                        try
                        {
                            varType = EVarType.fromInt(Integer.parseInt(varTypeParam));
                            if (EVarType.UNSUPPORTED == varType)
                                varType = EVarType.STRING;
                        } catch (Exception ex) {}
                        // The type value is parsed without a guard, so a non-numeric value throws
                        // out of init.
                        EMeasureCustomType type = EMeasureCustomType.fromInt(Integer.parseInt(paramValue));
                        if (!Utils.isWindows() && (EMeasureCustomType.IPTABLES_PACKETS == type || EMeasureCustomType.IPTABLES_BYTES == type))
                            iptablesRequired = true;
                        cobjects.add(new CustomObject(subtypeId, type, param, varType));
                    }
			}
		}
		//	return status	
		return EProcResult.OK;
	}		
		
	//	inquery method
	public EProcResult inquire(HashMap<Integer, Object> _measures, HashMap<Integer, Event> _events) {		
        if (null != ipAddr && !ipAddr.trim().isEmpty())
        {                
            try
            {
                // Stored under the DATA_PORT id with 1 in the top byte; the ping uses a 1000 ms
                // timeout, and any exception records false.
                _measures.put(EMeasureType.DATA_PORT.getId() | 0x1000000, InetAddress.getByName(ipAddr).isReachable(1000));   // 1 sec timeout
            }
            catch (Exception ex)
            {
                _measures.put(EMeasureType.DATA_PORT.getId() | 0x1000000, false);                
            }
        }
        
        // Stays null when iptables is not needed; it is also set to null when iptables wrote to
        // stderr, and either way the iptables cases below are skipped.
        StringBuilder iptablesSB = null;
        if (iptablesRequired)
        {
            iptablesSB = new StringBuilder();
            StringBuilder errorSB = new StringBuilder();
            try {
                // With these flags each rule line lists the rule number, packets, bytes and
                // target, and -x prints exact counts, which Long.parseLong needs later.
                String[] commands = new String[] {"sudo", "/usr/sbin/iptables", "-L", "-v", "--line-numbers", "-x" };
                Process process = Runtime.getRuntime().exec(commands);
                // Both streams are read on their own threads before waiting, so the wait cannot
                // stall on a full pipe.
                FutureTask<byte[]> out = drain(process.getInputStream()), err = drain(process.getErrorStream());
                // After 10 seconds the process is killed and its output is dropped; the builder
                // stays empty, so the iptables cases find nothing.
                if (process.waitFor(10, TimeUnit.SECONDS))
                {
                    Scanner sc = null, errSc = null;
                    try
                    {
                        sc = new Scanner(new ByteArrayInputStream(out.get()));
                        errSc = new Scanner(new ByteArrayInputStream(err.get()));

                        while (sc.hasNextLine())
                            iptablesSB.append(sc.nextLine()).append("\n");
                        while (errSc.hasNextLine())
                            errorSB.append(errSc.nextLine()).append("\n");
                    }
                    catch (Exception ex)
                    {
                        log(ex);
                    }
                    if (null != sc)
                        sc.close();
                    if (null != errSc)
                        errSc.close();
                }
                else
                {
                    process.destroyForcibly();
                }
            } catch (Exception ex) {
                log(ELogType.ERR, ex);
            }
            log(ELogType.PNC, iptablesSB.toString());
            // Any stderr text discards the whole listing for this call.
            if (0 != errorSB.length())
            {
                log(ELogType.DBG, "Error:" + errorSB.toString());
                iptablesSB = null;
            }
        }
        
        // Each custom object is handled on its own; an exception is logged and the loop moves to
        // the next one.
        for (CustomObject cObject : cobjects)
        {
            StringBuilder sb = new StringBuilder("inquire:");
            String result = null;
            try
            {
                sb.append(cObject.getType()).append("|");
                switch(cObject.getType())
                {
                    case SCRIPT:
                    case CMD_SHELL:
                        sb.append(cObject.getParam()).append("|");
                        String[] commands = null;
                        if (EMeasureCustomType.SCRIPT == cObject.getType())
                        {
                            // The first word names a file in the scripts directory under the
                            // working directory and the rest are arguments, so "check.sh -v"
                            // becomes ["scripts/check.sh", "-v"].
                            commands = cObject.getParam().split("\\s+");
                            commands[0] = "scripts" + File.separator + commands[0];
                        }
                        else if (Utils.isWindows())
                            commands = new String[] {"cmd", "/c", cObject.getParam()};
                        else
                            commands = new String[] {"/bin/sh", "-c", cObject.getParam()};
                        File file = new File(commands[0]);
                        // A script runs only if its file exists; a shell command always runs,
                        // since commands[0] is then the shell.
                        if (EMeasureCustomType.CMD_SHELL == cObject.getType() || file.exists())
                        {
                            //  the password value is kept out of the log
                            for (String sv : scriptVars)
                                sb.append(sv.startsWith("PASSWORD=") ? "PASSWORD=***" : sv).append(" ");
                            Process process = Runtime.getRuntime().exec(commands, scriptVars.toArray(new String[0]));
                            FutureTask<byte[]> out = drain(process.getInputStream()), err = drain(process.getErrorStream());
                            if (process.waitFor(10, TimeUnit.SECONDS))
                            {
                                Scanner sc = null,  errSc = null;
                                try
                                {
                                    sc = new Scanner(new ByteArrayInputStream(out.get()));
                                    errSc = new Scanner(new ByteArrayInputStream(err.get()));

                                    // Only the first stdout line, trimmed, becomes the result;
                                    // each stderr line is appended to the log text.
                                    if (sc.hasNextLine())
                                        result = sc.nextLine().trim();
                                    while (errSc.hasNextLine())
                                        sb.append(" | ERROR: ").append(errSc.nextLine()).append("\n");
                                }
                                catch (Exception ex)
                                {
                                    log(ex);
                                }
                                if (null != sc)
                                    sc.close();
                                if (null != errSc)
                                    errSc.close();
                            }
                            else
                            {
                                process.destroyForcibly();
                            }
                            break;
                        }
                        break;
                    case IPTABLES_PACKETS:
                    case IPTABLES_BYTES:
                        // Skipped when the listing is missing or empty, or the rule parameter is
                        // blank.
                        if (null != iptablesSB && 0 != iptablesSB.length() && !cObject.getParam().trim().isEmpty())
                        {
                            try (Scanner scan = new Scanner(iptablesSB.toString()))
                            {
                                while (scan.hasNextLine())
                                {
                                    String line = scan.nextLine();
                                    String[] parts = line.split("\\s+");
                                    // Chain header lines are skipped and the parameter is matched
                                    // against the fourth field, the target; the first match wins.
                                    if (4 <= parts.length && !line.startsWith("Chain") && cObject.getParam().trim().equalsIgnoreCase(parts[3]))
                                    {
                                        if (EMeasureCustomType.IPTABLES_PACKETS == cObject.getType())
                                            result = parts[1];
                                        else
                                            result = parts[2];
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                }
                // A null or empty result stores no measure for this object.
                if (null != result && !result.isEmpty())
                {
                    Object obj = null;
                    if (EMeasureCustomType.IPTABLES_PACKETS == cObject.getType() || EMeasureCustomType.IPTABLES_BYTES == cObject.getType())
                    {
                        IptablesValue newValue = new IptablesValue(Long.parseLong(result));
                        IptablesValue oldValue = iptablesValuesMap.get(cObject.getId());
                        // The new reading is stored before the rate is computed, so the first
                        // reading only primes the map and obj stays null.
                        iptablesValuesMap.put(cObject.getId(), newValue);
                        if (null != oldValue)
                        {
                            // Bytes become kilobits per second: 1,000,000 then 1,256,000 two
                            // seconds apart gives 256,000 × 8 / 1024 / 2 = 1000. Packets keep a
                            // factor of 1.
                            double timeDelta = (newValue.timestamp - oldValue.timestamp)/1000.0;
                            // With no elapsed time obj stays null, and null is stored under the
                            // key.
                            if (0.0 < timeDelta)
                                obj = (float)((newValue.value - oldValue.value)*(EMeasureCustomType.IPTABLES_BYTES == cObject.getType() ? 8.0/1024.0 : 1.0)/timeDelta);
                        }
                    }
                    else
                    {
                        switch (cObject.getVarType())
                        {
                            // True for "y" or "true" in any case, or exactly "1"; anything else is
                            // false.
                            case BOOLEAN: obj = (result.equalsIgnoreCase("y") || result.equalsIgnoreCase("true") || result.equals("1"));  break;
                            case TIMESTAMP:
                            // The text is cut at the first dot, so "12.7" gives 12; TIMESTAMP is
                            // parsed the same way as INTEGER.
                            case INTEGER: obj = Integer.parseInt(result.contains(".") ? result.substring(0, result.indexOf(".")) : result);  break;
                            case LONG: obj = Long.parseLong(result.contains(".") ? result.substring(0, result.indexOf(".")) : result);  break;
                            case DOUBLE: obj = Double.parseDouble(result);  break;
                            case FLOAT: obj = Float.parseFloat(result);  break;
                            case HEXBYTES: obj = Utils.parseHexBinary(result);  break;
                            case PERCENTAGE:  obj = Percentage.parsePercentage(result);  break;
                            default: obj = result;
                        }
                    }
                    // The key is the subtype shifted into the top byte plus the CUSTOM id, so
                    // subtype 2 maps to 0x02000000 plus that id.
                    _measures.put((cObject.getId() << 24) + EMeasureType.CUSTOM.getId(), obj);
                }
            } catch (Exception ex) {
                log(ex);
            }
            sb.append("=").append(result);
            log(ELogType.DBG, sb.toString());
        }
        
		//	return status
		return EProcResult.OK;
	}

	//	exec method
	public EProcResult exec(ECommandType _command, int _channelNum, byte[] _param)
	{
		// Stays REJECTED unless the command is EXECUTE on channel 1 and a MAC is configured.
		EProcResult result = EProcResult.REJECTED;
		
		//  detect valid execution command
		if ( (ECommandType.EXECUTE == _command) && (1 == _channelNum) ) 
		{
			//  if valid MAC address
			if ((null != mac) && !mac.trim().isEmpty())
			{
				try
				{
					//  convert MAC into bytes
					byte[] macBytes = new byte[6];
                    // The MAC must have at least six colon-separated hex pairs; fewer parts or bad
                    // hex throw, and the result is FAULT.
                    String parts[] = mac.split(":");
					for (int index = 0; index < 6; index++)
					{						
						macBytes[index] = (byte)(Integer.parseInt(parts[index], 16));
					}				
					//    packet is fairly small
					byte[] magic = new byte[102];
					int offset = 0;

					//  populate packet with required data					
					Arrays.fill(magic, 0, 6, (byte)0xFF);
					offset += 6;
					for(int iteration = 0; iteration < 16; iteration++, offset += 6)                    
						System.arraycopy(macBytes, 0, magic, offset, 6);
                    
					//  here we create the new datagram socket
					//  and broadcast the magic that we have prepared					
					DatagramSocket socket = new DatagramSocket();
					socket.setBroadcast(true);
                    
                    // A failed send to one address is logged and the rest are still tried; the
                    // result is OK even when the list is empty or every send fails.
                    for (InetAddress address : getBroadcastAddrs())
                    {   
                        try {
                            DatagramPacket request = new DatagramPacket(magic, magic.length, address, WAKE_ON_LAN_PORT);
                            socket.send(request);                                                
                        } catch (Exception ex) {
                            log(ELogType.ERR, ex);
                        }    
                    }
                    try {
                        socket.close();
                    } catch (Exception ex) {}
					//  set success on send success
					result = EProcResult.OK;
				}
				catch(Exception ex)
				{
					log(ELogType.ERR, ex);
					//	return status	
					result = EProcResult.FAULT;
				}
			}		
		}
		
		//	return status	
		return result;
	}		    

    //  reads a process stream to its end on a thread of its own, so that a child with more output than a pipe holds is not blocked
    private static FutureTask<byte[]> drain(InputStream _stream)
    {
        FutureTask<byte[]> task = new FutureTask<>(_stream::readAllBytes);
        new Thread(task).start();
        return task;
    }

    /**
     * Collects the broadcast address of each address on up, non-loopback interfaces; IPv6
     * addresses have none and are left out.
     */
    LinkedList<InetAddress> getBroadcastAddrs() throws SocketException
    {
        LinkedList<InetAddress> result = new LinkedList<>();                    
        for (Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces(); ifaces.hasMoreElements(); )
        {
            NetworkInterface iface = ifaces.nextElement();
            if(!iface.isLoopback() && iface.isUp())
            {
                for (InterfaceAddress addr : iface.getInterfaceAddresses())
                {
                    if(null != addr.getBroadcast())
                        result.add(addr.getBroadcast());
                }
            }
        }
        return result;
    }

	//	info command
	@Override
	public EProcResult info(DeviceInfo _info, boolean _uidAddressing) {
		// Any call throws, since device info is not provided.
		throw new UnsupportedOperationException("Not supported yet.");
	}        
}
