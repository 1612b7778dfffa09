/*
 * Static helpers that walk any ITree through getNumChilds and getChild, using an explicit Array
 * stack instead of recursion. Children are pushed last-to-first, so pops yield child 0 first and
 * walks run depth-first, left to right. traverse, visit, find and mapFilter finish in one call.
 * list, listFilter and listUp return iterables whose iterators keep their own stack and advance
 * only as hasNext is called. pathFrom drives distance and isParentOf, and mapFilter builds a new
 * tree, giving converters the pending translated parent through a Traversal.
 */
package com.ixledex.util;

import app.FindValueFilter;
import app.LeafFilter;
import app.TreeValue;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class Trees 
{
	private Trees() 
	{
	
	}
	/**
	 * Last child is pushed first, so the following pops return children in index order.
	 */
	private static void pushChildren(Array stack, ITree tree) 
	{
		for (int i = tree.getNumChilds() - 1; i >= 0; --i) 
		{
			stack.push((ITree) tree.getChild(i));
		}
	}
	
	/**
	 * Preorder walk where the visitor's result decides whether a node's subtree is entered; false
	 * prunes only that node's descendants. With root false the start node is never passed to the
	 * visitor.
	 */
	private final static void traverse(ITree tree, IVisitor visitor, boolean root) 
	{
		Array stack = new Array();
		if (root)
		{
			stack.push(tree);
		}
		else 
		{
			pushChildren(stack, tree);
		}
		
		while (!stack.isEmpty())
		{
			ITree child = (ITree) stack.pop();
			if (visitor.visit(child))
			{
				pushChildren(stack, child);
			}
		}
	}
	
	// distance (in nodes) along the search path from parent to node, -1 if node is not found
	public static final int distance(ITree parent, ITree node) 
	{
		// pathFrom leaves the stack holding parent down to node, so a direct child gives size 2
		// and distance 1, and parent == node gives 0. A failed search empties the stack, giving 0
		// - 1 = -1.
		return Trees.pathFrom(parent, node).size() - 1;
	}
	
	/**
	 * Preorder search returning the first accepted node, or null; an accepted node's children are
	 * never examined.
	 */
	public static final ITree find(ITree tree, IFilter filter) 
	{
		Array stack = new Array();
		stack.push(tree);
		while (!stack.isEmpty()) 
		{
			tree = (ITree)stack.pop();
			if (filter.accept(tree))
				return tree;
			else
				pushChildren(stack, tree);
		}
		
		return null;
	}
	
	public static final Tree findValue(Tree tree, Object value) 
	{
		return (Tree)find(tree, new FindValueFilter(value));
	}
	
	// either returns the index of child inside parent, or -1 of no such
	// relationship
	public static final int indexOfChild(ITree parent, ITree child) 
	{
		int i = -1;
		if (parent != null) 
		{
			int numChilds = parent.getNumChilds();
			for (i = 0; i < numChilds; i++) 
			{
				// Identity comparison, so an equal but distinct node is not matched.
				if (parent.getChild(i) == child) 
				{
					return i;
				}
			}
			
			i = -1;
		}
		
		return i;
	}
	
	public static final boolean isParentOf(ITree parent, ITree child) 
	{
		// Strictly greater than zero, so a node is not its own parent and an absent node (-1)
		// gives false; descendants at any depth count.
		return Trees.distance(parent, child) > 0;
	}
	
	@SuppressWarnings("unchecked")
	public static final Iterable leafs(Tree tree) 
	{
		return listFilter(tree, new LeafFilter());
	}
	
	//
	// Lists
	//
	@SuppressWarnings("unchecked")
	public static final Iterable list(ITree treeRoot) 
	{
		return new TreeIterable(treeRoot, true, null);
	}
	
	@SuppressWarnings("unchecked")
	public static final Iterable list(ITree treeRoot, final boolean includeRoot) 
	{
		return new TreeIterable(treeRoot, includeRoot, null);
	}
	
	@SuppressWarnings("unchecked")
	public static final Iterable listFilter(ITree treeRoot, IFilter filter) 
	{
		return new TreeIterable(treeRoot, true, filter);
	}
	
	/**
	 * Lazy preorder iterator: a returned node's children are pushed only on the next hasNext call,
	 * through expanded, so nothing below it is touched until more is asked for.
	 */
	static final class TreeIterator implements Iterator 
	{
		private final ITree root;
		private final boolean includeRoot;
		private final IFilter filter;
		
		private final Array stack;
		private ITree next;
		private ITree expanded;

		@SuppressWarnings("unchecked")
		public TreeIterator(ITree root, boolean includeRoot, IFilter filter) 
		{
			this.root = root;
			this.includeRoot = includeRoot;
			
			this.filter = filter;
			
			this.stack = new Array();
			this.stack.push(root);
		}
		
		@Override
		public final boolean hasNext() 
		{
			while(this.next == null) 
			{
				if (this.expanded != null) 
				{
					for (int i = this.expanded.getNumChilds() - 1; i >= 0; i--) 
					{
						ITree child = (ITree)this.expanded.getChild(i);
						this.stack.push(child);
					}
					
					this.expanded = null;
				}
				
				if (this.stack.isEmpty())
					break;
				else 
				{
					ITree tree = (ITree)this.stack.pop();
				
					// The filter only decides what is returned; a rejected node is still expanded,
					// unlike in find. The root is skipped by identity only, so its descendants are
					// still listed.
					if ((this.includeRoot || tree != this.root) && (this.filter == null || this.filter.accept(tree)))
						this.next = tree;
					
					this.expanded = tree;
				}	
			}
		
			return this.next != null;
		}
		
		@Override
		public final Object next() 
		{
			// Filling through hasNext lets next work without a prior hasNext; clearing this.next
			// makes the following call advance.
			this.hasNext();
			
			ITree next = this.next;
			this.next = null;
			
			if (next == null)
				throw new NoSuchElementException();
			else
				return next;
		}

		@Override
		public final void remove() 
		{
			throw new UnsupportedOperationException();
		}
	}
	
	static final class TreeIterable implements Iterable 
	{
		private final ITree root;
		private final IFilter filter;
		private final boolean includeRoot;
		
		public TreeIterable(ITree root, boolean includeRoot, IFilter filter) 
		{
			this.root = root;
			this.includeRoot = includeRoot;
			
			this.filter = filter;
		}

		@SuppressWarnings("unchecked")
		@Override
		public final Iterator iterator() 
		{
			return new TreeIterator(this.root, this.includeRoot, this.filter);
		}
	}
	
	//
	// Walkers
	//
	static final class UpwardIterator implements Iterator 
	{
		private final ITree root;
		
		public UpwardIterator(ITree root) 
		{
			this.root = root;
		
			this.stack = new Array();
			this.stack.push(root);
		}
		
		private final Array stack;
		private final IFilter filter = null; // no filter here
		private final boolean includeRoot = true;// always true here
		
		private ITree previous;
		private ITree ready;
		
		@Override
		public final boolean hasNext() 
		{
			// Postorder step: previous shows whether the walk came down to current or back up from
			// one of its children. Coming down descends into child 0; coming up moves to the next
			// sibling or, after the last child, pops current as ready. A leaf is peeked twice, the
			// second time popped since indexOfChild(leaf, leaf) is -1. For R with children A and B
			// the order is A, B, R.
			while (this.ready == null && !this.stack.isEmpty()) 
			{
				
				ITree current = (ITree)this.stack.peek();
				if (this.previous == null || Trees.indexOfChild(this.previous, current) >= 0) 
				{
					if (current.getNumChilds() > 0) 
					{
						ITree next = (ITree)current.getChild(0);
						this.stack.push(next);
					}
				} 
				else 
				{
					int index = Trees.indexOfChild(current, this.previous);
					if (index < 0 || (index + 1 >= current.getNumChilds())) 
					{
						this.stack.pop();
						this.ready = current;
					}
					else 
					{
						ITree next = (ITree)current.getChild(index + 1);
						this.stack.push(next);
					}
				}
				
				this.previous = current;
			}
			
			return this.ready != null;
		}
		
		@Override
		public final Object next() 
		{
			this.hasNext();
			
			ITree next = this.ready;
			this.ready = null;
			
			if (next == null)
				throw new NoSuchElementException();
			else
				return next;
		}

		@Override
		public final void remove() 
		{
			throw new UnsupportedOperationException();		
		}
	}
	
	static final class UpwardIterable implements Iterable 
	{
		private final ITree root;
		
		public UpwardIterable(ITree root) 
		{
			this.root = root;
		}

		@SuppressWarnings("unchecked")
		@Override
		public final Iterator iterator() 
		{
			return new UpwardIterator(this.root);
		}
	}
	
	//
	// Walker methods
	//
	@SuppressWarnings("unchecked")
	public static final Iterable listUp(ITree child) 
	{
		// Lists the subtree of child in postorder, child itself last; ancestors are not walked.
		return new UpwardIterable(child);
	}
	
	@SuppressWarnings("unchecked")
	public static final Iterable listValues(Tree  tree) 
	{
		return listValues(tree, true);
	}
	
	@SuppressWarnings("unchecked")
	public static final Iterable listValues(Tree tree, boolean all) 
	{
		// all is passed as includeRoot, so false leaves out the root's value.
		return Iterables.map((Iterable)list(tree, all), new TreeValue());
	}
	
	// maps a tree using a transformer, as well as applying a filter (filter can be null);
	@SuppressWarnings("unchecked")
	public static final ITree map(ITree tree, IConverter converter) 
	{
		return mapFilter(tree, converter, null);
	}
	
	@SuppressWarnings("unchecked")
	public static final ITree mapFilter(ITree tree, IConverter converter, IFilter filter) 
	{
		// stack holds nodes still to convert, and stack2, kept at the same depth, holds the
		// translated parent each goes under; the root is paired with null, marking its translation
		// as the result.
		Traversal context = new Traversal();
		ITree result = null;
		boolean stateful = converter instanceof ITreeConverter;
		
		if (stateful)
			((ITreeConverter)converter).setContext(context);
		
		context.stack.push(tree);
		context.stack2.push(null);
		
		while (!context.stack.isEmpty()) 
		{
			ITree current = (ITree)context.stack.pop();
			ITree parent = (ITree)context.stack2.pop();
			
			// A rejected node is dropped with its whole subtree, since its children are never
			// pushed; rejecting the root returns null.
			if (filter == null || filter.accept(current)) 
			{
				// Set before convert so an ITreeConverter can read the translated parent through
				// getParent.
				context.parent = parent;
			
				ITree translated = (ITree)converter.convert(current);
				if (parent == null)
					result = translated;
				else 
					parent.addChild(translated);
				
				for (int i = current.getNumChilds() - 1; i >= 0; i--) 
				{
					ITree child = (ITree)current.getChild(i);
					context.stack.push(child);
					context.stack2.push(translated);
				}
			}
		}
		
		if (stateful)
			((ITreeConverter)converter).setContext(null);
		
		return result;
	}
	
	// converter that is given the traversal context, through which the
	// parent of the node being converted can be found
	public interface ITreeConverter extends IConverter 
	{
		void setContext(Traversal context);
	}
	
	/**
	 * State of one mapFilter run; parent is the translated parent of the node being converted,
	 * null for the root.
	 */
	public static class Traversal 
	{
		protected final Array stack = new Array();
		protected final Array stack2 = new Array();
		
		protected Object parent;
		
		public final Object getParent() 
		{
			return this.parent;
		}
	}
	
	@SuppressWarnings("unchecked")
	public static final Array pathFrom(ITree parent, ITree node) 
	{
		Array path = new Array();
		path.push(parent);
		
		ITree lastVisited = null;
		// The stack always holds exactly the chain from parent to current, because a finished
		// child is popped before its next sibling is pushed, which is why it is returned as the
		// path. Navigation matches UpwardIterator.
		while (!path.isEmpty())
		{
			ITree current = (ITree)path.peek();
			if (current == node)
			{
				break;
			}
			else
			{
				if (lastVisited == null || Trees.indexOfChild(lastVisited, current) >= 0) 
				{
					if (current.getNumChilds() > 0) 
					{
						ITree child = (ITree)current.getChild(0);
						path.push(child);
					}
				} 
				else 
				{
					int index = Trees.indexOfChild(current, lastVisited);
					if (index < 0 || index + 1 >= current.getNumChilds()) 
					{
						path.pop();
					}
					else
					{
						ITree next = (ITree)current.getChild(index + 1);
						path.push(next);
					}
				}
				
				lastVisited = current;
			}
		}

		return path;
	}
	
	@SuppressWarnings("unchecked")
	public final static void visit(ITree tree, IVisitor visitor) 
	{
		traverse(tree, visitor, true);
	}
	
	@SuppressWarnings("unchecked")
	public final static void visit(ITree tree, Object alias, IVisitor2 visitor) 
	{
		// Each child is paired with the value its parent's visit returned, and the root with
		// alias; every node is visited, none pruned.
		Array stack = new Array();
		Array stackOfValues = new Array();
		
		stack.push(tree);
		stackOfValues.push(alias);
		
		while (!stack.isEmpty()) 
		{
			tree = (ITree)stack.pop();
			Object value = visitor.visit(tree, stackOfValues.pop());
			for (int i = tree.getNumChilds() - 1; i >= 0; --i) 
			{
				ITree child = (ITree)tree.getChild(i);
				stack.push(child);
				stackOfValues.push(value);
			}
		}
	}
	
	public final static void visitIgnoreRoot(ITree tree, IVisitor visitor) 
	{
		traverse(tree, visitor, false);
	}
}
