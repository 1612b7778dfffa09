package app.render;

import static org.junit.Assert.assertEquals;

import com.ixledex.IxleDex;
import com.ixledex.io.Stream;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.ReadersTest;
import com.ixledex.texture.TextureList;
import com.ixledex.texture.TextureLoader;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LwsSceneReaderTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** An LWS object layer with a two-key X motion becomes one object animation with its frame rate and two keys. */
  @Test
  public void objectMotionBecomesKeyedObject() throws IOException
  {
    File lws = tmp.newFile("scene.lws");
    Files.write(lws.toPath(), String.join("\n",
        "LWSC", "3", "",
        "PreviewFirstFrame 0", "PreviewLastFrame 30", "FramesPerSecond 30", "",
        "LoadObjectLayer 1 box.lwo",
        "ObjectMotion", "NumChannels 1", "Channel 0",
        "{ Envelope", "  2", "  Key 5 0 0 0 0 0 0 0 0", "  Key 7 1 0 0 0 0 0 0 0", "  Behaviors 1 1", "}",
        "").getBytes(StandardCharsets.ISO_8859_1));
    AnimationData.ChannelSet scene = new LwsSceneReader().read(new Stream(lws.getPath()), new ModelReaderSettings());

    assertEquals(30, scene.keyCount);
    assertEquals(1, scene.boneAnims.size());
    // found by file name, as LwoModelLoader looks the object up
    AnimationData.BoneAnimation box = scene.findBoneAnimation("box.lwo");
    assertEquals(2, box.source.size());
  }

  /**
   * Read as the animation stream of an LWO: the object's motion moves the model over one animation,
   * each channel taking its value between its own keys at the other channels' key times.
   */
  @Test
  public void objectMotionMovesTheLwoModel() throws Exception
  {
    File lwo = tmp.newFile("tri.lwo");
    Files.write(lwo.toPath(), ReadersTest.lwo());
    File lws = tmp.newFile("scene.lws");
    Files.write(lws.toPath(), String.join("\n",
        "LWSC", "3", "", "FramesPerSecond 30", "",
        "LoadObjectLayer 1 tri.lwo",
        "ObjectMotion", "NumChannels 3",
        "Channel 0", "{ Envelope", "  1", "  Key 2 1 0 0 0 0 0 0 0", "  Behaviors 1 1", "}",
        "Channel 1", "{ Envelope", "  2", "  Key 0 0 0 0 0 0 0 0 0", "  Key 1 2 0 0 0 0 0 0 0", "  Behaviors 1 1", "}",
        "Channel 2", "{ Envelope", "  1", "  Key 3 0 0 0 0 0 0 0 0", "  Behaviors 1 1", "}",
        "").getBytes(StandardCharsets.ISO_8859_1));
    ModelReaderSettings settings = new ModelReaderSettings();
    settings.stream = new Stream(lwo.getPath());
    settings.animationStream = new Stream(lws.getPath());
    settings.animated = true;
    AssetManager assets = new AssetManager();
    assets.textures = new TextureList(new TextureLoader());
    Model model = IxleDex.get().read(assets, settings);

    assertEquals(1, model.getNumAnimations());
    Transform atOne = new Transform();
    model.getTransforms().getValue(atOne, 1f);
    Vec3 position = atOne.getPosition(new Vec3());
    assertEquals(2f, position.x, 1e-6f);
    assertEquals(0.5f, position.y, 1e-6f);
    assertEquals(-3f, position.z, 1e-6f);
  }
}
