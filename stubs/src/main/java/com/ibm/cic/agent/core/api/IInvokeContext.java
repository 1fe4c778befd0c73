// Stand-in for IBM Installation Manager's API: only the member this project calls.
package com.ibm.cic.agent.core.api;

public interface IInvokeContext {
	IProfile getProfile();
}
