package com.ixledex.model.util;

import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.KeyRange;
import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.animation.graph.GraphNode;
import com.ixledex.camera.ICameraController;
import com.ixledex.material.IMaterial;
import com.ixledex.material.ISurface;
import com.ixledex.material.Map;
import com.ixledex.material.MapList;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Color3;
import com.ixledex.math.ITransformable;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.model.FaceData;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.MorphData;
import com.ixledex.model.MorphMotion;
import com.ixledex.model.Motion;
import com.ixledex.model.Skeleton;
import com.ixledex.model.SkinData;
import com.ixledex.model.SkinVertices;
import com.ixledex.model.VertexData;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureID;
import com.ixledex.texture.TextureList;
import com.ixledex.util.Array;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Capsule;
import com.ixledex.visibility.Cylinder;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.Sphere;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

public final class Utils
{
	
	
	/**
	 * Which point of the bounding box moveToOrigin moves to the origin.
	 */
	public enum BoxPosition
	{
		Origin,
		Center,
		BottomCenter
	}
	
	
	/**
	 * Odstrani animaci s modelu. Animace musi byt v seznamu animaci jen referenci. Nepocita predane animace odstranene drive.
	 */
	private static final int removeAnimationsFromHierarchy(Model model, Model parent, Animation[] soughtAnimations)
	{
		int numRemoved = 0;
		
		// odstranime animace
		for (Animation a : soughtAnimations)
		{
			int index = model.getAnimationIndex(a);
			if (index >= 0)
			{
				model.removeAnimation(index);
				numRemoved++;
			}
		}
		
		// aktualizuje klice
		if (numRemoved > 0)
		{
			Animation[] animations;
			
			// Multi MDs maji animace ulozene odlisne
			// Pro zachovani stejnych klicu je tak treba predat vsecky
			// animace z hierarchie urovni
			if (model.md3)
			{
				Model md3Model = model;
				Model md3ParentModel = parent;
				
				int idxParent = md3ParentModel.getNumAnimations();
				int idxChild  = md3Model.getNumAnimations();
				
				animations = new Animation[idxParent + idxChild];
				for (int i=0;  i < idxParent;  i++) animations[i] = md3ParentModel.getAnimation(i);
				for (int i=0;  i < idxChild;   i++) animations[idxParent + i] = md3Model.getAnimation(i);
			}
			else animations = Utils.getAnimations(model);

			for (int i = 0; i < model.getNumLodLevels(); i++)
			{
				KeyFrame globalTransforms = model.getTransforms();
				
				Utils.filterKeyFrames(globalTransforms, animations, true);
				if (globalTransforms != null && globalTransforms.isEmpty()) model.setTransforms(null);
				
				for (Mesh mesh : model.getMeshes(i)) Utils.filterMeshKeyFrames(mesh, animations, true);
			}
		}
		
		// rekurze na deti
		for (Model child : model.getChilds())
		{
			numRemoved += Utils.removeAnimationsFromHierarchy(child, model, soughtAnimations);
		}
		
		return numRemoved;
	}
	
	
	// instantni kapacita pole
	private static final long sizeOfIntArray(int len) { return 4 + (len << 2) + 4 + 8; }
	
	
	// instantni naklady pro klice
	private static final long sizeOfKeyFrame(KeyFrame k) { return 8 + 4 + (k.size() << 3); }
	private static final long sizeOfMapList(MapList maps)
	{
		long size = 0;
		
		// A header of 4 bytes plus 4 per map type, then a fixed part per map, plus the texture
		// name and id only when they are present.
		size += 4 + Map.MapType.values().length * 4;
		
		for (Map map : maps)
		{
			size += 4 + 4;
			
			if (map.getTexture() != null)
			{
				size += sizeOfString(map.getTextureName()) + 4 + 4;
				
				if (map.getTextureID() != null)
					size += 4 + 4 + 4 + 4 + 4 + 4 + 4; // mapType + Object
			}
			
			size += 4 + 4 + 4 + 4;
		}
		
		size += 4; // use UV
		
		return size;
	}
	
	// kapacita barvy
	private static final long sizeOfColor3(Color3 color) { return 4 + ((color != null) ? (3 * 4) : 0); }
	
	
	// kapacita pole s vec3
	private static final long sizeOfVec3Array(Vec3Array vectors) { return 4 + ((vectors != null) ? ((vectors.length * (3 * 4))) : 0); }
	
	
	/**
	 * Vysledek vypoctu nelze nazvat spravne kapacitou.
	 * Slouzi k odhadnuti penalizace v pameti.
	 * Predpoklada standardni pocitani v Jave pro odhad.
	 * Kapacitu kazdeho objektu zvetsuje o +4 z duvodu poctu referenci v 4 bytech.
	 */
	private static final long sizeOfJointMotion(JointMotion motion)
	{
		long size = 0, objects = 0;
		
		size += sizeOfArray(motion.joints);
		
		// detailne kazdy joint
		for (Joint  joint : motion.joints)
		{
			size += 4 + sizeOfKeyFrame(joint.keys);
			objects += joint.keys.size();
		}
		
		// Each key holds its own Transform, counted as 76 bytes.
		size += (76 /* Transform */ * objects);
		
		return size;
	}
	
	
	private static final long sizeOfModel(Model model)
	{
		long size = 0;
		
		size += sizeOfString(model.name); // string name
		size += 1; // enum LodMode
		size += sizeOfIntArray(4); // detailLevelReduction
		for (int i = 0; i < model.getNumLodLevels(); i++) size += sizeOfIntArray(model.getMeshes(i).size());
		size += sizeOfIntArray(model.getNumMaterials()); // materials
		size += sizeOfIntArray(model.getNumChilds());    // childs
		size += sizeOfIntArray(model.getNumAnimations()); // pole animaci
		
		for (int i = 0; i < model.getNumAnimations(); i++)
		{
			Animation anim = model.getAnimation(i);
			
			size += sizeOfString(anim.name); // String name
			size += Float.BYTES; // float start
			size += Float.BYTES; // float end
			size += Float.BYTES; // float framerate
			size += Float.BYTES; // float loop
			size += Float.BYTES; // flags
		}
		
		size += Float.BYTES; // align
		size += Float.BYTES;
		
		if (model.getTransforms() != null)
			size += sizeOfKeyFrame(model.getTransforms()) + (76 * model.getTransforms().size());
		
		size += Integer.BYTES; // visibilityLayer
		size += Integer.BYTES; // flags
		size += Integer.BYTES; // uint layerTransform
		size += Byte.BYTES   * 14; // byte[] padline
		size += Float.BYTES;
		
		{
			if (model.getTransforms() != null)
			{
				size += 2 * Integer.BYTES; // byte[] padline
				size += 3 * Float.BYTES ;
			}
		}
		
		size += Integer.BYTES;

		return size;
	}
	
	
	private static final long sizeOfSkeleton(Skeleton skeleton)
	{
		long size = 0;
		
		// kostra
		size += 4 + sizeOfJointMotion(skeleton.getBindPose());
		size += sizeOfIntArray(skeleton.getNumMotions());
		
		for (int i = 0; i < skeleton.getNumMotions(); i++)
		{
			size += sizeOfJointMotion(skeleton.getMotion(i));
		}
		
		{
			new Mat4x4();
			size += 4 // ref
			     +  skeleton.getBindPose().getNumJoints() * 72L // instance
			     +  4; // lenght for dirt
		}
		
		return size;
	}
	
	
	/**
	 * A 4-byte reference plus, for a non-null string, 4 + 2 bytes per char + 12. For example,
	 * "abc" gives 26 and null gives 4.
	 */
	private static final long sizeOfString(String string)
	{
		long size = 0;
		
		size += 4; // reference
		
		if (string != null)
		{
			size += 4 + (string.length() << 1); // char[] value
			size += Integer.BYTES * 3; // hashcode + 2x padline
		}
		
		return size;
	}
	
	
	
	/**
	 * Odstrani transformaci ze zadaneho keyframu.
	 * Zaroven odstrani animace, ktere zadanou transformaci referencovali.
	 * 
	 * @param model Model, ktereho se transformace tyka, potrebuje pro odstraneni animace.
	 * @param keyFrame Kam je transformace ulozena.
	 * @param frame Frame transformace v keyframu.
	 * @return Odstranena transformace, popr. null.
	 */
	private static final Transform removeTransformAndShiftAnimations(Model model, KeyFrame keyFrame, int frame)
	{
		// Removes the key at frame and renumbers every animation so its start, end and loop still
		// point at the same keys after the shift. For example, start 5, end 10 with frame 3
		// removed becomes 4..9; with frame 7 removed it becomes 5..9. Animations whose start and
		// end both equal the removed frame are collected and removed from the model afterwards.
		Transform transform = null;
		
		if (keyFrame != null && frame >= 0 && frame < keyFrame.size())
		{
			transform = (Transform) keyFrame.removeIndex(frame).value;
			
			// Animations are renumbered only while more than one key remains after the removal;
			// with zero or one key left their ranges are left as they are.
			if (keyFrame.size() > 1 && model.getNumAnimations() > 0)
			{
				// projdi vsecky animace a najdi ty, na kterych tato transformace zavisi
				Array<Integer> animationsToRemove = new Array<Integer>();
				
				for (int i = 0; i < model.getNumAnimations(); i++)
				{
					Animation animation = model.getAnimation(i);
					boolean inside = false, keepAnimation = false;
					
					// projdi vsecky animace a posun je, pokud je treba
					if (frame >= animation.start && frame <= animation.end)
					{
						// animace se nemusi dotykat poslednimi klici
						if (animation.start == frame && animation.end == frame)
						{
							assert(false);
							
							// nastavi neplatnou animaci
							animation.start = animation.end = -1;
							inside = keepAnimation = true;
						}
						else
						{
							// posune konec animace o jeden
							animation.end--;
							keepAnimation = true;
						}
					}
					
					// The frame lies before the animation, so the whole range shifts down by one.
					if (!keepAnimation && frame <= animation.start)
					{
						animation.start--;
						animation.end--;
						keepAnimation = true;
					}
					
					// zpracuj jen v pripade, ze se animace neodstranuje
					if (!inside)
					{
						// zkontroluj, jestli tato animace stale funguje spravne
						if (keepAnimation)
						{
							if (animation.start > animation.end)
							{
								animation.start = animation.end;
								
								assert(false);
							}

							// The loop point moves together with the keys; a loop that ends up
							// before the start is disabled with -1.
							if (frame <= animation.loop) animation.loop--;
							if (animation.loop < animation.start) animation.loop = -1;
						}
					}
					
					// zrus ji a uloz na zruseni
					if (inside) animationsToRemove.add(i);
				}
				
				// Animations are removed only after the loop, because removal changes the model's
				// animation indices that the loop is walking.
				Animation[] aa = new Animation[animationsToRemove.size()];
				for (int i = 0; i < aa.length; i++) aa[i] = model.getAnimation(animationsToRemove.get(i));
				Utils.removeAnimations(model, aa);
			}
		}
		
		return transform;
	}
	
	
	
	
	/**
	 * Odstrani potomka z uzlu.
	 * 
	 * @param mesh Uzel, ve kterem se child nachazi.
	 * @param child Potomek, ktery bude odstranen.
	 * @return Odstraneny potomek.
	 */
	private static final Mesh detachChildMesh(Mesh mesh, Mesh child)
	{
		// pokud odstrani
		if (mesh.removeChild(child)) mesh.onHierarchyChanged();
		// prohledej deti
		else
		{
			Mesh removed = null;
			
			for (Mesh c : mesh.getChilds())
			{
				removed = detachChildMesh(c, child);
				if (removed != null) break;
			}
			
			child = removed;
		}
		
		return child;
	}
	
	
	/**
	 * Vrati rodice mesh.
	 * 
	 * @param parent Naposledy zjisteny rodic.
	 * @param mesh Cely podstrom, ktery se prochazi.
	 * @param sought Hledany mesh.
	 * @return Rodic meshe, pokud je nalezen.
	 */
	private static final Mesh findMeshParent(Mesh parent, Mesh mesh, Mesh sought)
	{
		// When mesh is the sought one, the parent passed in is the answer. For a root mesh that
		// parent is null, so root meshes report no mesh parent and the caller goes on searching.
		Mesh result = parent;
		
		if (mesh != sought)
		{
			// prohledej deti a pokud najde rodice, vrati jej
			result = null;
			
			for (Mesh c : mesh.getChilds())
			{
				result = findMeshParent(mesh, c, sought);
				if (result != null) break;
			}
		}
		
		return result;
	}
	
	
	// seznam triangulaci meshe
	private static final HashSet<FaceData> collectFaceDatas(Iterable<GeometryData> geometries)
	{
		HashSet<FaceData> faceDatas = new HashSet<FaceData>();
		
		for (GeometryData geometry : geometries) faceDatas.add(geometry.getFaceData());
		
		return faceDatas;
	}
	
	private static HashSet<Mesh> collectMeshesAtLod(HashSet<Model> models, int detail)
	{
		HashSet<Mesh> meshes = new HashSet<Mesh>();
		
		for (Model m : models)
		{
			// A negative detail collects every LOD level; otherwise only the given level.
			if (detail < 0)
			{
				// pro vsechny levely
				for (int lod = 0; lod < m.getNumLodLevels(); lod++)
					for (Mesh rm : m.getMeshes(lod))
						collectMeshTree(rm, meshes);
			}

			else
			{
				// zacne od rooth uzlu meshu a projde vsecky potomky
				for (Mesh rm : m.getMeshes(detail))
					collectMeshTree(rm, meshes);
			}
		}
		
		return meshes;
	}
	
	
	private static void filterKeyFrames(KeyFrame keyFrame, Animation[] animations, boolean save)
	{
		// Keyframes with zero or one key are left untouched. With save true, keys not referenced
		// by any animation are removed; with save false, the referenced keys are removed instead.
		if (keyFrame != null && keyFrame.size() > 1)
		{
			int numKeys = keyFrame.size();
			// pole oznacenych klicu
			boolean[] retainKeys = new boolean[numKeys];
			
			// uloz vsecky klice, ktere jsou referencovane z animaci
			KeyRange k1 = new KeyRange(), k2 = new KeyRange();
			
			// najdi vsechny klice, ktere jsou potreba
			for (Animation a : animations)
			{
				keyFrame.getKeyRange(k1, a.start);
				keyFrame.getKeyRange(k2, a.end);
				
				// Each animation keeps every key from the one before its start through the one
				// after its end, so interpolation at both ends still has both neighbours.
				int keyPreviousID = k1.getPreviousID();
				int keyNextID     = k2.getNextID();
				
				for (int i = numKeys - 1; i >= 0; i--)
				{
					if (i >= keyPreviousID && i <= keyNextID)
						retainKeys[i] = true;
				}
			}
			
			// smaz nepotrebne klice
			for (int i = numKeys - 1; i >= 0; i--)
				if ((save && !retainKeys[i]) || (!save && retainKeys[i]))
					keyFrame.removeIndex(i);
		}
	}
	
	
	/**
	 * Rekurzivne nacte do stromu vsechny uzly.
	 * 
	 * @param node
	 * @param result
	 */
	private static final void collectGraphNodes(GraphNode node, HashSet<GraphNode> result)
	{
		if (node != null)
		{
			result.add(node);
			for (int i = 0, len = node.getNumInputs(); i < len; i++) collectGraphNodes(node.getInput(i), result);
		}
	}
	
	
	/**
	 * Prirovna vsecky odkazy nizsi nez oldIndex na zadany uzel a vyssi o jeden sniz.
	 * 
	 * @param mesh Mesh, kde se budou hledat vsecky odkazy.
	 * @param oldIndex Index odstraneneho materialu.
	 * @param newIndex Index namisto puvodniho.
	 */
	private static final void remapMaterialKeys(Mesh mesh, int oldIndex, int newIndex)
	{
		for (GeometryData g : mesh.getGeometries())
		{
			Object materialKey = g.getMaterialKey();
			
			if (materialKey != null && materialKey.getClass() == Integer.class)
			{
				// Only keys of exact class Integer are index references; string keys are handled
				// by replaceMaterialKeyName.
				int index = (Integer) materialKey;
				
				// nastavi novy index
				if (index == oldIndex) g.setMaterialKey(newIndex);
				else if (index > oldIndex) g.setMaterialKey(--index);
			}
		}
		
		// rekurzivni volani
		for (Mesh child : mesh.getChilds()) remapMaterialKeys(child, oldIndex, newIndex);
	}
	
	
	/**
	 * Nastavi vsem geometriim zadany klic materialu.
	 * 
	 * @param mesh
	 * @param materialKey
	 */
	private static final void setMaterialKeyRecursive(Mesh mesh, Object materialKey)
	{
		for (GeometryData g : mesh.getGeometries()) g.setMaterialKey(materialKey);
		for (Mesh child : mesh.getChilds()) setMaterialKeyRecursive(child, materialKey);
	}
	
	
	private static final void replaceMaterialKeyName(Mesh mesh, String materialName, String replaceName)
	{
		for (GeometryData g : mesh.getGeometries())
		{
			Object materialKey = g.getMaterialKey();
			
			if (materialKey != null && materialKey.getClass() == String.class)
			{
				String key = (String) materialKey;
				
				// nastavi nove jmeno
				if (Objects.equals(materialName, key)) g.setMaterialKey(replaceName);
			}
		}
		
		// rekurzivni volani
		for (Mesh child : mesh.getChilds()) replaceMaterialKeyName(child, materialName, replaceName);
	}
	
	
	private static void collectMeshTree(Mesh mesh, HashSet<Mesh> meshes)
	{
		meshes.add(mesh);
		
		for (Mesh c : mesh.getChilds())
			collectMeshTree(c, meshes);
	}
	
	private static void filterMeshKeyFrames(Mesh mesh, Animation[] animations, boolean save)
	{
		// zpracuj keyframe sceny, ktere jsou podle nastaveni odebrany
		KeyFrame keyFrame = mesh.getTransforms();
		Utils.filterKeyFrames(keyFrame, animations, save);
		if (keyFrame != null && keyFrame.isEmpty()) mesh.setTransforms(null);
		
		// projdi vsecky geometrie a vysad je
		Array<GeometryData> geometries = mesh.getGeometries();
		for (int i = 0; i < geometries.size(); i++)
		{
			GeometryData geometry = geometries.get(i);
			
			if (geometry.getVertices().hasMorphing())
			{
				MorphData morph = geometry.getVertices().morph;
				
				// posun klice, pokud je to treba
				VertexData staticVertexData = morph.getFrameVertexData(0);
				Utils.filterKeyFrames(morph.getFrames(), animations, save);
				int numFrames = morph.getNumFrames();
				
				// zbyl pouze staticky frame
				if (numFrames == 1) geometries.set(i, geometry.with(morph.getFrameVertexData(0)));
				// nejsou dostupne morfovaci snimky
				else if (numFrames <= 0) geometries.set(i, geometry.with(staticVertexData));
			}
		}
		
		// rekurziva
		for (Mesh child : mesh.getChilds()) Utils.filterMeshKeyFrames(child, animations, save);
	}
	
	
	
	
	/**
	 * Prida materialum jmeno, pokud jej nemaji.
	 * 
	 * @param model Model, kde se musi nachazet.
	 */
	private static final void nameUnnamedMaterials(Model model)
	{
		for (int i = 0; i < model.getNumMaterials(); i++)
		{
			MaterialStandard material = model.getMaterial(i);
			String materialName = material.getName();
			
			// prirad mu nazev
			if (materialName == null || materialName.length() <= 0)
			{
				String materialNotUsed = null;
				
				// najdi volne misto pro material
				int num = 0;
				// Tries "material-0", "material-1" and so on until a name is found that this
				// model's own materials do not use; materials in child models are not checked.
				do
				{
					String name = "material-" + num++;
					if (model.getMaterial(name) == null) materialNotUsed = name;
				}
				while (materialNotUsed == null);
				
				// prirad mu nazev
				material.setName(materialNotUsed);
			}
		}
		
		// rekurzivní volání na potomky
		for (Model child : model.getChilds()) Utils.nameUnnamedMaterials(child);
	}
	
	
	/**
	 * Prepocita klice materialu na nazvy.
	 * 
	 * @param model Model, kde ma material zadane jmeno.
	 * @param mesh Mesh, kde se ma prohledat.
	 */
	private static final void resolveMaterialKeys(Model model, Mesh mesh)
	{
		for (GeometryData g : mesh.getGeometries())
		{
			Object materialKey = g.getMaterialKey();
			
			// An integer key with no material at that index is left unchanged.
			if (materialKey instanceof Integer)
			{
				int materialIndex = (Integer) materialKey;
				
				MaterialStandard newMaterial = model.getMaterial(materialIndex);
				if (newMaterial != null) g.setMaterialKey(newMaterial.getName());
			}
		}
		
		// rekurzivni volani
		for (Mesh child : mesh.getChilds()) resolveMaterialKeys(model, child);
	}
	
	
	/**
	 * Nahradi aktualni uroven detailu. Uroven +X je jen parametr v nastaveni LODu.
	 * 
	 * @param model Model, ve kterem se detailni uroven nemeni, pouze se ulozi data do nej na pozici @levelIndex.
	 * @param lodLevel Model, kde jsou ulozena data. Zadava se jen kvuli modelum v nazvuech, aby se zachovala jejich struktura.
	 * @param levelIndex Index urovne detailu, tedy na jakou urovn bude model ulozen.
	 */
	private static final void replaceLodLevel(Model model, Model lodLevel, int levelIndex)
	{
		// Every material in the whole lodLevel tree starts out as a candidate for release;
		// replaceLodMeshes removes the ones it takes over into model.
		HashSet<MaterialStandard> oldMaterials = new HashSet<MaterialStandard>();
		Utils.collectMaterials(lodLevel, true, oldMaterials);
		
		Utils.replaceLodMeshes(model, lodLevel, levelIndex, oldMaterials);
		
		// odstraneni referenci materialu je az na konci, aby se znovu nepouzil materialu,
		// ktery je nahrazen a pritom je v modelu lodLevel pouzit jiz vickrat
		for (MaterialStandard m : oldMaterials)
		{
			m.unreferenceAssets();
		}
	}
	
	
	/**
	 * Ulozi meshe modelu lodLevel do modelu na zadanou uroven detailu a prida materialy,
	 * ktere v modelu jeste nejsou. Potomci se paruji podle jmen.
	 * 
	 * @param model Model, ve kterem se ma nachazet
	 * @param lodLevel Model z nazvu, se kterym se propoji.
	 * @param levelIndex Uroven detailu, kterou ma pouzit
	 * @param oldMaterials Materialy, ktere se nakonec uvolni; prevzate materialy se z nich odeberou.
	 */
	private static final void replaceLodMeshes(Model model, Model lodLevel, int levelIndex, HashSet<MaterialStandard> oldMaterials)
	{
		// prujdi vsecky meshe vsech urovni a aktualizuj reference meshu a materialu
		for (GeometryData g : Utils.listGeometryDatas(Utils.listMeshes(lodLevel, 0, true)))
		{
			IMaterial m = g.getMaterial();
			
			// Only materials of exact class MaterialStandard whose name is not yet used in model
			// are taken over; a material whose name already exists is not added and remains in
			// oldMaterials to be released.
			if (m != null && m.getClass() == MaterialStandard.class)
			{
				if (model.getMaterial(m.getName()) == null)
				{
					model.addMaterial((MaterialStandard) m);
					oldMaterials.remove(m);
				}
			}
		}
		
		// prirovna levely meshu k hlavnimu modelum
		model.setMeshes(levelIndex, lodLevel.getMeshes());
		
		// rekurzivni volani
		for (Model child : model.getChilds())
		{
			// Child models of lodLevel are paired with children of model by name, taking the first
			// match; a child with no match keeps its current meshes at levelIndex.
			String name = child.name;
			Model lod = null;
			
			for (Model m : lodLevel.getChilds())
			{
				if (Objects.equals(m.name, name))
				{
					lod = m;
					break;
				}
			}
			
			if (lod != null) Utils.replaceLodMeshes(child, lod, levelIndex, oldMaterials);
		}
	}
	
	
	/**
	 * Prenastavi odkazy materialu.
	 * 
	 * @param model Model, kde se ma st.
	 * @param oldName
	 * @param newName
	 */
	private static final void renameMaterialReferences(Model model, String oldName, String newName)
	{
		for (int i = 0; i < model.getNumLodLevels(); i++)
		{
			for (Mesh m : model.getMeshes(i)) replaceMaterialKeyName(m, oldName, newName);
		}
		
		// rekurzivni volani
		for (Model child : model.getChilds()) renameMaterialReferences(child, oldName, newName);
	}
	
	
	/**
	 * Ziska vsecky modely v podstromu.
	 * 
	 * @param model
	 * @param models
	 */
	private static final void collectModelTree(Model model, HashSet<Model> models)
	{
		models.add(model);
		
		for (Model c : model.getChilds())
			collectModelTree(c, models);
	}
	
	
	/**
	 * Shromazdi vsecky materialy.
	 * 
	 * @param model Model, kde se budou prohledavat materialy.
	 * @param recursion Cely strom, anebo jen <code>model</code>.
	 * @param materials Seznam vysledku.
	 */
	private static final void collectMaterials(Model model, boolean recursion, HashSet<MaterialStandard> materials)
	{
		// postupne projdi vsecky materialy
		for (int i = 0, len = model.getNumMaterials(); i < len; i++)
		{
			materials.add(model.getMaterial(i));
		}
		
		// rekurzivni volani
		if (recursion) for (Model child : model.getChilds()) collectMaterials(child, recursion, materials);
	}
	
	
	/**
	 * Odebere ze seznamu vsecky materialy, ktere jsou pouzite v modelu.
	 * 
	 * @param materials Seznam materialu, ze ktereho se pouzite odeberou.
	 * @param model Model, ktery se ma prohledat.
	 */
	private static final void removeReferencedMaterials(HashSet<MaterialStandard> materials, Model model)
	{
		for (int i = 0, num = model.getNumLodLevels(); i < num; i++)
		{
			for (Mesh mesh : model.getMeshes(i))
			{
				removeMeshMaterials(materials, model, mesh);
			}
		}
		
		// rekurzivni volani
		for (Model c : model.getChilds()) removeReferencedMaterials(materials, c);
	}
	
	
	private static final void removeMeshMaterials(HashSet<MaterialStandard> materials, Model model, Mesh mesh)
	{
		// ziskej vsecky indexy materialu meshe
		for (GeometryData g : mesh.getGeometries())
		{
			// The key is resolved against the model that owns the mesh, since keys are indices or
			// names local to that model.
			IMaterial material = model.getMaterial(g.getMaterialKey());
			
			if (material != null)
				materials.remove(material);
		}
		
		// rekurzivni volani
		for (Mesh child : mesh.getChilds()) removeMeshMaterials(materials, model, child);
	}
	
	
	private static final boolean removeMapOfType(MapList mapList, Map.MapType mapType)
	{
		Map map = mapList.remove(mapType);
		if (map != null) map.unreferenceAssets();
		
		return (map != null);
	}
	
	
	/**
	 * Overi, jestli jmeno je jiz pouzivane nekterym z prvnich numToCheck materialu modelu.
	 * 
	 * @param model Model s materialy k otestovani.
	 * @param name Jmeno, ktere se bude hledat.
	 * @param numToCheck Pocet materialu od zacatku, ktere se porovnaji.
	 * @return Materials obsahuje jmeno.
	 */
	private static final boolean hasMaterialNamed(Model model, String name, int numToCheck)
	{
		boolean result = false;
		
		// porovnej kazdy material po kazdem
		for (int i = 0; i < numToCheck; i++)
		{
			// Every checked material must already have a non-null name; useMaterialStringReference
			// guarantees this by running nameUnnamedMaterials first.
			if (model.getMaterial(i).getName().equals(name))
			{
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	
	// seznam pozic vrcholu bez duplicit
	private static final HashSet<Vec3Array> collectPositions(Iterable<VertexData> iVertexData)
	{
		HashSet<Vec3Array> positions = new HashSet<Vec3Array>();
		
		for (VertexData vertexData : iVertexData) positions.add(vertexData.positions);
		
		return positions;
	}
	
	/**
	 * Prejmenuje materialy, jejichz jmeno uz pouziva nektery z predchozich materialu modelu.
	 * 
	 * @param model Model, kde se jmena materialu kontroluji.
	 */
	private static final void uniquifyMaterialNames(Model model)
	{
		for (int i = 0, all = model.getNumMaterials(); i < all; i++)
		{
			MaterialStandard material = model.getMaterial(i);
			String materialName = material.getName(); // jmeno k nastaveni
			// Suffixes are appended to the already changed name, not to the original. For example,
			// a third material named "a" while "a" and "a-0" already exist becomes "a-0-1".
			int materialPrefix = 0; // id pro puvodni jmeno materialu
			
			// hleda, kde se takovy material zopakoval
			while (hasMaterialNamed(model, materialName, i))
			{
				materialName += "-" + (materialPrefix++);
			}
			
			// jmeno bylo zmeneno
			if (materialPrefix > 0) renameMaterial(model, material, materialName);
		}
		
		// rekurzivni volani
		for (Model child : model.getChilds()) uniquifyMaterialNames(child);
	}
	
	
	private static final HashSet<Vec3Array> collectNormals(Iterable<VertexData> iVertexData)
	{
		HashSet<Vec3Array> normals = new HashSet<Vec3Array>();
		
		for (VertexData vertexData : iVertexData) normals.add(vertexData.normals);
		
		return normals;
	}
	
	
	/**
	 * Overi, jestli mesh na zadane urovni obsahuje zadany mesh.
	 * 
	 * @param meshes Seznam rootu meshu, kde se bude prohledavat.
	 * @param sought Mesh, ktere se hleda.
	 * @return Nachazi se v seznamu?
	 */
	public static boolean containsMesh(Array<Mesh> meshes, Mesh sought)
	{
		// prohledej hlavni meshe
		for (Mesh mesh : meshes)
		{
			// element nebo jeho potomek
			if (mesh == sought || containsMesh(mesh.getChilds(), sought)) return true;
		}
		
		return false;
	}
	
	
	private static final HashSet<Vec2Array> collectTexCoords(Iterable<VertexData> iVertexData)
	{
		HashSet<Vec2Array> texCoords = new HashSet<Vec2Array>();
		
		for (VertexData vertexData : iVertexData)
		{
			texCoords.add(vertexData.texCoords);
			texCoords.add(vertexData.texCoords2);
		}
		
		return texCoords;
	}
	
	
	private static final HashSet<Vec3Array> collectTangents(Iterable<VertexData> iVertexData)
	{
		HashSet<Vec3Array> tangents = new HashSet<Vec3Array>();
		
		for (VertexData vertexData : iVertexData) tangents.add(vertexData.tangents);
		
		return tangents;
	}
	
	
	/**
	 * Vytvori motion ze zadane animace.
	 * 
	 * @param model Model, ktery obsahuje data.
	 * @param animation Animace, ktera se ma vytvorit.
	 * @return Vysledna animace.
	 */
	public static final Motion extractMotion(Model model, Animation animation)
	{
		// Returns null when the skeleton motion is not found and none of the named morph motions
		// exist; unknown morph motion names are skipped.
		Motion motion = null;
		
		// uloz reference ke kosti a jeji animaci
		JointMotion skeletonMotion = null;
		Skeleton skeleton = model.skeleton;
		
		if (skeleton != null && animation.skeletonMotion != null)
		{
			skeletonMotion = skeleton.getMotion(animation.skeletonMotion);
		}
		
		// uloz si reference na vsecky morfovaci animace
		Array<MorphMotion> motions = new Array<MorphMotion>();
		
		for (String motionName : animation.morphMotions)
		{
			MorphMotion m = model.getMorphMotion(motionName);
			if (m != null) motions.add(m);
		}
		
		// vytvori motion, pokud je z ceho
		if (skeletonMotion != null || !motions.isEmpty())
		{
			MorphMotion[] morphMotions = new MorphMotion[motions.size()];
			motions.toArray(morphMotions);
			
			motion = new Motion(animation, skeletonMotion, morphMotions);
		}
		
		return motion;
	}
	
	
	/**
	 * Seznam vsech animaci, ktere pouzivaji zadanou animaci kostry.
	 * 
	 * @param model
	 * @param motion
	 * @return
	 */
	public static final Array<Animation> getAnimations(Model model, JointMotion motion)
	{
		// Requires a skeleton; a model without one throws IllegalStateException.
		if (model.skeleton == null) throw new IllegalStateException();
		
		String motionName = motion.getName();
		Array<Animation> animations = new Array<Animation>();
		
		// prohledat animace
		for (int i = model.getNumAnimations() - 1; i >= 0; i--)
		{
			Animation animation = model.getAnimation(i);
			
			if (Objects.equals(motionName, animation.skeletonMotion))
				animations.add(animation);
		}
		
		return animations;
	}
	
	
	/**
	 * Vytvori seznam vsech dostupnych animaci.
	 * 
	 * @param model Model, ktery obsahuje animace.
	 * @return Pole s animacemi.
	 */
	public static final Animation[] getAnimations(Model model)
	{
		int numAnimations = model.getNumAnimations();
		
		Animation[] animations = new Animation[numAnimations];
		
		for (int i = 0; i < numAnimations; i++)
			animations[i] = model.getAnimation(i);
		
		return animations;
	}
	
	
	/**
	 * Vypocita vzdalenost bodu od kamery podel jejiho smeru pohledu.
	 * 
	 * @param cameraController
	 * @param position
	 * @return
	 */
	public static final float getDistanceToViewAlongForwardAxis(ICameraController cameraController, Vec3 position)
	{
		// Each temporary taken from MemoryAllocator is returned before the method ends; nothing
		// between allocation and release returns early.
		Mat4x4 lookAt          = MemoryAllocator.allocMat();
		Vec3 lookAtPosition = MemoryAllocator.allocVec3();
		Vec3 cameraForward  = MemoryAllocator.allocVec3();
		
		// vypocita vzdalenost do bodu
		cameraController.getLookAt(lookAt);
		lookAt.getLookAtPosition(lookAtPosition);
		lookAt.getLookAtForward(cameraForward);
		lookAtPosition.subtract(position, lookAtPosition);
		
		// The distance is the projection of the offset between camera and point onto the forward
		// axis, so its sign depends on which side of the camera the point lies.
		float distance = lookAtPosition.dot(cameraForward);
		
		MemoryAllocator.free(lookAt          );
		MemoryAllocator.free(lookAtPosition  );
		MemoryAllocator.free(cameraForward   );
		
		return distance;
	}
	
	
	/**
	 * Vrati pozici materialu.
	 * 
	 * @param model Model, kde material je.
	 * @param name Jmeno hledaneho materialu.
	 * @return -1, pokud nebyl material nalezen.
	 */
	public static final int getMaterialIndex(Model model, String name)
	{
		int index = -1;
		
		for (int i = 0; i < model.getNumMaterials(); i++)
		{
			// name must not be null; the first material with that name wins.
			if (name.equals(model.getMaterial(i).getName()))
			{
				index = i;
				break;
			}
		}
		
		return index;
	}
	
	
	/**
	 * Vraci prvni mesh s danym jmenem.
	 * 
	 * @param mesh
	 * @param name
	 * @return
	 */
	public static final Mesh getMesh(Mesh mesh, String name)
	{
		// name must not be null. The search is depth-first and returns the first match, the mesh
		// itself included.
		if (!name.equals(mesh.name))
		{
			Mesh found = null;
			
			for (Mesh child : mesh.getChilds())
			{
				found = Utils.getMesh(child, name);
				if (found != null) break;
			}
			
			mesh = found;
		}
		
		return mesh;
	}
	
	
	/**
	 * Najde mesh s danym jmenem.
	 * 
	 * @param model Model, kde se bude hledat.
	 * @param primitive Jmeno hledaneho meshe.
	 * @param meshType Uroven detailu, kde se ma hledat mesh.
	 * @return Nalezeny mesh.
	 */
	public static final Mesh getMesh(Model model, String primitive, int meshType)
	{
		// prohledej hlavniho rodice
		for (Mesh root : model.getMeshes(meshType))
		{
			Mesh result = getMesh(root, primitive);
			if (result != null) return result;
		}
		
		// prohledej potomky, dokud nenajde
		for (Model child : model.getChilds())
		{
			Mesh result = getMesh(child, primitive, meshType);
			if (result != null) return result;
		}
		
		return null;
	}
	
	
	/**
	 * Vraci rodice geometrie.
	 * 
	 * @param model Model, kam geometrie nalezi. Prohledavaji se vsecky urovne i potomci.
	 * @param data Geometrie, ktereho rodic se ma vratit.
	 * @return Rodic
	 */
	public static final Mesh getMeshParent(Model model, GeometryData data)
	{
		// najdi vsecky meshe
		HashSet<Mesh> meshes = Utils.listMeshes(model, -1, true);
		
		// najdi ten, ktery drzi geometrii
		for (Mesh mesh : meshes)
		{
			for (GeometryData g : mesh.getGeometries())
			{
				if (g == data) return mesh;
			}
		}
		
		return null;
	}
	
	
	/**
	 * Najde rodice meshe na kterekoliv z detailnich urovni.
	 * 
	 * @param model Model, kde se bude prohledavat.
	 * @param child Mesh, pro ktereho se sklada rodic.
	 * @return Rodic meshe, pokud se nemuze vratit, tak null
	 */
	public static final Mesh getMeshParent(Model model, Mesh child)
	{
		// prohledej vsecky levely
		for (int i = 0; i < model.getNumLodLevels(); i++)
		{
			for (Mesh mesh : model.getMeshes(i))
			{
				Mesh parent = Utils.findMeshParent(null, mesh, child);
				if (parent != null) return parent;
			}
		}
		
		// prohledej vsecky deti
		for (Model m : model.getChilds())
		{
			Mesh parent = getMeshParent(m, child);
			if (parent != null) return parent;
		}
			
		return null;
	}
	
	
	/**
	 * Najde dany model. Nemusi se nachazet primo za rootem.
	 * Modely se porovnavaji podle jmen!
	 * 
	 * @param model
	 * @param name
	 * @return
	 */
	public static final Model getModel(Model model, String name)
	{
		// model.name must not be null; models are compared by name, not by identity.
		if (!model.name.equals(name))
		{
			Model found = null;
			
			for (Model child : model.getChilds())
			{
				found = Utils.getModel(child, name);
				if (found != null) break;
			}
			
			model = found;
		}
		
		return model;
	}
	
	
	public static Model getModelParent(Model model, Mesh mesh)
	{
		// pokud je mesh z teto urovne, je si rodicem
		for (int i = 0; i < model.getNumLodLevels(); i++)
		{
			if (Utils.containsMesh(model.getMeshes(i), mesh)) return model;
		}
		
		// rekurzivni volani
		for (Model child : model.getChilds())
		{
			Model parent = getModelParent(child, mesh);
			if (parent != null) return parent;
		}
		
		return null;
	}
	
	
	/**
	 * Vrati pocet texture s alpha kanalem na difuzni vrstve materialu.
	 * 
	 * @param model Model, kde se budou procsavat textury.
	 * @return Pocet.
	 */
	public static final int getNumTextureWithDiffuseAlphaChannel(Model model)
	{
		int count = 0;
		
		// prohledej vsecky texury materialu
		for (MaterialStandard material : Utils.listMaterials(model, true))
		{
			for (ISurface surface : material.getSurfaces())
			{
				Map map = surface.getMapList().get(Map.MapType.Diffuse);
				
				if (map != null)
				{
					TextureID tid = map.getTextureID();
					if (tid != null && tid.hasAlphaChannel()) count++;
				}
			}
		}
		
		return count;
	}
	
	
	/**
	 * Vraci celkovy pocet potomku pozadaneho meshe.
	 * 
	 * @param mesh Mesh, jehoz potomstvo se ma sectit.
	 * @return Pocet potomku. 1 znamena, ze ma 1 potomka, 2 znamena, ze ma 2 potomky a tak dale.
	 */
	public static int getNumTotalChilds(Mesh mesh)
	{
		int num = 0;
		
		Array<Mesh> childs = mesh.getChilds();
		for (int i = 0; i < childs.size(); i++)
		{
			Mesh child = childs.get(i);
			
			num += 1 + getNumTotalChilds(child);
		}
		
		return num;
	}
	
	
	/**
	 * Rekurzivne ziska pocet vsech tvaru.
	 * @param mesh 
	 * @return
	 */
	public static int getNumTotalFaces(Mesh mesh)
	{
		int numFaces = mesh.getNumFaces();
		
		Array<Mesh> childs = mesh.getChilds();
		for (int i = 0; i < childs.size(); i++)
			numFaces += Utils.getNumTotalFaces(childs.get(i));
		
		return numFaces;
	}
	
	
	/**
	 * Vraci pocet vsech ploch meshe a jeho potomku.
	 * 
	 * @param model Model, ze ktereho se pocita.
	 * @param level Uroven detailu.
	 * @return
	 */
	public static int getNumTotalFaces(Model model, int level)
	{
		int numFaces = 0;
		
		Array<Mesh> meshes = model.getMeshes(level);
		for (int i = 0; i < meshes.size(); i++)
			numFaces += Utils.getNumTotalFaces(meshes.get(i));
		
		Array<Model> childs = model.getChilds();
		for (int i = 0; i < childs.size(); i++)
			numFaces += Utils.getNumTotalFaces(childs.get(i), level);
		
		return numFaces;
	}
	
	
	public static int getNumTotalGeometries(Mesh mesh)
	{
		int numGeometry = mesh.getNumGeometries();
		
		Array<Mesh> childs = mesh.getChilds();
		for (int i = 0; i < childs.size(); i++)
		{
			numGeometry += Utils.getNumTotalGeometries(childs.get(i));
		}
		
		return numGeometry;
	}
	
	
	public static int getNumTotalMeshes(Model model, int level)
	{
		int numMeshes = 0;
		
		// projdi vsechny meshe pro data
		Array<Mesh> meshes = model.getMeshes(level);
		for (int i = 0; i < meshes.size(); i++)
			numMeshes += 1 + Utils.getNumTotalChilds(meshes.get(i));
		
		// projdi meshe potomku
		Array<Model> models = model.getChilds();
		for (int i = 0; i < models.size(); i++)
			numMeshes += Utils.getNumTotalMeshes(models.get(i), level);
		
		return numMeshes;
	}
	
	
	/**
	 * Ukaze celkovy pocet vertexu.
	 * 
	 * @param mesh
	 * @return
	 */
	public static int getNumTotalVertices(Mesh mesh)
	{
		int num = mesh.getNumVertices();
		
		Array<Mesh> childs = mesh.getChilds();
		for (int i = 0; i < childs.size(); i++)
		{
			num += Utils.getNumTotalVertices(childs.get(i));
		}
		
		return num;
	}
	
	
	/**
	 * Ukaze celkovy pocet vertexu.
	 * 
	 * @param model Model, ze ktereho se zjistuje pocet vrcholu.
	 * @param level Uroven, na ktere se nachazi.
	 * @return Pocet, 0 pokud neni nic ulozeno.
	 */
	public static int getNumTotalVertices(Model model, int level)
	{
		int numVertices = 0;
		
		Array<Mesh> meshes = model.getMeshes(level);
		for (int i = 0; i < meshes.size(); i++) numVertices += Utils.getNumTotalVertices(meshes.get(i));
		
		Array<Model> childs = model.getChilds();
		for (int i = 0; i < childs.size(); i++) numVertices += Utils.getNumTotalVertices(childs.get(i), level);
		
		return numVertices;
	}
	
	
	/**
	 * Overi, zda vsecky materialy modelu a jeho potomku prijimaji osvetleni.
	 * 
	 * @param model Model, ve kterem se nachazeji materialy.
	 * @return true, pokud vsecky materialy prijimaji osvetleni.
	 */
	public static final boolean isMaterialsReceiveLighting(Model model)
	{
		for (MaterialStandard material : Utils.listMaterials(model, true))
		{
			if (!material.getSurfaceDefault().isReceiveLight()) return false;
		}
		
		return true;
	}
	
	
	/**
	 * Overi, zda jsou vsecky materialy modelu a jeho potomku oboustranne.
	 * 
	 * @param model Model, ve kterem se nachazeji materialy.
	 * @return true, pokud jsou vsecky materialy oboustranne.
	 */
	public static final boolean isMaterialsTwoSided(Model model)
	{
		for (MaterialStandard material : Utils.listMaterials(model, true))
		{
			if (!material.getSurfaceDefault().isTwoSided()) return false;
		}
		
		return true;
	}
	
	
	/**
	 * Ziska seznam difuznich mapove vrstvy vsech materialu v poli.
	 * 
	 * @param materials Seznam materialu, odkud se maji nacist texury.
	 * @return Seznam vsech textur v difuzni vrstve.
	 */
	public static final HashSet<Map> listDiffuseMaps(Iterable<? extends IMaterial> materials)
	{
		HashSet<Map> result = new HashSet<Map>();
		
		// projdi vsecky materialy a najdi difuzni vrstvu
		for (IMaterial material : materials)
		{
			for (ISurface surface : material.getSurfaces())
			{
				Map map = surface.getMapList().get(Map.MapType.Diffuse);
				
				if (map != null) result.add(map);
			}
		}
		
		return result;
	}
	
	
	/**
	 * Seznam vsech texur difuzni vrstvy materialu, ale bez duplicit.
	 * 
	 * @param materials
	 * @return
	 */
	public static final HashSet<String> listDiffuseTextures(Iterable<? extends IMaterial> materials)
	{
		HashSet<String> result = new HashSet<String>();
		
		// projdi vsecky materialy a najdi difuzni vrstvu
		for (IMaterial material : materials)
		{
			for (ISurface surface : material.getSurfaces())
			{
				Map map = surface.getMapList().get(Map.MapType.Diffuse);
				
				if (map != null) result.add(map.getTextureName());
			}
		}
		
		return result;
	}
	

	/**
	 * Vypise vsechny mapy, ktere nepatri difuzni vrstve.
	 * 
	 * @param materials Seznam materialu, kde se mapy prohledavaji.
	 * @return Seznam map, ktere nepatri difuzni vrstve.
	 */
	public static final HashSet<Map> listExceptDiffuseMaps(Iterable<? extends IMaterial> materials)
	{
		HashSet<Map> result = new HashSet<Map>();
		
		// projdi vsecky materialy a najdi nedifuzni vrstvy
		for (IMaterial material : materials)
		{
			for (ISurface surface : material.getSurfaces())
			{
				for (Map map : surface.getMapList())
				{
					// jen je-li vrstva jine nez difuzni
					if (map.type != Map.MapType.Diffuse) result.add(map);
				}
			}
		}
		
		return result;
	}
	
	
	/**
	 * Vypise vsechny textury, ktere nepatri difuzni vrstve.
	 * 
	 * @param materials Seznam materialu, ktere sdileji texury.
	 * @return Seznam textur, unikatni.
	 */
	public static final HashSet<String> listExceptDiffuseTextures(Iterable<? extends IMaterial> materials)
	{
		HashSet<String> result = new HashSet<String>();
		
		// projdi vsecky materialy a najdi nedifuzni vrstvy
		for (IMaterial material : materials)
		{
			for (ISurface surface : material.getSurfaces())
			{
				for (Map map : surface.getMapList())
				{
					// jen je-li vrstva jine nez difuzni
					if (map.type != Map.MapType.Diffuse) result.add(map.getTextureName());
				}
			}
		}
		
		return result;
	}
	
	
	/**
	 * Seznam vsech geometrii v meshich.
	 * 
	 * @param meshes
	 * @return
	 */
	public static final HashSet<GeometryData> listGeometryDatas(Iterable<Mesh> meshes)
	{
		HashSet<GeometryData> geomRes = new HashSet<GeometryData>();
		
		for (Mesh mesh : meshes)
		{
			for (GeometryData g : mesh.getGeometries())
			{
				geomRes.add(g);
			}
		}
		
		return geomRes;
	}
	
	
	/**
	 * Urcuje vsechny mapy v materialech modelu.
	 * 
	 * @param materials Seznam materialu, kde se prochazeji seznamy texur.
	 * @return
	 */
	public static final HashSet<Map> listMaps(Iterable<? extends IMaterial> materials)
	{
		HashSet<Map> result = new HashSet<Map>();
		
		for (IMaterial m : materials)
		{
			for (ISurface surface : m.getSurfaces())
			{
				for (Map map : surface.getMapList()) result.add(map);
			}
		}
		
		return result;
	}
	
	
	/**
	 * Vsecky materialy modelu bez duplicit.
	 * 
	 * @param model Zdrojovy model, ze ktereho se materialy nacitaji.
	 * @param includeChilds Prohledat i potomky?
	 * @return Materialy modelu.
	 */
	public static final HashSet<MaterialStandard> listMaterials(Model model, boolean includeChilds)
	{
		HashSet<MaterialStandard> result = new HashSet<MaterialStandard>();
		collectMaterials(model, includeChilds, result);
		
		return result;
	}

	
	/**
	 * Checks only the default surface of this model's own materials, comparing textures by
	 * identity; child models are not searched.
	 */
	public static final HashSet<MaterialStandard> listMaterialsUsing(Model model, Texture texture)
	{
		HashSet<MaterialStandard> result = new HashSet<MaterialStandard>();
		
		for (int i = 0; i < model.getNumMaterials(); i++)
		{
			MaterialStandard material = model.getMaterial(i);
			
			for (Map map : material.getSurfaceDefault().getMapList())
			{
				if (map.getTexture() == texture)
				{
					result.add(material);
					break;
				}
			}
		}
		
		return result;
	}
	
	
	/**
	 * Z uzlu a jeho potomku sestavi seznam.
	 * 
	 * @param mesh Uzel, jeho pocatek.
	 */
	public static HashSet<Mesh> listMeshes(Mesh mesh)
	{
		HashSet<Mesh> meshes = new HashSet<Mesh>();
		collectMeshTree(mesh, meshes);
		return meshes;
	}


	/**
	 * Urci seznam meshu podle urovni detailu.
	 * 
	 * @param model Model, kde se maji nachazet.
	 * @param detail Poloha v detailovani, zaporna hodnota pro vsechny urovne.
	 * @param children Nahledni do vsech podeti?
	 * @return Seznam meshu v danem modelu. Muze mit nulovou velikost, pokud zadny nema.
	 */
	public static final HashSet<Mesh> listMeshes(Model model, int detail, boolean children)
	{
		HashSet<Model> models = null;
		
		// jednotlive meshe
		if (children) models = Utils.listModels(model);
		else
		{
			models = new HashSet<Model>();
			models.add(model);
		}
		
		return Utils.collectMeshesAtLod(models, detail);
	}
	
	
	/**
	 * Seznam meshu, ktere jsou texturovany urcitym materialem.
	 * 
	 * @param meshes
	 * @param material
	 * @return
	 */
	public static HashSet<Mesh> listMeshesUsing(HashSet<Mesh> meshes, IMaterial material)
	{
		HashSet<Mesh> meshUsers = new HashSet<Mesh>();
		for (Mesh mesh : meshes)
		{
			for (int i = 0; i < mesh.getNumGeometries(); i++)
			{
				if (mesh.getGeometries().get(i).getMaterial() == material)
				{
					meshUsers.add(mesh);
					break;
				}
			}
		}
		
		return meshUsers;
	}
	
	
	/**
	 * Vrati model a vsechny jeho potomky.
	 * 
	 * @param model Prvni model, z ktereho se strom vytahuje.
	 * @return Seznam modelu obsazenych ve stromu. Pokud je model <code>null</code>, je seznam prazdny.
	 */
	public static final HashSet<Model> listModels(Model model)
	{
		// strom ulozenych modelu
		HashSet<Model> models = new HashSet<Model>();
		
		if (model != null)
			collectModelTree(model, models);
		
		return models;
	}
	
	
	/**
	 * Najde vsechny uzly grafu animaci.
	 * 
	 * @param animGraph Graf, kde se hledaji uzly rekurzivne.
	 * @param trees Seznam, do ktereho se uzly ulozi.
	 */
	public static final void listNodes(AnimGraph animGraph, HashSet<GraphNode> trees)
	{
		collectGraphNodes(animGraph.getKeyFrameNode(), trees);
		collectGraphNodes(animGraph.getSkeletonGraph(), trees);
		collectGraphNodes(animGraph.getMorphGraph(), trees);
	}
	
	
	/**
	 * Seznam vsech texur v materialech.
	 * 
	 * @param materials
	 * @return
	 */
	public static final HashSet<String> listTextures(Iterable<? extends IMaterial> materials)
	{
		HashSet<String> result = new HashSet<String>();
		
		for (IMaterial m : materials)
		{
			for (ISurface surface : m.getSurfaces())
			{
				for (Map map : surface.getMapList()) result.add(map.getTextureName());
			}
		}
		
		return result;
	}
	
	
	/**
	 * Vytvori seznam vsech vertexdatas pro:
	 * - vsechny geometrie;
	 * - staticky vertexdata a morphing, pokud nejaky ma;
	 * - morph target
	 * 
	 * @param geometries Seznam geometrii.
	 * @return Nove pole s uniknatnimi polozkami.
	 */
	public static final HashSet<VertexData> listVertexDatas(Iterable<GeometryData> geometries)
	{
		HashSet<VertexData> vertexDatas = new HashSet<VertexData>();
		
		for (GeometryData geometry : geometries)
		{
			// vyhleda staticka data
			VertexData vertexData = geometry.getVertices();
			vertexDatas.add(vertexData);
			
			// morfuje data
			if (vertexData.hasMorphing())
			{
				MorphData morphData = vertexData.morph;
				
				for (VertexData frameVertexData : morphData.getFrameVertexDatas())
					vertexDatas.add(frameVertexData);
			}
			
			// cily pro morfing
			if (vertexData.hasMorphTargets())
			{
				for (VertexData targetVertexData : vertexData.morphTargets.getTargetVertexDatas())
					vertexDatas.add(targetVertexData);
			}
		}

		return vertexDatas;
	}
	
	
	/**
	 * Odhadne, kolik pameti model zabira.
	 * Nejde o presny vypocet poctu bajtu, ale jen orientacni.
	 * 
	 * @return Odhadovany pocet bytu.
	 */
	public static long memoryUsage(Model model)
	{
		// A rough estimate, not a byte count. The sets below deduplicate shared objects, so data
		// shared between meshes or LOD levels is counted once.
		long dynamicSize = 0;

		// vsechny platne objekty
		HashSet<Model> models     = listModels(model);
		HashSet<Skeleton> skeletons = new HashSet<Skeleton>();
		
		// skeletony
		for (Model m : models)
			if (m.skeleton != null)
				skeletons.add(m.skeleton);
		
		// vsecky materialy
		HashSet<MaterialStandard> materials = listMaterials(model, true);
		
		// vsechny vrcholy a plochy
		HashSet<Mesh> meshes         = collectMeshesAtLod(models, -1); // -1 pro vsechny urovne detailu
		HashSet<GeometryData> geometries     = listGeometryDatas(meshes);
		HashSet<VertexData> vertexDatas     = listVertexDatas(geometries);
		HashSet<FaceData> faceDatas       = collectFaceDatas(geometries);
		
		// jednotlive schranky vertexdata
		HashSet<Vec3Array> positions = collectPositions(vertexDatas);
		HashSet<Vec2Array> texCoords = collectTexCoords(vertexDatas);
		HashSet<Vec3Array> normals   = collectNormals(vertexDatas);
		HashSet<Vec3Array> tangents  = collectTangents(vertexDatas);
		
		// modely (struktura)
		for (Model m : models)
		{
			dynamicSize += sizeOfModel(m);
		}
		
		// meshe (struktura)
		for (Mesh mesh : meshes)
		{
			dynamicSize += sizeOfString(mesh.name); // name
			dynamicSize += sizeOfIntArray(mesh.getNumGeometries()); // lodLevels[]
			
			dynamicSize += 4;                                     // ref keyFrame
			if (mesh.getTransforms() != null) dynamicSize += sizeOfKeyFrame(mesh.getTransforms()) + (76 * mesh.getTransforms().size()); // keys[]&values[]
			dynamicSize += sizeOfIntArray(mesh.getNumChilds());  // ref childs[]
			
			dynamicSize += 2 * Integer.BYTES; // int transformIndex
			dynamicSize += (mesh.getTransforms() != null) ? (Integer.BYTES + 2 * Float.BYTES + 2 * Integer.BYTES) : (0);
		}
		
		// geometrie
		for (GeometryData geometry : geometries)
		{
			dynamicSize += 1 + 4 + 4 + 32; // enum primitive + material id[] + 32 bool
		}
		
		// face data
		for (FaceData faceData : faceDatas)
		{
			dynamicSize += (8 + (faceData.faces.getNumIndices() << 2)); // Int32Array
			dynamicSize += 4;                                        // ref Faces
			dynamicSize += 1;                                        // bool OneBased
			dynamicSize += 4;                                        // int usage
		}
		
		// vertexdata
		for (VertexData vertexData : vertexDatas)
		{
			dynamicSize += 6 * 4;                   // int6 offsets
			
			if (vertexData.skin != null)
			{
				SkinData skin = vertexData.skin;
				
				dynamicSize += 4; // ref SkinData
				dynamicSize += 8; // indices.values[]
				if (skin.skinVertices != null)
				{
					SkinVertices skinJoint = skin.skinVertices;
					dynamicSize += 8 + (skinJoint.length << 2);
					dynamicSize += 4;                         // ref skinVertices
					dynamicSize += (skinJoint.length << 2); // int skinJoint[]
				}
			}
			dynamicSize += Integer.BYTES + Float.BYTES;
		}
		
		// vcholy
		for (Vec3Array p : positions)
		{
			dynamicSize += sizeOfVec3Array(p);
		}
		
		// uvka
		for (Vec2Array texCoord : texCoords)
		{
			dynamicSize += (texCoord != null)
			? (4 + (texCoord.length << 3)) // bytes
			: (4); // pouze reference
		}
		
		// normaly
		for (Vec3Array normal : normals)
		{
			dynamicSize += sizeOfVec3Array(normal);
		}
		
		// tangenty
		for (Vec3Array tangent : tangents)
		{
			dynamicSize += sizeOfVec3Array(tangent);
		}
		
		// kostry
		for (Skeleton skeleton : skeletons)
		{
			dynamicSize += sizeOfSkeleton(skeleton);
		}
		
		// materialy
		for (MaterialStandard material : materials)
		{
			SurfaceStandard surface = material.getSurfaceDefault();
			
			dynamicSize += sizeOfString(material.getName()); // name
			dynamicSize += 4 + 4;
			
			dynamicSize += sizeOfColor3(surface.ambient)
			+  sizeOfColor3(surface.diffuse)
			+  sizeOfColor3(surface.emission)
			+  sizeOfColor3(surface.specular);
			
			dynamicSize += Float.BYTES
			+  Float.BYTES;
			
			dynamicSize += sizeOfMapList(surface.getMapList());
		}
		
		return dynamicSize;
	}
	
	
	/**
	 * Najde vsechny materialy stejneho typu a cele je sloucit.
	 * Zavola <code>Utils.removeAndReplaceMaterial()</code> pro odstraneni duplicitniho materialu
	 * a pote v modelu vsechny meshe, kde se material nachazi, nastavi novy, totozny material.
	 * 
	 * @param model Model, kde se nachazeji materialy a kde se bude hledat.
	 * @return Pocet odstranenych materialu.
	 */
	public static final int mergeDuplicatedMaterials(Model model)
	{
		// pocet odstranenych materialu
		int numRemoved = 0;
		
		Array<MaterialStandard> materials = new Array<MaterialStandard>();
		for (int i = 0; i < model.getNumMaterials(); i++) materials.add(model.getMaterial(i));
		
		// postupne prochazi mapu, k usniknutimm materialum vytvori seznam maujicich totozny material
		HashMap<MaterialStandard, Array<MaterialStandard>> unikatni = new HashMap<MaterialStandard, Array<MaterialStandard>>();
		
		// analyzuje, jake materialy jsou duplicitni
		while (!materials.isEmpty())
		{
			// kazdy materialu se v seznamu vyskytne prave jednou
			MaterialStandard prvni = materials.remove(0);
			Array<MaterialStandard> identicke = new Array<MaterialStandard>();
			
			// najdi vsechny materialy, ktere jsou trivialne shodne
			Iterator<MaterialStandard> iteratorDruhe = materials.iterator();
			while (iteratorDruhe.hasNext())
			{
				MaterialStandard druhe = iteratorDruhe.next();
				
				// pokud jsou totozne, pridej material
				if (prvni.getSurfaceDefault().equalsForMerge(druhe.getSurfaceDefault()))
				{
					// Removing matches from the working list ensures each material joins at most
					// one group, so it can never be both a base and a duplicate.
					iteratorDruhe.remove();
					identicke.add(druhe);
				}
			}
			
			// uloz, pokud je neco duplicitniho
			if (!identicke.isEmpty()) unikatni.put(prvni, identicke);
		}
		
		// seznam identickych materialu roztridi na slucovani
		Set<java.util.Map.Entry<MaterialStandard, Array<MaterialStandard>>> polozky = unikatni.entrySet();
		for (java.util.Map.Entry<MaterialStandard, Array<MaterialStandard>> entry : polozky)
		{
			MaterialStandard base = entry.getKey(); // zakladni material, zustane
			
			for (MaterialStandard current : entry.getValue())
			{
				// nahradi duplicitni material zakladnim
				if (Utils.removeAndReplaceMaterial(model, current, base))
				{
					// aktualni material se musi zrusit
					current.unreferenceAssets();
					numRemoved++;
				}
			}
		}
		
		// rekurzivni volani
		for (Model child : model.getChilds()) numRemoved += mergeDuplicatedMaterials(child);
		
		// pocet odstranenych materialu
		return numRemoved;
	}
	
	
	public static final void mergeLods(Model original, Model lod2, Model lod3, Model lod4)
	{
		// nacte stredni a nejvzdalenejsi level
		if (lod2 != null)
		{
			// nahrej LOD1
			{
				Utils.replaceLodLevel(original, lod2, 1);
			}
			
			if (lod3 != null)
			{
				Utils.listMaterials(lod3, true);
				Utils.replaceLodLevel(original, lod3, 2);
				
				if (lod4 != null)
				{
					Utils.listMaterials(lod4, true);
					Utils.replaceLodLevel(original, lod4, 3);
				}
			}
		}
	}
	
	
	/**
	 * Posune model do bodu <code>0</code>, podle zadane pozice jeho obalky.
	 * 
	 * @param transformable Posouvany objekt, musi byt zaroven IBoundable.
	 * @param toPosition Ktery bod obalky se ma dostat do pocatku.
	 */
	public static boolean moveToOrigin(ITransformable transformable, BoxPosition toPosition)
	{
		// transformable must also implement IBoundable, or the cast throws ClassCastException. The
		// box is axis-aligned, so the shift only translates.
		Box aabb = Volumes.asBox(((IBoundable) transformable).getVolume(VolumeOptions.axisAlignedVisible(VolumeType.BOX)));
		Vec3 position = new Vec3();
		Transform transform = null;
		
		switch (toPosition)
		{
			// minimalni roh do pocatku
			case Origin :
			{
				position.multiply(aabb.getMin(), -1);
				transform = new Transform();
				transform.setPosition(position);
			}
			break;

			// lezi uprostred
			case Center :
			{
				aabb.getCenter(position);
				position.multiply(-1);
				transform = new Transform();
				transform.setPosition(position);
			}
			break;

			// stred spodni steny do pocatku
			case BottomCenter :
			{
				// Centre in x and z, minimum in y. For example, a box from (0,2,0) to (4,6,2) has
				// bottom centre (2,2,1) and is moved by (-2,-2,-1).
				aabb.getCenter(position);
				position.y = aabb.getMin().y;
				position.multiply(-1);
				transform = new Transform();
				transform.setPosition(position);
			}
			break;
		}
		
		// posune objekt
		if (transform != null)
		{
			transformable.transform(transform);
			return true;
		}
		
		// Reached only when no case matched, in which case the object is left unmoved; a null
		// toPosition throws NullPointerException at the switch.
		return false;
	}


	/**
	 * Odstrani vsechny pokrocile vrstvy ze vsech materialu a texury.
	 * 
	 * @param model Model, ze ktereho se maji odstranit vrstvy.
	 * @return Pocet textur, ktere jsou odstraneny.
	 */
	public static final int removeAdvancedMaps(Model model)
	{
		Map.MapType[] types = { Map.MapType.Normal, Map.MapType.Height,
					  Map.MapType.Reflect, Map.MapType.Refract, Map.MapType.Opacity,
					  Map.MapType.Specular, Map.MapType.Emission, Map.MapType.Lightmap };
		
		int count = 0;
		
		for (MaterialStandard m : Utils.listMaterials(model, true))
		{
			MapList mapList = m.getSurfaceDefault().getMapList();
			
			for (int i = 0, l = types.length; i < l; i++)
				if (Utils.removeMapOfType(mapList, types[i])) count++;
		}
		
		return count;
	}
	
	
	/**
	 * Odebere material a nastavi ekvivalentni 
	 * materialum zadaneho modelu.
	 * 
	 * @param model Model, kde se nachazi materialy.
	 * @param sought Odstranovany material.
	 * @param replacement Novy material, popr. null.
	 * @return Byl material odebran?
	 */
	public static final boolean removeAndReplaceMaterial(Model model, MaterialStandard sought, MaterialStandard replacement)
	{
		// najdi index materialu, ktery se bude odstranovat
		int oldIndex = model.indexOfMaterial(sought);
		boolean replace = oldIndex >= 0;
				
		// pokud material existuje
		if (replace)
		{
			String oldName = sought.getName();
			// The material is removed before the replacement is added, so newIndex is already an
			// index in the shortened list and remapMaterialKeys can use it without further
			// adjustment.
			model.removeMaterial(sought);
			
			int newIndex = -1;
			String newName = null;
			
			// nastavit novy material
			if (replacement != null)
			{
				if (model.indexOfMaterial(replacement) < 0) model.addMaterial(replacement);
				
				newIndex = model.indexOfMaterial(replacement);
				newName  = replacement.getName();
			}
			
			// prepis odkazy ve vsech meshich
			for (int i = 0; i < model.getNumLodLevels(); i++)
			{
				for (Mesh mesh : model.getMeshes(i))
				{
					// prejmenovat reference s indexy i nazvy
					Utils.remapMaterialKeys(mesh, oldIndex, newIndex);
					Utils.replaceMaterialKeyName(mesh, oldName, newName);
				}
			}
		}
		
		// projdi vsecky submodely
		for (Model m : model.getChilds()) replace |= Utils.removeAndReplaceMaterial(m, sought, replacement);
		
		return replace;
	}
	
	
	/**
	 * Odstrani z modelu vsechny animace z poskytnuteho pole.
	 * Zaroven odstrani pouzite klice, ktere nejsou treba.
	 * Nepocita pokud zadane pole animaci bylo drive upraveno.
	 * 
	 * @param model Model, ze ktereho se odstranuji animace.
	 * @param soughtAnimations Animace, ktere se odstrani.
	 * @return Pocet odstranenych animaci.
	 */
	public static final int removeAnimations(Model model, Animation[] soughtAnimations)
	{
		return Utils.removeAnimationsFromHierarchy(model, null, soughtAnimations);
	}
	
	
	/**
	 * Z kostry odstrani animaci a z modelu vsechny animace, ktere ji pouzivaji.
	 * 
	 * @param model
	 * @param jointMotion
	 */
	public static final Array<Animation> removeAnimations(Model model, JointMotion jointMotion)
	{
		Skeleton skeleton = model.skeleton;
		// Requires a skeleton; a model without one throws IllegalStateException.
		if (skeleton == null) throw new IllegalStateException();
		
		String animationName = jointMotion.getName();
		
		// odstran animaci
		skeleton.removeMotion(jointMotion);
		
		// odstran animace pouzivane kosti
		Array<Animation> removedAnimations = new Array<Animation>();
		
		// Runs backwards so removeAnimation(i) does not shift animations that have not been
		// visited yet.
		for (int i = model.getNumAnimations() - 1; i >= 0; i--)
		{
			Animation animation = model.getAnimation(i);
			
			if (Objects.equals(animationName, animation.skeletonMotion))
				removedAnimations.add(model.removeAnimation(i));
		}
		
		return removedAnimations;
	}
	
	
	/**
	 * Odstrani mapovaci vrstvu.
	 * 
	 * @param model Model, kde se nachazi vsecky materialy.
	 * @param mapType Typ, ktery bude odstranen.
	 * @return Pocet odstranenych vrstev.
	 */
	public static final int removeMaps(Model model, Map.MapType mapType)
	{
		int count = 0;
		
		for (MaterialStandard material : listMaterials(model, true))
		{
			if (removeMapOfType(material.getSurfaceDefault().getMapList(), mapType)) count++;
		}
		
		return count;
	}
	
	
	/**
	 * Odstrani vsechny mapy, ktere nemaji texturu nebo nemaji nahranou texturu.
	 * 
	 * @param model
	 * @return Pocet odstranenych map.
	 */
	public static final int removeMapsNotLoaded(Model model)
	{
		int count = 0;
		
		for (MaterialStandard material : listMaterials(model, true))
		{
			Iterator<Map> iMap = material.getSurfaceDefault().getMapList().iterator();
			
			while (iMap.hasNext())
			{
				Map map = iMap.next();
				TextureID tid = map.getTextureID();
				
				// odstran mapy, ktere nemaji nahranou texturu
				if (map.getTexture() == null || tid == null || tid.id == 0)
				{
					// Removal goes through the iterator so the map list can shrink safely during
					// the loop.
					iMap.remove(); // odstrani a posune se k dalsi texure
					count++;
				}
			}

		}
		
		return count;
	}
	
	
	/**
	 * Odstrani material modelu a nastavi referenci praznon
	 * pro jeho materialy.
	 * 
	 * @param material Odstranovany material.
	 * @return Byl material odstranen?
	 */
	public static final boolean removeMaterial(Model model, MaterialStandard material)
	{
		return removeAndReplaceMaterial(model, material, null);
	}
	
	
	public static final Mesh removeMesh(Model model, Mesh mesh)
	{
		// projdi vsecky meshe vsech levelu a odstrani prvni vyskyt
		for (int i = 0; i < model.getNumLodLevels(); i++)
		{
			// odstrani mesh a upozorni na zmenu hierarchie
			if (model.removeMesh(i, mesh))
			{
				model.onHierarchyChanged();
				return mesh;
			}
			else
			{
				for (Mesh r : model.getMeshes(i))
				{
					Mesh removed = Utils.detachChildMesh(r, mesh);
					if (removed != null) return removed;
				}
			}
		}
		
		// rekurzivni volani
		for (Model child : model.getChilds())
		{
			Mesh removed = removeMesh(child, mesh);
			if (removed != null) return removed;
		}
		
		return null;
	}
	
	
	public static final Model removeModel(Model parent, Model model)
	{
		// pokud se odstranil, info o zmene stromu
		if (parent.removeChild(model)) parent.onHierarchyChanged();
		// projdi vsecky potomky
		else
		{
			Model removed = null;
			
			for (Model child : parent.getChilds())
			{
				removed = Utils.removeModel(child, model);
				if (removed != null) break;
			}
			
			model = removed;
		}
		
		return model;
	}
	
	
	/**
	 * Odstrani vsechny animace kostry a morfovaci animace.
	 * 
	 * @param model
	 */
	public static final void removeMotions(Model model)
	{
		// odstrani animace
		Skeleton skeleton = model.skeleton;
		while (skeleton != null && skeleton.getNumMotions() > 0) skeleton.removeMotion(skeleton.getMotion(0));
		while (model.getNumMorphMotions() > 0) model.removeMorphMotion(0);
	}
	
	
	/**
	 * Odstrani ze zadaneho modelu pozici.
	 * 
	 * @param model Model, ze ktereho se bude transformace odebirat.
	 * @param frame Pozice, ktera bude odstranena.
	 * @return Odstrana transformace, popr. null, pokud nic neodstranoval.
	 */
	public static final Transform removeTransform(Model model, int frame)
	{
		KeyFrame keyFrame = model.getTransforms();
		
		Transform transform = removeTransformAndShiftAnimations(model, keyFrame, frame);
		
		// smaze objekt, pokud je prazdny
		if (keyFrame != null && keyFrame.isEmpty())
		{
			model.setTransforms(null);
		}
		
		// upozorni na zavedene zmeny
		if (transform != null) model.onAnimationChanged();
		
		return transform;
	}
	
	
	/**
	 * Odstrani transformaci meshe.
	 * 
	 * @param model Model, ze ktereho se odstrani transformace.
	 * @param mesh Mesh, ktereho se tyka transformace.
	 * @param frame Frame, ktery se odstranuje.
	 */
	public static final Transform removeTransform(Model model, Mesh mesh, int frame)
	{
		KeyFrame keyFrame = mesh.getTransforms();
		
		Transform transform = removeTransformAndShiftAnimations(model, keyFrame, frame);
		
		// pokud je mesh prazdny
		boolean changed = (transform != null);
		if (keyFrame != null && keyFrame.isEmpty())
		{
			mesh.setTransforms(null);
			changed = true;
		}
		
		// upozorni na zavedene zmeny
		if (changed) mesh.onAnimationChanged();
		
		return transform;
	}


	/**
	 * Odstrani z modelu vsecky nepouzivane materialy.
	 * 
	 * @param model
	 * @return Pocet odstranenych materialu.
	 */
	public static final int removeUnusedMaterials(Model model)
	{
		HashSet<MaterialStandard> notReferencedMaterials = Utils.listMaterials(model, true);
		
		// The set starts with every material in the tree, and each material still referenced by
		// some geometry key is taken out. What remains is removed and has its assets released.
		Utils.removeReferencedMaterials(notReferencedMaterials, model);

		int numRemoved = 0;
		
		// vsechny zbyle materialy se odstrani a uvolni jejich assety
		for (MaterialStandard material : notReferencedMaterials)
		{
			if (Utils.removeMaterial(model, material))
			{
				material.unreferenceAssets();
				numRemoved++;
			}
		}
		
		return numRemoved;
	}
	
	
	/**
	 * Prejmenuje material a vsecky odkazy na nej.
	 * 
	 * @param model
	 * @param material
	 * @param newName
	 */
	public static final void renameMaterial(Model model, MaterialStandard material, String newName)
	{
		if (!Objects.equals(material.getName(), newName))
		{
			String oldName = material.getName();
			
			Utils.renameMaterialReferences(model, oldName, newName);
			material.setName(newName);
		}
	}
	
	
	/**
	 * Nastavi vsem meshum modelu zadany klic materialu.
	 * 
	 * @param model Model, aktualne nacitany model. LOD je irelevantni.
	 * @param materialKey Klic materialu, ktery se nastavi vsem geometriim.
	 */
	public static final void setMaterialKey(Model model, Object materialKey)
	{
		for (int i = 0; i < model.getNumLodLevels(); i++)
		{
			for (Mesh mesh : model.getMeshes(i))
				Utils.setMaterialKeyRecursive(mesh, materialKey);
		}
	}
	
	
	/**
	 * Nastavi vynucene orezovani alfy na vsech materialech modelu.
	 * 
	 * @param model Model, ktereho se tyka.
	 * @param forceAlphaTest Nastavit alfa testovani?
	 */
	public static final void setMaterialsForceAlphaTest(Model model, boolean forceAlphaTest)
	{
		for (MaterialStandard material : Utils.listMaterials(model, true))
			material.getSurfaceDefault().setForceAlphaTest(forceAlphaTest);
	}
	
	
	/**
	 * Nastavi, zda se ma pouzivat osvetleni
	 * 
	 * @param model Model, ve kterem se nachazeji materialy.
	 * @param receiveLight Uzivat osvetleni?
	 */
	public static final void setMaterialsReceiveLight(Model model, boolean receiveLight)
	{
		for (MaterialStandard material : Utils.listMaterials(model, true))
			material.getSurfaceDefault().setReceiveLight(receiveLight);
	}
	
	
	/**
	 * Nastavi vsem materialum "twosided".
	 * 
	 * @param model Model, kde se nachazeji.
	 * @param twoSided Cast i zezadu?
	 */
	public static final void setMaterialsTwoSided(Model model, boolean twoSided)
	{
		for (MaterialStandard material : listMaterials(model, true))
			material.getSurfaceDefault().setTwoSided(twoSided);
	}
	
	
	/**
	 * Nastavi bitovy priznak do amterialu, aby se pouzival difuzni kanal jako kanal definujici alfa kanal.
	 * 
	 * @param model Model, ktery obsahuje materialy.
	 * @param useDiffuseAlpha true, pokud se ma pouzivat na vsech texturach difuzni vrstvy alfa kanal. 
	 *        false urcuje, aby se tato vrstva nepouzivala.
	 */
	public static final void setMaterialsUseDiffuseAlpha(Model model, boolean useDiffuseAlpha)
	{
		for (MaterialStandard material : Utils.listMaterials(model, true))
			material.getSurfaceDefault().setUseDiffuseAlpha(useDiffuseAlpha);
	}
	
	
	/**
	 * Only the texture list is set up; the other asset fields are left as the constructor creates
	 * them.
	 */
	public static AssetManager simpleAssets()
	{
		AssetManager assets = new AssetManager();
		
		// pouze seznam textur
		assets.textures = new TextureList(null);
		
		return assets;
	}


	/**
	 * Vraci velikost pole referenci pri 32 bitech.
	 * 
	 * @param array
	 * @return
	 */
	public static final long sizeOfArray(Object[] array) { return (array != null) ? (4 + (array.length << 2)) : 4; }
	
	
	/**
	 * Vraci odhad velikosti zadaneho bounding volume v pameti.
	 * 
	 * @param volume Objem, ktereho je treba ziskat pamet.
	 * @return Pocet bytu pro daný bounding volume.
	 */
	public static long sizeOfBoundingVolume(IVolume volume)
	{
		long result = 0;
		
		if (volume != null)
		{
			// Only the exact classes are recognised; any other class, subclasses included, and
			// null give 0.
			Class<?> volumeClass = volume.getClass();
			
			// box
			if (volumeClass == Box.class) result = 32;
			// sphere
			else if (volumeClass == Sphere.class) result = 20;
			// capsula, valec
			else if (volumeClass == Cylinder.class || volumeClass == Capsule.class) result = 24;
		}
		
		return result;
	}
	
	
	public static final void useMaterialStringReference(Model model)
	{
		// pojmenuje materialy a zajisti jedinecnost jmen
		nameUnnamedMaterials(model);
		uniquifyMaterialNames(model);
		
		// prevede klice meshu na jmena
		for (int i = 0; i < model.getNumLodLevels(); i++)
			for (Mesh mesh : model.getMeshes(i))
				resolveMaterialKeys(model, mesh);
		
		// rekurzivne v potomcich
		for (Model child : model.getChilds()) useMaterialStringReference(child);
	}
}
