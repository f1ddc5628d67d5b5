/*
 * Supplies the icon and text for the models tree: a folder icon for grouping nodes, a model icon
 * for anything else, and each item's name as its text.
 */
package org.welmevex.trace.tools.views.models;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.Image;
import org.welmevex.trace.tools.views.elements.ElementsTreeLabelProvider;
import org.welmevex.traceino.core.api.util.TraceinoUtil;

public class ModelsTreeLabelProvider implements ILabelProvider {
	/**
	 * Both images are created once, when the class is initialised, and are resolved relative to
	 * ElementsTreeLabelProvider. Every instance shares them.
	 */
	public static final Image FOLDER_IMAGE = TraceinoUtil.getImage("/org/welmevex/trace/tools/icons/Folder.gif", ElementsTreeLabelProvider.class);
	public static final Image MODEL_IMAGE = TraceinoUtil.getImage("/org/welmevex/trace/tools/icons/Model.gif", ElementsTreeLabelProvider.class);

	/**
	 * Listeners are not kept, and isLabelProperty reports no property, so this provider never asks
	 * the viewer to relabel.
	 */
	@Override
	public void addListener(ILabelProviderListener listener) {

	}

	@Override
	public void dispose() {

	}

	@Override
	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	@Override
	public void removeListener(ILabelProviderListener listener) {

	}

	@Override
	public Image getImage(Object element) {
		if (element instanceof ModelTreeNode) {
			return FOLDER_IMAGE;
		} else {
			return MODEL_IMAGE;
		}
	}

	@Override
	public String getText(Object element) {
		if (element instanceof AbstractModelTreeItem) {
			return ((AbstractModelTreeItem) element).getName();
		}
		// Fallback text for objects outside the model tree.
		return "n/a";
	}

}
