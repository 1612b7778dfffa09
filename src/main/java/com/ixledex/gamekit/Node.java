package com.ixledex.gamekit;

import com.ixledex.math.ITransformable;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.util.Array;

/**
 * Node is a transform node with an arbitrary number of sub-nodes.
 */
public abstract class Node implements ITransformable {
	/**
	 * Dirty bits. Transform and activity are revalidated independently.
	 */
	private static final int UPDATE_TRANSFORM = 0x01;
	private static final int UPDATE_ACTIVE = 0x02;
	private static final int UPDATE_ALL = UPDATE_TRANSFORM | UPDATE_ACTIVE;

	private String name = null;
	private Node parent = null;

	private final Transform transform;
	private final Mat4x4 worldMatrix;
	private final Transform worldTransform;
	/**
	 * True only when the local transform and all ancestor world transforms are identity. The world
	 * getters return null in that case.
	 */
	private boolean worldIsIdentity;
	private final Array children;
	private int flags;
	
	/**
	 * Cached effective state: local flag AND parent's effective state.
	 */
	private boolean active;
	private boolean visible;
	private boolean nodeActive = true;
	private boolean nodeVisible = true;

	/** Create a new node. */
	public Node() {
		this.transform = new Transform();
		this.worldMatrix = Mat4x4.identity();
		this.worldTransform = new Transform();
		this.children = new Array();
		markTransformDirty();
		markActiveDirty();
	}
	
	/**
	 * The whole subtree is marked, since a child's effective state depends on every ancestor.
	 */
	private final void markActiveDirty() {
		flags |= UPDATE_ACTIVE;
		for (int i = 0, n = children.size(); i < n;) {
			Node child = (Node)children.get(i++);
			child.markActiveDirty();
		}
	}

	private final void setParent(Node parent) {
		if (this.parent != parent) {
			this.parent = parent;
			// Any hierarchy change affects both derived transform and activity.
			markTransformDirty();
			markActiveDirty();
		}
	}
	
	private final void validateActive() {
		if ((flags & UPDATE_ACTIVE) != 0) {
			flags &= ~UPDATE_ACTIVE;
			updateActiveVisible();
		}
	}
	
	/**
	 * parent.isActive validates the parent first, so the chain resolves upward on demand.
	 * Callbacks fire only on an actual change.
	 */
	private final void updateActiveVisible() {		
		boolean active = nodeActive;
		Node parent = getParent();
		if (parent != null)
			active &= parent.isActive();
		if (this.active != active) {
			this.active = active;
			onActiveChanged();
		}
		boolean visible = nodeVisible;
		parent = getParent();
		if (parent != null)
			visible &= parent.isVisible();
		if (this.visible != visible) {
			this.visible = visible;
			onVisibleChanged();
		}
	}
	
	/** Mark the world matrix as out of date. */
	private final void markTransformDirty() {
		flags |= UPDATE_TRANSFORM;
		for (int i = 0, n = children.size(); i < n;) {
			Node child = (Node)children.get(i++);
			child.markTransformDirty();
		}
	}

	private final void validateWorld() {
		if ((flags & UPDATE_TRANSFORM) != 0) {
			flags &= ~UPDATE_TRANSFORM;
			computeWorld();
		}
	}

	/**
	 * The parent is validated first. The world stays identity only if the local transform is
	 * identity and the parent's world is too; an identity node under a moved parent is therefore
	 * not identity.
	 */
	private final void computeWorld() {
		boolean identity = transform.isIdentity();

		worldTransform.set(transform);
		
		Node parent = getParent();
		if (parent != null) {
			parent.validateWorld();
			if (!parent.worldIsIdentity) {
				worldTransform.multiply(parent.worldTransform, worldTransform);
				identity = false;
			}
		}
		
		worldTransform.getMatrix(worldMatrix);

		worldIsIdentity = identity;
	}

	/**
	 * Add a child node. If the child has a parent it will be removed from that parent first.
	 * @param child the child node.
	 */
	public final void addChild(Node child) {
		// Adding a child that already has this parent is a no-op, so children never holds
		// duplicates.
		if (this == child)
			throw new IllegalArgumentException();
		Node child_parent = child.getParent();
		if (child_parent != this) {
			if (child_parent != null)
				child_parent.removeChild(child);
			children.add(child);
			child.setParent(this);
		}
	}

	/**
	 * Return a child node at the provided index.
	 * @param index index of the child node.
	 * @return a child node at the provided index.
	 */
	public Node getChild(int index) {
		return (Node)children.get(index);
	}

	/**
	 * Return the name of the node.
	 * @return an optional name.
	 */
	public final String getName() {
		return name;
	}

	/**
	 * Return the number of child nodes.
	 * @return the number of child nodes.
	 */
	public final int getNumChilds() {
		return children.size();
	}

	/**
	 * Return the parent node.
	 * @return the parent node or null.
	 */
	public final Node getParent() {
		return parent;
	}
	
	/**
	 * Copy the local transform.
	 * @param out the out transform.
	 */
	@Override
	public final Transform getTransform(Transform out) {
		return transform.getTransform(out);
	}
	
	/**
	 * Copy the world matrix.
	 * @param out pre-allocated Mat4x4. Data will be overridden.
	 * @return if world is identity then null is returned otherwise out. 
	 */
	public final Mat4x4 getWorldMatrix(Mat4x4 out) {
		// out is always overwritten, even when null is returned.
		validateWorld();
		out.set(worldMatrix);
		return worldIsIdentity ? null : out;
	}
	
	/**
	 * Copy the world transform.
	 * @param out the out transform.
	 * @return if world transform is identity null is returned.
	 */
	public final Transform getWorldTransform(Transform out) {
		validateWorld();
		out.set(worldTransform);
		return worldIsIdentity ? null : out;
	}

	/**
	 * Return if the world transform is identity.
	 * @return if the world transform is identity.
	 */
	public final boolean hasWorldTransform() {
		validateWorld();
		return worldIsIdentity;
	}
	
	/**
	 * Return the active state, which includes the active state of the parents.
	 * @return true if active.
	 */
	public boolean isActive() {
		validateActive();
		return active;
	}
	
	/**
	 * Return the local active state.
	 * @return true if the object is active, false otherwise.
	 */
	public boolean isNodeActive() {
		return nodeActive;
	}
	
	/**
	 * Return the visible state of the node. When a node is invisible the node and the whole subtree will be invisible.
	 * @return the visible state of the node. 
	 */
	public boolean isNodeVisible() {
		return nodeVisible;
	}
	
	/**
	 * Return the visible state, which includes the visible state of the parents.
	 * @return true if visible.
	 */
	public boolean isVisible() {
		validateActive();
		return visible;
	}

	/**
	 * Notification when the active state changed.
	 */
	protected void onActiveChanged() {
	}

	/** 
	 * Notification when the transform changed
	 */
	protected void onTransformChanged() {
	}

	/**
	 * Notification when the visibility of the node changed.
	 */
	protected void onVisibleChanged() {
	}
	
	/**
	 * Remove a child from this node.
	 * @param child the child to remove.
	 * @return if the child was removed.
	 */
	public final boolean removeChild(Node child) {
		final boolean removed = children.remove(child);
		if(removed) {
			child.setParent(null);
		}
		return removed;
	}
	
	/**
	 * Remove all children at once.
	 */
	public final Array removeChilds() {
		final Array removed = new Array(children.size());
		// Iterating from the end keeps the remaining indices valid, so the returned array lists
		// the children in reverse order.
		for(int i = children.size() - 1;i >= 0;i--) {
			final Node child = (Node) children.get(i);
			removeChild(child);
			removed.add(child);
		}
		return removed;
	}

	/**
	 * Set the name of the node. The name can be null.
	 * @param name the new name or null.
	 */
	public final void setName(String name) {
		this.name = name;
	}

	/**
	 * Set the local active state.
	 * @param nodeActive true if the object is active, false otherwise.
	 */
	public void setNodeActive(boolean nodeActive) {
		if (this.nodeActive != nodeActive) {
			this.nodeActive = nodeActive;
			markActiveDirty();
		}
	}
	
	/**
	 * Set the node visible state.
	 * @param nodeVisible the new visible state.
	 */
	public void setNodeVisible(boolean nodeVisible) {
		if (this.nodeVisible != nodeVisible) {
			this.nodeVisible = nodeVisible;
			markActiveDirty();
		}
	}

	/**
	 * Set the local transformation.
	 * @param transform the transform to set.
	 * @see #getWorldTransform(Transform)
	 * @see #setWorldTransform(Transform)
	 */
	@Override
	public final void setTransform(Transform transform) {
		// An equal transform changes nothing: no dirty mark and no callback.
		if (!this.transform.equals(transform)) {
			this.transform.setTransform(transform);
			markTransformDirty();
			onTransformChanged();
		}
	}

	/**
	 * Set the transformation by adjusting the local transformation.
	 * @param transform the transform to set.
	 * @see #getWorldTransform(Transform)
	 * @see #setTransform(Transform)
	 */
	public final void setWorldTransform(Transform transform) {		
		boolean different = false;
		Node parent = getParent();
		if (parent != null) {
			parent.validateWorld();
			if (!parent.worldIsIdentity)
				different = true;
		}
		
		// The local transform becomes the inverse of the parent's world transform multiplied by
		// the target, so the resulting world transform equals the target.
		if (different) {
			Transform temp = MemoryAllocator.allocTransform();
			parent.getWorldTransform(temp);
			temp.inverseMultiply(temp, transform);
			setTransform(temp);
			MemoryAllocator.free(temp);
		} else {
			setTransform(transform);
		}
	}

	public final void synchronize() {
		int flags = this.flags;
		// Flags are cleared first. computeWorld's parent.validateWorld then finds the parent clean
		// and does not recompute it.
		this.flags &= ~(UPDATE_ALL);

		int transformFlag = flags & UPDATE_TRANSFORM;
		if (transformFlag != 0)
			computeWorld();

		if ((flags & UPDATE_ACTIVE) != 0)
			updateActiveVisible();

		// Update children.
		for (int i = 0, n = children.size(); i < n;) {
			Node child = (Node)children.get(i++);
			// The transform bit is pushed down because this node's world changed. The active bit
			// needs no push, since markActiveDirty already flagged the subtree.
			child.flags |= transformFlag;
			child.synchronize();
		}
	}

	/** Return the node name. */
	@Override
	public String toString() {
		return name;
	}
	
	@Override
	public final void transform(Transform transform) {
		// Identity leaves the node untouched, with no dirty mark and no callback.
		if (!transform.isIdentity()) {
			this.transform.transform(transform);
			markTransformDirty();
			onTransformChanged();
		}
	}
}
