/*
 * Lazily created single registry of property filters keyed by simple type name. A lookup collects
 * the filters of a type and of all its super types.
 */
package org.welmevex.traceino.core.api.evaluation.custom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EClass;

/**
 * The property filters contributed for types, by type name.
 */
public class CustomPropertyFilterFactory {

	private static CustomPropertyFilterFactory _instance;

	private final Map<String, List<AbstractCustomPropertyFilter>> filters = new HashMap<String, List<AbstractCustomPropertyFilter>>();

	public static CustomPropertyFilterFactory getInstance() {
		if (_instance == null) {
			_instance = new CustomPropertyFilterFactory();
		}
		return _instance;
	}

	public void registerFilter(String typeName, AbstractCustomPropertyFilter filter) {
		// Appends, so a filter registered twice is returned twice.
		filters.computeIfAbsent(typeName, k -> new ArrayList<AbstractCustomPropertyFilter>()).add(filter);
	}

	/**
	 * The filters registered for the type's name or the name of one of its super types.
	 */
	public AbstractCustomPropertyFilter[] getCustomPropertyFiltersForType(EClass type) {
		List<AbstractCustomPropertyFilter> result = new ArrayList<AbstractCustomPropertyFilter>();
		List<EClass> types = new ArrayList<EClass>(type.getEAllSuperTypes());
		// The type's own filters come first, then those of its super types in getEAllSuperTypes
		// order: for B extending A, with f1 under "B" and f2 under "A", the result is [f1, f2].
		types.add(0, type);
		for (EClass current : types) {
			// Only the name is compared, so classes with the same name in different packages share
			// filters.
			result.addAll(filters.getOrDefault(current.getName(), new ArrayList<AbstractCustomPropertyFilter>()));
		}
		return result.toArray(new AbstractCustomPropertyFilter[result.size()]);
	}

}
