/*
 * Loads id Tech 4 style md5mesh and md5anim text files into a Model. An md5anim file becomes both
 * a skeleton, built from the first key of each joint, and one animation. An md5mesh file is
 * tokenized and its nested brace blocks are parsed into joints and meshes. The reader then
 * optionally builds skin weights, computes bind-pose vertex positions, creates materials and
 * geometry, and rotates the model. When animation is requested, it finally builds a skeleton from
 * the mesh joints and loads the primary and any additional animation streams. Both paths end by
 * choosing the active animation, if animated, and post-processing the model.
 */
package com.ixledex.model.reader.md5;

import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyData;
import com.ixledex.animation.KeyFrame;
import com.ixledex.io.Stream;
import com.ixledex.material.Map;
import com.ixledex.material.MapList;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.Motion;
import com.ixledex.model.Skeleton;
import com.ixledex.model.SkinData;
import com.ixledex.model.SkinVertex;
import com.ixledex.model.VertexData;
import com.ixledex.model.reader.FileTokenizer;
import com.ixledex.model.reader.GeometryIndexed;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.util.Utils;

import app.render.Md5Parser;

import java.io.IOException;
import java.util.Arrays;

/**
 * Holds no fields, so every read call keeps all of its parsing state in local variables.
 */
public final class Md5Reader implements IModelReader {
   @Override
   public final boolean isSupported(ModelReaderSettings settings) {
      String ext = settings.getFormatExtension();
      return "md5mesh".equalsIgnoreCase(ext) || "md5anim".equalsIgnoreCase(ext);
   }

   @Override
   public final void read(Model model, ModelReaderSettings settings) throws IOException {
      model.name = settings.getId();
      settings.registerPath(model.assets, settings.stream.getLocation());
      // The parser instance is used only for its settings (lighting mode, smooth angle, texture
      // names), while parsing goes through its static methods.
      Md5Parser parser = new Md5Parser(settings);
      boolean animated;
      if("md5anim".equalsIgnoreCase(settings.getFormatExtension())) {
         // No skeleton exists yet, so null is passed and the motion is built from the animation
         // data alone.
         Motion motion = Md5Parser.buildMotion(Md5Parser.readAnimation(settings, model, settings.stream), null);
         // The bind skeleton is built from a clone, and the untrimmed motion.jointMotion is still
         // what gets passed to addAnimation below.
         JointMotion bindMotion = motion.jointMotion.clone();
         Joint[] joints = bindMotion.joints;
         int jointCount = joints.length;
         int jointIndex = 0;

         // Keep only the first key of each joint for the bind pose
         while(jointIndex < jointCount) {
            Joint joint = joints[jointIndex];
            // Each joint is expected to have at least one key, and that key becomes the only entry
            // of a one-slot KeyFrame.
            KeyData firstKey = joint.keys.getIndex(0);
            joint.keys = new KeyFrame(1);
            joint.keys.insert(firstKey);
            ++jointIndex;
         }

         model.skeleton = new Skeleton(bindMotion);
         model.addAnimationBindPose();
         model.addAnimation(motion.animation, motion.jointMotion);
         animated = true;
      } else {
         Stream meshStream = settings.stream;
         FileTokenizer tokenizer = new FileTokenizer(meshStream);
         // The tokenizer is opened before the access notification, and the finally block below
         // closes it even when parsing throws.
         tokenizer.open();
         settings.fireStreamAccess_(meshStream);
         Md5Parser.Md5Data md5Data;

         try {
            // The version header is consumed here, before the loop, so the loop starts at the
            // first real keyword.
            Md5Parser.readVersion(tokenizer);
            md5Data = new Md5Parser.Md5Data();
            // depth tracks braces at file level, and an unmatched closing brace drives it negative
            // and ends parsing early.
            int depth = 0;
            int meshCount = 0;

            while(tokenizer.hasMoreTokens()) {
               String token = tokenizer.nextString();
               if(token.equals("//")) {
                  tokenizer.ignoreLine();
               } else if(token.equals("{")) {
                  ++depth;
               } else if(token.equals("}")) {
                  --depth;
                  if(depth < 0) {
                     break;
                  }
               } else if(depth == 0) {
                  if("commandline".equals(token)) {
                     // The commandline value is read to move past it and then discarded.
                     tokenizer.nextStringWithSpace(null);
                  } else if("numJoints".equals(token)) {
                     // numJoints must come before the joints block, because that block writes into
                     // this array.
                     md5Data.joints = new Joint[checkCount(tokenizer.nextInt())];
                  } else if("joints".equals(token)) {
                     int jointCount = 0;
                     // The opening brace raises jointDepth to 1, each joint line is parsed at that
                     // depth, and the matching closing brace ends the block.
                     int jointDepth = 0;

                     while(tokenizer.hasMoreTokens()) {
                        String jointToken = tokenizer.nextString();
                        if(jointToken.equals("//")) {
                           tokenizer.ignoreLine();
                        } else if(jointToken.equals("{")) {
                           ++jointDepth;
                        } else if(jointToken.equals("}")) {
                           --jointDepth;
                           if(jointDepth <= 0) {
                              break;
                           }
                        } else if(jointDepth == 1) {
                           Transform transform = new Transform();
                           // A joint line reads as a name, a parent index, a parenthesized
                           // position and a parenthesized x y z rotation. The name is joined with
                           // spaces starting from the current token, so a quoted name containing
                           // spaces stays whole.
                           String jointName = tokenizer.nextStringWithSpace(jointToken).trim();
                           int parentIndex = tokenizer.nextInt();
                           // Skips the opening parenthesis before the position.
                           tokenizer.ignoreToken();
                           transform.setPosition(new Vec3(tokenizer.nextFloat(), tokenizer.nextFloat(), tokenizer.nextFloat()));
                           tokenizer.ignoreToken();
                           tokenizer.ignoreToken();
                           float qx = tokenizer.nextFloat();
                           float qy = tokenizer.nextFloat();
                           float qz = tokenizer.nextFloat();
                           // Recover w of the unit quaternion from x, y and z
                           float qw = 1.0F - qx * qx - qy * qy - qz * qz;
                           // The negative root is taken. For example, qx 0.6, qy 0 and qz 0 give 1
                           // - 0.36 = 0.64, so qw is -0.8. A non-positive result, such as one from
                           // rounding on a unit vector part, is clamped to 0.
                           if(qw > 0.0F) {
                              qw = -MathFunc.sqrt(qw);
                           } else {
                              qw = 0.0F;
                           }

                           transform.setRotation((new Quat()).set(qx, qy, qz, qw));
                           tokenizer.ignoreToken();
                           Joint joint = new Joint(jointName);
                           joint.setParent(parentIndex);
                           // The transform is stored as the key at time 0, and later code reads it
                           // back as the joint's bind transform.
                           joint.keys.insert(0.0F, transform);
                           // A file listing more joints than numJoints declared throws an
                           // IOException here.
                           md5Data.joints[checkIndex(jointCount, md5Data.joints.length)] = joint;
                           ++jointCount;
                        }
                     }
                  } else if("numMeshes".equals(token)) {
                     md5Data.meshes = new Md5Parser.Md5Mesh[checkCount(tokenizer.nextInt())];
                  } else if("mesh".equals(token)) {
                     Md5Parser.Md5Mesh md5Mesh = new Md5Parser.Md5Mesh();
                     // One VertexIndexed instance is reused for every face in this mesh.
                     GeometryIndexed.VertexIndexed vertexKey = new GeometryIndexed.VertexIndexed();
                     int meshDepth = 0;

                     while(tokenizer.hasMoreTokens()) {
                        String meshToken = tokenizer.nextString();
                        if(meshToken.equals("//")) {
                           tokenizer.ignoreLine();
                        } else if(meshToken.equals("{")) {
                           ++meshDepth;
                        } else if(meshToken.equals("}")) {
                           --meshDepth;
                           if(meshDepth <= 0) {
                              break;
                           }
                        } else if(meshDepth == 1) {
                           if(meshToken.equals("shader")) {
                              md5Mesh.materialName = ModelReaderSettings.materialName(tokenizer.nextStringWithSpace(null));
                              // Keeps only the text after the last slash, so a name ending in
                              // "/imp" becomes "imp"; a name without a slash is kept whole.
                              md5Mesh.materialName = md5Mesh.materialName.substring(md5Mesh.materialName.lastIndexOf("/") + 1);
                           } else if(meshToken.equals("numverts")) {
                              md5Mesh.vertices = new Md5Parser.Md5Vertex[checkCount(tokenizer.nextInt())];
                           } else if(meshToken.equals("vert")) {
                              Md5Parser.Md5Vertex vertex = new Md5Parser.Md5Vertex();
                              int vertexIndex = tokenizer.nextInt();
                              tokenizer.ignoreToken();
                              // V is flipped, so a file value of 0.25 is stored as 0.75.
                              vertex.texCoord = new Vec2(tokenizer.nextFloat(), 1.0F - tokenizer.nextFloat());
                              tokenizer.ignoreToken();
                              // firstWeight and weightCount select a contiguous run in the weights
                              // array, and that run is bounds-checked each time it is used.
                              vertex.firstWeight = tokenizer.nextInt();
                              vertex.weightCount = checkCount(tokenizer.nextInt());
                              md5Mesh.vertices[checkIndex(vertexIndex, md5Mesh.vertices.length)] = vertex;
                           } else if(meshToken.equals("numtris")) {
                              int triangleCount = checkCount(tokenizer.nextInt());
                              // Rejects counts whose triple would overflow int before the array is
                              // allocated.
                              if(triangleCount > Integer.MAX_VALUE / 3) {
                                 throw new IOException("Invalid count: " + triangleCount);
                              }
                              md5Mesh.triangles = new int[triangleCount * 3];
                           } else if(meshToken.equals("tri")) {
                              // A tri line needs numtris and numverts to have been seen first,
                              // since both array lengths bound its indices.
                              int triangleIndex = checkIndex(tokenizer.nextInt(), md5Mesh.triangles.length / 3);
                              int v0 = checkIndex(tokenizer.nextInt(), md5Mesh.vertices.length);
                              int v1 = checkIndex(tokenizer.nextInt(), md5Mesh.vertices.length);
                              int v2 = checkIndex(tokenizer.nextInt(), md5Mesh.vertices.length);
                              // Triangle winding is reversed
                              GeometryIndexed.FaceIndexed face = new GeometryIndexed.FaceIndexed(true);
                              face.setVertex(0, vertexKey.set(v0, v0, -1, -1, -1, v0));
                              face.setVertex(1, vertexKey.set(v2, v2, -1, -1, -1, v2));
                              face.setVertex(2, vertexKey.set(v1, v1, -1, -1, -1, v1));
                              // The indices are stored as v0, v2, v1, so a file triangle 0 1 2 is
                              // stored as 0 2 1.
                              int offset = triangleIndex * 3;
                              md5Mesh.triangles[offset++] = v0;
                              md5Mesh.triangles[offset++] = v2;
                              md5Mesh.triangles[offset] = v1;
                           } else if(meshToken.equals("numweights")) {
                              md5Mesh.weights = new Md5Parser.Md5Weight[checkCount(tokenizer.nextInt())];
                           } else if(meshToken.equals("weight")) {
                              Md5Parser.Md5Weight weight = new Md5Parser.Md5Weight();
                              // The weight index must lie inside the numweights array, and the
                              // joint index is checked only later, when positions are computed.
                              int weightIndex = tokenizer.nextInt();
                              weight.jointIndex = tokenizer.nextInt();
                              weight.bias = tokenizer.nextFloat();
                              tokenizer.ignoreToken();
                              weight.position = new Vec3(tokenizer.nextFloat(), tokenizer.nextFloat(), tokenizer.nextFloat());
                              tokenizer.ignoreToken();
                              md5Mesh.weights[checkIndex(weightIndex, md5Mesh.weights.length)] = weight;
                           }
                        }
                     }

                     // A mesh without a numtris line is dropped, and meshCount advances only for
                     // kept meshes.
                     if(md5Mesh.triangles != null) {
                        md5Data.meshes[checkIndex(meshCount, md5Data.meshes.length)] = md5Mesh;
                        ++meshCount;
                     }
                  }
               }
            }

            // Only the kept meshes remain, so no slot is left empty.
            md5Data.meshes = Arrays.copyOf(md5Data.meshes, meshCount);
         } finally {
            tokenizer.close();
         }

         // Animation is enabled only when it is requested and a primary animation stream is
         // present; additional streams alone do not enable it.
         animated = settings.animated && settings.animationStream != null;
         LightingMode lighting = parser.settings.lighting;
         // Default lighting becomes SmoothAngle when a positive smooth angle is set, for example
         // 45, and PerVertex when it is 0 or below.
         if(lighting == LightingMode.Default) {
            if(parser.settings.lightingSmoothAngle > 0.0F) {
               lighting = LightingMode.SmoothAngle;
            } else {
               lighting = LightingMode.PerVertex;
            }
         }

         Md5Parser.Md5Mesh[] meshes;
         Md5Parser.Md5Mesh md5Mesh;
         int meshTotal;
         int meshSlot;
         // Skin data is built only for animated loads.
         if(animated) {
            meshes = md5Data.meshes;
            meshTotal = meshes.length;

            for(meshSlot = 0; meshSlot < meshTotal; ++meshSlot) {
               md5Mesh = meshes[meshSlot];
               int vertexCount = md5Mesh.vertices.length;
               SkinData skinData = new SkinData(vertexCount);

               for(int vertexIndex = 0; vertexIndex < vertexCount; ++vertexIndex) {
                  Md5Parser.Md5Vertex vertex = md5Mesh.vertices[vertexIndex];
                  SkinVertex skinVertex = new SkinVertex(vertex.weightCount);

                  // The joint ids and biases are copied from the vertex's weight run. For example,
                  // firstWeight 4 and weightCount 2 take weights 4 and 5.
                  for(int w = 0; w < vertex.weightCount; ++w) {
                     Md5Parser.Md5Weight weight = md5Mesh.weights[checkIndex(vertex.firstWeight + w, md5Mesh.weights.length)];
                     skinVertex.ids[w] = weight.jointIndex;
                     skinVertex.weights[w] = weight.bias;
                  }

                  skinVertex.weld();
                  skinData.skinVertices.set(vertexIndex, skinVertex);
               }

               md5Mesh.skinData = skinData;
            }
         }

         // Scratch vectors are shared by every vertex, and setZero resets the sum before each new
         // vertex.
         Vec3 position = new Vec3();
         Vec3 weighted = new Vec3();
         meshes = md5Data.meshes;
         meshTotal = meshes.length;
         meshSlot = 0;

         // meshIndex numbers only the meshes produced here, giving the names "mesh-0", "mesh-1"
         // and so on.
         for(int meshIndex = 0; meshSlot < meshTotal; ++meshSlot) {
            md5Mesh = meshes[meshSlot];
            VertexData vertexData = new VertexData();
            vertexData.positions = new Vec3Array(md5Mesh.vertices.length);
            vertexData.texCoords = new Vec2Array(md5Mesh.vertices.length);

            for(int vertexIndex = 0; vertexIndex < md5Mesh.vertices.length; ++vertexIndex) {
               Md5Parser.Md5Vertex vertex = md5Mesh.vertices[vertexIndex];
               position.setZero();

               // Bind-pose position is the bias-weighted sum of the joint-transformed weight positions
               for(int w = 0; w < vertex.weightCount; ++w) {
                  Md5Parser.Md5Weight weight = md5Mesh.weights[checkIndex(vertex.firstWeight + w, md5Mesh.weights.length)];
                  Joint joint = md5Data.joints[checkIndex(weight.jointIndex, md5Data.joints.length)];
                  // Key 0 is the transform set while parsing the joints block. A single weight
                  // with bias 1.0 yields that transform applied to the weight position, and two
                  // weights with bias 0.5 each yield the average of their two results.
                  Transform bindTransform = (Transform)joint.keys.getValueAt(0);
                  bindTransform.multiply(weighted, weight.position);
                  position.addScale(position, weighted, weight.bias);
               }

               vertexData.positions.set(vertexIndex, position);
               vertexData.texCoords.set(vertexIndex, vertex.texCoord);
            }

            vertexData.skin = md5Mesh.skinData;
            // An existing material with the same name is reused. Otherwise a new one is created
            // whose texture names come from the material name; for example, "imp" gives imp_d.tga,
            // imp_local.tga, imp_h.tga and imp_s.tga.
            int materialIndex = Utils.getMaterialIndex(model, md5Mesh.materialName);
            if(materialIndex < 0) {
               String materialName = md5Mesh.materialName;
               MaterialStandard material = new MaterialStandard(materialName);
               MapList mapList = material.getSurfaceDefault().getMapList();
               Map map = new Map(Map.MapType.Diffuse);
               map.setTexture(model.assets, parser.settings.textureName(materialName + "_d.tga"));
               mapList.put(map);
               map = new Map(Map.MapType.Normal);
               map.setTexture(model.assets, parser.settings.textureName(materialName + "_local.tga"));
               mapList.put(map);
               map = new Map(Map.MapType.Height);
               map.setTexture(model.assets, parser.settings.textureName(materialName + "_h.tga"));
               mapList.put(map);
               map = new Map(Map.MapType.Specular);
               map.setTexture(model.assets, parser.settings.textureName(materialName + "_s.tga"));
               mapList.put(map);
               // The material count is read before the add, so it equals the index the new
               // material receives.
               materialIndex = model.getNumMaterials();
               model.addMaterial(material);
            }

            Mesh mesh = new Mesh();
            int nextMeshIndex = meshIndex + 1;
            mesh.name = "mesh-" + meshIndex;
            GeometryIndexed geometry = new GeometryIndexed(lighting, false);
            // The same triangle array serves as positions, texture coordinates and the last index
            // set, because each MD5 vertex uses one index for all of its attributes.
            geometry.setFaces(md5Mesh.triangles, md5Mesh.triangles, null, md5Mesh.triangles, true, materialIndex);
            // The smoothing angle is passed only for the angle-based lighting modes.
            if(lighting == LightingMode.SmoothAngle || lighting == LightingMode.SmoothGroupAndAngle) {
               geometry.setSmoothAngle(parser.settings.lightingSmoothAngle);
            }

            geometry.fillGeometry(mesh, vertexData);
            model.getMeshes().add(mesh);
            meshIndex = nextMeshIndex;
         }

         // Rotate the model by -90 degrees around the X axis
         Transform rotation = new Transform();
         rotation.setRotation((new Quat()).setAxisAngle(Vec3.axisX, -1.5707964F));
         model.transform(rotation);
         if(animated) {
            // The joint keys hold the transforms used directly for the vertex positions above, and
            // absoluteToRelative converts them before the skeleton is built from them.
            JointMotion bindPose = new JointMotion("bind-pose", md5Data.joints);
            bindPose.absoluteToRelative();
            Skeleton skeleton = new Skeleton(bindPose);
            model.skeleton = skeleton;
            model.addAnimationBindPose();
            if(settings.animationStream != null) {
               // A null result from readAnimation is skipped, and no animation is added for that
               // stream.
               Md5Parser.Md5AnimationData animationData = Md5Parser.readAnimation(settings, model, settings.animationStream);
               if(animationData != null) {
                  Motion motion = Md5Parser.buildMotion(animationData, skeleton);
                  model.addAnimation(motion.animation, motion.jointMotion);
               }
            }

            if(settings.animationAdditional != null) {
               Stream[] additionalStreams;
               // meshTotal and meshSlot are reused here as the count and index over the additional
               // animation streams.
               meshTotal = (additionalStreams = settings.animationAdditional).length;

               for(meshSlot = 0; meshSlot < meshTotal; ++meshSlot) {
                  Stream animationStream = additionalStreams[meshSlot];
                  Md5Parser.Md5AnimationData animationData = Md5Parser.readAnimation(settings, model, animationStream);
                  if(animationData != null) {
                     Motion motion = Md5Parser.buildMotion(animationData, skeleton);
                     model.addAnimation(motion.animation, motion.jointMotion);
                  }
               }
            }
         }
      }

      // Both branches call addAnimationBindPose before any addAnimation. When more than one
      // animation exists, index 1 selects the first one added after it; for example, a bind pose
      // plus a walk clip makes the walk clip active.
      if(animated) {
         model.skeleton.makeBindPoseMatrices();
         Animation animation = model.getAnimation(model.getNumAnimations() > 1?1:0);
         model.getAnimationContext().setAnimation(animation);
      }

      // Post-processing runs for every read, animated or not.
      settings.postProcess(model);
   }

   /**
    * Rejects negative counts before they are used as array sizes, so -1 raises "Invalid count: -1"
    * instead of an array size error; zero is allowed.
    */
   private static int checkCount(int count) throws IOException {
      if(count < 0) {
         throw new IOException("Invalid count: " + count);
      }
      return count;
   }

   /**
    * Valid indices lie in 0 up to length minus 1. For example, length 3 accepts 0, 1 and 2 and
    * rejects 3, which turns a bad file index into an IOException instead of an array bounds error.
    */
   private static int checkIndex(int index, int length) throws IOException {
      if(index < 0 || index >= length) {
         throw new IOException("Index out of range: " + index);
      }
      return index;
   }
}
