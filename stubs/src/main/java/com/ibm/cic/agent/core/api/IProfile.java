// Stand-in for IBM Installation Manager's API: only the members this project calls.
package com.ibm.cic.agent.core.api;

public interface IProfile {
	String getOfferingUserData(String key, String offeringId);

	void setOfferingUserData(String key, String value, String offeringId);

	String getOS();

	String getArch();
}
