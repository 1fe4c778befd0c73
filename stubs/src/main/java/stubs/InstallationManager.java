// Stand-in for IBM Installation Manager, the host that loads the custom action and can't be had here.
// It does the host's part in a run and no more: a profile whose offering user data lives in memory,
// the user's port stored under the offering id, and the call to run with the offering's six arguments.
// Usage: InstallationManager <port> <shell> <scriptFolder> <scriptName> <licenseFile> <serverLicenseFile> <action>
package stubs;

import com.ibm.cic.agent.core.api.IInvokeContext;
import com.ibm.cic.agent.core.api.IProfile;
import com.ibm.rcl.rlks.im.java.utilities.linux.LicMigShellScriptExecuter;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.NullProgressMonitor;

public class InstallationManager implements IInvokeContext, IProfile {
	private final Map<String, Map<String, String>> offeringUserData = new LinkedHashMap<String, Map<String, String>>();

	public IProfile getProfile() {
		return this;
	}

	public String getOfferingUserData(String key, String offeringId) {
		Map<String, String> userData = offeringUserData.get(offeringId);
		return userData == null ? null : userData.get(key);
	}

	public void setOfferingUserData(String key, String value, String offeringId) {
		offeringUserData.computeIfAbsent(offeringId, id -> new LinkedHashMap<String, String>()).put(key, value);
	}

	public String getOS() {
		return System.getProperty("im.os", "linux");
	}

	public String getArch() {
		return System.getProperty("im.arch", "x86");
	}

	public static void main(String[] args) {
		InstallationManager im = new InstallationManager();
		LicMigShellScriptExecuter action = new LicMigShellScriptExecuter();
		im.setOfferingUserData("user.com.ibm.rcl.rlks.portNumber", args[0], action.getOfferingIDForthisPlatformArch(im));
		PrintWriter writer = new PrintWriter(System.out, true);
		action.run(im, Arrays.copyOfRange(args, 1, args.length), writer, new NullProgressMonitor());
		for (Map.Entry<String, Map<String, String>> offering : im.offeringUserData.entrySet()) {
			for (Map.Entry<String, String> entry : offering.getValue().entrySet()) {
				writer.println(offering.getKey() + " " + entry.getKey() + "=" + entry.getValue());
			}
		}
	}
}
