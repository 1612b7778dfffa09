/*
 * Owns the model, material, shader, texture and motion libraries and drives their background work.
 * onLoad(Model) counts the model, queues its textures with per-map priorities and queues shader
 * generation; when a texture finishes, this manager, registered as a texture load listener while a
 * shader generator is set, regenerates shaders for materials using that texture. Generated
 * materials in turn queue tangent computation for their meshes. Shader and tangent work sit in two
 * long-lived tasks whose pending sets are drained on a worker. Methods calling requireModels throw
 * when models is null, so create should set things up first.
 */
package com.ixledex.model.asset;

import app.render.AsyncTexture;

import com.ixledex.IxleDex;
import com.ixledex.io.Cache;
import com.ixledex.io.Finder;
import com.ixledex.io.ReaderSettings;
import com.ixledex.io.log.Log;
import com.ixledex.material.IMaterial;
import com.ixledex.material.ISurface;
import com.ixledex.material.Map;
import com.ixledex.material.MaterialShader;
import com.ixledex.material.MaterialStandard;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.Motion;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.util.Utils;
import com.ixledex.opengl.IGL;
import com.ixledex.shader.ShaderGenerator;
import com.ixledex.shader.ShaderGeneratorConfig;
import com.ixledex.shader.ShaderIn;
import com.ixledex.shader.ShaderList;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureList;
import com.ixledex.texture.TextureLoader;
import com.ixledex.texture.TextureParam;
import com.ixledex.threading.Task;
import com.ixledex.threading.TaskQueue;
import com.ixledex.util.Sets;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class AssetManager implements OnLoadListener {
    protected static final int ANIM_PRIORITY = -1;
    protected static final int MODEL_PRIORITY = 0;
    protected static final int TEXTURE_DIFFUSE_PRIORITY = -1;
    public ClassLoader context;
    public AnimGraphLibrary animGraphs;
    public MaterialLibrary materials;
    public ModelLibrary models;
    public MotionLibrary motions;
    public ShaderList shaders;
    public SplineLibrary splines;
    public TextureList textures;
    private final Finder textureFinder = new Finder();
    private final TaskQueue textureQueue = new TaskQueue();
    private final ShaderGenTask shaderTask = new ShaderGenTask();
    private final Finder shaderFinder = new Finder();
    private final TangentTask tangentTask = new TangentTask();
    /**
     * Counts model loads since the last hasAsyncModelLoaded call, which reads and zeroes it.
     */
    private final AtomicInteger modelsLoadedCount = new AtomicInteger();
    private final AtomicInteger motionsLoadedCount = new AtomicInteger();
    private ShaderGenerator shaderGenerator;
    /**
     * When true, each model load also queues reads of its textures.
     */
    private boolean readTextureAsync;

    /**
     * Returns null without queuing for a null texture or one whose get is non-null; otherwise
     * builds an AsyncTexture and queues its task on a worker. The cast reaches the package-level
     * task field of AsyncAsset.
     */
    private AsyncTexture loadTextureAsync(Texture texture, TextureParam param) {
        if (texture == null || texture.get() != null) return null;

        final AsyncTexture asyncTexture = createTextureTask(texture, param);
        textureQueue.queue(((AsyncAsset) asyncTexture).task, IxleDex.get().requestWorker());
        return asyncTexture;
    }

    private void requireModels() {
        if (models == null)
            throw new IllegalStateException("models is null");
    }

    /**
     * Queues the map's texture and sets its task priority by map type: Diffuse gets -1, Normal and
     * Specular -2, any other type -3. Nothing is set when the texture is null or already has data,
     * since no task was created.
     */
    private void applyMapPriority(Map map) {
        final AsyncAsset asset = loadTextureAsync(map.getTexture(), null);
        if (asset != null) {
            final Task task = asset.task;
            switch (map.type) {
                case Diffuse:
                    task.setPriority(TEXTURE_DIFFUSE_PRIORITY);
                    break;
                default:
                    task.setPriority(-3);
                    break;
                case Normal:
                case Specular:
                    task.setPriority(-2);
            }
        }
    }

    private boolean hasShaderGenerator() {
        return shaderGenerator != null;
    }

    /**
     * True as soon as any surface's shader has the tangent input active; surfaces without a shader
     * don't count.
     */
    private static boolean materialUsesTangents(IMaterial material) {
        for (ISurface surface : (Iterable<ISurface>) material.getSurfaces()) {
            final MaterialShader shader = surface.getShader();
            if (shader != null && shader.isInputActive(ShaderIn.tangent))
                return true;
        }
        return false;
    }

    private AsyncTexture createTextureTask(Texture texture, TextureParam param) {
        return new AsyncTexture(this, texture, param);
    }

    public static AssetManager create() {
        return create(false);
    }

    /**
     * Order matters: textures must exist before setShaderGenerator, which throws otherwise and
     * registers the manager on the texture list. Motions, animation graphs and splines stay null,
     * so loadMotionAsyncWithCache throws until a caller sets motions.
     */
    public static AssetManager create(boolean concurrent) {
        final AssetManager value = new AssetManager();
        value.textures = new TextureList(new TextureLoader());
        value.setReadTextureAsync(true);
        value.models = new ModelLibrary(concurrent);
        value.shaders = new ShaderList();
        value.materials = new MaterialLibrary(concurrent);
        value.setShaderGenerator(new ShaderGenerator(new ShaderGeneratorConfig()));
        return value;
    }

    public final void destroy(IGL igl) {
        destroy(igl, false);
    }

    /**
     * With all set every library uses its destroy-everything call; otherwise models, shaders and
     * textures drop only unreferenced entries and materials use plain destroy. Motions use destroy
     * either way, and null libraries are skipped.
     */
    public final void destroy(IGL igl, boolean all) {
        if (models != null) {
            if (all)
                models.destroyAll(igl);
            else
                models.destroyUnreferenced(igl);
        }
        if (motions != null)
            motions.destroy();

        if (materials != null) {
            if (all)
                materials.destroyAll();
            else
                materials.destroy();
        }
        if (shaders != null) {
            if (all)
                shaders.destroyAll(igl);
            else
                shaders.destroyUnreferenced(igl);
        }
        if (textures != null) {
            if (all)
                textures.destroyAll(igl);
            else
                textures.destroyUnreferenced(igl);
        }
    }

    /**
     * Adds each model Utils.listModels returns with a null material, meaning the whole model, then
     * queues the shader task once if it isn't already computing.
     */
    public final void generateShadersAsync(Model model) {
        final HashSet<Model> models = Utils.listModels(model);
        for (Model item : models) {
            shaderTask.addPending(item, null);
        }
        shaderTask.queueIfPending();
    }

    //@formatter:off
    public final Finder getShaderFinder() {return shaderFinder;}
    public final ShaderGenerator getShaderGenerator() {return shaderGenerator;}
    public final Finder getTextureFinder() {return textureFinder;}
    //@formatter:on

    public final boolean hasAsyncModelLoaded() {
        // getAndSet(0) reads and clears in one step, so after two loads the first call returns
        // true and the next false until another load.
        return modelsLoadedCount.getAndSet(0) > 0;
    }

    public final boolean hasAsyncMotionLoaded() {
        return motionsLoadedCount.getAndSet(0) > 0;
    }

    //@formatter:off
    public final boolean isReadTextureAsync() {return readTextureAsync;}
    public final boolean isWorking() {return shaderTask.isComputing();}
    //@formatter:on

    @Deprecated
    public final Model loadModel(ModelReaderSettings settings) throws IOException {
        final AsyncModel asyncModel = loadModelAsync(settings);

        try {
            return (Model) asyncModel.getSync();
        } finally {
            asyncModel.release();
        }
    }

    @Deprecated
    public final AsyncModel loadModelAsync(ModelReaderSettings settings) {
        if (models != null)
            return models.use(this, settings);

        final AsyncModel value = new AsyncModel(this, settings);
        value.use();
        return value;
    }

    /**
     * Reuses the model registered for the settings' id; on a miss it fetches and queues the cached
     * stream, adds that stream as a dependency of the new model's task, and registers the model
     * under the settings.
     */
    public final AsyncModel loadModelAsyncWithCache(ModelReaderSettings settings) {
        requireModels();
        final String id = settings.getId();
        AsyncModel asyncModel = models.get(id);
        if (asyncModel == null) {
            final Cache.AsyncStream asyncStream = Cache.get().get(settings.stream);
            Cache.get().queue(asyncStream);

            asyncModel = new AsyncModel(this, settings);
            asyncModel.task.addDependency(asyncStream);
            models.add(settings, asyncModel);
        }
        return asyncModel;
    }

    public final Motion loadMotion(ReaderSettings settings) throws IOException {
        return (Motion) loadMotionAsync(settings).getSync();
    }

    /**
     * With a motion library, motions are shared by id and created on first request; without one,
     * every call returns a fresh motion built from the settings.
     */
    public final AsyncMotion loadMotionAsync(ReaderSettings settings) {
        final String id = settings.getId();
        AsyncMotion asyncMotion;

        if (motions != null) {
            asyncMotion = motions.get(id);

            if (asyncMotion == null) {
                asyncMotion = new AsyncMotion(this, id);
                motions.add(settings, asyncMotion);
            }
        } else
            asyncMotion = new AsyncMotion(this, settings);

        return asyncMotion;
    }

    /**
     * Same caching scheme as loadModelAsyncWithCache but for motions; throws IllegalStateException
     * when no motion library is set.
     */
    public final AsyncMotion loadMotionAsyncWithCache(ReaderSettings settings) {
        if (motions == null)
            throw new IllegalStateException("motions is null");

        final String id = settings.getId();
        AsyncMotion asyncMotion = motions.get(id);
        if (asyncMotion == null) {
            final Cache.AsyncStream asyncStream = Cache.get().get(settings.stream);
            Cache.get().queue(asyncStream);

            asyncMotion = new AsyncMotion(this, settings);
            asyncMotion.task.addDependency(asyncStream);
            motions.add(settings, asyncMotion);
        }
        return asyncMotion;
    }

    /**
     * Queues shader generation for every model already loaded; models still loading are skipped
     * here.
     */
    public final void loadShaders() {
        requireModels();
        final Iterable<AsyncModel> iterable = models.assets();
        for (AsyncModel asyncModel : iterable) {
            final Model model = (Model) asyncModel.getIfLoaded();
            if (model != null)
                generateShadersAsync(model);
        }
    }

    public final void loadShaders(Model model) {
        if (hasShaderGenerator())
            generateShadersAsync(model);
    }

    /**
     * Forwards the lost context to each library that exists, in the order textures, shaders,
     * materials, motions, models.
     */
    public final void onContextLost() {
        if (textures != null)
            textures.onContextLost();
        if (shaders != null)
            shaders.onContextLost();
        if (materials != null)
            materials.onContextLost();
        if (motions != null)
            motions.onContextLost();
        if (models != null)
            models.onContextLost();
    }

    /**
     * After resetting the model, running onLoad again counts it as a load and, as configured,
     * requeues its texture reads and shader generation.
     */
    public final void onContextLost(Model model) {
        model.onContextLost();
        onLoad(model);
    }

    protected final void onLoad(Model model) {
        modelsLoadedCount.incrementAndGet();
        if (readTextureAsync) readTexturesAsync(model);
        if (hasShaderGenerator()) generateShadersAsync(model);
    }

    protected final void onLoad(Motion motion) {
        motionsLoadedCount.incrementAndGet();
    }

    /**
     * Runs only while a shader generator is set: collects every loaded model, expands each through
     * Utils.listModels, and queues a pending pair for each material Utils.listMaterialsUsing
     * reports for the texture, then queues the shader task once. Throws IllegalStateException when
     * models is null.
     */
    public final void onLoad(Texture texture) {
        if (hasShaderGenerator()) {
            requireModels();
            final HashSet<Model> models = new HashSet();
            {
                final Iterable<AsyncModel> iterable = this.models.assets();
                for (AsyncModel asyncModel : iterable) {
                    final Model model = (Model) asyncModel.getIfLoaded();
                    if (model != null)
                        models.add(model);
                }
            }
            for (Model item : models) {
                final HashSet<Model> modelSet = Utils.listModels(item);
                for (Model model : modelSet) {
                    final HashSet<MaterialStandard> matSet = Utils.listMaterialsUsing(model, texture);
                    for (MaterialStandard material : matSet) {
                        shaderTask.addPending(model, material);
                    }
                }
            }
            shaderTask.queueIfPending();
        }
    }

    /**
     * The cast assumes only textures report loads here, since setShaderGenerator registers this
     * manager on the texture list.
     */
    @Override
    public void onLoad(Object value) {
        onLoad((Texture)value);
    }

    /**
     * Only records the mesh in the tangent task's pending set; the mesh is processed when the task
     * is next queued.
     */
    public final void onMaterialChanged(Mesh mesh, IMaterial material) {
        if (materialUsesTangents(material)) {
            tangentTask.addMesh(mesh);
        }
    }

    /**
     * A null material means the whole model: any of its materials needing tangents enables the
     * pass, and all listed meshes are added. With a material, only meshes using it are added. The
     * task is queued unless it is already computing.
     */
    public final void onMaterialChanged(Model model, MaterialStandard material) {
        boolean isTangentRequired = false;
        if (material == null) {
            for (int i = 0, size = model.getNumMaterials(); i < size; ++i) {
                if (materialUsesTangents(model.getMaterial(i))) {
                    isTangentRequired = true;
                    break;
                }
            }
        } else {
            isTangentRequired = materialUsesTangents(material);
        }
        if (!isTangentRequired) return;

        HashSet<Mesh> meshSet = Utils.listMeshes(model, -1, false);
        if (material != null) {
            meshSet = Utils.listMeshesUsing(meshSet, material);
        }
        if (!meshSet.isEmpty()) {
            for (Mesh mesh : meshSet) {
                tangentTask.addMesh(mesh);
            }
            if (!tangentTask.pendingMeshes.isEmpty() && !tangentTask.isComputing()) {
                IxleDex.get().requestWorker().queue(tangentTask);
            }
        }
    }

    @Deprecated
    public final void readAndLoadTextures(IGL igl, Model model) {
        // Reads and loads each map's texture synchronously on the calling thread through the
        // texture finder.
        for (MaterialStandard material : (HashSet<MaterialStandard>) Utils.listMaterials(model, true)) {
            for (Map map : (Iterable<Map>) material.getSurfaceDefault().getMapList()) {
                textures.readAndLoad(igl, textureFinder, map.getTexture(), null);
            }
        }
    }

    public final void readTextureAsync(Texture texture, TextureParam param) {
        loadTextureAsync(texture, param);
    }

    /**
     * Synchronous variant: the set merges diffuse and other maps so a map returned by both lists
     * is read once, and each failure is logged so one bad texture doesn't stop the rest.
     */
    public final void readTextures(Model model) {
        final HashSet<MaterialStandard> set = Utils.listMaterials(model, true);
        final HashSet<Map> maps = new HashSet<Map>();
        maps.addAll(Utils.listDiffuseMaps(set));
        maps.addAll(Utils.listExceptDiffuseMaps(set));

        for (Map map : maps) {
            final Texture texture = map.getTexture();
            if (texture != null) {
                final AsyncTexture item = createTextureTask(texture, null);
                try {
                    item.getSync();
                }catch (Throwable e) {
                    Log.printStack(e);
                }
            }
        }
    }

    public final void readTexturesAsync() {
        requireModels();
        for (AsyncModel asyncModel : (Iterable<AsyncModel>) models.assets()) {
            final Model model = (Model) asyncModel.getIfLoaded();
            if (model != null)
                readTexturesAsync(model);
        }
    }

    /**
     * Diffuse maps are queued before all other maps, each with the priority applyMapPriority picks
     * for its type.
     */
    public final void readTexturesAsync(Model model) {
        final HashSet<MaterialStandard> materialSet = Utils.listMaterials(model, true);
        for (Map map : (HashSet<Map>) Utils.listDiffuseMaps(materialSet)) {
            applyMapPriority(map);
        }
        for (Map map : (HashSet<Map>) Utils.listExceptDiffuseMaps(materialSet)) {
            applyMapPriority(map);
        }
    }

    public final void setReadTextureAsync(boolean readTextureAsync) {
        this.readTextureAsync = readTextureAsync;
    }

    /**
     * Registers this manager for texture loads only while a generator is set, so onLoad(Texture)
     * never runs without one; throws IllegalStateException when textures is null.
     */
    public final void setShaderGenerator(ShaderGenerator shaderGenerator) {
        if (textures == null)
            throw new IllegalStateException();

        this.shaderGenerator = shaderGenerator;
        if (shaderGenerator != null)
            textures.addOnLoadListener(this);
        else
            textures.removeOnLoadListener(this);
    }

    /**
     * Drains a shared set of model and material pairs on a worker; the one instance is reused, so
     * queueIfPending checks isComputing before queuing it.
     */
    final class ShaderGenTask extends Task {
        private AssetManager owner;
        private final Set pendingModels = Sets.concurrent();

        public ShaderGenTask() {
            super();
            owner = AssetManager.this;
            setPriority(0);
        }

        private Boolean generatePending() {
            final ShaderGenerator shaderGenerator = owner.shaderGenerator;
            final Set set = this.pendingModels;
            // The outer loop repeats until the set is empty, so pairs added while an earlier pass
            // ran are handled before the task returns.
            while (!set.isEmpty()) {
                final Iterator iterator = set.iterator();
                while (iterator.hasNext()) {
                    final ModelMaterialKey key = (ModelMaterialKey) iterator.next();
                    final Model model = key.model;
                    final MaterialStandard material = key.standard;
                    // Each pair is removed before work starts, so a pair that throws is logged and
                    // dropped, not retried.
                    iterator.remove();

                    try {
                        // A null material regenerates the whole model; otherwise only that
                        // material, and when the generator returns true the manager checks whether
                        // meshes using it need tangents.
                        if (material == null) {
                            shaderGenerator.generate(model, false);
                        } else {
                            if (shaderGenerator.generate(owner, material)) {
                                owner.onMaterialChanged(model, material);
                            }
                        }
                    } catch (Throwable e) {
                        Log.printStack(e);
                    }
                }
            }
            return Boolean.TRUE;
        }

        public final void queueIfPending() {
            if (!pendingModels.isEmpty() && !isComputing()) {
                IxleDex.get().requestWorker().queue(this);
            }
        }

        public final void addPending(Model model, MaterialStandard material) {
            pendingModels.add(new ModelMaterialKey(model, material));
        }

        @Override
        public final Object process() {
            return generatePending();
        }
    }

    /**
     * Drains pending meshes on a worker and asks each to build tangents for the geometries whose
     * material's shader reads them.
     */
    final class TangentTask extends Task {
        final Set pendingMeshes = Sets.concurrent();

        public TangentTask() {
            setPriority(0);
        }

        private Boolean processMeshes() {
            while (!pendingMeshes.isEmpty()) {
                for (Iterator iterator = pendingMeshes.iterator(); iterator.hasNext(); ) {
                    final Mesh mesh = (Mesh) iterator.next();
                    iterator.remove();
                    try {
                        final int numGeometries = mesh.getNumGeometries();
                        // flags[i] marks geometry i as needing tangents; geometries without a
                        // material stay false.
                        final boolean[] flags = new boolean[numGeometries];
                        boolean doUseTangents = false;
                        for (int i = 0; i < numGeometries; ++i) {
                            final GeometryData data = (GeometryData) mesh.getGeometries().get(i);
                            final IMaterial material = data.getMaterial();
                            if (material == null)
                                continue;

                            // useTangents runs only if some flagged geometry lacks tangent data:
                            // with three geometries where only the second needs tangents and has
                            // none, flags are false, true, false and useTangents is called; if
                            // that one already has tangents nothing is called.
                            if (flags[i] = materialUsesTangents(material)) {
                                if (data.getVertices().tangents == null) {
                                    doUseTangents = true;
                                }
                            }
                        }
                        if (doUseTangents) {
                            mesh.useTangents(flags);
                        }
                    } catch (Throwable e) {
                        Log.printStack(e);
                    }
                }
            }
            return Boolean.TRUE;
        }

        public final void addMesh(Mesh mesh) {
            pendingMeshes.add(mesh);
        }

        @Override
        public final Object process() {
            return processMeshes();
        }
    }

    //@formatter:off
    static final class ModelMaterialKey {
        final Model model;
        final MaterialStandard standard;

        public ModelMaterialKey(Model model, MaterialStandard standard) {
            this.model = model;
            this.standard = standard;
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            final ModelMaterialKey pair = (ModelMaterialKey) o;
            // Compares both parts by identity, so a null material (whole model) and a specific
            // material for the same model stay separate entries, while repeating a pair adds
            // nothing.
            return model == pair.model && standard == pair.standard;
        }

        @Override
        public final int hashCode() {
            // Without a material the hash is the model's own; with one it mixes both: model hash 1
            // and material hash 2 give (1 + 31) * 31 + 2 = 994, whose upper 32 bits are zero, so
            // the hash is 994.
            int hash = model.hashCode();
            if (standard != null) {
                final long doubleInt = hash + 31L;
                final long longHash = doubleInt * 31L + standard.hashCode();
                hash = (int) (longHash ^ longHash >> 32);
            }
            return hash;
        }
    }
    //@formatter:on
}
