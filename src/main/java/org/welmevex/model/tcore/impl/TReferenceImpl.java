/*
 * Java type for TReference objects; its constructor sets their metaclass to TREFERENCE instead of
 * the inherited EReference.
 */
package org.welmevex.model.tcore.impl;

import org.eclipse.emf.ecore.impl.EReferenceImpl;
import org.welmevex.model.tcore.TReference;
import org.welmevex.model.tcore.TcorePackage;

public class TReferenceImpl extends EReferenceImpl implements TReference {

	public TReferenceImpl() {
		eSetClass(TcorePackage.TREFERENCE);
	}

}
