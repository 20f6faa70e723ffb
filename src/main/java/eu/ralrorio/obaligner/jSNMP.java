/*
 * Wraps the SNMP Get and Set calls with retries on timeout. Each method repeats the call only
 * while the error text contains "Timeout", for up to three attempts, and returns at once on
 * success or on any other error. After three timeouts it returns the last timeout response.
 */
package eu.ralrorio.obaligner;

public class jSNMP extends SNMP {

	private static final int retries = 3;
	
	public static SnmpResponse Get(byte slot, byte var, String ip, Integer port) {
		int timeoutCounter = retries;
		SnmpResponse response;
		do {
			response = SNMP.Get(slot, var, ip, port);
			// For example, timeout, timeout, then success returns the success from the third call.
			if(response.Error != null && response.Error.contains("Timeout")) {
				timeoutCounter--;
			} else {
				return response;
			}  
		} while(timeoutCounter > 0);
		return response; 
	}

	public static SnmpResponse Set(byte slot, byte var, String ip,
			String value, int port) {
		int timeoutCounter = retries;
		SnmpResponse response;
		do {
			response = SNMP.Set(slot, var, ip, value, port);
			if(response.Error != null && response.Error.contains("Timeout")) {
				timeoutCounter--;
			} else {
				return response;
			}  
		} while(timeoutCounter > 0);
		return response;
	}

	public static SnmpResponse Set(byte slot, byte var, int value, String ip,
			int port) {
		int timeoutCounter = retries;
		SnmpResponse response;
		do {
			response = SNMP.Set(slot, var, value, ip, port);
			if(response.Error != null && response.Error.contains("Timeout")) {
				timeoutCounter--;
			} else {
				return response;
			}  
		} while(timeoutCounter > 0);
		return response;
	}

}
