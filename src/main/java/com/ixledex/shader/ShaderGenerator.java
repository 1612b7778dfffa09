/*
 * Builds material shaders by turning a ShaderParam and the generator's config into a MaterialGraph
 * of nodes, then compiling that graph into vertex and fragment code. While buildGraph wires the
 * graph, it also appends ShaderFeature values; buildKey packs those into a bit mask whose hex
 * string is the cache key, so a shader already registered under that key in the asset manager is
 * reused instead of compiled. The model and material overloads walk every material, and every
 * child model when recursive, asking each registered surface type for a shader. The skydome and
 * signed-distance font shaders are small fixed graphs compiled directly.
 */
package com.ixledex.shader;

import com.ixledex.IxleDex;
import com.ixledex.material.ISurface;
import com.ixledex.material.ISurfaceType;
import com.ixledex.material.Map;
import com.ixledex.material.MapList;
import com.ixledex.material.MaterialShader;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.MaterialGraph;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.nodes.AlphaTest;
import com.ixledex.material.graph.nodes.BuiltInUniform;
import com.ixledex.material.graph.nodes.ConstantFloat;
import com.ixledex.material.graph.nodes.ConstantVec3;
import com.ixledex.material.graph.nodes.Cubemap;
import com.ixledex.material.graph.nodes.CustomUniform;
import com.ixledex.material.graph.nodes.Derivative;
import com.ixledex.material.graph.nodes.FaceSide;
import com.ixledex.material.graph.nodes.FieldConcatenate;
import com.ixledex.material.graph.nodes.FieldGetter;
import com.ixledex.material.graph.nodes.FieldOp;
import com.ixledex.material.graph.nodes.MathFunction;
import com.ixledex.material.graph.nodes.ObjectSpaceNormal;
import com.ixledex.material.graph.nodes.Parallax;
import com.ixledex.material.graph.nodes.PerPixelLighting;
import com.ixledex.material.graph.nodes.PerVertexLighting;
import com.ixledex.material.graph.nodes.PixelNormal;
import com.ixledex.material.graph.nodes.PixelPosition;
import com.ixledex.material.graph.nodes.PixelUv;
import com.ixledex.material.graph.nodes.SignedDistance;
import com.ixledex.material.graph.nodes.Spheremap;
import com.ixledex.material.graph.nodes.TangentSpace;
import com.ixledex.material.graph.nodes.TbnMatrix;
import com.ixledex.material.graph.nodes.Texture2d;
import com.ixledex.material.graph.nodes.TextureCube;
import com.ixledex.material.graph.nodes.ToonLighting;
import com.ixledex.material.graph.nodes.VertexPixelColor;
import com.ixledex.material.graph.nodes.VertexPosition;
import com.ixledex.math.Vec3;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.texture.TextureID;
import com.ixledex.texture.TextureUncompress;
import com.ixledex.util.Array;

public final class ShaderGenerator {

	/**
	 * Each constant is one bit of the cache key: buildKey sets bit number ordinal(), so inserting,
	 * removing or reordering constants changes the keys of all constants after the edit. There are
	 * 37 constants, so bits 0 to 36 of the long are used.
	 */
	enum ShaderFeature {
        uniformColor,
        vertexColor,
        alphaTest,
        diffuseMapTest,
        opacityMapTest,
        tangentSpace,
        objectSpace,
        matTwoSided,
        vertexLighting0, pixelLighting0, toonLighting0,
        vertexLighting1, pixelLighting1, toonLighting1,
        vertexLighting2, pixelLighting2, toonLighting2,
        vertexLighting3, pixelLighting3, toonLighting3,
        diffuseMap, diffuse2Map, normalMap, normalMapGenZGr, normalMapGenZAl, opacityMap, specularMap,
        emissionMap, lightmap,
        sphereReflection, sphereRefraction, cubeReflection, cubeRefraction,
        parallax,
        mrt, mrtDerivative,
        fast,
        ;

    	/**
    	 * Maps a light index to its per-vertex flag; only indices 0 to 3 exist, and any other
    	 * index throws. buildGraph calls this with each index below config.maxNumLights, so that
    	 * limit must not exceed four.
    	 */
    	public static ShaderFeature vertexLightingFor(int index) {
    		switch (index) {
	        case 0: return vertexLighting0;
	        case 1: return vertexLighting1;
	        case 2: return vertexLighting2;
	        case 3: return vertexLighting3;
	        }
	        throw new RuntimeException();
	    }

    	/**
    	 * Same mapping for per-pixel lighting flags; indices outside 0 to 3 throw.
    	 */
    	public static ShaderFeature pixelLightingFor(int index) {
	    	switch (index) {
	        case 0: return pixelLighting0;
	        case 1: return pixelLighting1;
	        case 2: return pixelLighting2;
	        case 3: return pixelLighting3;
	        }
	        throw new RuntimeException();
	    }

    	/**
    	 * Same mapping for toon lighting flags; indices outside 0 to 3 throw.
    	 */
    	public static ShaderFeature toonLightingFor(int index) {
	    	switch (index) {
	        case 0: return toonLighting0;
	        case 1: return toonLighting1;
	        case 2: return toonLighting2;
	        case 3: return toonLighting3;
	        }
	        throw new RuntimeException();
    	}
    }

    /**
     * GLSL macro that rebuilds a unit vector from two stored components: xy is remapped from 0..1
     * to -1..1, nF is its squared length, and the result is (sqrt(4 - 4nF) * xy, 1 - 2nF).
     * Example: src (0.5, 0.5) gives xy (0, 0), nF 0, dst (0, 0, 1); src (1.0, 0.5) gives xy (1,
     * 0), nF 1, dst (0, 0, -1). VZ_DECOMPRESS just takes the z component.
     */
    public static final String N_DECOMPRESS_DEFINE =
	    "#define N_DECOMPRESS(dst,src) \\\n"+
	    "{vec2 nXy = vec2(src) * 2.0 - 1.0; \\\n"+
	    "float nF = dot(nXy, nXy); \\\n"+
	    "dst = vec3(sqrt(nF * -4.0 + 4.0) * nXy, nF * -2.0 + 1.0);}\n"+
	    "#define VZ_DECOMPRESS(src) "+
	    " src.z\n";

	/**
	 * Read on every graph build for lighting model, light count, enabled map kinds and fast mode;
	 * it is never reassigned, so it applies to every shader this instance builds.
	 */
	public final ShaderGeneratorConfig config;

	public ShaderGenerator(ShaderGeneratorConfig config) {
		this.config = config;
	}

	/**
	 * Wires the node graph for one parameter set and appends every feature used to the caller's
	 * list, which buildKey later turns into the cache key. Color is accumulated into finalColor in
	 * a fixed order: lighting sum, base color, lightmap and emission, diffuse texture, alpha test,
	 * refraction, reflection. Alpha is accumulated separately in finalAlpha. The list may receive
	 * the same feature more than once, for example matTwoSided once per light.
	 */
	private final MaterialGraph buildGraph(ShaderParam param, Array<ShaderFeature> features) {

        boolean mrt = param.mrt;
        final boolean mrtDerivatives = param.mrtDerivatives;

		// lighting
		final boolean hasLighting = !param.noMaterial && !mrt && param.receiveLight;
		boolean perVertexLighting = false;
		boolean perPixelLighting = false;
		boolean toonLighting = false;

		// The three per-light modes are mutually exclusive; an unlisted algorithm leaves all three
		// off, with the same result as zero lights.
		if (hasLighting && config.maxNumLights > 0) {
			switch (config.lightingAlgo) {
            case PerPixel: perPixelLighting = true; perVertexLighting = false; toonLighting = false; break;
            case PerVertex: perPixelLighting = false; perVertexLighting = true; toonLighting = false; break;
            case ToonShading: perPixelLighting = false; perVertexLighting = false; toonLighting = true; break;
            default: break;
            }
        }

		// 2 sided lighting
		final boolean twoSided = param.noMaterial ? false : param.twoSided;

		// alpha
        boolean useDiffuseAlpha = param.useDiffuseAlpha;

        // maps
        MapList maps = param.mapList;

        // Fast mode strips ambient, specular and attenuation terms from the per-light nodes and
        // disables parallax.
        final boolean fastMode = config.fast;

        // features
		if(fastMode) {
            features.add(ShaderFeature.fast);
        }

        // build graph
         // Position
		final PixelPosition position = new PixelPosition();
        final PixelUv texcoord = new PixelUv();
        GraphNode normal = new PixelNormal();
        // The view direction is the normalized pixel position, shared by the refraction and
        // reflection nodes further down.
        final GraphNode viewDir = MathFunction.normalize.create(position);//View Direction
        // White constant used as the neutral base color. Later steps compare finalColor to this
        // exact node by reference, so that a texture replaces it instead of being multiplied by
        // one.
        final ConstantVec3 diffuse = new ConstantVec3(new Vec3(1.0f, 1.0f, 1.0f));//Base Color
        final CustomUniform alpha = new CustomUniform(ShaderUniform.BuiltIn.materialAlpha);
        GraphNode crd;
        FieldGetter specular = null;

        // Texture coordinates can only be altered, and normal or specular maps only read, when a
        // material with maps is drawn with per-pixel lighting or the multiple-render-target path.
        // Otherwise crd is the plain pixel UV, and specular stays null.
        if (param.noMaterial || maps == null || !(perPixelLighting || mrt)) {
        	crd = texcoord;
        } else {
        	// parallax
            if (perPixelLighting && config.parallaxMapping && maps.hasActiveMap(Map.MapType.Height) && !fastMode) {
            	features.add(ShaderFeature.parallax);
            	Parallax parallax = new Parallax();
                parallax.connect(0, texcoord);//texcoord
                crd = parallax;
            } else {
                crd = texcoord;
            }

         // normal mapping
            if (config.normalMapping && maps.hasActiveMap(Map.MapType.Normal)) {
            	features.add(ShaderFeature.normalMap);

                final Texture2d bumpTex = new Texture2d(Map.MapType.Normal, crd);

                TextureUncompress uncompress = TextureUncompress.normal;
                final TextureID normalTexID = maps.get(Map.MapType.Normal).getTextureID();
                if (normalTexID != null) {
                    // The normal texture's format picks how the sampled value is unpacked: two
                    // format codes select the alpha-channel variant, one selects the green-channel
                    // variant, and any other format, or a missing texture ID, keeps the default
                    // normal unpack.
                    switch (normalTexID.getFormat()) {
                    case 34871:
                    case 35954:
                        features.add(ShaderFeature.normalMapGenZAl);
                        uncompress = TextureUncompress.normalAl;
                        break;

                    case 36285:
                        features.add(ShaderFeature.normalMapGenZGr);
                        uncompress = TextureUncompress.normalGr;
                        break;

                    default:
                        break;
                    }
                }

                bumpTex.setTextureUncompress(uncompress);

                FieldGetter n = new FieldGetter(bumpTex, "xyz");

                if (config.objectSpaceNormapMap) {
                    features.add(ShaderFeature.objectSpace);
                    ObjectSpaceNormal objSpaceNormal = new ObjectSpaceNormal();
                    objSpaceNormal.connect(0, n);//bumpTex
                    normal = objSpaceNormal;
                    // Object-space normal maps are not supported together with the
                    // multiple-render-target output. The feature flag is added before the throw,
                    // but the exception leaves generate before the key is built.
                    if(mrt) throw new RuntimeException();
                } else {
                    features.add(ShaderFeature.tangentSpace);
                    TangentSpace tangentSpace = new TangentSpace();
                    tangentSpace.connect(0, n);//bumpTex
                    normal = tangentSpace;
                    // For render-target output, the tangent-space normal is multiplied by the TBN
                    // matrix and renormalized before it is encoded below.
                    if (mrt) {
                        TbnMatrix tbnBasis = new TbnMatrix();
                        GraphNode nn = MathFunction.multiply.create(tbnBasis, normal);
                        normal = MathFunction.normalize.create(nn);
                    }
                }
            }

            // Only the red channel is used. It feeds input 1 of each per-pixel lighting node, and
            // in the multiple-render-target path it is appended to the color output.
            if (config.specularMapping && maps.hasActiveMap(Map.MapType.Specular)) {
            	features.add(ShaderFeature.specularMap);
                Texture2d texture = new Texture2d(Map.MapType.Specular, crd);
                specular = new FieldGetter(texture, "r");
            }
        }

        GraphNode finalColor = null;

        // The global ambient uniform starts the sum to which each light's contribution is added.
        if (hasLighting) {//Global Ambient
        	BuiltInUniform ambient = new BuiltInUniform();
        	ambient.setBuiltIn(ShaderUniform.BuiltIn.globalAmbient);
            finalColor = ambient;
        }

        if (perVertexLighting || perPixelLighting || toonLighting) {//PerLight Shading
            // Folds lights into a left-nested sum. With two per-pixel lights: ambient, then
            // add(ambient, L0), then add(add(ambient, L0), L1). Because hasLighting is true
            // whenever a mode is set, finalColor is never null here, so the first light is added
            // to the ambient rather than replacing it.
            for (int i = 0; i < config.maxNumLights; i++) {
            	GraphNode lighting = null;

                if (perVertexLighting) {
                    features.add(ShaderFeature.vertexLightingFor(i));
                    if (twoSided) features.add(ShaderFeature.matTwoSided);
                    PerVertexLighting l = new PerVertexLighting();
                    l.setTwoSided(twoSided);
                    l.setLightIndex(i);
                    l.setAmbient(!fastMode);
                    l.setDiffuse(true);
                    l.setSpecular(!fastMode);
                    l.setAttenuateDistance(!fastMode);
                    l.setAttenuationFunction(config.lightAttenuationFunction);
                    l.setAttenuateSpot(!fastMode);
                    lighting = l;
                } else if (perPixelLighting) {
                    features.add(ShaderFeature.pixelLightingFor(i));
                    if (twoSided) features.add(ShaderFeature.matTwoSided);
                    PerPixelLighting l = new PerPixelLighting();
                    l.connect(0, normal);
                    if (specular != null) l.connect(1, specular);
                    l.setTwoSided(twoSided);
                    l.setLightIndex(i);
                    l.setAmbient(!fastMode);
                    l.setDiffuse(true);
                    l.setSpecular(!fastMode);
                    l.setAttenuateDistance(!fastMode);
                    l.setAttenuationFunction(config.lightAttenuationFunction);
                    l.setAttenuateSpot(!fastMode);
                    lighting = l;
                } else if (toonLighting) {
                    features.add(ShaderFeature.toonLightingFor(i));
                    if (twoSided) features.add(ShaderFeature.matTwoSided);
                    ToonLighting l = new ToonLighting();
                    // Toon lighting takes only the normal; the specular map is not connected, and
                    // no specular or diffuse switches are set.
                    l.connect(0, normal);
                    l.setTwoSided(twoSided);
                    l.setLightIndex(i);
                    l.setAmbient(!fastMode);
                    l.setAttenuateDistance(!fastMode);
                    l.setAttenuationFunction(config.lightAttenuationFunction);
                    l.setAttenuateSpot(!fastMode);
                    lighting = l;
                }

                if (lighting != null) {
                	if (finalColor != null) {
                        lighting = MathFunction.add.create(finalColor, lighting);
                    }
                    finalColor = lighting;
                }
            }
        }

        // Starts as the material alpha uniform. Later steps compare finalAlpha to this node by
        // reference to tell whether any texture or vertex alpha was multiplied in.
        GraphNode finalAlpha = alpha;

        // without per-light shading the base color comes from vertex color, uniform color or white
        if (!(perVertexLighting || perPixelLighting || toonLighting)) {
            // Vertex color is used only for materialed draws flagged as shadowed. Its alpha is
            // multiplied into the material alpha, and its rgb becomes the base color.
            if (!param.noMaterial && param.shadowed) {//VertexColor
            	features.add(ShaderFeature.vertexColor);
                final VertexPixelColor vertexColor = new VertexPixelColor();

                final FieldGetter colorAlpha = new FieldGetter(vertexColor, "a");
                finalAlpha = MathFunction.multiply.create(finalAlpha, colorAlpha);

                finalColor = new FieldGetter(vertexColor, "rgb");
            } else if (param.noMaterial || param.instanced) {//ShaderUniform
            	features.add(ShaderFeature.uniformColor);
            	finalColor = new CustomUniform(ShaderUniform.BuiltIn.uniformColor);
            } else {
                finalColor = diffuse;
            }
        }

        if (maps != null) {

        	// Unmaterialed draws skip all color maps and can only receive an alpha test. The
        	// opacity map is preferred; the diffuse alpha is used only when there is no active
        	// opacity map and the caller asked for diffuse alpha.
        	if (param.noMaterial) {

        		 if (config.alphaTestNoMaterial && param.alphaTest) {
        			//AlphaTest
                    FieldGetter vertexAlphaField = null;

                    // The vertex-color node is built whenever shadowed is set, but the vertexColor
                    // feature is only recorded inside the branch that actually uses it. When
                    // neither branch applies, the node is left unconnected.
                    if (param.shadowed) {
                    	//VertexColor
                    	VertexPixelColor vertexColor = new VertexPixelColor();
                    	vertexAlphaField = new FieldGetter(vertexColor, "a");
                    }

                    final AlphaTest alphaTestNode;
                    if (config.opacityMapping && maps.hasActiveMap(Map.MapType.Opacity)) {
                        if (param.shadowed) {
                        	features.add(ShaderFeature.vertexColor);
                        }
                        features.add(ShaderFeature.opacityMapTest);

                        final Texture2d texture = new Texture2d(Map.MapType.Opacity, crd);
                        final FieldGetter opacityAlpha = new FieldGetter(texture, "r");

                        //AlphaTest
                        final GraphNode value;
                        // Without vertex color the test uses the map's red channel alone;
                        // otherwise the two are multiplied, so a vertex alpha of 0.5 halves every
                        // opacity sample before the test.
                        if (vertexAlphaField == null) {
                            value = opacityAlpha;
                        } else {
                        	//VertexColor
                            value = MathFunction.multiply.create(vertexAlphaField, opacityAlpha);
                        }

                        alphaTestNode = new AlphaTest();
                        alphaTestNode.connect(0, finalColor);
                        alphaTestNode.connect(1, value);
                        finalColor = alphaTestNode;
                    } else if (config.diffuseMapping && useDiffuseAlpha && maps.hasActiveMap(Map.MapType.Diffuse)) {
                        if (param.shadowed) {
                        	//VertexColor
                        	features.add(ShaderFeature.vertexColor);
                        }
                        features.add(ShaderFeature.diffuseMapTest);
                        final Texture2d texture = new Texture2d(Map.MapType.Diffuse, crd);
                        final FieldGetter diffuseAlpha = new FieldGetter(texture, "a");

                        //AlphaTest
                        final GraphNode value;
                        if (vertexAlphaField == null) {
                            value = diffuseAlpha;
                        } else {
                            value = MathFunction.multiply.create(vertexAlphaField, diffuseAlpha);
                        }

                        alphaTestNode = new AlphaTest();
                        alphaTestNode.connect(0, finalColor);
                        alphaTestNode.connect(1, value);

                        finalColor = alphaTestNode;
                    }
                 }
        	} else {

        		// Lightmap and emission are added before the diffuse texture is multiplied in, so
        		// the result is (lighting + lightmap + emission) * diffuse rgb. Both additions
        		// also break the reference match with the white constant, so the diffuse step
        		// multiplies rather than replaces.
        		if (!mrt && config.lightmap && maps.hasActiveMap(Map.MapType.Lightmap)) {//LightMaps
        			features.add(ShaderFeature.lightmap);
        			Texture2d texture = new Texture2d(Map.MapType.Lightmap, crd);
        			FieldGetter lightmap = new FieldGetter(texture, "rgb");
        			finalColor = MathFunction.add.create(finalColor, lightmap);
                }

                if (!mrt && config.emissionMapping && maps.hasActiveMap(Map.MapType.Emission)) {//EmissionMaps
                	features.add(ShaderFeature.emissionMap);
                	Texture2d texture = new Texture2d(Map.MapType.Emission, crd);
                	FieldGetter emission = new FieldGetter(texture, "rgb");
        			finalColor = MathFunction.add.create(finalColor, emission);
                }

             // diffuse
                if (config.diffuseMapping && maps.hasActiveMap(Map.MapType.Diffuse)) {
                	features.add(ShaderFeature.diffuseMap);
                	GraphNode diff = new Texture2d(Map.MapType.Diffuse, crd);
                	// The second diffuse map is multiplied with the first as a whole texel before
                	// rgb and alpha are split, so its alpha also scales finalAlpha.
                	if(config.diffuse2Mapping && maps.hasActiveMap(Map.MapType.Diffuse2)) {//Light Diffuse Map
                		features.add(ShaderFeature.diffuse2Map);
                		Texture2d diff2 = new Texture2d(Map.MapType.Diffuse2, crd);
                		diff = MathFunction.multiply.create(diff, diff2);
                	}
                    FieldGetter rgb = new FieldGetter(diff, "rgb");
                    // If finalColor is still the white constant, the texture rgb replaces it;
                    // otherwise, such as with a lighting sum or vertex color, the two are
                    // multiplied.
                    finalColor = finalColor == diffuse ? rgb : MathFunction.multiply.create(finalColor, rgb);

                    FieldGetter a = new FieldGetter(diff, "a");
                    finalAlpha = MathFunction.multiply.create(finalAlpha, a);
                }

             // alpha
                if ((!mrt || param.alphaTest) && config.opacityMapping && maps.hasActiveMap(Map.MapType.Opacity)) {
                    features.add(ShaderFeature.opacityMap);
                    Texture2d opacity = new Texture2d(Map.MapType.Opacity, crd);
                    FieldGetter r = new FieldGetter(opacity, "r");
                    finalAlpha = MathFunction.multiply.create(finalAlpha, r);
                }

             // AlphaTest
                if (param.alphaTest && finalAlpha != alpha) {
                    features.add(ShaderFeature.alphaTest);
                    AlphaTest alphaTest = new AlphaTest();
                    alphaTest.connect(0, finalColor);
                    alphaTest.connect(1, finalAlpha);
                    finalColor = alphaTest;
                }

                // refraction
                if (!mrt && config.refraction && maps.hasActiveMap(Map.MapType.Refract)) {
                	// A refraction texture whose target is not a cube map is sampled as a sphere
                	// map.
                	boolean sphereRefraction = maps.get(Map.MapType.Refract).getTextureID().target != 34067;// GL_TEXTURE_CUBE_MAP
                	// Fixed ratio passed as the refraction function's third argument.
                	ConstantFloat eta = new ConstantFloat(1.204f);
                	GraphNode refr = MathFunction.refract2.create(viewDir, normal, eta);
                	GraphNode refractMap;
                    if (sphereRefraction) {
                    	features.add(ShaderFeature.sphereRefraction);
                        Spheremap spheremap = new Spheremap();
                        spheremap.connect(0, refr);
                        spheremap.setMap(Map.MapType.Refract);
                        refractMap = spheremap;
                    } else {
                    	features.add(ShaderFeature.cubeRefraction);
                        Cubemap cubemap = new Cubemap();
                        cubemap.connect(0, refr);
                        cubemap.setMap(Map.MapType.Refract);
                        refractMap = cubemap;
                    }
                    FieldGetter rgb = new FieldGetter(refractMap, "rgb");
                    // Refraction color multiplies the current color, while reflection further down
                    // adds to it. Both read the same normal, which in per-pixel mode already
                    // includes normal mapping.
                    finalColor = finalColor == diffuse ? rgb : MathFunction.multiply.create(finalColor, rgb);
                }

                // reflection
                if (config.reflection && maps.hasActiveMap(Map.MapType.Reflect)) {
                	boolean sphereReflection = maps.get(Map.MapType.Reflect).getTextureID().target != 34067;// GL_TEXTURE_CUBE_MAP
                	GraphNode refl = MathFunction.reflect.create(viewDir, normal);
            		GraphNode reflectMap;
                    if (sphereReflection) {
                    	features.add(ShaderFeature.sphereReflection);
                        Spheremap spheremap = new Spheremap();
                        spheremap.connect(0, refl);
                        spheremap.setMap(Map.MapType.Reflect);
                        reflectMap = spheremap;
                    } else {
                    	features.add(ShaderFeature.cubeReflection);
                        Cubemap cubemap = new Cubemap();
                        cubemap.connect(0, refl);
                        cubemap.setMap(Map.MapType.Reflect);
                        reflectMap = cubemap;
                    }
                    FieldGetter rgb = new FieldGetter(reflectMap, "rgb");
                    // Added last, so reflection is not affected by the alpha test or the diffuse
                    // texture.
                    finalColor = finalColor == diffuse ? rgb : MathFunction.add.create(finalColor, rgb);
                }
        	}
        }

        // assemble final shader
        final MaterialGraph graph = new MaterialGraph();

        // The multiple-render-target path writes up to three outputs instead of one color: color
        // (with the specular value appended when a specular map exists), an encoded normal packed
        // with eye-space depth, and optionally the depth's screen-space derivatives.
        if (mrt) {
        	features.add(ShaderFeature.mrt);
            if (specular != null) {//Specular Power
        		finalColor = new FieldConcatenate(finalColor, specular);
            }

            VertexPosition eyePosition = new VertexPosition();
            eyePosition.setEyeSpace(true);

            // For two-sided materials the normal is multiplied by the face side before encoding.
            if (twoSided) {//2 sided Lighting
            	features.add(ShaderFeature.matTwoSided);
            	normal = MathFunction.multiply.create(normal, new FaceSide());
            }

            // The normal is encoded as xy * inversesqrt(8z + 8) + 0.5. Example: a normal of (0, 0,
            // 1) gives 8 + 8 = 16 and inversesqrt 0.25, so (0, 0) * 0.25 + 0.5 = (0.5, 0.5). A
            // normal of (0.6, 0, 0.8) gives 14.4 and about 0.2635, so about (0.658, 0.5).
            final FieldGetter cLight = new FieldGetter(normal, "z");
            final ConstantFloat cLightValue = new ConstantFloat(8.0f);
            final GraphNode a = MathFunction.multiply.create(cLight, cLightValue);
            final GraphNode b = MathFunction.add.create(a, cLightValue);
            final GraphNode c = MathFunction.inversesqrt.create(b);

            final FieldGetter normalXY = new FieldGetter(normal, "xy");
            final GraphNode spheremapNormal = MathFunction.multiply.create(normalXY, c);
            final ConstantFloat vcLightValue = new ConstantFloat(0.5f);
            final GraphNode spheremapNormal2 = MathFunction.add.create(spheremapNormal, vcLightValue);
            // The eye-space z of the vertex position is appended to the encoded normal, giving
            // three components per pixel.
            final FieldGetter cl = new FieldGetter(eyePosition, "z");
            final FieldConcatenate n = new FieldConcatenate(spheremapNormal2, cl);

            if (mrtDerivatives) {
            	features.add(ShaderFeature.mrtDerivative);
            	// Both derivative nodes take the same depth; the first keeps its default axis and
            	// the second is set to axis 1, and the pair forms the third output.
            	final Derivative derivativeX = new Derivative();
                derivativeX.connect(0, cl);
                final Derivative derivativeY = new Derivative();
                derivativeY.connect(0, cl);
                derivativeY.setAxis(1);
                final FieldConcatenate derivatives = new FieldConcatenate(derivativeX, derivativeY);
                graph.setFragDatas(new GraphNode[] {finalColor, n, derivatives});
            } else {
            	 graph.setFragDatas(new GraphNode[] {finalColor, n});
            }
        } else {
            // The single color output is rgb from finalColor with finalAlpha appended.
            final FieldConcatenate fragColor = new FieldConcatenate(finalColor, finalAlpha);
            graph.setFragColor(fragColor);
        }

        return graph;
    }

	/**
	 * compile() must run before the code getters are read. The name is only carried into the
	 * Shader, and the caller uses the cache key as the name.
	 */
	private static final Shader compileShader(MaterialGraph graph, String name) {
		Compiler compiler = new Compiler(graph);
		compiler.compile();

		return new Shader(name, compiler.getVertexShaderCode(), compiler.getFragmentShaderCode());
	}

	/**
	 * Sets one bit per feature at its ordinal, so duplicates and list order do not affect the key.
	 * Example: diffuseMap (ordinal 20) plus fast (ordinal 36) gives 0x100000 | 0x1000000000, and
	 * the key is "1000100000". An empty list gives "0".
	 */
	private static final String buildKey(Array<ShaderFeature> features) {
		long value = 0;
		for (ShaderFeature feature : features) {
			value |= 1L << (feature.ordinal() + 1 - 1);
		}

		return Long.toHexString(value);
	}

	/**
	 * Samples the diffuse cube texture with a three-component texture coordinate and outputs it
	 * unchanged. It reads no config, which is why it can be static.
	 */
	public final static Shader generateSkydome() {
		final PixelUv vTexcoord = new PixelUv();
		vTexcoord.setNumComponents(3);
        final TextureCube diffuseMap = new TextureCube(Map.MapType.Diffuse, vTexcoord);

        final MaterialGraph graph = new MaterialGraph();
        graph.setFragColor(diffuseMap);

        return compileShader(graph, "skydome");
    }

	/**
	 * @throws IllegalArgumentException if parameter 'assets' is given without materials
	 */
	public final MaterialShader generate(AssetManager assets, ShaderParam param) {
		// assets may be null; then the shader is built without a cache and activated on its own. A
		// non-null manager without a materials registry is rejected before any graph is built.
		if (assets!=null && assets.materials==null) throw new IllegalArgumentException("Missing AssetManager.materials");

		final Array<ShaderFeature> features = new Array<ShaderFeature>();
		// The graph is built even when a cached shader exists, because the feature list, and so
		// the key, only comes out of building it.
		final MaterialGraph graph = buildGraph(param, features);
		final String key = buildKey(features);

		MaterialShader newShader = null;
		// The cache is keyed only by the feature bits, so parameters that produce the same feature
		// list share one compiled shader.
		if (assets!=null) newShader = assets.materials.useShader(key);
		if(newShader==null) {
			// The new shader is registered under the key, or activated directly when there is no
			// manager, before its code is compiled and set.
			newShader = new MaterialShader(assets, key);
			if (assets!=null) assets.materials.use(newShader);
			else newShader.use();
			Shader shader = compileShader(graph, key);
			newShader.set(shader.getVertexCode(), shader.getFragmentCode());
		}

		return newShader;
	}

	public final void generate(Model model) {
		generate(model, true);
	}

	/**
	 * Regenerates shaders for every material of the model. If any surface received a different
	 * shader, it notifies the model's assets once. With recursive set, every child is then handled
	 * the same way, each with its own notification.
	 */
	public final void generate(Model model, boolean recursive) {
		boolean hasChanged = false;
		for (int i=0; i<model.getNumMaterials(); i++) {
			MaterialStandard material = model.getMaterial(i);
			// The non-short-circuit | makes generate run for every material even after one has
			// already reported a change; || would skip the remaining materials.
			hasChanged = hasChanged | generate(model.assets, material);
		}
		if (hasChanged) {
			model.assets.onMaterialChanged(model, null);
		}
		if (recursive) {
			for (int i=0; i<model.getNumChilds(); i++) {
				generate((Model)model.getChilds().get(i), recursive);
			}
		}
	}

	/**
	 * Asks each surface type registered with the application for a shader built from the
	 * material's default surface, creating the material's surface for that type when needed. It
	 * returns true when any surface ends up holding a different shader object than before.
	 */
	public final boolean generate(AssetManager assets, MaterialStandard material) {
		IxleDex app = IxleDex.get();
		SurfaceStandard def = material.getSurfaceDefault();

		boolean hasChanged = false;
		for (String key : app.getSurfaceTypeNames()) {
			ISurfaceType type = app.getSurfaceType(key);
			ISurface surface = material.getOrCreateSurface(key);
			MaterialShader shader = type.createShader(assets, this, def);
			// A surface type may return null, in which case that surface keeps its current shader
			// and is not counted as changed.
			if (shader!=null) {
				hasChanged = hasChanged | (surface.getShader()!=shader);
				surface.setShader(shader);
				// release is called only after the surface has been handed the shader.
				shader.release();
			}
		}

		return hasChanged;
	}

	/**
	 * Reads a signed distance from the alpha of the diffuse texture at medium precision, using the
	 * texture coordinates as its second input. Fast config selects the simplified distance
	 * function. The result is combined with the vertex color by a multiply configured with the
	 * field "a", and the graph is compiled under the name "sdfont".
	 */
	public final Shader generateSDFont() {
		PixelUv texcoord = new PixelUv();
		VertexPixelColor vertexColor = new VertexPixelColor();
		Texture2d tex = new Texture2d(Map.MapType.Diffuse, texcoord);
		tex.setPrecision(ShaderPrecision.MEDIUMP);
		FieldGetter sdf = new FieldGetter(tex, "a");
		SignedDistance signedDistance = new SignedDistance();
		signedDistance.connect(0, sdf);
		signedDistance.connect(1, texcoord);
		signedDistance.setSimplified(config.fast);
		FieldOp finalColor = FieldOp.multiply(vertexColor, signedDistance);
		finalColor.setFields("a");

		final MaterialGraph graph = new MaterialGraph();
		graph.setFragColor(finalColor);

		return compileShader(graph, "sdfont");
	}

}
