/*
 * Base for the items of the element tree: each item links itself to its parent when constructed
 * and builds a slash-separated path from its ancestors' names. Subclasses supply the name.
 */
package org.welmevex.trace.tools.views.elements;

import org.welmevex.trace.tools.api.IModelElementAdapter;

/**
 * The class <code>AbstractElementTreeItem</code> is a generic super type for all
 * elements in the used hierarchical viewer providing basic functionality.
 * 
 */

public abstract class AbstractElementTreeItem implements IModelElementAdapter {

    private ElementTreeNode parent;
	    
    /**
     * The item registers with its parent before any subclass field is set, and addChild skips an
     * item that is already listed.
     */
    public AbstractElementTreeItem(ElementTreeNode parent) {
    	this.parent = parent;
        if (this.parent != null) {
            this.parent.addChild(this);
        }
    }
    
    public ElementTreeNode getParent() {
        return parent;
    }
    
    public abstract String getName();
    
    /**
     * Example: a root node with no parent has path "", its child "A" has "A", and the grandchild
     * "B" has "A/B"; the root's own name is never part of a path.
     */
    public final String getPath() {
        String path = null;
        if (parent != null) {
            String parentPath = parent.getPath();
            if (!"".equals(parentPath)) {
                parentPath += "/";
            }
            path = parentPath + getName();
        } else {
            path = "";
        }
        return path;
    }

}
