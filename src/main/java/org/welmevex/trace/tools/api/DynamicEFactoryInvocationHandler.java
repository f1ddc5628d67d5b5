package org.welmevex.trace.tools.api;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * 
 * Invocation handler used to dynamically create proxies that simply hold
 * values.
 * 
 */
public class DynamicEFactoryInvocationHandler implements InvocationHandler {

	private String value;

	public DynamicEFactoryInvocationHandler(String value) {
		this.value = value;
	}

	public String getValue() {
		return this.value;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {

		String methodName = method.getName();
		// Only equals, hashCode and toString are answered from the held string. Every other method
		// called on the proxy returns null.
		if ("equals".equals(methodName)) {
			// intercept also equals in order to enable correct comparisons of
			// proxy objects
			Object o = args[0];
			if (o instanceof Proxy) {
				Proxy p = (Proxy) o;
				// Two proxies backed by this handler are equal when their held strings are equal,
				// whatever interface each proxy implements.
				if (Proxy.getInvocationHandler(p) instanceof DynamicEFactoryInvocationHandler) {
					return getValue().equals(
							((DynamicEFactoryInvocationHandler) Proxy
									.getInvocationHandler(p)).getValue());
				}
			}
			// otherwise do the standard equals comparison, i.e. should be
			// an equal string
			return getValue().equals(args[0]);
		} else if ("toString".equals(methodName)) {
			// intercept to-string method calls
			return getValue();
		} else if ("hashCode".equals(methodName)) {
			// equal proxies hold equal strings, so they get equal hash codes
			return getValue().hashCode();
		} else {
			return null;
		}
	}
}
