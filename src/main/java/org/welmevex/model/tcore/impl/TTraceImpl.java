/*
 * Java type for TTrace objects; setting the metaclass to TTRACE on construction lets
 * getDescription read the description feature through eGet.
 */
package org.welmevex.model.tcore.impl;

import org.eclipse.emf.ecore.impl.EClassImpl;
import org.welmevex.model.tcore.TTrace;
import org.welmevex.model.tcore.TcorePackage;

public class TTraceImpl extends EClassImpl implements TTrace {

	public TTraceImpl() {
		eSetClass(TcorePackage.TTRACE);
	}

	@Override
	public String getDescription() {
		return (String) eGet(TcorePackage.TTRACE__DESCRIPTION);
	}

}
