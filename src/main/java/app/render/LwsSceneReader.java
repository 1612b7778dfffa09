/*
 * Turns a block-structured scene text into a ChannelSet of object and bone animations. read finds
 * the LWSC header block, then readScene walks the single-line blocks: it creates an object entry
 * for each load or null-object tag and adds bones under the current object. A motion tag passes
 * control to readKeyFrame, which consumes the channel and envelope blocks that follow and builds a
 * KeyFrame through buildKeyFrame and channelValue. After the scan, linkHierarchy nests objects and
 * bones by their parent indices and collectConstraints builds MuscleSolver pairs. computeKeyTimes
 * then merges key times, evaluates frames with parents before children, and solves the
 * constraints.
 */
package app.render;

import com.ixledex.animation.KeyFrame;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.util.Array;

import app.render.AnimationData.*;
import app.render.TextBlockReader.*;

import java.io.IOException;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * A reader holds one block reader at a time: read sets it and clears it in its finally block, so
 * the private parsing methods work only when called from inside read.
 */
final public class LwsSceneReader {
  /**
   * Set by read and nulled afterwards; readScene and readKeyFrame both pull successive blocks from
   * it, so a motion tag's channel blocks are consumed before the scene loop resumes.
   */
  private TextBlockReader chunks = null;
  /**
   * Starts at -1 and is incremented before use, so the first object gets index 0; read does not
   * reset it, so a second read on the same reader continues the numbering.
   */
  private int instanceCount = -1;
  /**
   * Counts bones across all objects of the scene, not per object; the first bone gets 0, and frame
   * indices from ParentItem are compared with these global numbers.
   */
  private int boneCount = -1;
  private final Transform flipTransform;

  public LwsSceneReader() {
    // A half turn, pi radians, about the Y axis, built once per reader.
    final Quat flipAxis = new Quat().setAxisAngle(Vec3.axisY, 3.1415927F);
    flipTransform = new Transform();
    flipTransform.setRotation(flipAxis);
  }

  /**
   * Takes the motion block itself, then reads blocks in a fixed order: one NumChannels block, then
   * for each channel a Channel block followed by a multi-line envelope block; any other order
   * throws IOException.
   */
  private KeyFrame readKeyFrame(TextBlock block) throws IOException {
    TextLine line = block.getLine(0);
    if (line.kind != SceneTag.ObjectMotion && line.kind != SceneTag.BoneMotion) throw new IOException("Wrong key chunk.");
    block = chunks.readNextBlock();
    line = block.getLine(0);
    if (line.kind != SceneTag.NumChannels) throw new IOException("Wrong key chunk.");
    int numChannels = ParserUtils.parseInt(line.value);
    // Nine slots indexed by channel id; an id outside 0..8 throws ArrayIndexOutOfBoundsException
    // at the add below.
    Array[] channels = new Array[9];
    for (int i = 0; i < 9; i++) channels[i] = new Array();
    for (int c = 0; c < numChannels; c++) {
      line = chunks.readNextBlock().getLine(0);
      if (line.kind != SceneTag.Channel) throw new IOException("A channel chunk is expected.");
      int channelID = ParserUtils.parseInt(line.value);
      block = chunks.readNextBlock();
      // The envelope needs at least its Envelope line and the count line, so a single-line block
      // here means the envelope is missing.
      if (block.lines.size() > 1) {
        TextLine line2 = block.getLine(0);
        if (line2.kind != SceneTag.Envelope) throw new IOException("Envelope chunk expected");
        line2 = block.getLine(1);
        if (line2.kind != SceneTag.INTEGER) throw new IOException("Integer chunk expected");
        int numSpans = ParserUtils.parseInt(line2.keyword);
        int currentLine = 2;
        for (int s = 0; s < numSpans; s++) {
          TextLine spanLine = block.getLine(currentLine++);
          // Each span line needs at least nine tokens: two numbers, an interpolation index and six
          // floats; a shorter line throws NoSuchElementException.
          StringTokenizer tokenizer = new StringTokenizer(spanLine.value);
          SpanRange span = new SpanRange();
          final float spanEa = ParserUtils.parseFloat(tokenizer.nextToken());
          final float spanTime = ParserUtils.parseFloat(tokenizer.nextToken());
          span.values = new float[6];
          InterpolationType.fromIndex(ParserUtils.parseInt(tokenizer.nextToken()));
          for (int i = 0; i < 6; i++) {
            span.values[i] = ParserUtils.parseFloat(tokenizer.nextToken());
          }
          // min gets the first number and max the second; buildKeyFrame and channelValue read max
          // as the key time and min as the value.
          span.min = spanEa;
          span.max = spanTime;
          channels[channelID].add(span);
        }
      } else {
        throw new IOException("A multiple block line is expected.");
      }
    }
    return buildKeyFrame(channels);
  }

  private final static KeyFrame buildKeyFrame(Array[] channels) {
    // The TreeSet sorts the times and merges equal ones, so channels keyed at the same time share
    // one pose; channel 0 keyed at 0 and 1 plus channel 1 keyed at 1 and 2 give poses at 0, 1 and
    // 2.
    TreeSet times = new TreeSet();
    for (int c = 0; c < 9; c++)
      if (channels[c] != null) {
        Iterator i = channels[c].iterator();
        while (i.hasNext()) {
          SpanRange span = (SpanRange) i.next();
          times.add(span.max);
        }
      }

    float[] keyTimes = MathFunc.timeSetToArray(times);
    KeyPose[] keys = new KeyPose[keyTimes.length];

    for (int i = 0; i < keyTimes.length; i++) {
      keys[i] = new KeyPose();
      // The weight holds the key time and is later the position passed to KeyFrame.insert.
      keys[i].weight = keyTimes[i];
    }

    final Vec3 v = new Vec3();

    for (int c = 0; c < 9; c++) {
      if (channels[c].isEmpty()) continue;
      // Every channel with keys gives a value at every key time, also at other channels' times.
      for (int index = 0; index < keyTimes.length; index++) {
        final float span_val = channelValue(channels[c], keyTimes[index]);
        KeyPose k = keys[index];
        Transform t = k.transform;

        // Channels 0-2 are position, 3-5 rotation, 6-8 scale.
        switch (c) {
          case 0:
            t.getPosition(v);
            v.x = span_val;
            t.setPosition(v);
            break;
          case 1:
            t.getPosition(v);
            v.y = span_val;
            t.setPosition(v);
            break;
          case 2:
            t.getPosition(v);
            // Only the Z position is negated; X and Y are taken as read.
            v.z = -span_val;
            t.setPosition(v);
            break;
          case 3:
            // Rotation channels only collect three angles in offset; they become a quaternion
            // after all channels are sampled.
            if (k.offset == null) k.offset = new Vec3();
            k.offset.x = span_val;
            break;
          case 4:
            if (k.offset == null) k.offset = new Vec3();
            k.offset.y = span_val;
            break;
          case 5:
            if (k.offset == null) k.offset = new Vec3();
            k.offset.z = span_val;
            break;
          case 6:
            t.getScale(v);
            v.x = span_val;
            t.setScale(v);
            break;
          case 7:
            t.getScale(v);
            v.y = span_val;
            t.setScale(v);
            break;
          case 8:
            t.getScale(v);
            v.z = span_val;
            t.setScale(v);
            break;
          default:
            break;
        }
      }
    }

    KeyFrame keyframe = new KeyFrame(keys.length);

    for (KeyPose k : keys) {
      Vec3 vec = new Vec3();
      // A zero position and a unit scale are cleared, so each transform keeps only the parts that
      // differ from the default.
      if (k.transform.hasPosition() && k.transform.getPosition(vec).isZeroVector()) k.transform.setPosition(null);
      if (k.transform.hasScale() && k.transform.getScale(vec).isUnitVector()) k.transform.setScale(null);
      // Any rotation is dropped and then rebuilt from the offset angles, and only when at least
      // one angle is nonzero.
      k.transform.setRotation(null);
      if (k.offset != null && !k.offset.isZeroVector()) {
        Quat rotation = new Quat();
        // The angles are used as read, without unit conversion: channel 3 turns about Y and
        // channel 4 about X, both negated, and channel 5 about Z. They are combined by successive
        // multiply calls in the order Y, X, Z.
        rotation.setAxisAngle(Vec3.axisY, -k.offset.x);
        rotation.multiply(rotation, new Quat().setAxisAngle(Vec3.axisX, -k.offset.y));
        rotation.multiply(rotation, new Quat().setAxisAngle(Vec3.axisZ, k.offset.z));
        k.transform.setRotation(rotation);
      }
      keyframe.insert(k.weight, k.transform);
    }

    return keyframe;
  }

  /**
   * The channel's value at a time: linear between its keys before and after the time, the first or
   * last key's value outside them.
   */
  private static float channelValue(Array spans, float time) {
    // Example: keys (time 0, value 1) and (time 10, value 3) sampled at time 5 give 1 + 2 * 5 / 10
    // = 2. On equal times, before keeps the last such span and after the first.
    SpanRange before = null, after = null;
    for (SpanRange span : (Iterable<SpanRange>) spans) {
      if (span.max <= time && (before == null || span.max >= before.max)) before = span;
      if (span.max >= time && (after == null || span.max < after.max)) after = span;
    }
    // A time earlier than every key takes the first key's value; with no spans at all, after is
    // also null and this throws, which is why buildKeyFrame skips empty channels.
    if (before == null) return after.min;
    // An exact hit sets before and after to spans at the same time, and returning here avoids
    // dividing by zero.
    if (after == null || after.max == before.max) return before.min;
    return before.min + (after.min - before.min) * (time - before.max) / (after.max - before.max);
  }

  /**
   * Reads three whitespace-separated floats; extra tokens are ignored, and fewer than three throw
   * NoSuchElementException.
   */
  protected static Vec3 parseVec3(String value) {
    StringTokenizer tokenizer = new StringTokenizer(value);
    return new Vec3(ParserUtils.parseFloat(tokenizer.nextToken()),
      ParserUtils.parseFloat(tokenizer.nextToken()),
      ParserUtils.parseFloat(tokenizer.nextToken()));
  }

  /**
   * Evaluates the bone at key, passes its result to the listener if one is set, then recurses with
   * this bone's result, so each parent is computed before its children.
   */
  private void applyBoneFrame(AnimationChannel bone, KeyFrame key) {
    bone.transformFrame(key);

    if (bone.listener != null) bone.listener.apply(bone.result);

    for (AnimationChannel b : bone.children)
      applyBoneFrame(b, bone.result);
  }

  /**
   * Hands the one shared time set to this bone's source and, recursively, to every nested bone.
   */
  private final void insertBoneTimes(AnimationChannel bone, TreeSet times) {
    bone.source.insertTimes(times);
    for (AnimationChannel b : bone.children)
      insertBoneTimes(b, times);
  }

  /**
   * Either flag may be off. computeKeyTimes first runs the transform pass over all roots and then
   * the children pass, so every object's result exists before any bone is evaluated; nested
   * objects get the same flags, with this instance as their parent.
   */
  private void applyInstanceFrame(BoneAnimation instance, BoneAnimation parent, boolean transform, boolean children) {
    if (transform) instance.transformFrame(parent != null ? parent.result : null);

    if (children)
      for (AnimationChannel b : instance.keys)
        applyBoneFrame(b, instance.result);

    for (BoneAnimation a : instance.parts)
      applyInstanceFrame(a, instance, transform, children);
  }

  /**
   * Covers the object's own source, each bone in its flat list with that bone's nested bones, and
   * every nested object.
   */
  private final void insertInstanceTimes(BoneAnimation instance, TreeSet times) {
    instance.source.insertTimes(times);
    for (AnimationChannel b : instance.children)
      insertBoneTimes(b, times);

    for (BoneAnimation a : instance.parts)
      insertInstanceTimes(a, times);
  }

  /**
   * objectAnim and boneAnim track the current object and bone. Tags after AddBone apply to that
   * bone until the next object tag resets boneAnim, so a ParentItem is read as an object's or a
   * bone's by position alone.
   */
  private void readScene(ChannelSet scene) throws IOException {
    BoneAnimation objectAnim = null;
    AnimationChannel boneAnim = null;

    for (; ; ) {
      // Read the next block.
      TextBlock block = chunks.readNextBlock();

      // End of the scene.
      if (block == null) break;

      // Multi-line blocks are passed over here; the envelope blocks after a motion tag are read
      // inside readKeyFrame.
      if (block.lines.size() == 1) {
        // Single-line blocks carry one scene tag.
        TextLine line = block.getLine(0);

        // parse the current chunk
        switch (line.kind) {
          case PreviewFirstFrame:
            scene.frameStart = ParserUtils.parseInt(line.value);
            break;
          case PreviewLastFrame:
            scene.frameEnd = ParserUtils.parseInt(line.value);
            break;
          case FramesPerSecond:
            // Stored in keyCount; computeKeyTimes divides the preview frame numbers by it to get
            // times.
            scene.keyCount = ParserUtils.parseInt(line.value);
            break;
          case CurrentFrame:
            ParserUtils.parseInt(line.value);
            break;

          case LoadObjectLayer:
            instanceCount += 1;
            // The first token is skipped, and switching delimiters to tabs and line breaks makes
            // the name the rest of the line, spaces included, then trimmed.
            StringTokenizer tokenizer = new StringTokenizer(line.value);
            tokenizer.nextToken();
            objectAnim = new BoneAnimation();
            objectAnim.boneIndex = instanceCount;
            objectAnim.name = tokenizer.nextToken("\t\n\r\f").trim();
            scene.boneAnims.add(objectAnim);
            boneAnim = null;
            break;
          case AddNullObject:
            instanceCount += 1;
            StringTokenizer tokenizer2 = new StringTokenizer(line.value);
            objectAnim = new BoneAnimation();
            objectAnim.boneIndex = instanceCount;
            // A null object's name is only its first whitespace-separated token.
            objectAnim.name = tokenizer2.nextToken();
            scene.boneAnims.add(objectAnim);
            boneAnim = null;
            break;
          case AddBone:
            // A bone always attaches to the most recent object, and a bone before any object
            // throws.
            if (objectAnim == null) throw new IOException("Instance not found.");
            boneCount++;
            boneAnim = new AnimationChannel();
            boneAnim.boneIndex = boneCount;
            objectAnim.children.add(boneAnim);
            break;
          case ParentItem:
            if (boneAnim == null) {
              if (objectAnim == null) throw new IOException("Instance not found.");
              // The value is hex; bit 0x10000000 marks a parent given in the low 28 bits, so
              // "10000003" gives parent 3 and any value without that bit gives -1.
              int parent = Integer.parseInt(line.value, 16);
              boolean hasParent = (parent & 0x10000000) != 0;
              if (hasParent) objectAnim.parentIndex = parent & 0x0FFFFFFF;
              else objectAnim.parentIndex = -1;
            } else {
              int parent = Integer.parseInt(line.value, 16);
              boolean hasParent = (parent & 0x10000000) != 0;
              if (hasParent) {
                boneAnim.parentIndex = parent & 0x0FFFFFFF;
                boneAnim.frameIndex = -1;
              } else {
                // Without bit 0x10000000, bit 0x40000000 splits the value: the low 16 bits are the
                // parent object and bits 16 to 27 the parent bone, so "40010002" gives parentIndex
                // 2 and frameIndex 1.
                boolean hasFrame = (parent & 0x40000000) != 0;
                if (hasFrame) {
                  boneAnim.parentIndex = parent & 0xFFFF;
                  boneAnim.frameIndex = (parent & 0xFFF0000) >> 16;
                } else {
                  boneAnim.parentIndex = -1;
                  boneAnim.frameIndex = -1;
                }
              }
            }
            break;
          case BoneName:
            if (boneAnim == null) throw new IOException("Bone not found.");
            boneAnim.name = line.value;
            break;
          case BoneRestPosition:
            if (boneAnim == null) throw new IOException("Bone not found.");
            parseVec3(line.value);
            break;
          case BoneRestDirection:
            if (boneAnim == null) throw new IOException("Bone not found.");
            parseVec3(line.value);
            break;
          case BoneRestLength:
            if (boneAnim == null) throw new IOException("Bone not found.");
            boneAnim.weight = ParserUtils.parseFloat(line.value);
            break;
          case BoneWeightMapName:
            if (boneAnim == null) throw new IOException("Bone not found.");
            boneAnim.parentName = line.value;
            break;
          case BoneMotion:
            if (boneAnim == null) throw new IOException("Bone not found.");
            // readKeyFrame advances the shared block reader past the channel blocks, so the loop
            // resumes after the last envelope.
            boneAnim.source = readKeyFrame(block);
            break;
          case GoalObject:
            if (boneAnim == null) throw new IOException("Bone not found.");
            if (boneAnim.listener != null) throw new IOException("Multiple bone constraint not supported.");
            // The file counts objects from one, the stored index from zero: "1" becomes 0.
            int objectIndex = ParserUtils.parseInt(line.value) - 1;
            boneAnim.listener = new SamplerCallback(scene, objectIndex);
            break;
          case BoneMuscleFlex:
            if (boneAnim == null) throw new IOException("Bone not found.");
            boneAnim.enabled = true;
            break;
          case ObjectMotion:
            if (objectAnim == null) throw new IOException("Instance not found.");
            objectAnim.source = readKeyFrame(block);
            break;
          default:
            break;
        }
      }
    }

    // The order matters: constraints walk the bone tree that linkHierarchy builds, and
    // computeKeyTimes solves the constraints collected here.
    linkHierarchy(scene);
    collectConstraints(scene);
    computeKeyTimes(scene);
  }

  /**
   * Creates one MuscleSolver for each enabled bone with an enabled child. The recursion covers the
   * whole subtree either way, so enabled pairs below a disabled bone are still found.
   */
  private void addConstraints(ChannelSet scene, BoneAnimation instance, AnimationChannel bone) {
    if (bone.enabled) {
      for (AnimationChannel b : bone.children) {
        if (b.enabled) {
          MuscleSolver c = new MuscleSolver(bone, b);
          // done is true only when both bones have a key count other than one; counts 3 and 1 give
          // false.
          if ((bone.source.size() != 1) &&
              (b.source.size() != 1)) {
            c.done = true;
          } else {
            c.done = false;
          }
          instance.channels.add(c);
        }
        addConstraints(scene, instance, b);
      }
    } else
      for (AnimationChannel b : bone.children)
        addConstraints(scene, instance, b);
  }

  private final void insertSceneTimes(ChannelSet scene, TreeSet times) {
    for (BoneAnimation instance : scene.boneAnims)
      insertInstanceTimes(instance, times);
  }

  private static void linkHierarchy(ChannelSet scene) {
    // fallback starts as a copy of all objects and loses each one attached under another object,
    // leaving those with no parent index or one that matches no object.
    scene.fallback = (Array<BoneAnimation>) scene.boneAnims.clone();

    for (BoneAnimation instance : scene.boneAnims) {
      if (instance.parentIndex != -1) {
        for (BoneAnimation parent : scene.boneAnims) {
          if (instance.parentIndex == parent.boneIndex) {
            parent.parts.add(instance);
            scene.fallback.remove(instance);
            break;
          }
        }
      }
    }

    for (BoneAnimation instance : scene.boneAnims) {
      // keys starts with all of the object's bones and loses each bone moved under another bone,
      // leaving the top-level bones used for evaluation and constraints.
      instance.keys = (Array<AnimationChannel>) instance.children.clone();
      for (AnimationChannel b : instance.children) {
        // A bone is nested only if its parentIndex is this object and its frameIndex names one of
        // this object's bones; all other bones stay in keys.
        if (b.parentIndex == instance.boneIndex) {
          if (b.frameIndex != -1) {
            for (AnimationChannel p : instance.children) {
              if (b.frameIndex == p.boneIndex) {
                p.children.add(b);
                instance.keys.remove(b);
                break;
              }
            }
          }
        }
      }
    }
  }

  private void collectConstraints(ChannelSet scene) {
    for (BoneAnimation instance : scene.boneAnims)
      for (AnimationChannel b : instance.keys)
        addConstraints(scene, instance, b);
  }

  private void computeKeyTimes(ChannelSet scene) {
    TreeSet times = new TreeSet();

    // Key times come from every object source and from every bone in each flat bone list; null
    // sources are skipped.
    for (BoneAnimation inst : scene.boneAnims) {
      if (inst.source != null) {
        inst.source.listKeyTimes(times);
      }

      for (AnimationChannel b : inst.children) {
        if (b.source != null) {
          b.source.listKeyTimes(times);
        }
      }
    }

    float[] keyValues = MathFunc.timeSetToArray(times);
    scene.fps = 0;
    // fps and flags hold key indices here: fps starts at 0, and flags at the last index, which is
    // -1 when there are no keys.
    scene.flags = keyValues.length - 1;

    // With keyCount zero, no frame-to-time conversion is done and both defaults stay.
    if (scene.keyCount != 0) {
      // Example: frame 30 at keyCount 30 gives time 1.0; with key times 0, 0.5, 1.0 and 2.0, the
      // first time above 1.0 - 0.001 is at index 2, so fps becomes 2.
      final float ea_begin = (float) scene.frameStart / scene.keyCount;
      final float ea_end = (float) scene.frameEnd / scene.keyCount;

      for (int i = 0; i < keyValues.length; i++) {
        if (ea_begin - keyValues[i] < 0.001F) {
          scene.fps = i;
          break;
        }
      }

      if (scene.fps != 0) {
        for (int i = keyValues.length - 1; i >= 0; i--) {
          if (ea_end - keyValues[i] < 0.001F) {
            scene.flags = i;
            break;
          }
        }
      }
    }

    // Every source gets the full time set before evaluation, so all channels share the same key
    // times.
    insertSceneTimes(scene, times);

    for (BoneAnimation inst : scene.fallback)
      applyInstanceFrame(inst, null, true, false);

    for (BoneAnimation inst : scene.fallback)
      applyInstanceFrame(inst, null, false, true);

    // Solvers run last, once every object and bone result has been computed.
    for (BoneAnimation inst : scene.boneAnims)
      for (MuscleSolver c : inst.channels)
        c.solve();
  }

  /**
   * The input must contain a single-line LWSC block; blocks before it are skipped, and the scene
   * is read from the block after it.
   */
  final public ChannelSet read(Stream input, ModelReaderSettings settings) throws IOException {
    chunks = new TextBlockReader(input);
    try {
      chunks.close();
      // The block reader is closed and then reopened on a stream from its source before scanning
      // begins.
      chunks.openStream(chunks.source.open());
      settings.fireStreamAccess_(input);

      boolean found = false;
      for (; ; ) {
        TextBlock block = chunks.readNextBlock();
        if (block == null) break;
        if (block.lines.size() != 1) continue;

        switch (block.getLine(0).kind) {
          case LWSC:
            found = true;
            break;
          default:
            continue;
        }

        break;
      }

      if (!found) throw new IOException("LWS file format not supported.");

      ChannelSet scene = new ChannelSet();
      readScene(scene);

      return scene;
    } finally {
      chunks.close();
      chunks = null;
    }
  }
}
