/*
 * Compiles a MaterialGraph into a pair of GLSL sources, one vertex shader and one fragment shader.
 * The constructor first builds a set of shared Blocks: normals, a TBN matrix, eye-space position,
 * face side, UV sets and four slots of per-light vectors. Graph nodes can depend on these blocks,
 * and several of them carry a tangent-space alternative. compile() gives every reachable node a
 * vertex or fragment scope and gathers the blocks reachable from the position modifier and the
 * fragment outputs. It then switches on the alternatives whose inputs are all declared, orders the
 * blocks so that each variable is declared before it is read, collects uniforms, attributes and
 * varyings into two symbol tables and prints both sources. While they build their blocks, nodes
 * call back into the public helpers to get variable and varying names, texture uniforms and type
 * conversions.
 */
package com.ixledex.material.graph.compiler;

import com.ixledex.IxleDex;
import com.ixledex.material.Map.MapType;
import com.ixledex.material.MaterialShader;
import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.MaterialGraph;
import com.ixledex.material.graph.nodes.VertexPosition;
import com.ixledex.math.MathFunc;
import com.ixledex.shader.ShaderIn;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;
import com.ixledex.shader.ShaderUniform;
import com.ixledex.util.Array;

import app.render.FragmentOutputCode;
import app.render.FragmentVaryingNode;
import app.render.ShaderResources;
import app.render.ShaderSymbolTable;
import app.render.VertexAttributeBuilder;
import app.render.VertexPositionNode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;

/**
 * Holds all the state of one compilation in instance fields, such as names, registered blocks,
 * active alternatives and declarations. The source and version getters return nothing useful until
 * compile has run.
 */
public final class Compiler {

    /**
     * Preprocessor snippets and macro names used in the generated GLSL. SKIN_NRMTAN guards the
     * normal renormalisation in nMvVert. MAX_NUM_LIGHTS names the macro that buildShaderSource
     * defines, although that method writes the name as a literal.
     */
    public static final String LIGHT_ELSE = "#else\n";
    public static final String LIGHT_END = "#endif\n";
    public static final String MAX_NUM_LIGHTS = "IXLEDEX_MAX_NUM_LIGHTS";
    public static final String MORPH = "IXLEDEX_MORPHING";
    public static final String MORPHTARGETS = "IXLEDEX_MORPHTARGETS";
    public static final String MORPHTARGETS_NRMTAN = "IXLEDEX_MORPHTARGETS_NRMTAN";
    public static final String MORPH_NRMTAN = "IXLEDEX_MORPHING_NRMTAN";
    public static final String MORPH_UV = "IXLEDEX_MORPHING_UV";
    public static final String NUM_LIGHTS = "IXLEDEX_NUM_LIGHTS";
    public static final String SKIN = "IXLEDEX_SKINNING";
    public static final String SKIN_NRMTAN = "IXLEDEX_SKINNING_NRMTAN";
    /**
     * Lazily built tables that map an enum ordinal to a small case number for the switch
     * statements below. Each stays null until its accessor first runs. An enum constant not listed
     * in a table maps to 0 and so falls to the default branch.
     */
    private static int scopeOrdinalMap[];
    private static int mapTypeOrdinalMap[];
    private static int typeOrdinalMap[];

    /**
     * LIGHT_START(2) yields "#if IXLEDEX_NUM_LIGHTS > 2\n".
     */
    public static final String LIGHT_START(int i)
    {
        return (new StringBuilder()).append("").append("#if").append(" ").append(NUM_LIGHTS).append(" > ").append(i).append("\n").toString();
    }
    /**
     * Precision choices for generated variables, assigned in the static block: high for positions,
     * medium for normals, UVs and W_P, low for C_P.
     */
    public static final ShaderPrecision V_P;
    public static final ShaderPrecision N_P;
    public static final ShaderPrecision UV_P;
    public static final ShaderPrecision W_P;
    public static final ShaderPrecision C_P;
    /**
     * Emitted at the top of both shaders. Under GL_ES the three precision macros become the real
     * qualifiers. Otherwise they expand to nothing, so the same declarations also compile as
     * desktop GLSL.
     */
    private static final String precisionHeader = (new StringBuilder()).append("").append("#ifdef GL_ES\n").append("#define ").append(ShaderPrecision.HIGHP).append(" highp\n").append("#define ").append(ShaderPrecision.MEDIUMP).append(" mediump\n").append("#define ").append(ShaderPrecision.LOWP).append(" lowp\n").append("#else\n").append("#define ").append(ShaderPrecision.HIGHP).append(" \n").append("#define ").append(ShaderPrecision.MEDIUMP).append(" \n").append("#define ").append(ShaderPrecision.LOWP).append(" \n").append("#endif\n\n").toString();
    /**
     * Stays null until buildShaderSource stores the chosen version. getGlslVersion, texture2DFunc
     * and textureCubeFunc unbox it, so they throw if called earlier.
     */
    private Integer glslVersion;
    private String vertexShaderCode;
    private String fragmentShaderCode;
    /**
     * One Uniform instance per texture map kind, handed out by getTexture2DUnit and
     * getTexture3DUnit. Repeated requests for the same map add the same object to a block's
     * userUniforms.
     */
    private final Uniform diffuseMapUniform;
    private final Uniform diffuseCubeUniform;
    private final Uniform diffuse2MapUniform;
    private final Uniform normalMapUniform;
    private final Uniform heightMapUniform;
    private final Uniform opacityMapUniform;
    private final Uniform reflectMapUniform;
    private final Uniform reflectCubemapUniform;
    private final Uniform refractMapUniform;
    private final Uniform refractCubemapUniform;
    private final Uniform specularMapUniform;
    private final Uniform emissionMapUniform;
    private final Uniform lightmapMapUniform;
    private final MaterialGraph graph;
    private final int minGlslVersion;
    /**
     * Gives each keyed object, a graph node or a Block, a generated name of the form "l<n>",
     * assigned in order of first request.
     */
    private final HashMap nameByObject;
    /**
     * Holds the typed variable of each keyed object. The type and precision come from the first
     * variableFor call.
     */
    private final HashMap variableByObject;
    /**
     * Names reserved by createVaryingName, so a later call cannot hand out the same "v<n>" name
     * again.
     */
    private final HashSet usedVaryingNames;
    /**
     * Every varying registered under its name, whether it came from createVarying, getVarying or
     * setVarying. collectDeclarations resolves varying names through this map.
     */
    private final HashMap varyingByName;
    /**
     * Every block registered through addBlock, in insertion order and without duplicates.
     * Alternatives are never added here themselves; code that walks this list swaps in the active
     * alternative where there is one.
     */
    private final Array blocks;
    /**
     * Holds the final scope of each graph node, filled by resolveNodeScope and read by
     * collectNodeBlocks. It is shared by the vertex and fragment scope passes.
     */
    private final HashMap scopeByNode;
    /**
     * Nodes whose value is computed in one scope but read from another. collectNodeBlocks adds an
     * extra FragmentVaryingNode block for each of them.
     */
    private final HashSet fragmentNodes;
    /**
     * Holds the scope each block was registered with. buildShaderSource passes it to getCode.
     */
    private final HashMap blockScopes;
    /**
     * Alternatives switched on by markActiveAlternatives. isBlockActif checks membership here.
     */
    private final HashSet activeBlocks;
    /**
     * Highest light index passed to registerLight. The value -1 means no light was registered,
     * which makes the emitted light count 0.
     */
    private int maxLightIndex;
    /**
     * Holds the ordered vertex blocks (buffers), the ordered fragment blocks (samplers), the
     * vertex and fragment symbol tables (uniformTable and attributeTable) and the extra #define
     * names.
     */
    private final ShaderResources declarations;
    /**
     * Fixed-name variables for the standard vertex inputs. addVertexAttributes looks for their
     * names in the vertex reads to decide which attributes to request.
     */
    public final Variable vMvVertVar;
    public final Variable positionVar;
    public final Variable normalVar;
    public final Variable tangentVar;
    public final Variable uvVar;
    public final Variable uvSet2Var;
    /**
     * Shared blocks that nodes can depend on. Each declares one variable keyed by the block
     * itself, which getVariable returns.
     */
    public final Block normal;
    public final Block nMvVert;
    /**
     * Not final, because it is assigned while the tbn block is built. getTbnMatrixVar guards
     * against reading it before that.
     */
    private Variable tbnMatrixVar;
    public final Block tbn;
    public final Block position;
    public final Block vEyeMvVert;
    public final Block vEyeFrag;
    public final Block vMvFrag;
    public final Block faceSide;
    public final Block nEyeFrag;
    public final Block uv;
    public final Block uv3;
    public final Block uvSet2;
    public final Block lightsDirMvVert[];
    public final Block lightsDirMv[];
    public final Block lightsDirEye[];
    public final Block halfVectorsMvVert[];
    public final Block halfVectorsEyeFrag[];

    /**
     * Uses the GLSL version reported by the engine as the minimum version.
     */
    public Compiler(MaterialGraph materialgraph)
    {
        this(materialgraph, IxleDex.get().getGlslVersion());
    }

    /**
     * Builds the shared blocks in dependency order. Each block looks up its predecessor's variable
     * with getExistingVariable, which fails unless that block was built earlier in this
     * constructor.
     */
    public Compiler(MaterialGraph materialgraph, int i)
    {
        diffuseMapUniform = new Uniform(ShaderUniform.BuiltIn.diffuseMap);
        diffuseCubeUniform = new Uniform(ShaderType.samplerCube, ShaderPrecision.NOP, -1, ShaderUniform.BuiltIn.diffuseMap.name(), null);
        diffuse2MapUniform = new Uniform(ShaderUniform.BuiltIn.diffuse2Map);
        normalMapUniform = new Uniform(ShaderUniform.BuiltIn.normalMap);
        heightMapUniform = new Uniform(ShaderUniform.BuiltIn.heightMap);
        opacityMapUniform = new Uniform(ShaderUniform.BuiltIn.opacityMap);
        reflectMapUniform = new Uniform(ShaderUniform.BuiltIn.reflectMap);
        reflectCubemapUniform = new Uniform(ShaderUniform.BuiltIn.reflectCubemap);
        refractMapUniform = new Uniform(ShaderUniform.BuiltIn.refractMap);
        refractCubemapUniform = new Uniform(ShaderUniform.BuiltIn.refractCubemap);
        specularMapUniform = new Uniform(ShaderUniform.BuiltIn.specularMap);
        emissionMapUniform = new Uniform(ShaderUniform.BuiltIn.emissionMap);
        lightmapMapUniform = new Uniform(ShaderUniform.BuiltIn.lightmapMap);
        graph = materialgraph;
        minGlslVersion = i;
        nameByObject = new HashMap();
        variableByObject = new HashMap();
        usedVaryingNames = new HashSet();
        varyingByName = new HashMap();
        blocks = new Array();
        scopeByNode = new HashMap();
        fragmentNodes = new HashSet();
        blockScopes = new HashMap();
        activeBlocks = new HashSet();
        maxLightIndex = -1;
        declarations = new ShaderResources();
        vMvVertVar = new Variable("positionMvVar", ShaderType.vec3, V_P);
        positionVar = new Variable("positionVar", ShaderType.vec4, V_P);
        normalVar = new Variable("normalVar", ShaderType.vec3, N_P);
        tangentVar = new Variable("tangentVar", ShaderType.vec3, N_P);
        uvVar = new Variable("uvVar", ShaderType.vec2, UV_P);
        uvSet2Var = new Variable("uvSet2Var", ShaderType.vec2, UV_P);
        // The normal block copies normalVar into its own medium-precision vec3. Because it reads
        // normalVar, any active use of it makes addVertexAttributes request the normal attribute.
        Block block = new Block();
        Variable variable = variableFor(block, ShaderType.vec3, ShaderPrecision.MEDIUMP);
        CodeBlock codeblock = new CodeBlock((new StringBuilder()).append("\t").append(variable.declaration()).append(" = ").append(normalVar).append(";\n").toString());
        codeblock.variables.add(normalVar.name);
        codeblock.declarations.add(variable.name);
        block.vertex = codeblock;
        normal = block;
        // The nMvVert block brings the normal into view space with normalMatrix. When SKIN_NRMTAN
        // is defined, the result is normalized again.
        Block block1 = new Block();
        ShaderPrecision shaderprecision = N_P;
        Variable variable1 = getExistingVariable(normal);
        Variable variable2 = variableFor(block1, variable1.type, shaderprecision);
        CodeBlock codeblock1 = new CodeBlock((new StringBuilder()).append("\t").append(variable2.declaration()).append(" = ").append(ShaderUniform.BuiltIn.normalMatrix).append(" * ").append(variable1).append(";\n").append("#ifdef ").append(SKIN_NRMTAN).append("\n").append("\t").append(variable2).append(" = normalize(").append(variable2).append(");\n").append("#endif\n").toString());
        codeblock1.uniforms.put(ShaderUniform.BuiltIn.normalMatrix.name(), null);
        codeblock1.dependsOn(this, normal);
        codeblock1.declarations.add(variable2.name);
        block1.vertex = codeblock1;
        nMvVert = block1;
        // Builds a view-space mat3 whose columns are tangent, bitangent and normal. The bitangent
        // is cross(normal, tangent) scaled by the tbnOrientation uniform. tbnMatrixVar is set
        // here, before any alternative below calls getTbnMatrixVar.
        Block block2 = new Block();
        tbnMatrixVar = variableFor(block2, ShaderType.mat3, N_P);
        Variable variable3 = getExistingVariable(nMvVert);
        block2.vertex = new CodeBlock((new StringBuilder()).append("\t").append(tbnMatrixVar.declaration()).append("; {\n\t\t").append(variable3.precision).append(" vec3 nrmMv = ").append(variable3).append(";\n\t\t").append(tangentVar.precision).append(" vec3 tanMv = normalize(").append(ShaderUniform.BuiltIn.normalMatrix).append(" * ").append(tangentVar).append(");\n\t\t").append(tbnMatrixVar).append(" = mat3(tanMv, cross(nrmMv, tanMv) * float(").append(ShaderUniform.BuiltIn.tbnOrientation).append("), nrmMv);\n\t}").toString());
        block2.vertex.dependsOn(this, nMvVert);
        block2.vertex.variables.add(tangentVar.name);
        block2.vertex.uniforms.put(ShaderUniform.BuiltIn.normalMatrix.name(), null);
        block2.vertex.uniforms.put(ShaderUniform.BuiltIn.tbnOrientation.name(), null);
        block2.vertex.declarations.add(tbnMatrixVar.name);
        tbn = block2;
        // The position block comes from VertexPositionNode in vertex scope. It must declare a
        // variable, because the next block reads it through getExistingVariable.
        position = (new VertexPositionNode(materialgraph.getPositionModifier(), materialgraph.isScreenSpace(), materialgraph.isPositionModifierInEyeSpace())).getBlock(this, ShaderScope.Vertex);
        // The vEyeMvVert block writes vMvVertVar as vec3(modelviewMatrix * position) and then
        // copies it into the block's own variable.
        Block block3 = new Block();
        ShaderPrecision shaderprecision1 = V_P;
        Variable variable4 = getExistingVariable(position);
        Variable variable5 = variableFor(block3, ShaderType.vec3, shaderprecision1);
        CodeBlock codeblock2 = new CodeBlock((new StringBuilder()).append("\t").append(vMvVertVar.declaration()).append(" = vec3(").append(ShaderUniform.BuiltIn.modelviewMatrix).append(" * ").append(variable4.name).append(");\n\t").append(variable5.declaration()).append(" = ").append(vMvVertVar).append(";\n").toString());
        codeblock2.uniforms.put(ShaderUniform.BuiltIn.modelviewMatrix.name(), null);
        codeblock2.dependsOn(this, position);
        codeblock2.declarations.add(vMvVertVar.name);
        codeblock2.declarations.add(variable5.name);
        block3.vertex = codeblock2;
        // The alternative repeats the base vertex code and then multiplies the copy by the TBN
        // matrix. A vector on the left of a mat3 gives the transpose product, which carries the
        // view-space vector into tangent space. vMvVertVar itself stays in view space.
        Block block4 = block3.withCode((new StringBuilder()).append(codeblock2.getCode(this, block3, null)).append("\t").append(variable5.name).append(" *= ").append(getTbnMatrixVar()).append(";\n").toString(), null);
        // Listing the TBN matrix as a read means markActiveAlternatives switches this alternative
        // on only when some registered block declares that matrix.
        block4.vertex.variables.add(getTbnMatrixVar().name);
        block3.alternative = block4;
        vEyeMvVert = block3;
        // Carries the possibly tangent-space eye vector from vEyeMvVert to the fragment shader
        // through a fresh varying.
        Block block5 = new Block();
        Variable variable6 = getExistingVariable(vEyeMvVert);
        Varying varying = createVarying(variable6.type, variable6.precision, -1);
        Variable variable7 = variableFor(block5, varying.type, varying.precision);
        CodeBlock codeblock3 = new CodeBlock((new StringBuilder()).append("\t").append(varying.name).append(" = ").append(variable6.name).append(";\n").toString());
        codeblock3.dependsOn(this, vEyeMvVert);
        codeblock3.varyings.add(varying.name);
        CodeBlock codeblock4 = new CodeBlock((new StringBuilder()).append("\t").append(variable7.declaration()).append(" = ").append(varying.name).append(";\n").toString());
        codeblock4.variables.add(varying.name);
        codeblock4.declarations.add(variable7.name);
        block5.vertex = codeblock3;
        block5.fragment = codeblock4;
        vEyeFrag = block5;
        // The vMvFrag block copies the fragment value of vEyeFrag.
        Block block6 = new Block();
        Variable variable8 = getExistingVariable(vEyeFrag);
        Variable variable9 = variableFor(block6, variable8.type, variable8.precision);
        block6.fragment = new CodeBlock((new StringBuilder()).append("\t").append(variable9.declaration()).append(" = ").append(variable8.name).append(";\n").toString());
        block6.fragment.dependsOn(this, vEyeFrag);
        block6.fragment.declarations.add(variable9.name);
        // The alternative reads vMvVertVar directly, and vMvVertVar is never multiplied by the TBN
        // matrix. Its TBN read only ties activation to that matrix, so when vEyeFrag turns
        // tangent-space, vMvFrag still receives the view-space position.
        Block block7 = new Block();
        Varying varying1 = createVarying(variable8.type, variable8.precision, -1);
        block7.vertex = new CodeBlock((new StringBuilder()).append("\t").append(varying1.name).append(" = ").append(vMvVertVar.name).append(";\n").toString());
        block7.vertex.dependsOn(this, vEyeMvVert);
        block7.vertex.variables.add(getTbnMatrixVar().name);
        block7.vertex.varyings.add(varying1.name);
        block7.fragment = new CodeBlock((new StringBuilder()).append("\t").append(variable9.declaration()).append(" = ").append(varying1.name).append(";\n").toString());
        block7.fragment.variables.add(varying1.name);
        block7.fragment.declarations.add(variable9.name);
        block6.alternative = block7;
        vMvFrag = block6;
        // The faceSide block computes dot(view normal, -normalize(view position)) in the vertex
        // shader and sends it through a varying. The value is positive when the normal points
        // toward the eye. The fragment code declares a variable of the same name, because each
        // shader has its own scope.
        Block block8 = new Block();
        Variable variable10 = getExistingVariable(nMvVert);
        Variable variable11 = variableFor(block8, ShaderType.Float, variable10.precision);
        Varying varying2 = createVarying(variable11.type, variable11.precision, -1);
        CodeBlock codeblock5 = new CodeBlock((new StringBuilder()).append("\t").append(variable11.declaration()).append(" = dot(").append(variable10.name).append(", ").append("-normalize(").append(vMvVertVar).append(")").append(");\n").append("\t").append(varying2.name).append(" = ").append(variable11.name).append(";\n").toString());
        codeblock5.dependsOn(this, nMvVert);
        codeblock5.dependsOn(this, vEyeMvVert);
        codeblock5.declarations.add(variable11.name);
        codeblock5.varyings.add(varying2.name);
        CodeBlock codeblock6 = new CodeBlock((new StringBuilder()).append("\t").append(variable11.declaration()).append(" = ").append(varying2.name).append(";\n").toString());
        codeblock6.variables.add(varying2.name);
        codeblock6.declarations.add(variable11.name);
        block8.vertex = codeblock5;
        block8.fragment = codeblock6;
        faceSide = block8;
        // The nEyeFrag block passes the view normal through a varying and normalizes it again in
        // the fragment shader. The alternative multiplies the varying by the TBN matrix, so the
        // normal arrives in tangent space.
        Block block9 = new Block();
        Variable variable12 = getExistingVariable(nMvVert);
        Varying varying3 = createVarying(variable12.type, variable12.precision, -1);
        Variable variable13 = variableFor(block9, varying3.type, varying3.precision);
        CodeBlock codeblock7 = new CodeBlock((new StringBuilder()).append("\t").append(varying3.name).append(" = ").append(variable12.name).append(";\n").toString());
        codeblock7.dependsOn(this, nMvVert);
        codeblock7.varyings.add(varying3.name);
        CodeBlock codeblock8 = new CodeBlock((new StringBuilder()).append("\t").append(variable13.declaration()).append(" = normalize(").append(varying3.name).append(");\n").toString());
        codeblock8.variables.add(varying3.name);
        codeblock8.declarations.add(variable13.name);
        block9.vertex = codeblock7;
        block9.fragment = codeblock8;
        Block block10 = block9.withCode((new StringBuilder()).append(codeblock7.getCode(this, block9, null)).append("\t").append(varying3.name).append(" *= ").append(getTbnMatrixVar()).append(";\n").toString(), codeblock8.getCode(this, block9, null));
        block10.vertex.variables.add(getTbnMatrixVar().name);
        block9.alternative = block10;
        nEyeFrag = block9;
        // The uv block passes uvVar through a new varying. Reading uvVar makes addVertexAttributes
        // request the UV attribute.
        Block block11 = new Block();
        Varying varying4 = createVarying(ShaderType.vec2, uvVar.precision, -1);
        Variable variable14 = variableFor(block11, varying4.type, varying4.precision);
        CodeBlock codeblock9 = new CodeBlock((new StringBuilder()).append("\t").append(varying4.name).append(" = ").append(uvVar).append(";\n").toString());
        codeblock9.variables.add(uvVar.name);
        codeblock9.varyings.add(varying4.name);
        CodeBlock codeblock10 = new CodeBlock((new StringBuilder()).append("\t").append(variable14.declaration()).append(" = ").append(varying4.name).append(";\n").toString());
        codeblock10.variables.add(varying4.name);
        codeblock10.declarations.add(variable14.name);
        block11.vertex = codeblock9;
        block11.fragment = codeblock10;
        uv = block11;
        // The uv3 block declares a vec3 attribute named after ShaderIn.uv and records it in
        // userAttributes. collectDeclarations searches user attributes before the ShaderIn values,
        // so this vec3 declaration wins over the built-in one.
        Block block12 = new Block();
        Attribute attribute = new Attribute(ShaderType.vec3, ShaderIn.uv.precision, -1, ShaderIn.uv.name(), null);
        block12.userAttributes.add(attribute);
        Varying varying5 = createVarying(attribute.type, attribute.precision, attribute.length);
        Variable variable15 = variableFor(block12, attribute.type, attribute.precision);
        CodeBlock codeblock11 = new CodeBlock((new StringBuilder()).append("\t").append(varying5.name).append(" = ").append(attribute.name).append(";\n").toString());
        codeblock11.attributes.put(attribute.name, null);
        codeblock11.varyings.add(varying5.name);
        CodeBlock codeblock12 = new CodeBlock((new StringBuilder()).append("\t").append(variable15.declaration()).append(" = ").append(varying5.name).append(";\n").toString());
        codeblock12.variables.add(varying5.name);
        codeblock12.declarations.add(variable15.name);
        block12.vertex = codeblock11;
        block12.fragment = codeblock12;
        uv3 = block12;
        // The uvSet2 block does the same as uv for the second UV set.
        Block block13 = new Block();
        Varying varying6 = createVarying(ShaderType.vec2, uvSet2Var.precision, -1);
        Variable variable16 = variableFor(block13, varying6.type, varying6.precision);
        CodeBlock codeblock13 = new CodeBlock((new StringBuilder()).append("\t").append(varying6.name).append(" = ").append(uvSet2Var).append(";\n").toString());
        codeblock13.variables.add(uvSet2Var.name);
        codeblock13.varyings.add(varying6.name);
        CodeBlock codeblock14 = new CodeBlock((new StringBuilder()).append("\t").append(variable16.declaration()).append(" = ").append(varying6.name).append(";\n").toString());
        codeblock14.variables.add(varying6.name);
        codeblock14.declarations.add(variable16.name);
        block13.vertex = codeblock13;
        block13.fragment = codeblock14;
        uvSet2 = block13;
        // Four light slots, indices 0 to 3, built family by family. Each later family reads
        // variables of the earlier arrays, so these assignments must stay in this order.
        lightsDirMvVert = (new Block[] {
            lightDirMvVertBlock(0), lightDirMvVertBlock(1), lightDirMvVertBlock(2), lightDirMvVertBlock(3)
        });
        lightsDirMv = (new Block[] {
            lightDirMvBlock(0), lightDirMvBlock(1), lightDirMvBlock(2), lightDirMvBlock(3)
        });
        lightsDirEye = (new Block[] {
            lightDirEyeBlock(0), lightDirEyeBlock(1), lightDirEyeBlock(2), lightDirEyeBlock(3)
        });
        halfVectorsMvVert = (new Block[] {
            halfVectorMvVertBlock(0), halfVectorMvVertBlock(1), halfVectorMvVertBlock(2), halfVectorMvVertBlock(3)
        });
        halfVectorsEyeFrag = (new Block[] {
            halfVectorEyeFragBlock(0), halfVectorEyeFragBlock(1), halfVectorEyeFragBlock(2), halfVectorEyeFragBlock(3)
        });
    }

    /**
     * Builds the vector from the vertex to light i as vec3(lightPos) - vMv * lightPos.w. With w =
     * 0 the result is the stored direction. With w = 1 it is lightPos - vertex. For example, i = 1
     * reads lightMaterial1_position and pulls in the struct and uniform of light 1.
     */
    private final Block lightDirMvVertBlock(int i)
    {
        Block block = new Block();
        Variable variable = variableFor(block, ShaderType.vec3, V_P);
        String s = (new StringBuilder()).append("lightMaterial").append(i).append("_position").toString();
        block.vertex = new CodeBlock((new StringBuilder()).append("\t").append(variable.declaration()).append(" = vec3(").append(s).append(") - ").append(vMvVertVar).append(" * ").append(s).append(".w").append(";\n").toString());
        block.vertex.dependsOn(this, vEyeMvVert);
        block.vertex.structures.add(BuiltInStruct.lightMaterialStruct(i).structCode);
        block.vertex.uniforms.put(ShaderUniform.BuiltIn.lightMaterial(i).name(), null);
        block.vertex.declarations.add(variable.name);
        return block;
    }

    /**
     * Returns the intersection of the node's own result scope with those of all its connected
     * inputs, following inputs recursively. Results are memoized in the given map, so a node
     * reached by several paths is computed once. Unconnected inputs are skipped.
     */
    private final ShaderScope getIntersectedScope(HashMap hashmap, GraphNode graphnode)
    {
        ShaderScope shaderscope = (ShaderScope)hashmap.get(graphnode);
        if (shaderscope == null)
        {
            shaderscope = graphnode.getResultScope();
            for (int i = 0; i < graphnode.getNumInputs(); i++)
            {
                GraphNode graphnode1 = graphnode.getInput(i).getConnection();
                if (graphnode1 != null)
                {
                    shaderscope = shaderscope.intersection(getIntersectedScope(hashmap, graphnode1));
                }
            }

            hashmap.put(graphnode, shaderscope);
            return shaderscope;
        } else
        {
            return shaderscope;
        }
    }

    static  { 
       // Positions use high precision, normals, UVs and W_P medium, and C_P low.
       V_P = ShaderPrecision.HIGHP; 
       N_P = ShaderPrecision.MEDIUMP; 
       UV_P = ShaderPrecision.MEDIUMP; 
       W_P = ShaderPrecision.MEDIUMP; 
       C_P = ShaderPrecision.LOWP;
    }
    
    /**
     * Fixes one node's scope and then recurses into its inputs. hashmap holds the result-scope
     * intersections and hashmap1 the best-scope intersections; both must already contain every
     * reachable node, which assignScopes ensures. shaderscope is the parent's scope and
     * shaderscope1 the root's scope. An earlier result in scopeByNode is returned unchanged.
     */
    private final ShaderScope resolveNodeScope(HashMap hashmap, HashMap hashmap1, GraphNode graphnode, ShaderScope shaderscope, ShaderScope shaderscope1)
    {
        ShaderScope shaderscope2 = (ShaderScope)scopeByNode.get(graphnode);
        if (shaderscope2 == null)
        {
            shaderscope2 = ((ShaderScope)hashmap.get(graphnode)).intersection((ShaderScope)hashmap1.get(graphnode));
            // Vertex and Fragment (cases 1 and 2) keep the intersected scope. Both and None (cases
            // 3 and 4) take the parent's scope, so a node that can run anywhere follows its
            // consumer. Any other value counts as an internal error.
            switch(scopeOrdinals()[shaderscope2.ordinal()])
            {

            case 1: 
            case 2: 
                break;

            case 3: 
            case 4: 
                shaderscope2 = shaderscope;
                break;

            default:
                throw new CompilerException("Internal error");
            }
            scopeByNode.put(graphnode, shaderscope2);
            // The root's scope must be what higherScope returns for the root and this node.
            // Otherwise the node is rejected with WrongShaderScopeException.
            if (shaderscope1.higherScope(shaderscope2) != shaderscope1)
            {
                throw new WrongShaderScopeException(graphnode);
            }
            for (int i = 0; i < graphnode.getNumInputs(); i++)
            {
                GraphNode graphnode1 = graphnode.getInput(i).getConnection();
                // Each input is resolved with this node's scope as its parent. An input that ends
                // in a different scope, for instance a Vertex input read by a Fragment node, goes
                // into fragmentNodes so that its value is carried across.
                if (graphnode1 != null && shaderscope2 != resolveNodeScope(hashmap, hashmap1, graphnode1, shaderscope2, shaderscope1))
                {
                    fragmentNodes.add(graphnode1);
                }
            }

            return shaderscope2;
        } else
        {
            return shaderscope2;
        }
    }

    /**
     * Throws until the constructor has built the tbn block. Blocks that multiply by the TBN matrix
     * must therefore be built after it.
     */
    private final Variable getTbnMatrixVar()
    {
        if (tbnMatrixVar == null)
        {
            throw new RuntimeException();
        } else
        {
            return tbnMatrixVar;
        }
    }

    /**
     * Unlike variableFor, never creates a variable. An object without a variable is an internal
     * error, so the producer of a value must be built before its consumers.
     */
    private final Variable getExistingVariable(Object obj)
    {
        Variable variable = (Variable)variableByObject.get(obj);
        if (variable == null)
        {
            internalError();
        }
        return variable;
    }

    /**
     * Creates the variable on first request, named by nameOfObject. Later calls return the same
     * variable whatever type and precision they pass.
     */
    private final Variable variableFor(Object obj, ShaderType shadertype, ShaderPrecision shaderprecision)
    {
        Variable variable = (Variable)variableByObject.get(obj);
        if (variable == null)
        {
            variable = new Variable(nameOfObject(obj), shadertype, shaderprecision);
            variableByObject.put(obj, variable);
        }
        return variable;
    }

    /**
     * With flag false, a name already registered with a different definition is an internal error,
     * and a matching definition returns the stored instance. With flag true, the new definition
     * replaces the old one in varyingByName and in whichever symbol table already holds that name.
     */
    private final Varying registerVarying(String s, ShaderType shadertype, ShaderPrecision shaderprecision, int i, boolean flag)
    {
        Varying varying = (Varying)varyingByName.get(s);
        Varying varying1 = new Varying(shadertype, shaderprecision, i, s, null);
        if (varying == null)
        {
            varyingByName.put(s, varying1);
        } else
        if (!varying.equals(varying1))
        {
            if (flag)
            {
                varyingByName.put(s, varying1);
                if (declarations.uniformTable.hasVarying(s))
                {
                    declarations.uniformTable.replaceVarying(s, varying1);
                }
                if (declarations.attributeTable.hasVarying(s))
                {
                    declarations.attributeTable.replaceVarying(s, varying1);
                }
            } else
            {
                internalError();
            }
        } else
        {
            varying1 = varying;
        }
        return varying1;
    }

    /**
     * Names are "l" followed by the map size at first request. The first object is l0, the second
     * l1, and so on. A null key is an internal error.
     */
    private final String nameOfObject(Object obj)
    {
        if(obj == null)
            internalError();
        String s = (String)nameByObject.get(obj);
        if(s == null)
        {
            s = (new StringBuilder()).append("l").append(nameByObject.size()).toString();
            nameByObject.put(obj, s);
        }
        return s;
    }
    
    /**
     * Registers the blocks of every node reachable from the outputs, then the position block, then
     * a fragment block that writes the fragment outputs.
     */
    private final void assignOutputs()
    {
        GraphNode positionModifier = graph.getPositionModifier();
        GraphNode fragDatas[] = graph.getFragDatas();
        if(positionModifier != null)
        {
            // The position modifier tree uses its own visited list. All fragment outputs share a
            // second one, so a node reached from several outputs is visited once among them.
            Array array = new Array();
            collectNodeBlocks(positionModifier, array);
        }
        Array array1 = new Array();
        for(int j = 0; j < fragDatas.length; j++)
        {
            GraphNode fragData = fragDatas[j];
            collectNodeBlocks(fragData, array1);
        }
    
        // The position block is registered in vertex scope after the node blocks. addBlock ignores
        // it if a node already brought it in.
        addBlock(position, ShaderScope.Vertex);
        FragmentOutputCode fragmentOutput = new FragmentOutputCode(fragDatas);
        CodeBlock codeblock = new CodeBlock(fragmentOutput);
        // The output block reads the output variable name of each input of the fragment output.
        // This lets orderBlocks place it after the blocks that declare those names.
        GraphNode outputInputs[] = fragmentOutput.inputs;
        for(int k = 0; k < outputInputs.length; k++)
        {
            GraphNode input = outputInputs[k];
            String s = getOutputVariableName(input);
            codeblock.variables.add(s);
        }
    
        fragmentOutput.createOutput(codeblock, 110, ShaderPrecision.LOWP);
        Block block = new Block();
        block.fragment = codeblock;
        addBlock(block, ShaderScope.Fragment);
    }
    
    /**
     * Walks the graph depth-first from one node, registering each node's block for its resolved
     * scope before visiting its inputs. The node is marked visited only after its blocks are
     * added. A node without a resolved scope is an internal error, so assignScopes must run first.
     */
    private final void collectNodeBlocks(GraphNode graphnode, Array array)
    {
        if(!array.contains(graphnode))
        {
            ShaderScope shaderscope = (ShaderScope)scopeByNode.get(graphnode);
            if(shaderscope == null)
                internalError();
            addBlock(graphnode.getBlock(this, shaderscope), shaderscope);
            // A node whose value must cross scopes also gets a FragmentVaryingNode block in
            // fragment scope, which brings the value into the fragment shader.
            if(fragmentNodes.contains(graphnode))
            {
                FragmentVaryingNode fragmentvaryingnode = new FragmentVaryingNode(graphnode);
                addBlock(fragmentvaryingnode.getBlock(this, ShaderScope.Fragment), ShaderScope.Fragment);
            }
            array.add(graphnode);
            for(int i = 0; i < graphnode.getNumInputs(); i++)
            {
                GraphNode graphnode1 = graphnode.getInput(i).getConnection();
                if(graphnode1 != null)
                    collectNodeBlocks(graphnode1, array);
            }
    
        }
    }
    
    /**
     * Checks that every variable a block reads on one side is declared by some other registered
     * block, using the active alternative where there is one. For fragment code the block's own
     * global declarations also count. Any name left unresolved is an internal error. flag true
     * selects vertex code.
     */
    private final void verifyDeclarations(Block block, boolean flag)
    {
        CodeBlock codeblock;
        if(flag)
            codeblock = block.vertex;
        else
            codeblock = block.fragment;
        Array array = new Array(codeblock.variables.size());
        array.addAll(codeblock.variables);
        Array array1 = new Array();
        if(!flag)
            block.getGlobalDeclarations(this, array1);
        for(Iterator iterator = blocks.iterator(); iterator.hasNext();)
        {
            Block block1 = (Block)iterator.next();
            if(isBlockActif(block1.alternative))
                block1 = block1.alternative;
            if(block1 != block)
                block1.getDeclarations(this, array1, flag);
        }
    
        Array array2 = new Array();
        for(Iterator iterator1 = array.iterator(); iterator1.hasNext();)
        {
            String s = (String)iterator1.next();
            if(!array1.contains(s))
                array2.add(s);
        }
    
        if(!array2.isEmpty())
            internalError();
    }
    
    /**
     * Registers each nested block of a code side with that side's scope. Through addBlock this
     * recurses into the nested blocks' own dependencies.
     */
    private final void visitBlocks(CodeBlock codeblock, ShaderScope shaderscope)
    {
        Block block;
        for(Iterator iterator = codeblock.blocks.iterator(); iterator.hasNext(); addBlock(block, shaderscope))
            block = (Block)iterator.next();
    
    }
    
    /**
     * Adds to the symbol table every uniform, attribute (vertex only, flag true) and varying that
     * the code names.
     */
    private void collectDeclarations(CodeBlock codeblock, ShaderSymbolTable shadersymboltable, boolean flag)
    {
        for(Iterator iterator = codeblock.uniforms.entrySet().iterator(); iterator.hasNext();)
        {
            java.util.Map.Entry entry = (java.util.Map.Entry)iterator.next();
            String s = (String)entry.getKey();
            String s1 = (String)entry.getValue();
            // Map values are define conditionals. A name seen for the first time is looked up and
            // added. For a name already in the table, an existing conditional is kept when the
            // request has the same one, is cleared when the request has none, and a different one
            // is an internal error. A table entry without a conditional is left as is.
            Uniform uniform = shadersymboltable.findUniform(s);
            if(uniform == null)
            {
                Uniform uniform1 = null;
                // Uniforms named by blocks themselves, such as texture units from
                // getTexture2DUnit, are looked up first, in registration order and through active
                // alternatives. The first block with a matching name wins, and that uniform keeps
                // its own conditional.
                label0:
                for(Iterator iterator1 = blocks.iterator(); iterator1.hasNext();)
                {
                    Block block = (Block)iterator1.next();
                    if(isBlockActif(block.alternative))
                        block = block.alternative;
                    Iterator iterator4 = block.userUniforms.iterator();
                    do
                    {
                        if(!iterator4.hasNext())
                            continue label0;
                        Uniform uniform4 = (Uniform)iterator4.next();
                        if(!uniform4.name.equals(s))
                            continue;
                        uniform1 = uniform4;
                        break label0;
                    } while(true);
                }
    
                // Otherwise the name must match a ShaderUniform.BuiltIn constant. The built-in
                // declaration then takes the conditional from this request.
                if(uniform1 == null)
                {
                    ShaderUniform.BuiltIn builtins[] = ShaderUniform.BuiltIn.values();
                    int j = builtins.length;
                    for(int k = 0; k < j; k++)
                    {
                        ShaderUniform.BuiltIn builtin = builtins[k];
                        if(!builtin.name().equals(s))
                            continue;
                        Uniform uniform3 = new Uniform(builtin.type, builtin.precision, builtin.arrayLength, builtin.name(), s1);
                        uniform1 = uniform3;
                        break;
                    }
    
                }
                if(uniform1 == null)
                {
                    internalError();
                    uniform1 = null;
                }
                // A lookup failure or a refused add is an internal error.
                boolean flag1 = true;
                if(uniform1 != null)
                    if(shadersymboltable.findUniform(uniform1.name) == null)
                    {
                        flag1 = shadersymboltable.uniforms.add(uniform1);
                    } else
                    {
                        flag1 = false;
                    }
                if(!flag1)
                    internalError();
            } else
            if(uniform.defineConditional != null)
                if(s1 == null || s1.equals(uniform.defineConditional))
                    uniform.defineConditional = s1;
                else
                    internalError();
        }
    
        // Only vertex code declares attributes. They follow the same order as uniforms:
        // block-supplied attributes first, then ShaderIn values, with the same conditional rules.
        if(flag)
        {
            for(Iterator iterator2 = codeblock.attributes.entrySet().iterator(); iterator2.hasNext();)
            {
                java.util.Map.Entry entry1 = (java.util.Map.Entry)iterator2.next();
                String s2 = (String)entry1.getKey();
                String s3 = (String)entry1.getValue();
                Attribute attribute = shadersymboltable.findAttribute(s2);
                if(attribute == null)
                {
                    Attribute attribute1 = null;
                    label1:
                    for(Iterator iterator5 = blocks.iterator(); iterator5.hasNext();)
                    {
                        Block block1 = (Block)iterator5.next();
                        if(isBlockActif(block1.alternative))
                            block1 = block1.alternative;
                        Iterator iterator6 = block1.userAttributes.iterator();
                        do
                        {
                            if(!iterator6.hasNext())
                                continue label1;
                            Attribute attribute2 = (Attribute)iterator6.next();
                            if(!attribute2.name.equals(s2))
                                continue;
                            attribute1 = attribute2;
                            break label1;
                        } while(true);
                    }
    
                    if(attribute1 == null)
                    {
                        ShaderIn shaderIns[] = ShaderIn.values();
                        int l = shaderIns.length;
                        for(int i1 = 0; i1 < l; i1++)
                        {
                            ShaderIn shaderin = shaderIns[i1];
                            if(!shaderin.name().equals(s2))
                                continue;
                            Attribute attribute4 = new Attribute(shaderin.type, shaderin.precision, -1, shaderin.name(), s3);
                            attribute1 = attribute4;
                            break;
                        }
    
                    }
                    if(attribute1 == null)
                    {
                        internalError();
                        attribute1 = null;
                    }
                    boolean flag2 = true;
                    if(attribute1 != null)
                        if(shadersymboltable.findAttribute(attribute1.name) == null)
                        {
                            flag2 = shadersymboltable.attributes.add(attribute1);
                        } else
                        {
                            flag2 = false;
                        }
                    if(!flag2)
                        internalError();
                } else
                if(attribute.defineConditional != null)
                    if(s3 == null || s3.equals(attribute.defineConditional))
                        attribute.defineConditional = s3;
                    else
                        internalError();
            }
    
        }
        // Every varying the code names must already be registered in varyingByName. A name already
        // in the table is skipped, and a refused add is an internal error.
        for(Iterator iterator3 = codeblock.varyings.iterator(); iterator3.hasNext();)
        {
            String name = (String)iterator3.next();
            if(shadersymboltable.hasVarying(name))
                continue;
            Varying varying = (Varying)varyingByName.get(name);
            if(varying == null)
                internalError();
            if(!shadersymboltable.addVarying(varying))
                internalError();
        }
    
    }
    
    // Moves blocks from array1 into array once every variable they read is declared;
    // fails when a full pass after an earlier stalled pass moves nothing.
    private final void orderBlocks(Array array, Array array1, boolean flag)
    {
        // Set after the first pass that moves nothing and never reset. A second such pass is an
        // internal error.
        boolean flag1 = false;
        while(!array1.isEmpty())
        {
            int i = 0;
            // Scans the pending blocks from the end, so removing index j does not shift the ones
            // still to be visited.
            for(int j = array1.size() - 1; j >= 0; j--)
            {
                Block block = (Block)array1.get(j);
                CodeBlock codeblock;
                if(flag)
                    codeblock = block.vertex;
                else
                    codeblock = block.fragment;
                Array array2 = new Array(codeblock.variables.size());
                array2.addAll(codeblock.variables);
                Array array3 = new Array();
                // Fragment blocks also count the global declarations of the vertex blocks already
                // placed in declarations.buffers. Vertex ordering must therefore finish before
                // fragment ordering.
                if(!flag)
                {
                    for(Iterator iterator1 = declarations.buffers.iterator(); iterator1.hasNext();)
                    {
                        Block block2 = (Block)iterator1.next();
                        if(isBlockActif(block2.alternative))
                            block2 = block2.alternative;
                        block2.getGlobalDeclarations(this, array3);
                    }
    
                }
                // Collects the names declared by the blocks already placed, in this side's code.
                Iterator iterator2 = array.iterator();
                do
                {
                    if(!iterator2.hasNext())
                        break;
                    Block block3 = (Block)iterator2.next();
                    block3.getDeclarations(this, array3, flag);
                } while(true);
                Array array4 = new Array();
                Iterator iterator3 = array2.iterator();
                do
                {
                    if(!iterator3.hasNext())
                        break;
                    String s1 = (String)iterator3.next();
                    boolean flag4 = false;
                    Iterator iterator5 = array3.iterator();
                    do
                    {
                        if(!iterator5.hasNext())
                            break;
                        String s2 = (String)iterator5.next();
                        if(s2.equals(s1))
                        {
                            flag4 = true;
                            break;
                        }
                    } while(true);
                    if(!flag4)
                        array4.add(s1);
                } while(true);
                boolean flag2;
                // A block whose reads are all declared still waits while another pending block
                // declares one of those names. For example, a reader of l3 stays pending until
                // every pending declarer of l3 has been placed before it.
                if(array4.isEmpty())
                {
                    flag2 = true;
                    Iterator iterator4;
                    if(flag)
                        iterator4 = block.vertex.variables.iterator();
                    else
                        iterator4 = block.fragment.variables.iterator();
                    do
                    {
                        if(!iterator4.hasNext())
                            break;
                        String s = (String)iterator4.next();
                        Iterator iterator6 = array1.iterator();
                        do
                        {
                            if(!iterator6.hasNext())
                                break;
                            Block block5 = (Block)iterator6.next();
                            if(block5 != block)
                            {
                                CodeBlock codeblock2;
                                if(flag)
                                    codeblock2 = block5.vertex;
                                else
                                    codeblock2 = block5.fragment;
                                if(codeblock2.declarations.contains(s))
                                {
                                    flag2 = false;
                                    break;
                                }
                            }
                        } while(true);
                        if(!flag2)
                            break;
                    } while(true);
                } else
                {
                    flag2 = false;
                }
                if(!flag2)
                    continue;
                if(flag)
                    codeblock = block.vertex;
                else
                    codeblock = block.fragment;
                // The moved block must have code on this side, because callers only pass blocks
                // that do.
                if(codeblock == null)
                    internalError();
                array.add(block);
                array1.remove(j);
                i++;
            }
    
            if(i <= 0)
            {
                if(flag1)
                    internalError();
                flag1 = true;
            }
        }
    
    }

    /**
     * Writes the declaration of each output of the given blocks for that side and GLSL version.
     * Names starting with "gl_" are skipped, since they are built-in variables. A blank line
     * follows only if something was written.
     */
    private static void appendOutputs(StringBuilder stringbuilder, Array array, ShaderScope shaderscope, int i)
    {
        int j = 0;
        for(Iterator iterator = array.iterator(); iterator.hasNext();)
        {
            Block block = (Block)iterator.next();
            Iterator iterator2;
            if(shaderscope == ShaderScope.Vertex)
                iterator2 = block.vertex.outputs.iterator();
            else
                iterator2 = block.fragment.outputs.iterator();
            do
            {
                if(!iterator2.hasNext())
                    break;
                Output output = (Output)iterator2.next();
                if(!output.name.startsWith("gl_"))
                {
                    stringbuilder.append(output.code(i, shaderscope));
                    stringbuilder.append("\n");
                    j++;
                }
            } while(true);
        }

        if(j > 0)
            stringbuilder.append("\n");
    }

    /**
     * Emits one #define line per declared name, for example the light-count define added by
     * buildShaderSource, then a blank line if there were any.
     */
    private static void appendDefines(StringBuilder stringbuilder, ShaderResources resources)
    {
        String s;
        for(Iterator iterator = resources.declaredNames.iterator(); iterator.hasNext(); stringbuilder.append("#define ").append(s).append("\n"))
            s = (String)iterator.next();
    
        if(!resources.declaredNames.isEmpty())
            stringbuilder.append("\n");
    }
    
    /**
     * Emits attributes (vertex side only), uniforms and varyings for one shader. Consecutive
     * entries with the same define conditional share a single #ifdef/#endif group, and the group
     * still open at the end is closed.
     */
    private static void appendDeclarations(StringBuilder stringbuilder, ShaderSymbolTable symbolTable, ShaderScope shaderscope, int i)
    {
        String s = null;
        if(shaderscope == ShaderScope.Vertex)
        {
            Attribute attribute;
            String s2;
            for(Iterator iterator = symbolTable.attributes.iterator(); iterator.hasNext(); s = s2)
            {
                attribute = (Attribute)iterator.next();
                String s1 = attribute.defineConditional;
                s2 = s1;
                // A non-null conditional that differs from the open one closes the open group, if
                // any, and opens a new #ifdef. A null or equal conditional leaves the current
                // group open, and the entry is written inside it.
                if(s1 != null && !Objects.equals(s2, s))
                {
                    if(s != null)
                        stringbuilder.append("#endif").append("\n");
                    stringbuilder.append("#ifdef ").append(s2).append("\n");
                } else
                {
                    s2 = s;
                }
                stringbuilder.append(attribute.code(i, shaderscope));
                stringbuilder.append("\n");
            }
    
            if(s != null)
                stringbuilder.append("#endif").append("\n");
            if(!symbolTable.attributes.isEmpty())
                stringbuilder.append("\n");
        }
        s = null;
        for(Iterator iterator1 = symbolTable.uniforms.iterator(); iterator1.hasNext();)
        {
            Uniform uniform = (Uniform)iterator1.next();
            String s3 = uniform.defineConditional;
            // A uniform without precision is skipped only when its type is LightMaterial. Any
            // other type without precision throws IllegalStateException.
            if(uniform.precision != null)
            {
                if(s3 == null || Objects.equals(s3, s))
                    s3 = s;
                else
                {
                    if(s != null)
                        stringbuilder.append("#endif").append("\n");
                    stringbuilder.append("#ifdef ").append(s3).append("\n");
                }
                stringbuilder.append(uniform.code(i, shaderscope));
                stringbuilder.append("\n");
                s = s3;
            } else
            if(uniform.type != ShaderType.LightMaterial)
                throw new IllegalStateException();
        }

        if(s != null)
            stringbuilder.append("#endif").append("\n");
        if(!symbolTable.uniforms.isEmpty())
            stringbuilder.append("\n");
        Varying varying;
        // Each varying line is followed by a newline from the loop update, and one more blank line
        // follows the whole group.
        for(Iterator iterator2 = symbolTable.varyings.iterator(); iterator2.hasNext(); stringbuilder.append("\n"))
        {
            varying = (Varying)iterator2.next();
            stringbuilder.append(varying.code(i, shaderscope));
        }

        if(!symbolTable.varyings.isEmpty())
            stringbuilder.append("\n");
    }
    
    /**
     * Fills both scope maps for all roots before resolving any node, because resolveNodeScope
     * expects each reachable node to be in both. Roots are resolved with their own scope as parent
     * and as limit.
     */
    private final void assignScopes(GraphNode nodes[], ShaderScope shaderscope)
    {
        HashMap hashmap = new HashMap();
        HashMap hashmap1 = new HashMap();
        
        for(int j = 0; j < nodes.length; j++)
        {
            GraphNode graphnode1 = nodes[j];
            getIntersectedScope(hashmap, graphnode1);
        }
    
        for(int k = 0; k < nodes.length; k++)
        {
            GraphNode graphnode2 = nodes[k];
            getBestIntersectedScope(hashmap1, graphnode2);
        }
    
        for(int l = 0; l < nodes.length; l++)
        {
            GraphNode graphnode3 = nodes[l];
            ShaderScope shaderscope1 = resolveNodeScope(hashmap, hashmap1, graphnode3, shaderscope, shaderscope);
            // Any root that resolves to Vertex goes into fragmentNodes, so collectNodeBlocks also
            // gives it a FragmentVaryingNode block.
            if(shaderscope1 == ShaderScope.Vertex)
                fragmentNodes.add(graphnode3);
        }
    
    }
    
    /**
     * Returns true only when the block was new. Membership is checked with contains on the list. A
     * new block records its scope, then its nested dependencies on each side are registered with
     * that side's scope.
     */
    private final boolean addBlock(Block block, ShaderScope shaderscope)
    {
        boolean flag = !blocks.contains(block);
        if(flag)
        {
            blocks.add(block);
            blockScopes.put(block, shaderscope);
    
            if(block.vertex != null)
                visitBlocks(block.vertex, ShaderScope.Vertex);
            if(block.fragment != null)
                visitBlocks(block.fragment, ShaderScope.Fragment);
        }
        return flag;
    }
    
    // True when all nested blocks are registered and every variable the block reads is declared.
    private boolean hasUnresolvedVariables(Block block, boolean flag)
    {
        Block block1;
        // An alternative whose nested blocks are not all registered counts as unresolved and
        // returns false at once.
        for(Iterator iterator = (flag ? block.vertex : block.fragment).blocks.iterator(); iterator.hasNext();)
        {
            block1 = (Block)iterator.next();
            if(!blocks.contains(block1))
                return false;
        }
    
        CodeBlock codeblock;
        if(flag)
            codeblock = block.vertex;
        else
            codeblock = block.fragment;
        Array array = new Array(codeblock.variables.size());
        array.addAll(codeblock.variables);
        Array array1 = new Array();
        if(!flag)
            block.getGlobalDeclarations(this, array1);
        Block block2;
        // Declarations come from every registered block, with active alternatives swapped in. The
        // alternative under test is not active yet, so its base block's declarations are the ones
        // counted. Finding the tested block as some block's active alternative throws.
        for(Iterator iterator1 = blocks.iterator(); iterator1.hasNext(); block2.getDeclarations(this, array1, flag))
        {
            block2 = (Block)iterator1.next();
            if(isBlockActif(block2.alternative))
            {
                block2 = block2.alternative;
                if(block2 == block)
                    throw new IllegalStateException();
            }
        }

        String s;
        for(Iterator iterator2 = array.iterator(); iterator2.hasNext();)
        {
            s = (String)iterator2.next();
            if(!array1.contains(s))
                return false;
        }

        return true;
    }

    /**
     * Vertex maps to 1, Fragment to 2, Both to 3 and None to 4. These are the case numbers used by
     * resolveNodeScope and assignCodeWithScope.
     */
    private static int[] scopeOrdinals()
    {
        if (scopeOrdinalMap != null) {
            return scopeOrdinalMap;
        }
        int[] ordinals = new int[ShaderScope.values().length];
        try {
            ordinals[ShaderScope.Both.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinals[ShaderScope.Fragment.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinals[ShaderScope.None.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinals[ShaderScope.Vertex.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        scopeOrdinalMap = ordinals;
        return scopeOrdinalMap;
    }

    /**
     * Puts the code in the vertex or fragment slot of the block. A node resolved to Both or None
     * cannot be assigned here and raises WrongShaderScopeException.
     */
    public static final void assignCodeWithScope(GraphNode graphnode, Block block, CodeBlock codeblock, ShaderScope shaderscope)
    {
        switch(scopeOrdinals()[shaderscope.ordinal()])
        {
        case 1:
            block.vertex = codeblock;
            break;

        case 2:
            block.fragment = codeblock;
            break;

        default:
            throw new WrongShaderScopeException(graphnode);
        }
    }

    /**
     * Sends light i's vertex-stage direction through a fresh varying into a fragment variable of
     * the same type and precision. It needs lightsDirMvVert[i] to exist already.
     */
    private final Block lightDirMvBlock(int i)
    {
        Block block = new Block();
        Variable variable = getExistingVariable(lightsDirMvVert[i]);
        Varying varying = createVarying(variable.type, variable.precision, -1);
        Variable variable1 = variableFor(block, variable.type, variable.precision);
        block.vertex = new CodeBlock((new StringBuilder()).append("\t").append(varying.name).append(" = ").append(variable).append(";\n").toString());
        block.vertex.dependsOn(this, lightsDirMvVert[i]);
        block.vertex.varyings.add(varying.name);
        block.fragment = new CodeBlock((new StringBuilder()).append("\t").append(variable1.declaration()).append(" = ").append(varying.name).append(";\n").toString());
        block.fragment.variables.add(varying.name);
        block.fragment.declarations.add(variable1.name);
        return block;
    }

    /**
     * Same memoized walk as getIntersectedScope, but starting from each node's best scope instead
     * of its result scope.
     */
    private final ShaderScope getBestIntersectedScope(HashMap hashmap, GraphNode graphnode)
    {
        ShaderScope shaderscope = (ShaderScope)hashmap.get(graphnode);
        if (shaderscope == null)
        {
            shaderscope = graphnode.getBestScope();
            for (int i = 0; i < graphnode.getNumInputs(); i++)
            {
                GraphNode graphnode1 = graphnode.getInput(i).getConnection();
                if (graphnode1 != null)
                {
                    shaderscope = shaderscope.intersection(getBestIntersectedScope(hashmap, graphnode1));
                }
            }

            hashmap.put(graphnode, shaderscope);
            return shaderscope;
        } else
        {
            return shaderscope;
        }
    }

    /**
     * Makes one pass over the registered blocks. An alternative is switched on when every side it
     * has passes hasUnresolvedVariables. An alternative activated earlier in the pass already
     * counts when later ones are checked, but earlier ones are not checked again.
     */
    private void markActiveAlternatives()
    {
        for(Iterator iterator = blocks.iterator(); iterator.hasNext();)
        {
            Block block = (Block)iterator.next();
            Block block1 = block.alternative;
            if(block1 != null && !isBlockActif(block1))
            {
                boolean flag = true;
                if(block1.vertex != null)
                    flag &= hasUnresolvedVariables(block1, true);
                if(block1.fragment != null)
                    flag &= hasUnresolvedVariables(block1, false);
                if(flag)
                    activeBlocks.add(block1);
            }
        }
    }

    /**
     * Gives the case numbers used by getTexture2DUnit and getTexture3DUnit. For example, Normal is
     * 3 and Lightmap is 10.
     */
    private static int[] mapTypeOrdinals()
	{
		if (mapTypeOrdinalMap != null) {
			return mapTypeOrdinalMap;
		}
		int[] ordinals = new int[MapType.values().length];
		try {
			ordinals[MapType.Diffuse.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			ordinals[MapType.Diffuse2.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			ordinals[MapType.Emission.ordinal()] = 9;
		} catch (NoSuchFieldError e) {
		}
		try {
			ordinals[MapType.Height.ordinal()] = 4;
		} catch (NoSuchFieldError e) {
		}
		try {
			ordinals[MapType.Lightmap.ordinal()] = 10;
		} catch (NoSuchFieldError e) {
		}
		try {
			ordinals[MapType.Normal.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}
		try {
			ordinals[MapType.Opacity.ordinal()] = 5;
		} catch (NoSuchFieldError e) {
		}
		try {
			ordinals[MapType.Reflect.ordinal()] = 6;
		} catch (NoSuchFieldError e) {
		}
		try {
			ordinals[MapType.Refract.ordinal()] = 7;
		} catch (NoSuchFieldError e) {
		}
		try {
			ordinals[MapType.Specular.ordinal()] = 8;
		} catch (NoSuchFieldError e) {
		}
		mapTypeOrdinalMap = ordinals;
		return mapTypeOrdinalMap;
	}

    /**
     * The base block only copies lightsDirMv[i] into a fragment variable. The alternative sends
     * the vertex light direction through a new varying, multiplied by the TBN matrix, so the light
     * vector is in tangent space. Both fill the same fragment variable.
     */
    private final Block lightDirEyeBlock(int i)
    {
        Block block = new Block();
        Variable variable = getExistingVariable(lightsDirMv[i]);
        Variable variable1 = variableFor(block, variable.type, variable.precision);
        block.fragment = new CodeBlock((new StringBuilder()).append("\t").append(variable1.declaration()).append(" = ").append(variable).append(";\n").toString());
        block.fragment.dependsOn(this, lightsDirMv[i]);
        block.fragment.declarations.add(variable1.name);
        Block block1 = new Block();
        Variable variable2 = getExistingVariable(lightsDirMvVert[i]);
        Varying varying = createVarying(variable2.type, variable2.precision, -1);
        block1.vertex = new CodeBlock((new StringBuilder()).append("\t").append(varying.name).append(" = ").append(variable2).append(";\n").append("\t").append(varying.name).append(" *= ").append(getTbnMatrixVar()).append(";\n").toString());
        block1.vertex.dependsOn(this, lightsDirMvVert[i]);
        block1.vertex.variables.add(getTbnMatrixVar().name);
        block1.vertex.varyings.add(varying.name);
        block1.fragment = new CodeBlock((new StringBuilder()).append("\t").append(variable1.declaration()).append(" = ").append(varying.name).append(";\n").toString());
        block1.fragment.variables.add(varying.name);
        block1.fragment.declarations.add(variable1.name);
        block.alternative = block1;
        return block;
    }

    /**
     * Scans the vertex code of every block, with active alternatives swapped in, for reads of the
     * four standard input variables. It then registers the block VertexAttributeBuilder creates
     * for the inputs actually read. This must run after markActiveAlternatives, because
     * alternatives add reads such as the TBN matrix.
     */
    private final void addVertexAttributes()
    {
        boolean flag = false;
        boolean flag1 = false;
        boolean flag2 = false;
        boolean flag3 = false;
        Iterator iterator = blocks.iterator();
        do
        {
            if(!iterator.hasNext())
                break;
            Block block = (Block)iterator.next();
            if(isBlockActif(block.alternative))
                block = block.alternative;
            if(block.vertex != null)
            {
                flag |= block.vertex.variables.contains(normalVar.name);
                flag1 |= block.vertex.variables.contains(tangentVar.name);
                flag2 |= block.vertex.variables.contains(uvVar.name);
                flag3 |= block.vertex.variables.contains(uvSet2Var.name);
            }
        } while(true);
        VertexAttributeBuilder vertexattributebuilder = new VertexAttributeBuilder(flag, flag1, flag2, flag3);
        Block block1 = vertexattributebuilder.createBlock(this);
        addBlock(block1, ShaderScope.Vertex);
    }

    /**
     * Int is 1, Float 2, vec2 to vec4 are 3 to 5, mat3 and mat4 are 6 and 7, samplers 8 to 10 and
     * LightMaterial 11.
     */
    private static int[] typeOrdinals()
    {
        if (typeOrdinalMap != null) {
            return typeOrdinalMap;
        }
        int[] ordinals = new int[ShaderType.values().length];
        try {
            ordinals[ShaderType.Float.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinals[ShaderType.Int.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinals[ShaderType.LightMaterial.ordinal()] = 11;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinals[ShaderType.mat3.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinals[ShaderType.mat4.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinals[ShaderType.sampler2D.ordinal()] = 8;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinals[ShaderType.sampler3D.ordinal()] = 9;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinals[ShaderType.samplerCube.ordinal()] = 10;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinals[ShaderType.vec2.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinals[ShaderType.vec3.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinals[ShaderType.vec4.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        typeOrdinalMap = ordinals;
        return typeOrdinalMap;
    }

    /**
     * Computes normalize(L) - normalize(P), which equals normalize(L) plus the normalized
     * direction to the eye. The result is a half vector that is not normalized.
     */
    private final Block halfVectorMvVertBlock(int i)
    {
        Block block = new Block();
        Variable variable = getExistingVariable(lightsDirMvVert[i]);
        Variable variable1 = variableFor(block, ShaderType.vec3, V_P);
        block.vertex = new CodeBlock((new StringBuilder()).append("\t").append(variable1.declaration()).append(" = normalize(").append(variable).append(") - normalize(").append(vMvVertVar).append(");\n").toString());
        block.vertex.dependsOn(this, lightsDirMvVert[i]);
        block.vertex.dependsOn(this, vEyeMvVert);
        block.vertex.declarations.add(variable1.name);
        return block;
    }

    /**
     * Checks every side of every effective block before any ordering. An undeclared read therefore
     * fails here, before orderBlocks could stall on it.
     */
    private final void generateDeclarations()
    {
        for(int i = 0; i < blocks.size(); i++)
        {
            Block block = (Block)blocks.get(i);
            if(isBlockActif(block.alternative))
                block = block.alternative;
            if(block.vertex != null)
                verifyDeclarations(block, true);
            if(block.fragment != null)
                verifyDeclarations(block, false);
        }

    }

    /**
     * Sends half vector i through a varying to the fragment shader. The alternative repeats the
     * base vertex code with an extra multiplication by the TBN matrix and keeps the base fragment
     * code.
     */
    private final Block halfVectorEyeFragBlock(int i)
    {
        Block block = new Block();
        Variable variable = getExistingVariable(halfVectorsMvVert[i]);
        Varying varying = createVarying(variable.type, variable.precision, -1);
        Variable variable1 = variableFor(block, varying.type, varying.precision);
        block.vertex = new CodeBlock((new StringBuilder()).append("\t").append(varying.name).append(" = ").append(variable).append(";\n").toString());
        block.vertex.dependsOn(this, halfVectorsMvVert[i]);
        block.vertex.varyings.add(varying.name);
        block.fragment = new CodeBlock((new StringBuilder()).append("\t").append(variable1.declaration()).append(" = ").append(varying.name).append(";\n").toString());
        block.fragment.variables.add(varying.name);
        block.fragment.declarations.add(variable1.name);
        Block block1 = block.withCode((new StringBuilder()).append(block.vertex.getCode(this, block, null)).append("\t").append(varying.name).append(" *= ").append(getTbnMatrixVar()).append(";\n").toString(), block.fragment.getCode(this, block, null));
        block1.vertex.variables.add(getTbnMatrixVar().name);
        block.alternative = block1;
        return block;
    }

    private final void finalizeDeclarations()
    {
        // Collects the effective block of every registered block that has vertex code, then places
        // them in dependency order into declarations.buffers.
        Array vertexBlocks = new Array(0);
        for(Iterator<Block> ib = blocks.iterator(); ib.hasNext();)
        {
            Block block = ib.next();
            if(isBlockActif(block.alternative))
                block = block.alternative;
            if(block.vertex != null)
                vertexBlocks.add(block);
        }

        orderBlocks(declarations.buffers, vertexBlocks, true);
        Array fragmentBlocks = new Array(0);
        for(Iterator<Block> ib2 = blocks.iterator(); ib2.hasNext();)
        {
            Block block = ib2.next();
            if(isBlockActif(block.alternative))
                block = block.alternative;
            if(block.fragment != null)
                fragmentBlocks.add(block);
        }

        // Drops fragment blocks without outputs whose declarations no other block reads.
        int i = 0;
        do
        {
            if(i >= fragmentBlocks.size())
                break;
            CodeBlock fragment = ((Block)fragmentBlocks.get(i)).fragment;
            if(fragment.outputs.isEmpty())
            {
                boolean empty = true;
                for(int j = 0; j < fragmentBlocks.size(); j++)
                {
                    if(i != j)
                    {
                        CodeBlock other = ((Block)fragmentBlocks.get(j)).fragment;
                        Iterator<String> is = other.variables.iterator();
                        do
                        {
                            if(!is.hasNext())
                                break;
                            String name = is.next();
                            if(fragment.declarations.contains(name))
                            {
                                empty = false;
                                break;
                            }
                        } while(true);
                        if(!empty)
                            break;
                    }
                }

                if(empty)
                {
                    fragmentBlocks.remove(i);
                    // Setting i to -1 restarts the scan from the first block after a removal,
                    // since dropping a block can leave another block's declarations unread.
                    i = -1;
                }
            }
            i++;
        } while(true);
        // Fragment blocks are ordered after the vertex pass, because their readiness also counts
        // the vertex globals in declarations.buffers.
        orderBlocks(declarations.samplers, fragmentBlocks, false);
        // The vertex symbols, attributes included, go into uniformTable. The fragment symbols,
        // without attributes, go into attributeTable.
        for(Iterator<Block> ib3 = declarations.buffers.iterator(); ib3.hasNext(); collectDeclarations(ib3.next().vertex, declarations.uniformTable, true));
        for(Iterator<Block> ib4 = declarations.samplers.iterator(); ib4.hasNext(); collectDeclarations(ib4.next().fragment, declarations.attributeTable, false));
        // A varying in the vertex table is also declared on the fragment side when some ordered
        // fragment block reads it, even though no fragment code listed it as a varying.
        for(Iterator<Varying> iv = declarations.uniformTable.varyings.iterator(); iv.hasNext();)
        {
            Varying varying = iv.next();
            if(!declarations.attributeTable.hasVarying(varying.name))
            {
                Iterator<Block> ibs = declarations.samplers.iterator();
                do
                {
                    if(!ibs.hasNext())
                        break;
                    Block fragmentBlock = ibs.next();
                    if(fragmentBlock.fragment.variables.contains(varying.name))
                    {
                        declarations.attributeTable.addVarying(varying);
                        break;
                    }
                } while(true);
            }
        }

        // Both tables are sorted before printing. appendDeclarations groups only adjacent entries
        // that share a conditional.
        declarations.uniformTable.sortAll();
        declarations.attributeTable.sortAll();
    }

    private final void buildShaderSource()
    {
        Array vertexBlocks = new Array();
        Array fragmentBlocks = new Array();
        vertexBlocks.addAll(declarations.buffers);
        fragmentBlocks.addAll(declarations.samplers);
        // The emitted version is the highest of the minimum version and every version required by
        // an ordered block. Extensions, structures and functions are collected into sets, so each
        // appears once.
        int version = minGlslVersion;
        HashSet vertexExtensions = new HashSet();
        HashSet vertexStructures = new HashSet();
        HashSet vertexFunctions = new HashSet();
        HashSet fragmentExtensions = new HashSet();
        HashSet fragmentStructures = new HashSet();
        HashSet fragmentFunctions = new HashSet();
        for(Iterator<Block> ib = vertexBlocks.iterator(); ib.hasNext();)
        {
            Block vertexBlock = ib.next();
            for(Iterator<Integer> iv = vertexBlock.vertex.versions.iterator(); iv.hasNext();)
                version = MathFunc.max(version, iv.next().intValue());
            for(Iterator<String> is = vertexBlock.vertex.extensions.iterator(); is.hasNext();)
                vertexExtensions.add(is.next());
            for(Iterator<String> is = vertexBlock.vertex.structures.iterator(); is.hasNext();)
                vertexStructures.add(is.next());
            for(Iterator<String> is = vertexBlock.vertex.functions.iterator(); is.hasNext();)
                vertexFunctions.add(is.next());
        }

        for(Iterator<Block> ib = fragmentBlocks.iterator(); ib.hasNext();)
        {
            Block fragmentBlock = ib.next();
            for(Iterator<Integer> iv = fragmentBlock.fragment.versions.iterator(); iv.hasNext();)
                version = MathFunc.max(version, iv.next().intValue());
            for(Iterator<String> is = fragmentBlock.fragment.extensions.iterator(); is.hasNext();)
                fragmentExtensions.add(is.next());
            for(Iterator<String> is = fragmentBlock.fragment.structures.iterator(); is.hasNext();)
                fragmentStructures.add(is.next());
            for(Iterator<String> is = fragmentBlock.fragment.functions.iterator(); is.hasNext();)
                fragmentFunctions.add(is.next());
        }
        
        // Stored before any getCode call below, so that code generation can ask texture2DFunc or
        // textureCubeFunc for the right sampling function.
        glslVersion = version;
        StringBuilder vertexMain = new StringBuilder();
        StringBuilder fragmentMain = new StringBuilder();
        vertexMain.append("void main() {");
        vertexMain.append("\n");
        for(Iterator<Block> ib = vertexBlocks.iterator(); ib.hasNext();)
        {
            Block block = ib.next();
            String code = block.vertex.getCode(this, block, (ShaderScope)blockScopes.get(block));
            if(code.length() > 0)
            {
                vertexMain.append(code);
                vertexMain.append("\n");
            }
        }

        vertexMain.append("}").append("\n");
        fragmentMain.append("void main() {");
        fragmentMain.append("\n");
        // Every fragment main starts with a low-precision vec4 named IXLEDEX_FRAGCOLOR_VALUE that
        // the block code can write.
        fragmentMain.append((new StringBuilder()).append(ShaderPrecision.LOWP).append(" vec4 IXLEDEX_FRAGCOLOR_VALUE;").toString());
        fragmentMain.append("\n");
        for(Iterator<Block> ib = fragmentBlocks.iterator(); ib.hasNext();)
        {
            Block block = ib.next();
            String code = block.fragment.getCode(this, block, (ShaderScope)blockScopes.get(block));
            if(code.length() > 0)
            {
                fragmentMain.append(code);
                fragmentMain.append("\n");
            }
        }

        fragmentMain.append("}").append("\n");
        StringBuilder vertexHeader = new StringBuilder();
        StringBuilder fragmentHeader = new StringBuilder();
        // A fixed comment banner opens both sources.
        vertexHeader.append("/*\n * ===================================\n * Shader generated by Bonzai Engine\n * http://engine.example/\n * Copyright @ 2007-2015 Jane Doe\n * ===================================\n */\n\n");
        fragmentHeader.append("/*\n * ===================================\n * Shader generated by Bonzai Engine\n * http://engine.example/\n * Copyright @ 2007-2015 Jane Doe\n * ===================================\n */\n\n");
        // A #version line is emitted only above 110. At 110 or below the sources start without
        // one.
        if(version > 110)
        {
            vertexHeader.append("#version ").append(version);
            vertexHeader.append("\n");
            vertexHeader.append("\n");
            fragmentHeader.append("#version ").append(version);
            fragmentHeader.append("\n");
            fragmentHeader.append("\n");
        }
        vertexHeader.append(precisionHeader);
        fragmentHeader.append(precisionHeader);
        // The light count is maxLightIndex + 1. For example, lights registered up to index 2 give
        // 3, and no light gives 0.
        declarations.declaredNames.add((new StringBuilder()).append("IXLEDEX_MAX_NUM_LIGHTS ").append(maxLightIndex + 1).toString());
        appendDefines(vertexHeader, declarations);
        appendDefines(fragmentHeader, declarations);
        // Each extension is enabled only when its macro is defined, so a driver without it still
        // compiles the source.
        for(Iterator<String> is = vertexExtensions.iterator(); is.hasNext();)
        {
            String extension = is.next();
            vertexHeader.append("#ifdef ").append(extension).append("\n").append("#extension ").append(extension).append(" : enable").append("\n").append("#endif").append("\n");
        }

        for(Iterator<String> is = fragmentExtensions.iterator(); is.hasNext();)
        {
            String extension = is.next();
            fragmentHeader.append("#ifdef ").append(extension).append("\n").append("#extension ").append(extension).append(" : enable").append("\n").append("#endif").append("\n");
        }

        for(Iterator<String> is = vertexStructures.iterator(); is.hasNext();)
            vertexHeader.append(is.next()).append("\n");
        
        for(Iterator<String> is = fragmentStructures.iterator(); is.hasNext();)
            fragmentHeader.append(is.next()).append("\n");
        
        // Header order is banner, version, precision macros, defines, extensions, structures,
        // declarations, outputs and functions. main follows last.
        appendDeclarations(vertexHeader, declarations.uniformTable, ShaderScope.Vertex, version);
        appendDeclarations(fragmentHeader, declarations.attributeTable, ShaderScope.Fragment, version);
        appendOutputs(vertexHeader, vertexBlocks, ShaderScope.Vertex, version);
        appendOutputs(fragmentHeader, fragmentBlocks, ShaderScope.Fragment, version);
        for(Iterator<String> is = vertexFunctions.iterator(); is.hasNext();)
            vertexHeader.append(is.next()).append("\n");
        
        for(Iterator<String> is = fragmentFunctions.iterator(); is.hasNext();)
            fragmentHeader.append(is.next()).append("\n");
        
        vertexShaderCode = (new StringBuilder()).append(vertexHeader.toString()).append(vertexMain.toString()).toString();
        fragmentShaderCode = (new StringBuilder()).append(fragmentHeader.toString()).append(fragmentMain.toString()).toString();
    }

    /**
     * Raised whenever an internal consistency check fails.
     */
    private static final void internalError()
    {
        throw new CompilerException("Internal error");
    }

    /**
     * Runs every stage in a fixed order. Vertex scopes come before fragment scopes, so a node
     * shared by both trees keeps the scope from the position pass. Alternatives are activated
     * before attributes are chosen and before declarations are verified and ordered. Returns this,
     * so the getters can be chained.
     */
    public final Compiler compile()
    {
        GraphNode fragDatas[] = graph.getFragDatas();
        // A graph with no fragment outputs is rejected.
        if(fragDatas == null || fragDatas.length == 0)
            throw new CompilerException("Color not written");
        GraphNode positionModifier = graph.getPositionModifier();
        // Only the exact VertexPosition class, in eye space, is rejected as the position modifier.
        // Subclasses pass this check.
        if(positionModifier != null && positionModifier.getClass() == VertexPosition.class && ((VertexPosition)positionModifier).isEyeSpace())
            throw new CompilerException((new StringBuilder()).append(VertexPosition.class.getSimpleName()).append(" with world space property can't be connected to position modifier.\nUse MaterialGraph's world space property instead.").toString());
        GraphNode positionModifier1 = graph.getPositionModifier();
        GraphNode fragDatas1[] = graph.getFragDatas();
        if(positionModifier1 != null)
        {
            GraphNode positionNodes[] = { positionModifier1 };
            assignScopes(positionNodes, ShaderScope.Vertex);
        }
        assignScopes(fragDatas1, ShaderScope.Fragment);
        assignOutputs();
        markActiveAlternatives();
        addVertexAttributes();
        generateDeclarations();
        finalizeDeclarations();
        buildShaderSource();
        return this;
    }

    /**
     * Compiles, then hands both sources to the material.
     */
    public final void compile(MaterialShader material)
    {
        compile();
        material.set(vertexShaderCode, fragmentShaderCode);
    }

    /**
     * Reserves a fresh "v<n>" name and registers a varying under it.
     */
    public final Varying createVarying(ShaderType shadertype, ShaderPrecision shaderprecision, int i)
    {
        String s = createVaryingName();
        return getOrCreateVarying(s, shadertype, shaderprecision, i);
    }

    /**
     * Searches upward from the number of registered varyings for a name not yet reserved. For
     * example, with 2 registered varyings and v2 already reserved, the result is v3. The chosen
     * name is reserved before it is returned.
     */
    public final String createVaryingName()
    {
        int i = 0;
        int j;
        do
        {
            j = varyingByName.size() + i++;
        }
        while(usedVaryingNames.contains((new StringBuilder()).append("v").append(j).toString()));
        String s2;
        do
            s2 = (new StringBuilder()).append("v").append(j).toString();
        while(usedVaryingNames.contains(s2));
        usedVaryingNames.add(s2);
        return s2;
    }

    /**
     * Null until compile has run.
     */
    public final String getFragmentShaderCode()
    {
        return fragmentShaderCode;
    }

    public final int getGlslVersion()
    {
        return glslVersion;
    }

    /**
     * Returns the variable of the node connected to input i. An unconnected input returns null
     * when flag allows it and otherwise throws MissingInputException. A connected node without a
     * variable is an internal error.
     */
    public final Variable getInputVariable(GraphNode graphnode, int i, boolean flag)
    {
        GraphNode graphnode2 = graphnode.getInput(i).getConnection();
        Variable variable;
        if(graphnode2 == null)
        {
            if(!flag)
                throw new MissingInputException(graphnode, i);
            variable = null;
        } else
        {
            variable = getOutputVariable(graphnode2);
        }
        return variable;
    }

    /**
     * Like getInputVariable, but returns the name only. The name is created if missing and later
     * matches the variable variableFor builds for that node, because both draw on nameByObject.
     */
    public final String getInputVariableName(GraphNode graphnode, int i, boolean flag)
    {
        GraphNode graphnode2 = graphnode.getInput(i).getConnection();
        String s;
        if(graphnode2 == null)
        {
            if(!flag)
                throw new MissingInputException(graphnode, i);
            s = null;
        } else
        {
            s = getOutputVariableName(graphnode2);
        }
        return s;
    }

    /**
     * The first call for a node fixes the type and precision of its variable.
     */
    public final Variable getOrCreateOutputVariable(GraphNode graphnode, ShaderType shadertype, ShaderPrecision shaderprecision)
    {
        return variableFor(graphnode, shadertype, shaderprecision);
    }

    public final Variable getOrCreateVariable(Block block, ShaderType shadertype, ShaderPrecision shaderprecision)
    {
        return variableFor(block, shadertype, shaderprecision);
    }

    /**
     * Registers without replacing. A conflicting definition under the same name is an internal
     * error.
     */
    protected final Varying getOrCreateVarying(String s, ShaderType shadertype, ShaderPrecision shaderprecision, int i)
    {
        Varying varying = registerVarying(s, shadertype, shaderprecision, i, false);
        return varying;
    }

    public final Variable getOutputVariable(GraphNode graphnode)
    {
        Variable variable = getExistingVariable(graphnode);
        return variable;
    }

    /**
     * May assign the name before the variable exists. The later variable keeps this same name.
     */
    public final String getOutputVariableName(GraphNode graphnode)
    {
        return nameOfObject(graphnode);
    }

    /**
     * Adds the map's sampler2D uniform to the block's userUniforms, where collectDeclarations
     * finds it by name, and returns that name. A map kind not listed returns null and adds
     * nothing.
     */
    public final String getTexture2DUnit(Block block, MapType maptype)
    {
        Uniform uniform = null;
        switch(mapTypeOrdinals()[maptype.ordinal()])
        {
        case 1:
            uniform = diffuseMapUniform;
            break;
        case 2:
            uniform = diffuse2MapUniform;
            break;
        case 3:
            uniform = normalMapUniform;
            break;
        case 4:
            uniform = heightMapUniform;
            break;
        case 5:
            uniform = opacityMapUniform;
            break;
        case 6:
            uniform = reflectMapUniform;
            break;
        case 7:
            uniform = refractMapUniform;
            break;
        case 8:
            uniform = specularMapUniform;
            break;
        case 9:
            uniform = emissionMapUniform;
            break;
        case 10:
            uniform = lightmapMapUniform;
            break;

        default:
            uniform = null;
        }
        String s;
        if(uniform == null)
        {
            s = null;
        } else
        {
            block.userUniforms.add(uniform);
            s = uniform.name;
        }
        return s;
    }

    /**
     * Only Diffuse, Reflect and Refract have cube uniforms. The diffuse cube reuses the diffuseMap
     * name but with samplerCube type. Any other kind returns null.
     */
    public final String getTexture3DUnit(Block block, MapType maptype)
    {
        Uniform uniform = null;
        switch(mapTypeOrdinals()[maptype.ordinal()])
        {
        case 1:
            uniform = diffuseCubeUniform;
            break;
        case 6:
            uniform = reflectCubemapUniform;
            break;
        case 7:
            uniform = refractCubemapUniform;
            break;

        default:
            uniform = null;
        }
        String s;
        if(uniform == null)
        {
            s = null;
        } else
        {
            block.userUniforms.add(uniform);
            s = uniform.name;
        }
        return s;
    }

    /**
     * Fails with an internal error unless the block already declared a variable.
     */
    public final Variable getVariable(Block block)
    {
        Variable variable = getExistingVariable(block);
        return variable;
    }

    /**
     * Prefixes "v" to the input name with its first letter in upper case, so ShaderIn.uv gives
     * "vUv". A second request with a different type or precision is an internal error.
     */
    public final Varying getVarying(ShaderIn shaderin, ShaderType shadertype, ShaderPrecision shaderprecision, int i)
    {
        String s = shaderin.name();
        String s1 = (new StringBuilder()).append("v").append(Character.toUpperCase(s.charAt(0))).append(s.substring(1)).toString();
        return getOrCreateVarying(s1, shadertype, shaderprecision, i);
    }

    /**
     * Null until compile has run.
     */
    public final String getVertexShaderCode()
    {
        return vertexShaderCode;
    }

    /**
     * Widens a scalar or smaller vector to vec4 or vec3. A Float is splatted, vec2 to vec4 appends
     * 0.0 and 1.0, and vec3 to vec4 appends 1.0. A matching type returns the plain name. Any other
     * source or target type throws CompilerException.
     */
    public final String impliciteConversion(ShaderType shadertype, Variable variable)
    {
        String s = null;
        if(shadertype == ShaderType.vec4)
        {
            switch(typeOrdinals()[variable.type.ordinal()])
            {
            case 2:
                s = "vec4(vec3(" + variable + "), 1.0)";
                break;

            case 3:
                s = "vec4(" + variable + ", 0.0, 1.0)";
                break;

            case 4:
                s = "vec4(" + variable + ", 1.0)";
                break;

            case 5:
                s = variable.name;
                break;
            }
        } else
        if(shadertype == ShaderType.vec3)
            switch(typeOrdinals()[variable.type.ordinal()])
            {
            case 2:
                s = "vec3(" + variable + ")";
                break;

            case 3:
                s = "vec3(" + variable + ", 0.0)";
                break;

            case 4:
                s = variable.name;
                break;
            }
        if(s == null)
            throw new CompilerException((new StringBuilder()).append("Implicit conversion from ").append(variable.type).append(" ").append(shadertype).append(" not supported.").toString());
        else
            return s;
    }

    /**
     * A null block counts as inactive, so callers can pass a block's alternative without checking
     * for null.
     */
    protected final boolean isBlockActif(Block block)
    {
        return block != null && activeBlocks.contains(block);
    }

    /**
     * True only for Float, vec2, vec3 and vec4. Int, matrices, samplers and LightMaterial give
     * false.
     */
    public final boolean isGenType(Variable variable)
    {
        boolean flag;
        switch(typeOrdinals()[variable.type.ordinal()])
        {
        case 2:
        case 3:
        case 4:
        case 5:
            flag = true;
            break;

        default:
            flag = false;
            break;
        }
        return flag;
    }

    /**
     * Keeps the highest index seen. For example, calls with 0 and then 2 leave 2, which becomes a
     * light count of 3.
     */
    public final void registerLight(int i)
    {
        maxLightIndex = MathFunc.max(maxLightIndex, i);
    }

    /**
     * Unlike getOrCreateVarying, replaces a conflicting definition, including in any symbol table
     * that already holds it.
     */
    public final Varying setVarying(String s, ShaderType shadertype, ShaderPrecision shaderprecision, int i)
    {
        return registerVarying(s, shadertype, shaderprecision, i, true);
    }

    /**
     * Versions 130 and above use the unified texture function. For example, version 120 gives
     * texture2D.
     */
    public final String texture2DFunc()
    {
        return glslVersion >= 130 ? "texture" : "texture2D";
    }

    /**
     * Same version rule as texture2DFunc, falling back to textureCube below 130.
     */
    public final String textureCubeFunc()
    {
        return glslVersion >= 130 ? "texture" : "textureCube";
    }
}
