/* Stand-in for the Deacon push client (not served by any registry): a small line-based client of
 * the stub push server. It sends "JOIN <channel>" for each joined channel and turns every
 * "PUSH <channel> <payload>" line into onPush of the registered observers. A lost connection is
 * reported with onError and retried after RETRY_MS, then onReconnect is called. */
package org.deacon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Deacon {
	private static final int RETRY_MS = 2000;
	private static final int CONNECT_TIMEOUT_MS = 5000;

	private final String mHost;
	private final int mPort;
	private final List<String> mChannels = new CopyOnWriteArrayList<String>();
	private final List<DeaconObserver> mObservers = new CopyOnWriteArrayList<DeaconObserver>();
	private final Object mLock = new Object();
	private final BroadcastReceiver mReceiver;
	private volatile boolean mRunning = false;
	private volatile Socket mSocket;
	/** set by the connectivity receiver: retry at once instead of after RETRY_MS */
	private volatile boolean mReconnectNow = false;

	public Deacon(String host, int port, Context context) {
		mHost = host;
		mPort = port;
		// When connectivity comes back the old socket is useless: drop it and connect again now.
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				if (isInitialStickyBroadcast()
						|| intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false))
					return;
				reconnect();
			}
		};
		context.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** catchUp (past messages to replay) is not part of the push protocol and is ignored. */
	public void joinChannel(String channel, int catchUp) {
		mChannels.add(channel);
	}

	/** The push protocol has no catch-up, so there is nothing to time out. */
	public void catchUpTimeOut(int seconds) {
	}

	public void register(DeaconObserver observer) {
		mObservers.add(observer);
	}

	/** Removing the last observer stops the client. */
	public void unregister(DeaconObserver observer) {
		mObservers.remove(observer);
		if (mObservers.isEmpty())
			stop();
	}

	/** The receiver registered on the context by the constructor; the owner unregisters it. */
	public BroadcastReceiver getBroadcastReceiver() {
		return mReceiver;
	}

	public synchronized void start() {
		if (mRunning)
			return;
		mRunning = true;
		Thread thread = new Thread("deacon") {
			@Override
			public void run() {
				loop();
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	/** Ends the thread and closes the socket. */
	public synchronized void stop() {
		mRunning = false;
		closeSocket();
		synchronized (mLock) {
			mLock.notifyAll();
		}
	}

	private void reconnect() {
		mReconnectNow = true;
		closeSocket();
		synchronized (mLock) {
			mLock.notifyAll();
		}
	}

	private void closeSocket() {
		Socket socket = mSocket;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	private void loop() {
		boolean lost = false;
		while (mRunning) {
			try {
				Socket socket = new Socket();
				mSocket = socket;
				if (!mRunning) {
					socket.close();
					break;
				}
				socket.connect(new InetSocketAddress(mHost, mPort), CONNECT_TIMEOUT_MS);
				Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
				for (String channel : mChannels)
					out.write("JOIN " + channel + "\n");
				out.flush();
				if (lost) {
					lost = false;
					for (DeaconObserver observer : mObservers)
						observer.onReconnect();
				}
				BufferedReader in = new BufferedReader(new InputStreamReader(
						socket.getInputStream(), "UTF-8"));
				String line;
				while ((line = in.readLine()) != null) {
					String[] parts = line.split(" ", 3);
					if (parts.length == 3 && "PUSH".equals(parts[0])) {
						DeaconResponse response = new DeaconResponse(parts[1], parts[2]);
						for (DeaconObserver observer : mObservers)
							observer.onPush(response);
					}
				}
				throw new EOFException("push connection closed");
			} catch (IOException e) {
				closeSocket();
				if (!mRunning)
					break;
				lost = true;
				DeaconError error = new DeaconError(e);
				for (DeaconObserver observer : mObservers)
					observer.onError(error);
				long until = System.currentTimeMillis() + RETRY_MS;
				synchronized (mLock) {
					try {
						long left;
						while (mRunning && !mReconnectNow
								&& (left = until - System.currentTimeMillis()) > 0)
							mLock.wait(left);
					} catch (InterruptedException ie) {
						break;
					}
				}
				mReconnectNow = false;
			}
		}
		mSocket = null;
	}
}
