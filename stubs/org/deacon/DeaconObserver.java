/* Stand-in for the Deacon push client (not served by any registry): receives pushes, called on the
 * Deacon's own thread. */
package org.deacon;

public interface DeaconObserver {
	public void onPush(DeaconResponse response);

	public void onError(DeaconError error);

	public void onReconnect();
}
