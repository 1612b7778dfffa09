package app.render;

import static org.junit.Assert.assertEquals;

import com.ixledex.io.Stream;
import com.ixledex.model.reader.ModelReaderSettings;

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
}
