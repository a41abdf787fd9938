/* Stand-in for the Deacon push client (not served by any registry): a failed or lost connection. */
package org.deacon;

public class DeaconError extends Exception {
	private static final long serialVersionUID = 1L;

	public DeaconError(Throwable cause) {
		super(cause);
	}
}
