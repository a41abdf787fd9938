/* Stand-in for the Deacon push client (not served by any registry): one push of a channel. */
package org.deacon;

public class DeaconResponse {
	private final String mChannel;
	private final String mPayload;

	public DeaconResponse(String channel, String payload) {
		mChannel = channel;
		mPayload = payload;
	}

	public String getChannel() {
		return mChannel;
	}

	public String getPayload() {
		return mPayload;
	}
}
