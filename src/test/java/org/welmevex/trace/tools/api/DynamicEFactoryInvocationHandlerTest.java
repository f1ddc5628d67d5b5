/*
 * Checks the proxy handler built from a single string value. Proxies holding the same value are
 * equal whatever interface they implement, and such a proxy is also equal to the bare string.
 * Hashing matches equality, toString gives the value, and an ordinary interface method returns
 * null.
 */
package org.welmevex.trace.tools.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashSet;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

class DynamicEFactoryInvocationHandlerTest {

	private static Object proxy(Class<?> type, String value) {
		return Proxy.newProxyInstance(DynamicEFactoryInvocationHandlerTest.class.getClassLoader(), new Class<?>[] { type },
				new DynamicEFactoryInvocationHandler(value));
	}

	@Test
	void proxiesWithEqualValuesAreEqualWhateverTheirInterface() {
		Object runnable = proxy(Runnable.class, "x");
		assertTrue(runnable.equals(proxy(Supplier.class, "x")));
		assertFalse(runnable.equals(proxy(Runnable.class, "y")));
		assertTrue(runnable.equals("x"));
		assertFalse(runnable.equals(null));
		assertEquals("x", runnable.toString());
		// The set lookup succeeds only if the proxies' hash codes match as well as equals.
		assertTrue(new HashSet<Object>(Collections.singleton(runnable)).contains(proxy(Supplier.class, "x")));
		assertNull(((Supplier<?>) proxy(Supplier.class, "x")).get());
	}

}
