/*
 * Vector of RegistryRequests that reports the received percentage across all of them.
 */
package JalvoVo.Registry;

import java.util.Vector;

public class RegistryRequestGroup extends Vector {
	private static final boolean DEBUG    = false;
	
	public RegistryRequestGroup() {
		super();
	}
	
	/**
	 * Weights by key count, not by request: 1 of 2 plus 3 of 6 received gives 4/8 = 50.0. An
	 * exception mid-loop is printed and the partial sums are used.
	 */
	public double getPercentReceived() {
		double ret   = 0.0;
		int totalSum = 0;
		int sum      = 0;
		
		try {
			for (int i=0; i<this.size(); i++) {
				RegistryRequest rr = (RegistryRequest)this.elementAt(i);
				totalSum += rr.getCountRequested();
				sum      += rr.getCountReceived();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (totalSum == 0) return 0.0;	// nothing requested, as RegistryRequest counts it
		ret = (double)sum / (double)totalSum;
		return ret * 100.0;
	}
	
	/**
	 * Only add(Object) records this group on the request.
	 */
	public boolean add(Object arg0) {
		((RegistryRequest)arg0).setGroup(this);
		return super.add(arg0);
	}
}
