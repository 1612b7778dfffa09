/*
 * Decodes common image files into byte textures through Android's BitmapFactory, and offers its
 * extensions for reading only. isReadSupported matches a stream's lowercased extension against
 * that list, and readTexture turns the decoded ARGB pixels into packed RGB or RGBA bytes with the
 * rows reversed.
 */
package com.ixledex.texture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixledex.io.Stream;
import com.ixledex.texture.format.TextureByte;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads textures through Android's {@link BitmapFactory}; writing is not supported.
 */
public class AwtIO implements ITextureIO {
    @Override
    public String[] getExtensions(boolean reading) {
        // Writing gets an empty list, which agrees with isWriteSupported returning false.
        return reading ? new String[]{"png", "bmp", "gif", "jpg", "jpeg"} : new String[0];
    }

    @Override
    public boolean isReadSupported(Stream stream) {
        // The match ignores case, so an extension of "PNG" lowercases to "png" and is accepted.
        String ext = stream.getExtension().toLowerCase();
        String[] extensions = getExtensions(true);
        for (String extension : extensions) {
            if (ext.equals(extension)) return true;
        }
        return false;
    }

    @Override
    public boolean isWriteSupported(Stream stream) {
        return false;
    }

    @Override
    public ITexture readTexture(Stream stream) throws IOException {
        InputStream inStream = stream.open();
        Bitmap image = BitmapFactory.decodeStream(inStream);
        inStream.close();
        // BitmapFactory.decodeStream returns null for data it cannot decode, and that becomes an
        // IOException with no message.
        if (image == null) throw new IOException();
        boolean hasAlpha = image.hasAlpha();
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        // Three bytes per pixel without alpha and four with it, so a 2x2 opaque image needs 12
        // bytes.
        int chCount = hasAlpha ? 4 : 3;
        int[] data = new int[imageWidth * imageHeight];
        // Fills data row by row with packed ARGB ints, using a stride equal to the width.
        image.getPixels(data, 0, imageWidth, 0, 0, imageWidth, imageHeight);
        byte[] imgData = new byte[imageWidth * imageHeight * chCount];
        for (int y = 0; y < imageHeight; ++y) {
            for (int x = 0; x < imageWidth; ++x) {
                int index = y * imageWidth + x;
                int pixel = data[index];
                // The shifted values are not masked, but the byte casts below keep only the low 8
                // bits. For 0x80FF4020 the casts give r 0xFF, g 0x40, b 0x20 and a 0x80.
                int a = pixel >> 24;
                int r = pixel >> 16;
                int g = pixel >> 8;
                int b = pixel;
                // rows are flipped vertically
                index = ((imageHeight - 1 - y) * imageWidth + x) * chCount;
                imgData[index] = (byte) r;
                imgData[index + 1] = (byte) g;
                imgData[index + 2] = (byte) b;
                if (hasAlpha) {
                    imgData[index + 3] = (byte) a;
                }
            }
        }
        return new TextureByte(chCount, imageWidth, imageHeight, 1, imgData);
    }

    @Override
    public void writeTexture(TextureWriterParam writerParam, ITexture texture) throws IOException {
        // Always fails, which matches the empty write extension list.
        throw new IOException();
    }
}
