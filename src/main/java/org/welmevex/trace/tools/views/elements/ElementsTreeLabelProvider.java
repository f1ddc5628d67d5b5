/*
 * Supplies labels and icons for the element tree. Adapted EObjects other than TReference are
 * delegated to the label provider registered for their resource's file extension. TReference items
 * get a fixed icon and their own name. Nodes without an adapted element get a folder icon or a
 * model icon, depending on whether they contain sub-nodes. Listener methods do nothing, and no
 * property change ever relabels a row.
 */
package org.welmevex.trace.tools.views.elements;

import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.Image;
import org.welmevex.model.tcore.TReference;
import org.welmevex.trace.tools.api.IModelElementAdapter;
import org.welmevex.trace.tools.views.models.ModelsTreeLabelProvider;
import org.welmevex.traceino.core.api.model.IModelLabelProvider;
import org.welmevex.traceino.core.api.model.ModelElementViewerFactory;
import org.welmevex.traceino.core.api.util.TraceinoUtil;

/**
 * Provides a label provider for the {@link ElementsView}.
 * 
 * 
 */

public class ElementsTreeLabelProvider implements ILabelProvider {
	
	  /**
	   * Loaded once, when the class is initialised, and shared by every instance.
	   */
	  private static final Image TREFERENCE_IMAGE = TraceinoUtil.getImage("/org/welmevex/trace/tools/icons/TReference.gif", ElementsTreeLabelProvider.class);
			
	  /**
	   * The caller's map is stored without copying and passed to every label lookup.
	   */
	  protected final Map<String, Object> displayOptions;

	  public ElementsTreeLabelProvider(Map<String, Object> displayOptions) {
		  this.displayOptions = displayOptions;
	  }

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
	    
		private IModelLabelProvider getLabelProvider(EObject eObj) {
			// The element must belong to a resource, or this throws NullPointerException; for a
			// URI ending in "a.ecore", the key is "ecore".
			URI resURI = eObj.eResource().getURI();
			return ModelElementViewerFactory.getInstance().getLabelProvider(resURI.fileExtension());
		}

	    @Override
	    public Image getImage(Object element) {
	    	// Adapted elements are checked first, so an ElementTreeNode with a related object gets
	    	// that object's icon instead of a folder icon.
	    	if(element instanceof IModelElementAdapter){
	    		EObject eObj = ((IModelElementAdapter) element).getAdaptedElement();
	    		if(eObj != null){
	    			if(eObj instanceof TReference){
	    				return TREFERENCE_IMAGE;
	    			} else {
	    				return getLabelProvider(eObj).getImage(eObj);
	    			}
	    		}
	    	}
	    	// Example: a node whose children are only ElementTreeItems gets MODEL_IMAGE, while one
	    	// with any ElementTreeNode child, including a ReferenceNode, gets FOLDER_IMAGE.
	    	if(element instanceof ElementTreeNode){
	    		ElementTreeNode node = (ElementTreeNode) element;
	    		boolean hasSubNode = false;
	    		for(AbstractElementTreeItem subItem:node.getChildren()){
	    			if(subItem instanceof ElementTreeNode){
	    				hasSubNode = true;
	    				break;
	    			}
	    		}
	    		if(hasSubNode){
	    			return ModelsTreeLabelProvider.FOLDER_IMAGE;
	    		} else {
		    		return ModelsTreeLabelProvider.MODEL_IMAGE;
	    		}
	    	}
	        // Anything else, such as an AbstractTracedElementTreeItem, is shown without an icon.
	        return null;
	    }

	    /**
	     * Adapted elements are labelled by their model's provider with the shared display options.
	     * Reference nodes and items without an adapted element show their own name, and anything
	     * else shows n/a.
	     */
	    @Override
	    public String getText(Object element) {
	    	// The check is on AbstractElementTreeItem, so AbstractTracedElementTreeItem objects
	    	// fall through to "n/a".
	    	if (element instanceof AbstractElementTreeItem) {
	    		EObject eObj = ((AbstractElementTreeItem) element).getAdaptedElement();
	    		if(eObj != null && !(eObj instanceof TReference)) {
	    			return getLabelProvider(eObj).getLabel(eObj, displayOptions);
	    		}
				return ((AbstractElementTreeItem) element).getName();
		    }
	        return "n/a";
	    }


}
