/*
 * Tests the texture registry end to end on Robolectric's GLES20, with the shadow handing out
 * texture ids and supplying the extension string. Each test writes TGA or DDS files into a
 * temporary folder that the Finder searches. It asks the TextureList for a named entry with use,
 * reads the file with read, and uploads pending textures with load on a new AndroidGL. Reading and
 * loading are separate steps, so an entry is not loaded until load runs. The shadow's extension
 * string is static, so setUp resets it before every test.
 */
package com.ixledex.texture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.opengl.GLES20;

import com.ixledex.io.Finder;
import com.ixledex.io.Stream;
import com.ixledex.opengl.android.AndroidGL;
import com.ixledex.texture.format.TextureByte;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The texture registry: named textures read through a Finder, converted to what the context
 * takes, then loaded to GL.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGLES20Textures.class)
public class TextureListTest
{
	/**
	 * Each test gets its own empty folder, so files written by one test are never found by
	 * another.
	 */
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();
	
	private final Finder finder = new Finder();
	/**
	 * JUnit builds a new instance for each test, so each test starts with an empty registry.
	 */
	private final TextureList list = new TextureList(new TextureLoader());
	
	@Before
	public void setUp()
	{
		// The finder searches only the temporary folder, so a name such as "wall.tga" resolves to
		// the file the test just wrote.
		finder.addFolder(folder.getRoot().getPath());
		// Static shadow state outlives a test; clearing it means no S3TC support unless a test
		// sets the string itself.
		ShadowGLES20Textures.extensions = "";
	}
	
	/** A 2x2 gray TGA, bottom row first. */
	private void writeGray(String name, int a, int b, int c, int d) throws IOException
	{
		// Type 3 is an uncompressed gray TGA with 8 bits a pixel; descriptor 0 stores the bottom
		// row first, so a and b are the bottom row.
		Files.write(new File(folder.getRoot(), name).toPath(),
			TgaTest.tga(3, 0, 0, 0, 2, 2, 8, 0, new byte[] { (byte) a, (byte) b, (byte) c, (byte) d }));
	}
	
	@Test
	public void readsAndLoadsANamedTexture() throws IOException
	{
		writeGray("wall.tga", 10, 20, 30, 40);
		// use only registers the name and returns its entry; no file is read until read is called.
		final Texture texture = list.use("wall.tga");
		assertTrue(list.read(finder, texture, null));
		assertFalse(texture.isLoaded());
		// The one texture read above is uploaded here, so the call returns 1.
		assertEquals(1, list.load(new AndroidGL(20)));
		assertTrue(texture.isLoaded());
		assertEquals("wall.tga", texture.get().getName());
		assertEquals(2, texture.get().getWidth());
		// A one-channel file is uploaded as GL_LUMINANCE.
		assertEquals(GLES20.GL_LUMINANCE, texture.get().getFormat());
		assertEquals(TextureID.RgbMode.Grey, texture.get().getRgbChannelMode());
		assertEquals(1, list.getNumLoadedTextures());
		
		// The GL id is kept so the test can check that destroyAll deleted it, which the shadow
		// records by removing the id from its set.
		final int id = texture.get().id;
		list.destroyAll(new AndroidGL(20));
		assertFalse(texture.isLoaded());
		assertFalse(ShadowGLES20Textures.textures.contains(id));
	}
	
	@Test
	public void cubeMapsNeedAllSixFaces() throws IOException
	{
		// mapNameToFileName expands the cube-map name into six face file names; only five are
		// written, so the first read must fail.
		final String[] faces = TextureList.mapNameToFileName("sky.tga" + TextureList.CUBEMAP_EXT);
		for (int i = 0; i < 5; i++)
			writeGray(faces[i], i, i, i, i);
		final Texture sky = list.use("sky.tga" + TextureList.CUBEMAP_EXT);
		assertFalse(list.read(finder, sky, null));
		writeGray(faces[5], 5, 5, 5, 5);
		// the failure is remembered until a forced read
		assertFalse(list.read(finder, sky, null));
		// The extra true forces a fresh read, which now finds all six faces.
		assertTrue(list.read(finder, sky, null, true));
		assertEquals(1, list.load(new AndroidGL(20)));
		assertEquals(GLES20.GL_TEXTURE_CUBE_MAP, sky.get().target);
	}
	
	@Test
	public void dot3NamesTurnHeightsIntoNormals() throws IOException
	{
		// heights rise by 64 to the right: the normal (-64, 0, 32) over its length, mapped to 0-255
		writeGray("bump.tga", 0, 64, 0, 64);
		// Appending DOT3_EXT to the name asks the registry to turn the gray heights into a normal
		// map.
		final Texture bump = list.use("bump.tga" + TextureList.DOT3_EXT);
		assertTrue(list.read(finder, bump, null));
		final ITexture normals = list.getTextureSw(bump)[0];
		assertEquals(3, normals.getNumChannels());
		// (-64, 0, 32) has length about 71.55, giving (-0.894, 0, 0.447); (v + 1) / 2 * 255 gives
		// about 13.5, 127.5 and 184.5, stored as 13, 128 and 185.
		assertArrayEquals(new byte[] { 13, (byte) 128, (byte) 185 }, java.util.Arrays.copyOf(TextureIOTest.raw(normals), 3));
	}
	
	@Test
	public void convertsToWhatTheContextTakes() throws IOException
	{
		// a DXT1 file on a context without S3TC is decoded to RGB
		final byte[] pixels = new byte[48];
		// A 4x4 RGB image: the first 12 bytes make one row of white pixels and the rest stay
		// black, so the block holds only its two end colors.
		for (int i = 0; i < 12; i++)
			pixels[i] = (byte) 0xFF;
		final TextureWriterParam param = new TextureWriterParam(new Stream(new File(folder.getRoot(), "a.dds").getPath()));
		param.ddsFormat = Dds.DdsFormat.DXT1;
		TextureIO.get().writeTexture(param, new TextureByte(3, 4, 4, 1, pixels));
		list.load(new AndroidGL(20));
		final Texture dds = list.use("a.dds");
		assertTrue(list.read(finder, dds, null));
		final ITexture decoded = list.getTextureSw(dds)[0];
		// The assertion fails if the read texture is still a compressed one.
		assertNull(decoded instanceof ITextureCompressed ? decoded : null);
		assertArrayEquals(pixels, TextureIOTest.raw(decoded));
		
		// with S3TC, a texture set to DXT5 is compressed before upload
		ShadowGLES20Textures.extensions = "GL_EXT_texture_compression_s3tc";
		// Loading again after setting the extension string gives the registry a context that
		// supports S3TC.
		list.load(new AndroidGL(20));
		writeGray("b.tga", 0, 0, 0, 0);
		final Texture gray = list.use("b.tga");
		assertTrue(list.read(finder, gray, new TextureParam().setCompression(Dds.DdsFormat.DXT5.code)));
		assertEquals(1, list.load(new AndroidGL(20)));
		// 0x83F3 is GL_COMPRESSED_RGBA_S3TC_DXT5_EXT.
		assertEquals(0x83F3, gray.get().getFormat());
	}
	
	@Test
	public void channelModesComeFromThePixels()
	{
		// gray-alpha pixels: cut-out alpha (below the threshold of 5 or opaque), then a blended one
		final byte[] pixels = { 0, (byte) 0xFF, (byte) 0xFF, 4 };
		// Two channels, 2x1: the gray-alpha pairs (0, 255) and (255, 4).
		final ITexture texture = new TextureByte(2, 2, 1, 1, pixels);
		// Gray values are only 0 and 255, so the mode is BlackWhite.
		assertEquals(TextureID.RgbMode.BlackWhite, texture.getRgbMode(5));
		// Alpha 255 is opaque and 4 is below the threshold of 5, so alpha test is enough.
		assertEquals(TextureID.AlphaMode.AlphaTest, texture.getAlphaMode(5));
		// Alpha 5 is not below the threshold and is not opaque, so blending is needed; a gray of 7
		// makes the mode Grey.
		pixels[3] = 5;
		pixels[2] = 7;
		assertEquals(TextureID.RgbMode.Grey, texture.getRgbMode(5));
		assertEquals(TextureID.AlphaMode.AlphaBlend, texture.getAlphaMode(5));
		// One pixel whose channels differ (1, 2, 1) needs full RGB.
		assertEquals(TextureID.RgbMode.Rgb, new TextureByte(3, 1, 1, 1, new byte[] { 1, 2, 1 }).getRgbMode(5));
	}
}
