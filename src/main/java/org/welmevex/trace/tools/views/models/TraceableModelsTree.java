package org.welmevex.trace.tools.views.models;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;

public class TraceableModelsTree extends ModelTreeNode {
	
	public TraceableModelsTree() {
		super("root",null);
	}
	
	public Set<Resource> getAllModels() {
		Set<AbstractModelTreeItem> items = getAllItems();
		
		Set<Resource> models = new HashSet<Resource>();
		for (AbstractModelTreeItem item : items) {
			if (item instanceof ModelTreeItem) {
				models.add(((ModelTreeItem)item).getResource());
			}
		}
		
		return models;
	}
	
	public Set<AbstractModelTreeItem> getAllItems() {
		Set<AbstractModelTreeItem> items = new HashSet<AbstractModelTreeItem>();
		addItemsToSet(this, items);
		return items;
	}
	
	private void addItemsToSet(ModelTreeNode node, Set<AbstractModelTreeItem> items) {
		for (AbstractModelTreeItem item : node.getChildren()) {
			if (item instanceof ModelTreeItem) {				
				items.add(item);
			} else {
				addItemsToSet((ModelTreeNode)item, items);
			}
		}
	}
	
	public static TraceableModelsTree createFromModelsList(Resource[] models) {
		TraceableModelsTree tree = new TraceableModelsTree();
		
		// An empty array yields only the root. Otherwise the first model's address node is created
		// before the loop, and the loop then finds it by name.
		if (models.length > 0) {
			Resource firstModel = models[0];
			URI uri = firstModel.getURI();	
			String root = getURIAddress(uri);
			new ModelTreeNode(root,tree);
			for (Resource model : models) {
				addToModel(tree, model);
			}						
			return tree;
		} else {
			return tree;
		}		
	}
	
	private static ModelTreeItem addToModel(TraceableModelsTree tree, Resource model) {
		URI resourceURI = model.getURI();
		// The file name is trimmed off because it becomes the leaf's own name. For
		// platform:/resource/proj/m/a.xmi the segments are resource, proj, m, and start 1 skips
		// resource, giving Workspace/proj/m/a.xmi.
		String[] segments = resourceURI.trimSegments(1).segments();
		int start = 0;
		if (resourceURI.isPlatform()) {
			start = 1;
		}
		
		String nodeNameAtLevel1 = getURIAddress(resourceURI);
		ModelTreeNode node = (ModelTreeNode)tree.getChild(nodeNameAtLevel1);
		if (node == null) {
			node = new ModelTreeNode(nodeNameAtLevel1, tree);
		}
		
		for (int i=start; i<segments.length; ++i) {
			String segment = segments[i];						
			AbstractModelTreeItem item = node.getChild(segment);
			// A leaf with the same name is not a folder, so a separate node is created beside it
			// rather than casting the leaf.
			if (item == null || !(item instanceof ModelTreeNode)) {
				item = new ModelTreeNode(segment,node);
			} 
			node = (ModelTreeNode)item;
		}
		ModelTreeItem modelItem = new ModelTreeItem(model, node);
		return modelItem;
	}

	private static String getURIAddress(URI uri) {
		if (uri.isPlatform()) {
			return "Workspace";
		} else {
			// A local file address has no host part.
			return uri.scheme() + "://" + (uri.host() != null ? uri.host() : "");
		}
	}
	
}
