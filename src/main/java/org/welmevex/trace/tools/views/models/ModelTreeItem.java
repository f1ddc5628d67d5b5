/*
 * Leaf of the models tree that stands for one EMF resource. It is named by the last segment of the
 * resource URI, for example a.xmi for platform:/resource/proj/a.xmi.
 */
package org.welmevex.trace.tools.views.models;

import org.eclipse.emf.ecore.resource.Resource;

public class ModelTreeItem extends AbstractModelTreeItem {

	private Resource resource;

	public ModelTreeItem(Resource resource, ModelTreeNode parent) {
		super(parent);
		this.resource = resource;
	}

	@Override
	public String getName() {
		return resource.getURI().lastSegment();
	}
	
	public Resource getResource() {
		return resource;
	}
	
	@Override
	public String toString() {
		return "ModelTreeItem [" + getName() + "]";
	}

}
