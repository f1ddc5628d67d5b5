/*
 * Builds the trace metamodel as an EPackage in code, not from a file, the first time the class is
 * used, and puts it in the global EPackage registry under NS_URI. TTrace extends EClass and adds a
 * string description; TReference extends EReference and adds nothing. The package's factory
 * returns TTraceImpl and TReferenceImpl for these two classes, so objects read from resources in
 * this namespace get those Java types.
 */
package org.welmevex.model.tcore;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.welmevex.model.tcore.impl.TReferenceImpl;
import org.welmevex.model.tcore.impl.TTraceImpl;

/**
 * The trace metamodel: TTrace (an EClass with a description) and TReference (an EReference).
 * Trace metamodels are .ecore files using these two metaclasses.
 */
public final class TcorePackage {

	public static final String NS_URI = "http://www.welmevex.org/tcore";

	public static final String NS_PREFIX = "tcore";

	public static final EPackage eINSTANCE;

	public static final EClass TTRACE;

	public static final EClass TREFERENCE;

	public static final EAttribute TTRACE__DESCRIPTION;

	static {
		EcoreFactory ecoreFactory = EcoreFactory.eINSTANCE;
		eINSTANCE = ecoreFactory.createEPackage();
		eINSTANCE.setName(NS_PREFIX);
		eINSTANCE.setNsPrefix(NS_PREFIX);
		eINSTANCE.setNsURI(NS_URI);

		TTRACE = ecoreFactory.createEClass();
		TTRACE.setName("TTrace");
		// With EClass as super type, a TTrace can stand wherever Ecore expects a class, and
		// TReferences can be its features.
		TTRACE.getESuperTypes().add(EcorePackage.Literals.ECLASS);
		TTRACE__DESCRIPTION = ecoreFactory.createEAttribute();
		TTRACE__DESCRIPTION.setName("description");
		TTRACE__DESCRIPTION.setEType(EcorePackage.Literals.ESTRING);
		TTRACE.getEStructuralFeatures().add(TTRACE__DESCRIPTION);
		eINSTANCE.getEClassifiers().add(TTRACE);

		TREFERENCE = ecoreFactory.createEClass();
		TREFERENCE.setName("TReference");
		TREFERENCE.getESuperTypes().add(EcorePackage.Literals.EREFERENCE);
		eINSTANCE.getEClassifiers().add(TREFERENCE);

		// Matches the two constants by identity; any other class goes to the default EFactoryImpl
		// creation.
		eINSTANCE.setEFactoryInstance(new EFactoryImpl() {
			@Override
			public EObject create(EClass eClass) {
				if (eClass == TTRACE) {
					return new TTraceImpl();
				} else if (eClass == TREFERENCE) {
					return new TReferenceImpl();
				}
				return super.create(eClass);
			}
		});
		// Registration comes last, once every classifier and the factory are set.
		EPackage.Registry.INSTANCE.put(NS_URI, eINSTANCE);
	}

	private TcorePackage() {
	}

}
