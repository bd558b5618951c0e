/*
 * Runs one session end to end from the command line. It connects with a single retry, logs in,
 * prints identity and a registry round trip, closes and then opens relay 1, and prints every input
 * and output up to the internals' counts. It then enumerates the devices, reading each Externals
 * device before printing it, and disconnects. A false return from connect stops the program with
 * status 1 before anything else is sent.
 */
package example;

import JalvoVo.Devices.Device;
import JalvoVo.Devices.Externals.Externals;
import JalvoVo.JniorSession;
import JalvoVo.Properties.ConnectionProperties;
import JalvoVo.Properties.LoginProperties;
import JalvoVo.Registry.Registry;

/**
 * Connects to a device, logs in, prints its identity, writes and reads a registry key, switches
 * relay 1, prints the I/O states and the devices, then disconnects.
 * Arguments: host port [user password]
 */
public class Example {
	public static void main(String[] args) throws Exception {
		JniorSession session = new JniorSession();
		// args[0] is the host and args[1] the port; a non-numeric port throws
		// NumberFormatException here, and fewer than two arguments throw
		// ArrayIndexOutOfBoundsException.
		ConnectionProperties cp = new ConnectionProperties(args[0], Integer.parseInt(args[1]));
		cp.setRetryCount(1);
		if (!session.connect(cp)) {
			System.out.println("Could not connect to " + args[0] + ":" + args[1]);
			System.exit(1);
		}

		// The third and fourth arguments are optional, so a call with only host and port logs in
		// as admin with password admin.
		int level = session.login(new LoginProperties(args.length > 2 ? args[2] : "admin", args.length > 3 ? args[3] : "admin"));
		System.out.println("Login level: " + level);
		System.out.println("Model: " + session.getRegistryInstance().readRegistry("$Model"));
		System.out.println("Version: " + session.getOsVersion());
		System.out.println("Serial number: " + session.getSerialNumber());

		Registry registry = session.getRegistryInstance();
		registry.writeRegistry("Example/Greeting", "hello");
		System.out.println("Example/Greeting = " + registry.readRegistry("Example/Greeting"));

		session.getOutput(1).close();
		// Relay states reach the session asynchronously, so the pause gives the change time to
		// show up before getOutput(1) is printed.
		Thread.sleep(300);
		System.out.println("After close: " + session.getOutput(1));
		session.getOutput(1).open();
		Thread.sleep(300);
		System.out.println("After open: " + session.getOutput(1));
		for (int i = 1; i <= session.getInternalsInstance().INPUTS; i++)
			System.out.println(session.getInput(i));
		for (int i = 1; i <= session.getInternalsInstance().OUTPUTS; i++)
			System.out.println(session.getOutput(i));

		for (Device device : session.enumerate()) {
			// Externals devices are read first so that their printed text carries current values;
			// other devices print as they are.
			if (device instanceof Externals)
				device.read();
			System.out.println("Device: " + device);
		}

		session.disconnect();
		// System.exit ends the JVM even if threads started by the session are still running.
		System.exit(0);
	}
}
