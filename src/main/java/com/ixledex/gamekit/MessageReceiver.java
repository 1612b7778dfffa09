package com.ixledex.gamekit;

import com.ixledex.gamekit.component.IComponent;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Objects;

/**
 * The receiver has a {@link IComponent}, which is a message receiver. 
 * If the receiver is activated by the sender, the method of the input message will be triggered.
 */
public final class MessageReceiver {
	private static final HashMap methodCache;

	static {
		methodCache = new HashMap();
	}
	
	private final IComponent component;
	private final String methodName;
	
	/**
	 * Create a new instance of MessageReceiver.
	 * 
	 * @param receiver the game object which holds the receiving component. 
	 * @param componentClass the class of the component which receives the message.
	 * @param method the method of the input message.
	 */
	public MessageReceiver(GameObject receiver, Class componentClass, String method) {
		this(receiver.getComponent(componentClass), method);
	}

	/**
	 * Create a new instance of MessageReceiver.
	 * 
	 * @param component a component instance, which is a message receiver.
	 * @param method the method of the input message.
	 */
	public MessageReceiver(IComponent component, String method) {
		this.component = component;
		this.methodName = method;
	}

	/**
	 * Only public methods without parameters are found, inherited ones included. Keys compare the
	 * class by identity, so subclasses get their own entries. A failed lookup is logged and not
	 * cached, so it is retried and logged again on every send.
	 */
	private static final Method findMethod(IComponent component, String methodName) {
		final Class type = component.getClass();
		Method method = (Method) methodCache.get(new MethodKey(type, methodName));
		if(method == null) {
			try {
				method = type.getMethod(methodName);
				methodCache.put(new MethodKey(type, methodName), method);
			} catch(Throwable t) {
				component.getGameObject().log(t);
			}
		}
		return method;
	}
	
	protected final void onMessageSend() {
		Method method = findMethod(component, methodName);

		if(method != null) {
			try {
				method.invoke(component);
			} catch(Throwable t) {
				// Errors from the invoked method are logged to the game object instead of being
				// thrown to the sender.
				component.getGameObject().log(t);
			}
		}
	}
	
	static final class MethodKey {
		private final Class type;
		private final String name;
		
		public MethodKey(Class type, String name) {
			this.type = type;
			this.name = name;
		}
				
		@Override
		public final boolean equals(Object obj) {
			boolean equals;
			if(this == obj) {
				equals = true;
			} else if (obj == null || getClass() != obj.getClass()) {
				equals = false;
			} else {			
				MethodKey other = (MethodKey)obj;
				equals = other.type == this.type && Objects.equals(other.name, this.name);
			}
			return equals;
		}

		@Override
		public final int hashCode() {
			// A class hash of 0 gives 1 + 31 = 32, then 32 + 31 * 32 = 1024 plus the name hash.
			// Keys that are equal share class and name, so they hash alike.
			long result = 1L + (type.hashCode() + 31L);
			result = result + (31L * result + name.hashCode());
			return (int)(result ^ (result >> 32));
		}		
	}
}
