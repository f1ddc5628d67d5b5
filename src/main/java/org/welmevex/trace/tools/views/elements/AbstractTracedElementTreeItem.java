/*
 * Base for the items of the traced element tree: each item registers itself with its
 * TracedElementTreeNode parent when constructed and derives a slash-separated path from its
 * ancestors' names.
 */
package org.welmevex.trace.tools.views.elements;

import org.welmevex.trace.tools.api.IModelElementAdapter;

/**
 * The class <code>AbstractTracedElementTreeItem</code> is a generic super type for all
 * elements in the used hierarchical viewer providing basic functionality.
 * 
 */

public abstract class AbstractTracedElementTreeItem implements IModelElementAdapter {

    private TracedElementTreeNode parent;
	    
    /**
     * Registration happens in this constructor, before any subclass field is assigned, so a child
     * is in its parent's list as soon as it exists.
     */
    public AbstractTracedElementTreeItem(TracedElementTreeNode parent) {
    	this.parent = parent;
        if (this.parent != null) {
            this.parent.addChild(this);
        }
    }
    
    public TracedElementTreeNode getParent() {
        return parent;
    }
    
    public abstract String getName();
    
    /**
     * Example: a root gets "", its child "T" gets "T", and T's child "x" gets "T/x"; the root's
     * name never appears in a path.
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
