package com.ixledex.gamekit;

import com.ixledex.util.Array;

/**
 * Sends a message to the {@link MessageReceiver}s it holds: each receiver's method is triggered,
 * in the order the receivers were added.
 */
public final class MessageSender {
	private final Array receivers = new Array();
	
	public final void addReceiver(MessageReceiver receiver) {
		receivers.add(receiver);
	}
	
	public final void send() {
		for(int i = 0;i < receivers.size();i++) {
			((MessageReceiver) receivers.get(i)).onMessageSend();
		}
	}
}
