package com.ixledex.model;

import com.ixledex.IxleDex;
import com.ixledex.animation.KeyFrame;
import com.ixledex.math.ITransformable;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.asset.OnLoad;
import com.ixledex.model.asset.OnLoadListener;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.renderer.Renderer;
import com.ixledex.spline.SplineAnimator;
import com.ixledex.util.Array;
import com.ixledex.visibility.ICullableNode;
import com.ixledex.visibility.ILod;
import com.ixledex.visibility.IVolume;

import app.render.ModelListDestroyer;

/**
 * Renderable instance of a model.
 */
public final class ModelInstance implements ITransformable, IDestroyable, ICullableNode, ILod, Cloneable, Comparable {

	/**
	 * Flags used when duplicating and destroying the children: whether they
	 * were duplicated from an async model and whether their assets are kept.
	 */
	private boolean fromAsyncModel, keepAssets;

	/**
	 * Set to true if assets can be shared/copied.
	 */
	private boolean reuseAssets;

	/**
	 * Marks that this instance needs to be rebuilt.
	 */
	private volatile boolean needsRebuild;
	
	/**
	 * The instance name.
	 */
	private String instanceName;

	/**
	 * The async model we are created from.
	 */
	private AsyncModel fromModel;

	/**
	 * The instance we are created from.
	 */
	private ModelInstance fromInstance;

	/**
	 * The animator (null if there is no animator).
	 */
	private SplineAnimator animator;

	/**
	 * The root model.
	 */
	private final Model model;

	public RenderOptions renderOptions;

	/**
	 * Model listener.
	 */
	private final OnLoad onLoadHandler;

	/**
	 * Creates an unnamed empty model instance.
	 */
	public ModelInstance() {
		this((String) null);
	}

	/**
	 * Creates a named empty model instance.
	 * 
	 * @param name
	 *            the instance name
	 */
	public ModelInstance(String name) {
		// The root model is an empty container with one identity key at time 0. Loaded content is
		// attached below it as its only child by refreshModel.
		this.instanceName = name;

		this.onLoadHandler = new OnLoad();

		this.model = new Model(new AssetManager());
		model.name = name;

		// set the default transform of the instance
		KeyFrame keys = new KeyFrame(1);
		keys.insert(0.0F, new Transform());
		model.setTransforms(keys);

		// prepare the empty model
		model.initialize();
		model.update(0L);
		// The root owns no assets until refreshModel takes them from the copied model.
		model.assets = null;
	}

	/**
	 * Refreshes the model if needed.
	 */
	private synchronized void refreshModel() {
		// Runs from most accessors, so the rebuild happens lazily. If the source is not loaded
		// yet, copyModel stays null, needsRebuild stays true and the next call tries again.
		Model copyModel = null;
		if (needsRebuild) {
			// Must run before fromAsyncModel and keepAssets are reassigned below, because the old
			// children are destroyed with the flags they were duplicated with. Passing null defers
			// destruction to the renderer.
			releaseChildren(null);

			// obtain the model we have to clone
			if (fromModel != null) {
				copyModel = (Model) fromModel.get();

				if (copyModel != null) {
					fromAsyncModel = true;
					keepAssets = reuseAssets;

					copyModel = copyModel.duplicate(fromAsyncModel, true, true, keepAssets);
				}
			} else if (fromInstance != null) {
				// Copying an instance takes its loaded child model but never its assets, so
				// keepAssets is always false here.
				copyModel = fromInstance.getInternalModelIfLoaded();

				if (copyModel != null) {
					fromAsyncModel = false;
					keepAssets = false;

					copyModel = copyModel.duplicate(fromAsyncModel, false, false, keepAssets);
				}
			}

			if (copyModel != null) {

				// assign assets from the copied model
				model.assets = copyModel.assets;

				model.addChild(copyModel);

				model.onAnimationChanged();
				model.onHierarchyChanged();
				model.update(0L);

				needsRebuild = false;
			}
		}
	}

	/**
	 * Replaces the current model for this instance. Handles usage and release
	 * of assets of the model.
	 */
	private void replaceAsyncModel(AsyncModel newAsyncModel) {
		// Each assigned AsyncModel holds one use. The new one is acquired before the old one is
		// released, and assigning the same model again does nothing.
		if (fromModel != newAsyncModel) {
			AsyncModel oldAsyncModel = fromModel;
			fromModel = newAsyncModel;

			if (fromModel != null) {
				fromModel.use();
			}
			if (oldAsyncModel != null) {
				oldAsyncModel.release();
			}
		}
	}

	/**
	 * Finally removes and destroys all assigned children and their mesh data.
	 * 
	 * @param gl
	 *            the GL instance to free recources. Can be null, in this case
	 *            the destruction is handed to the renderer to be done later.
	 */
	private void releaseChildren(IGL gl) {
		// The root's children are detached and its assets cleared even when there is nothing to
		// destroy.
		Array models = model.setChilds(null);
		model.assets = null;

		if (models != null && models.size() > 0) {
			// Local copies of the flags are handed to the destroyer, which may run later, so later
			// changes to the fields do not affect it.
			boolean fromAsyncModel = this.fromAsyncModel;
			boolean keepAssets = this.keepAssets;

			// Remove all models from our scene-graph
			if (gl != null) {
				int size = models.size();
				for (int i = 0; i < size; i++) {
					Model m = (Model) models.get(i);
					m.destroyRecursive(gl, fromAsyncModel, keepAssets);
				}
			} else {
				// Without a GL instance, the models are queued on the renderer to be destroyed
				// later.
				Renderer.recycle(new ModelListDestroyer(models, fromAsyncModel, keepAssets));
			}
		}
	}

	/**
	 * Orders by instance name, so both instances need a non-null name.
	 */
	public final int compareTo(ModelInstance o) {
		return this.instanceName.compareTo(o.instanceName);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public final int compareTo(Object that) {
		return compareTo((ModelInstance) that);
	}

	@Override
	public final void destroy(IGL gl) {
		// Destroys the children immediately with gl. destroyAsync then drops the model use and the
		// source reference.
		releaseChildren(gl);
		destroyAsync();
	}

	/**
	 * Asynchronously destroys this model.
	 */
	public final void destroyAsync() {
		// Clearing both sources marks a rebuild that finds nothing to copy. refreshModel then only
		// releases the children, and needsRebuild stays true.
		instanciate((ModelInstance) null);

		// prepare removal
		refreshModel();
	}

	/**
	 * Gets the animator defined for this model, or <code>null</code> if no
	 * animator set. See {@link #setAnimator(SplineAnimator)}.
	 * 
	 * @return the animator
	 */
	public final SplineAnimator getAnimator() {
		return animator;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ixledex.visibility.ICullableNode#getCullableNodes()
	 */
	@Override
	public final Iterable getCullableNodes() {
		return model.getCullableNodes();
	}

	/**
	 * Gets the instance this instance is created from.
	 * 
	 * @return the source instance, or <code>null</code>
	 */
	public final ModelInstance getFromInstance() {
		return fromInstance;
	}

	/**
	 * Returns the model we are instantiated from.
	 * 
	 * @return the source model, or <code>null</code>
	 */
	public final AsyncModel getFromModel() {
		return fromModel;
	}

	/**
	 * Gets the instance name.
	 * 
	 * @return the name
	 */
	@Deprecated
	public final String getInstanceName() {
		return instanceName;
	}

	/**
	 * Gets the rendered model generate for this instance.
	 * @return the rendered model or <code>null</code> if currently not loaded
	 */
	public final Model getInternalModelIfLoaded() {
		// Child 0 is the copy added by refreshModel. Calling isLoaded may trigger that rebuild.
		return isLoaded() ? (Model) model.getChilds().get(0) : null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ixledex.visibility.ILod#getLodDistance()
	 */
	@Override
	public final float getLodDistance() {
		Model model = getInternalModelIfLoaded();
		if (model != null) {
			return model.getLodDistance();
		}
		return IxleDex.get().getDefaultLodDistance();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ixledex.visibility.ILod#getLodLevel()
	 */
	@Override
	public final int getLodLevel() {
		Model model = getInternalModelIfLoaded();
		if (model != null) {
			return model.getLodLevel();
		}
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ixledex.math.ITransformable#getMatrix(com.ixledex.math.Mat4x4)
	 */
	@Override
	public final Mat4x4 getMatrix(Mat4x4 result) {
		return model.getMatrix(result);
	}

	/**
	 * Returns the root model of this instance.
	 * 
	 * @return the model
	 */
	public final Model getModel() {
		return model;
	}

	/**
	 * Gets the id of the model we originate from.
	 * 
	 * @return the model id, or <code>null</code> if no model is assigned
	 */
	public final String getModelID() {
		// Follows the chain of source instances to the first one created from a model. Returns
		// null if the chain ends without one.
		ModelInstance instance = this;
		while (instance.fromModel == null) {
			if (instance.fromInstance == null) {
				return null;
			}
			instance = instance.fromInstance;
		}
		return instance.fromModel.getID();
	}

	/**
	 * Gets the model that is currently used if it has beed loaded.
	 * 
	 * @return the model, or <code>null</code> if not loaded
	 */
	public final Model getModelIfLoaded() {
		return isLoaded() ? model : null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ixledex.visibility.ILod#getNumLodLevels()
	 */
	@Override
	public final int getNumLodLevels() {
		Model internalModel = getInternalModelIfLoaded();
		if (internalModel != null) {
			return internalModel.getNumLodLevels();
		}
		return 1;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ixledex.math.ITransformable#getTransform(com.ixledex.math.Transform)
	 */
	@Override
	public final Transform getTransform(Transform result) {
		return model.getTransform(result);
	}

	@Override
	public final IVolume getVolume(int type) {
		// Refreshed first so the volume reflects the loaded copy.
		refreshModel();
		return model.getVolume(type);
	}

	/**
	 * Initializes this model instance to duplicate the currently loaded model
	 * of another model instance.
	 * 
	 * @param instance
	 *            the instance to duplicate
	 */
	public final void instanciate(ModelInstance instance) {
		// Instances copied from another instance never share assets, so reuseAssets is reset.
		this.fromInstance = instance;
		this.replaceAsyncModel((AsyncModel) null);
		this.reuseAssets = false;
		this.needsRebuild = true;
	}

	/**
	 * Initializes this model instance to instantiate the model.
	 * 
	 * @param model
	 *            the model to instantiate
	 */
	public final void instanciate(AsyncModel model) {
		instanciate(model, false);
	}

	/**
	 * Initializes this model instance to instantiate the model.
	 * 
	 * @param model
	 *            the model to instantiate
	 * @param reuseAssets
	 *            Instead of creating new render assets, the assets of the model
	 *            are shared if this parameter is set to true
	 */
	public final void instanciate(AsyncModel model, boolean reuseAssets) {
		this.fromInstance = null;
		this.replaceAsyncModel(model);
		this.reuseAssets = reuseAssets;
		this.needsRebuild = true;
	}

	/**
	 * Checks if this instance is instantiated from another instance.
	 */
	public final boolean isCreatedFromInstance() {
		return this.fromInstance != null;
	}

	/**
	 * Checks if this instance is instantiated from the specified instance.
	 */
	public final boolean isCreatedFromInstance(ModelInstance fromInstance) {
		return this.fromInstance == fromInstance;
	}

	/**
	 * Checks if this instance is instantiated from a model.
	 */
	public final boolean isCreatedFromModel() {
		return this.fromModel != null;
	}

	/**
	 * Checks if this instance is instantiated from the model with the specified
	 * id.
	 */
	public final boolean isCreatedFromModel(String modelID) {
		return this.fromModel != null && this.fromModel.getID().equals(modelID);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ixledex.visibility.ICullableNode#isCulled()
	 */
	@Override
	public final boolean isCulled() {
		return model.isCulled();
	}

	/**
	 * Determines whether this instance is loaded and ready to be rendered.
	 * 
	 * @return true if this model instance is loaded and ready to be rendered
	 */
	public final boolean isLoaded() {
		// Has the side effect of rebuilding. Loaded means the rebuild finished and a copied child
		// is attached.
		refreshModel();
		return !needsRebuild && model.getNumChilds() > 0;
	}

	/**
	 * Gets if the loading of the source model was failed.
	 */
	public final boolean isLoadingFailed() {
		return fromModel != null && fromModel.isFailed();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ixledex.visibility.ICullableNode#isVisible()
	 */
	@Override
	public final boolean isVisible() {
		return model.isVisible();
	}

	public final boolean isVisibleAndNotCulled() {
		return model.isVisibleAndNotCulled();
	}

	/**
	 * Notifies the assets of the loaded model that the context was lost.
	 */
	public final void onContextLost() {
		Model model = getInternalModelIfLoaded();
		if (model != null) {
			model.assets.onContextLost(model);
		}
	}

	/**
	 * Adds a listener to be notified when this model is loaded.
	 * 
	 * @param l
	 *            the listener
	 */
	public final void onLoad(OnLoadListener l) {
		// Refreshes first so a model that has already finished loading is attached before the
		// listener is registered.
		this.isLoaded(); // refresh model
		onLoadHandler.addOnLoadListener(l);
	}

	/**
	 * Renders the model using the given renderer.
	 * 
	 * @param r
	 *            the renderer
	 */
	public final void render(Renderer r) {
		Model model = getModelIfLoaded();
		if (model != null) {
			r.render(model, this.renderOptions);
		}
	}

	/**
	 * Sets the animator to use for all animations done on this model. If set to
	 * <code>null</code>, no animation will be applied.
	 * 
	 * @param animator
	 *            the animator, or <code>null</code>
	 */
	public final void setAnimator(SplineAnimator animator) {
		this.animator = animator;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ixledex.visibility.ICullableNode#setCulled(boolean)
	 */
	@Override
	public final void setCulled(boolean culled) {
		model.setCulled(culled);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ixledex.visibility.ILod#setLodLevel(int)
	 */
	@Override
	public final void setLodLevel(int level) {
		Model model = getInternalModelIfLoaded();
		if (model != null) {
			model.setLodLevel(level);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ixledex.math.ITransformable#setTransform(com.ixledex.math.Transform)
	 */
	@Override
	public final void setTransform(Transform newTransform) {
		model.setTransform(newTransform);
	}

	/**
	 * Sets the instance to be visible or invisible.
	 * 
	 * @param visible
	 *            true is this model is visible
	 */
	public final void setVisible(boolean visible) {
		model.setVisible(visible);
	}

	@Override
	public final String toString() {
		String result = fromModel == null ? "" : "@" + fromModel.toString();
		return instanceName != null ? instanceName + result : result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ixledex.math.ITransformable#transform(com.ixledex.math.Transform)
	 */
	@Override
	public final void transform(Transform localTransform) {
		model.transform(localTransform);
	}

	public final boolean update(long deltaTime) {
		// do update and check for completion
		refreshModel();
		// fireLoad is reached on every update once loaded, not only on the first.
		if (!needsRebuild) {
			// notify on load event listeners
			onLoadHandler.fireLoad(this);
		}

		// do animation
		if (animator != null) {
			// Update the animator values
			animator.update(deltaTime);

			// Get the new transform and pass it to the model
			Transform transform = new Transform();
			animator.getTransform(transform);

			KeyFrame transforms = model.getTransforms();
			// The transform keys are replaced on every update. An identity result leaves them
			// empty.
			transforms.clear();

			if (!transform.isIdentity()) {
				transforms.insert(0.0F, transform);
			}

			model.setTransforms(transforms);
		}

		// An instance copied from another instance signals a hierarchy change on every update and
		// updates its root with zero elapsed time.
		if (isCreatedFromInstance()) {
			// we're copying another model instance: fire hierarchy changed event
			model.onHierarchyChanged();
			deltaTime = 0;
		}

		// update the root model
		return model.update(deltaTime);
	}
}
