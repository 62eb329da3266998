package com.lorvevel.android.lib.transport.connection;

/**
 * State changes of the SPP link. OnConnected gets the name of the connected profile ("SPP").
 */
public interface OnLorvevelConnStateListener {
	void OnConnected(String profile);

	void OnConnecting();

	void OnConnectionTimeout();

	void OnDisConnecting();

	void OnDisconnected();

	void OnUnexpectedDisconnected();
}
