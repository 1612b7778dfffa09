/*
 * Converts between TGA image data and ITexture objects, keeping the image in the header, texels
 * and colorMap state inherited from TgaImage. On reading, readTexture parses the stream through
 * the inherited read, and checkImage rejects oversized images and out-of-range palette indices.
 * createTexture then expands the texels into a TextureByte with one to four channels and applies
 * the descriptor's flip bits. On writing, writeTexture calls setTexture to rebuild header and
 * texels from a texture, write emits the header, any color map and the pixels either raw or
 * through per-format RLE encoders sharing countRun, and reset then clears all three fields.
 * Methods that read header need readTexture or setTexture to have run first.
 */
package com.ixledex.texture;

import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ByteOutputStream;
import com.ixledex.io.Stream;
import com.ixledex.math.MathFunc;
import com.ixledex.texture.format.TextureByte;

import tga.TgaImage;

import java.io.IOException;
import java.nio.ByteOrder;

/**
 * The Truevision TGA (Tga) texture format codec.
 *
 */
public final class Tga extends TgaImage implements ITextureIO, Cloneable {

    // =-=-=-=-=-=-=-=-=-=-=-=-=-
    // start: private methods
    // =-=-=-=-=-=-=-=-=-=-=-=-=-

    private final void reset() {
        // Drops the header, pixel and palette references after a write so the instance keeps no
        // copy of the last texture. Methods that read header then fail until readTexture or
        // setTexture runs again.
        header = null;
        texels = null;
        colorMap = null;
    }

    private final void writeTexels(ByteOutputStream bout) throws IOException {
        // Writes one byte per pixel, width times height bytes from the start of texels. It serves
        // color-mapped indices and 8-bit grayscale, where each texel is exactly one byte.
        bout.writeBytes(texels, 0, getWidth() * getHeight());
    }

    private final void checkImage() throws IOException {
        final int width = getWidth(), height = getHeight();
        // The product is taken as a long and multiplied by four, the most bytes per pixel
        // createTexture allocates, so the later int allocation can't overflow. For example,
        // 32768x16384 gives 2^31 bytes and is rejected.
        if (width < 0 || height < 0 || (((long) width * height) << 2) > Integer.MAX_VALUE) {
            throw new IOException(String.format("Invalid TGA image size: %dx%d.", width, height));
        }
        if (texels != null && isPaletted()) {
            // Palette entries are counted as three bytes each because copyTexels reads three bytes
            // per index. A missing palette gives zero colors, so any paletted texel then fails the
            // check.
            final int numColors = colorMap == null ? 0 : colorMap.length / 3;
            for (int i = 0; i < texels.length; i++) {
                // Masking with 0xFF reads the index as 0..255 rather than as a signed byte,
                // matching copyTexels, so this bound keeps its colorMap reads in range.
                if ((texels[i] & 0xFF) >= numColors) {
                    throw new IOException("TGA color map index out of range.");
                }
            }
        }
    }

    private final void copyTexels(byte[] out) {
        // Paletted texels expand to three bytes each from the color map. The count is the smaller
        // of the texel count and the pixels out can hold, so any extra output bytes stay zero.
        if (isPaletted()) {
            final int count = MathFunc.min(texels.length, out.length / 3);
            for (int i = 0; i < count; i++) {
                int index = (texels[i] & 0xFF) * 3;
                int outIndex = i * 3;

                out[outIndex + 0] = colorMap[index + 0];
                out[outIndex + 1] = colorMap[index + 1];
                out[outIndex + 2] = colorMap[index + 2];
            }
        } else {
            // Other types copy the raw bytes with no reordering, truncated to whichever array is
            // shorter.
            System.arraycopy(texels, 0, out, 0, MathFunc.min(texels.length, out.length));
        }
    }

    // =-=-=-=-=-=-=-=-=-=-=-=-=-
    // end: private methods
    // =-=-=-=-=-=-=-=-=-=-=-=-=-

    // =-=-=-=-=-=-=-=-=-=-=-=-=-
    // start: static area
    // =-=-=-=-=-=-=-=-=-=-=-=-=-

    /**
     * Counts, from the given offset, the length of a run of equal pixels
     * (out[0]) and the length of a sequence of differing pixels (out[1]),
     * limited to 128 pixels.
     */
    private static final void countRun(byte[] data, int offset, int bytesPerPixel, int maxRunLen, int[] out) {
        // maxRunLen is in pixels, and the writers pass the pixels left in the row, so a packet
        // never crosses a row end. 128 is the most pixels one RLE packet header can describe.
        final int maxDifference = MathFunc.min(128, maxRunLen);
        // count is an exclusive byte limit: offset plus the byte length of maxDifference pixels,
        // clipped to the end of the array.
        final int count = MathFunc.min(bytesPerPixel * maxDifference + offset, data.length);

        boolean found = false;
        // Both counters start at 1 for the pixel at offset. The loop compares each later pixel,
        // byte by byte, with the one before it.
        int sameCount = 1, diffCount = 1;
        for (int i = offset + bytesPerPixel; i < count; i += bytesPerPixel) {
            for (int k = 0; k < bytesPerPixel; k++) {
                found = (data[i + k - bytesPerPixel] == data[i + k]);
                if (!found)
                    break;
            }
            // A match extends the equal run only while no differing pair has been seen, and a
            // mismatch extends the differing sequence only while no match has been seen. The first
            // pair that breaks the pattern ends the scan. With one byte per pixel, [5,5,5,7] gives
            // sameCount 3 and stops at 5 versus 7 with out {3,1}. [1,2,3,3] gives diffCount 3 and
            // stops at the final match with out {1,3}, so the raw count includes the first pixel
            // of the repeat that follows.
            if (found) {
                if (diffCount == 1) {
                    ++sameCount;
                    continue;
                }
            } else if (sameCount == 1) {
                ++diffCount;
                continue;
            }
            out[0] = sameCount;
            out[1] = diffCount;

            return;
        }

        // Reached when the byte limit is hit without a break, for example at the row end or after
        // 128 pixels.
        out[0] = sameCount;
        out[1] = diffCount;
    }

    // =-=-=-=-=-=-=-=-=-=-=-=-=-
    // end: static area
    // =-=-=-=-=-=-=-=-=-=-=-=-=-

    // =-=-=-=-=-=-=-=-=-=-=-=-=-
    // start: RLE methods
    // =-=-=-=-=-=-=-=-=-=-=-=-=-

    private final void writeRleGray8(ByteOutputStream bout) throws IOException {
        // Encodes one byte per pixel and serves paletted indices and 8-bit grayscale. offset is a
        // byte index into texels that carries on across rows, while x restarts each row. Each
        // packet is a header byte holding the pixel count minus one, with bit 7 set for a run. A
        // run packet is followed by one value and a raw packet by every value.
        final int[] run = new int[2];
        int raw, offset = 0;

        int numRuns = 0, numRaw = 0;
        int packetHeader;
        for (int y = 0, numPixels; y < header.height; y++) {
            for (int x = 0; x < header.width; x += numPixels) {
                {
                    countRun(texels, offset, 1, header.width - x, run);
                    numRuns = run[0];
                    numRaw = run[1];
                }

                // if numRuns > 1 then it's run-length packet
                raw = (numRuns > 1) ? 0 : 1;
                // A repeat of two or more pixels becomes a run packet; otherwise the raw count is
                // used. Take one row of five, [5,5,5,7,8]. The first packet is a run of 3, with
                // header 0x82 and the byte 5. At offset 3, countRun then yields {1,2}, giving a
                // raw packet with header 0x01 and the bytes 7 and 8.
                numPixels = raw != 0 ? numRaw : numRuns;
                if (numPixels > 128) {
                    numPixels = 128;
                }
                packetHeader = numPixels - 1;

                // check the packet header range
                if ((packetHeader & 0x80) != 0) {
                    throw new IOException("Wrong packet header.");
                }

                // store the packet header
                final int run_offset = 0x80;
                bout.writeByte((byte) (packetHeader | (raw != 0 ? 0 : run_offset)));

                // write run or raw texels
                ++packetHeader;
                // After the increment, packetHeader holds the pixel count again. offset advances
                // by it for both kinds of packet, because a run stands for that many source pixels
                // even though only one value is written.
                if (raw != 0) {
                    bout.writeBytes(texels, offset, packetHeader);
                    offset += packetHeader;
                } else {
                    bout.writeByte(texels[offset]);
                    offset += packetHeader;
                }
            }
        }
    }

    /**
     * Packs three-byte source pixels into 16-bit values. The top five bits of bytes 0, 1 and 2 go
     * to bits 14-10, 9-5 and 4-0, bit 15 stays zero, and writeShort emits each value in the
     * stream's little-endian order. Runs are detected on the three-byte source pixels.
     */
    private final void writeRleRgb16(ByteOutputStream bout) throws IOException {
        final int[] run = new int[2];
        final int bytesPerPixel = 3;
        int raw, offset = 0;

        int numRuns = 0, numRaw = 0;
        int packetHeader;
        int k;
        for (int y = 0, numPixels; y < header.height; y++) {
            for (int x = 0; x < header.width; x += numPixels) {
                {
                    countRun(texels, offset, bytesPerPixel, header.width - x, run);
                    numRuns = run[0];
                    numRaw = run[1];
                }

                // if numRuns > 1 then it's run-length packet
                raw = (numRuns > 1) ? 0 : 1;
                numPixels = raw != 0 ? numRaw : numRuns;
                if (numPixels > 128) {
                    numPixels = 128;
                }
                packetHeader = numPixels - 1;

                // check the packet header range
                if ((packetHeader & 0x80) != 0) {
                    throw new IOException("Wrong packet header.");
                }

                // store the packet header
                final int runOffset = 0x80;
                bout.writeByte((byte) (packetHeader | (raw != 0 ? 0 : runOffset)));

                // write run or raw texels
                ++packetHeader;
                if (raw == 0) {
                    // The signed shift sign-extends, but each mask keeps only the five wanted
                    // bits, so the result matches an unsigned shift. Example: bytes 0xFF, 0x80,
                    // 0x00 give 0x7C00 | 0x0200 | 0 = 0x7E00.
                    short s = (short) ((texels[offset + 0] >> 3 << 10) & 0x7C00);
                    s |= ((texels[offset + 1] >> 3 << 5) & 0x03E0);
                    s |= (texels[offset + 2] >> 3) & 0x1F;
                    bout.writeShort(s);

                    offset += packetHeader * bytesPerPixel;
                } else {
                    for (k = 0; k < packetHeader; k++) {
                        short s = (short) ((texels[offset + 0] >> 3 << 10) & 0x7C00);
                        s |= ((texels[offset + 1] >> 3 << 5) & 0x03E0);
                        s |= (texels[offset + 2] >> 3) & 0x1F;
                        bout.writeShort(s);

                        offset += bytesPerPixel;
                    }
                }
            }
        }
    }

    /**
     * Copies each two-byte pixel unchanged: one pair for a run, or all pairs for a raw packet.
     * offset moves two bytes per pixel, hence the shifts by one.
     */
    private final void writeRleGrayAlpha16(ByteOutputStream bout) throws IOException {
        final int[] run = new int[2];
        final int bytesPerPixel = 2;
        int raw, offset = 0;

        int numRuns = 0, numRaw = 0;
        int packetHeader;
        for (int y = 0, numPixels; y < header.height; y++) {
            for (int x = 0; x < header.width; x += numPixels) {
                {
                    countRun(texels, offset, bytesPerPixel, header.width - x, run);
                    numRuns = run[0];
                    numRaw = run[1];
                }

                // if numRuns > 1 then it's run-length packet
                raw = (numRuns > 1) ? 0 : 1;
                numPixels = raw != 0 ? numRaw : numRuns;
                if (numPixels > 128) {
                    numPixels = 128;
                }
                packetHeader = numPixels - 1;

                // check the packet header range
                if ((packetHeader & 0x80) != 0) {
                    throw new IOException("Wrong packet header.");
                }

                // store the packet header
                final int run_offset = 0x80;
                bout.writeByte((byte) (packetHeader | (raw != 0 ? 0 : run_offset)));

                // write run or raw texels
                ++packetHeader;
                if (raw == 0) {
                    bout.writeByte(texels[offset + 0]);
                    bout.writeByte(texels[offset + 1]);

                    offset += (packetHeader << 1);
                } else {
                    bout.writeBytes(texels, offset, packetHeader << 1);
                    offset += (packetHeader << 1);
                }
            }
        }
    }

    /**
     * Uses the same packet logic as the gray encoder on three-byte pixels. Each pixel's bytes go
     * out in the order 2, 1, 0, turning red-green-blue texels into the blue-green-red order TGA
     * files store.
     */
    private final void writeRleRgb24(ByteOutputStream bout) throws IOException {
        final int[] run = new int[2];
        final int bytesPerPixel = 3;
        int raw, offset = 0;

        int numRuns = 0, numRaw = 0;
        int packetHeader;
        int k;
        for (int y = 0, numPixels; y < header.height; y++) {
            for (int x = 0; x < header.width; x += numPixels) {
                {
                    countRun(texels, offset, bytesPerPixel, header.width - x, run);
                    numRuns = run[0];
                    numRaw = run[1];
                }

                // if numRuns > 1 then it's run-length packet
                raw = (numRuns > 1) ? 0 : 1;
                numPixels = raw != 0 ? numRaw : numRuns;
                if (numPixels > 128) {
                    numPixels = 128;
                }
                packetHeader = numPixels - 1;

                // check the packet header range
                if ((packetHeader & 0x80) != 0) {
                    throw new IOException("Wrong packet header.");
                }

                // store the packet header
                final int run_offset = 0x80;
                bout.writeByte((byte) (packetHeader | (raw != 0 ? 0 : run_offset)));

                // write run or raw texels
                ++packetHeader;
                if (raw == 0) {
                    bout.writeByte(texels[offset + 2]);
                    bout.writeByte(texels[offset + 1]);
                    bout.writeByte(texels[offset + 0]);

                    offset += packetHeader * bytesPerPixel;
                } else {
                    for (k = 0; k < packetHeader; k++) {
                        bout.writeByte(texels[offset + 2]);
                        bout.writeByte(texels[offset + 1]);
                        bout.writeByte(texels[offset + 0]);

                        offset += bytesPerPixel;
                    }
                }
            }
        }
    }

    /**
     * Four-byte version of the RGB encoder: bytes 2, 1, 0 are reversed as above and byte 3, the
     * alpha, is written last. offset moves by the pixel count times four.
     */
    private final void writeRleRgba32(ByteOutputStream bout) throws IOException {
        final int[] run = new int[2];
        final int bytesPerPixel = 4;
        int raw, offset = 0;

        int numRuns = 0, numRaw = 0;
        int packetHeader;
        int k;
        for (int y = 0, numPixels; y < header.height; y++) {
            for (int x = 0; x < header.width; x += numPixels) {
                {
                    countRun(texels, offset, bytesPerPixel, header.width - x, run);
                    numRuns = run[0];
                    numRaw = run[1];
                }

                // if numRuns > 1 then it's run-length packet
                raw = (numRuns > 1) ? 0 : 1;
                numPixels = raw != 0 ? numRaw : numRuns;
                if (numPixels > 128) {
                    numPixels = 128;
                }
                packetHeader = numPixels - 1;

                // check the packet header range
                if ((packetHeader & 0x80) != 0) {
                    throw new IOException("Wrong packet header.");
                }

                // store the packet header
                final int run_offset = 0x80;
                bout.writeByte((byte) (packetHeader | (raw != 0 ? 0 : run_offset)));

                // write run or raw texels
                ++packetHeader;
                if (raw == 0) {
                    bout.writeByte(texels[offset + 2]);
                    bout.writeByte(texels[offset + 1]);
                    bout.writeByte(texels[offset + 0]);
                    bout.writeByte(texels[offset + 3]);

                    offset += (packetHeader << 2);
                } else {
                    for (k = 0; k < packetHeader; k++) {
                        bout.writeByte(texels[offset + 2]);
                        bout.writeByte(texels[offset + 1]);
                        bout.writeByte(texels[offset + 0]);
                        bout.writeByte(texels[offset + 3]);

                        offset += bytesPerPixel;
                    }
                }
            }
        }
    }

    // =-=-=-=-=-=-=-=-=-=-=-=-=-
    // end: RLE methods
    // =-=-=-=-=-=-=-=-=-=-=-=-=-

    @Override
    public final Tga clone() {
        // Makes a deep copy: the header through its copy method and both arrays into new arrays,
        // so changing the clone's texels or palette leaves this instance untouched. A null header
        // or array stays null.
        final Tga retValue = new Tga();

        retValue.header = header == null ? null : header.copy();

        if (colorMap != null) {
            retValue.colorMap = new byte[colorMap.length];
            System.arraycopy(colorMap, 0, retValue.colorMap, 0, colorMap.length);
        } else {
            retValue.colorMap = null;
        }

        if (texels != null) {
            retValue.texels = new byte[texels.length];
            System.arraycopy(texels, 0, retValue.texels, 0, texels.length);
        } else {
            retValue.texels = null;
        }

        return retValue;
    }

    /**
     * Chooses the channel count from the image type and pixel depth, allocates width times height
     * times channels bytes and fills them through copyTexels. Color-mapped and true-color images
     * of up to 24 bits become 3-channel, so 8-bit palette indices expand to RGB; deeper ones
     * become 4-channel. Grayscale becomes 1-channel at 8 bits and 2-channel otherwise.
     */
    public final ITexture createTexture() {
        TextureByte retValue = null;

        final int width = getWidth(), height = getHeight();
        switch (header.imageType) {
            case 1: // color-mapped
            case 2: // true-color
            case 9: // RLE color-mapped
            case 10: // RLE true-color
                if (header.pixelDepth <= 24) {
                    // RGB
                    final byte[] texels = new byte[width * height * 3];

                    copyTexels(texels);

                    retValue = new TextureByte(3, width, height, 1, texels);
                } else {
                    // RGBA
                    final byte[] texels = new byte[width * height << 2];

                    copyTexels(texels);

                    retValue = new TextureByte(4, width, height, 1, texels);
                }
                break;
            case 3: // grayscale
            case 11: // RLE grayscale
                if (header.pixelDepth == 8) {
                    // Gray
                    final byte[] texels = new byte[width * height];

                    copyTexels(texels);

                    retValue = new TextureByte(1, width, height, 1, texels);
                } else {
                    // Alpha-Gray
                    final byte[] texels = new byte[width * height << 1];

                    copyTexels(texels);

                    retValue = new TextureByte(2, width, height, 1, texels);
                }
                break;
            // Any other image type leaves retValue null, so the method returns null and applies no
            // flip.
            default:
                // TODO: support'em all.
        }

        if (retValue != null) {
            // descriptor bit 4: right-to-left, bit 5: top-to-bottom
            retValue.flip((header.imageDescriptor & 0x10) != 0,
                    (header.imageDescriptor & 0x20) != 0);
        }

        return retValue;
    }

    public final int getBitsPerColor() {
        return header.colorMapDepth;
    }

    public final int getBitsPerPixel() {
        // Derives the depth from the texel array size, not the header. For example, 16 bytes for a
        // 2x2 image gives 4 bytes per pixel, or 32 bits.
        return ((texels.length / (getWidth() * getHeight())) << 3);
    }

    public final byte[] getColorMap() {
        return colorMap;
    }

    @Override
    public final String[] getExtensions(boolean pretty) {
        return new String[]{"tga"};
    }

    public final int getNumColors() {
        return header.colorMapLength;
    }

    public final byte[] getTexels() {
        return texels;
    }

    @Override
    public final boolean isReadSupported(Stream in) {
        // Decides by the stream's extension alone, ignoring case.
        return "tga".equalsIgnoreCase(in.getExtension());
    }

    public final boolean isPaletted() {
        return ((header.imageType == 1)
                || (header.imageType == 9));
    }

    @Override
    public final boolean isWriteSupported(Stream out) {
        return isReadSupported(out);
    }

    @Override
    public final ITexture readTexture(Stream in) throws IOException {
        // TGA stores its multi-byte fields little-endian, so the reader uses that order. The
        // finally closes the reader even when parsing throws.
        final ByteInputStream bin = new ByteInputStream(in, ByteOrder.LITTLE_ENDIAN);

        bin.open();
        try {
            read(bin);
        } finally {
            bin.close();
        }

        // Validation runs only after read has filled header, texels and colorMap, and before
        // createTexture indexes the color map with the texels.
        checkImage();

        return createTexture();
    }

    public final void setColorMap(byte[] in, int numColors) {
        if (in == null) {
            header.colorMapType = 0;
            header.colorMapStart = 0;
            header.colorMapLength = 0;
            header.colorMapDepth = 0;
            colorMap = null;
        } else {
            // Bytes per color is the array length divided by the count; for example, 768 bytes for
            // 256 colors gives 3 bytes and a depth of 24. A zero count with a non-null array
            // throws ArithmeticException. The array is kept by reference.
            final int bytesPerColor = in.length / numColors;
            header.colorMapType = 1;
            header.colorMapStart = 0;
            header.colorMapLength = numColors;
            header.colorMapDepth = (byte) (bytesPerColor << 3);
            colorMap = in;
        }
    }

    /**
     * Checks the array length against the current header's width, height and type before storing
     * the array by reference. Only true-color types let inBitsPerTexel choose the layout.
     * Color-mapped images always take one byte per pixel, and grayscale follows the header's
     * existing pixel depth.
     */
    public final void setTexels(byte[] in, int inBitsPerTexel) {
        switch (header.imageType) {
            case 0:
                // not used.
                break;
            case 1:
            case 9:
                if (in.length != (getWidth() * getHeight())) {
                    throw new IllegalArgumentException(String.format("Input bits per texel must be %d.",
                            8));
                }
                texels = in;
                header.pixelDepth = 8;
                break;
            case 2:
            case 10:
                switch (inBitsPerTexel) {
                    case 24:
                        if (in.length != (getWidth() * getHeight() * 3)) {
                            throw new IllegalArgumentException(
                                    String.format("Input bits per texel must be %d.",
                                            24));
                        }
                        texels = in;
                        // Only a 32-bit depth is lowered to 24; any other existing depth, such as
                        // 16, is left unchanged.
                        if (header.pixelDepth == 32) {
                            header.pixelDepth = 24;
                        }
                        break;
                    case 32:
                        if (in.length != (getWidth() * getHeight() << 2)) {
                            throw new IllegalArgumentException(
                                    String.format("Input bits per texel must be %d.",
                                            32));
                        }
                        texels = in;
                        header.pixelDepth = 32;
                        break;
                    default:
                        throw new IllegalArgumentException(
                                "Not supported. Contact support.");
                }
                break;
            case 3:
            case 11:
                if (header.pixelDepth == 8) {
                    if (in.length != (getWidth() * getHeight())) {
                        throw new IllegalArgumentException(String.format("Input bits per texel must be %d.",
                                8));
                    }
                    texels = in;
                } else {
                    if (in.length != (getWidth() * getHeight() << 1)) {
                        throw new IllegalArgumentException(String.format("Input bits per texel must be %d.",
                                16));
                    }
                    texels = in;
                }
                break;
            default:
                throw new IllegalArgumentException(String.format("Unknown TGA image type: %d.",
                        header.imageType));
        }
    }

    /**
     * Builds a fresh header from the texture's level 0: its width and height, eight bits of depth
     * per channel, and a true-color or grayscale type, using the RLE variant when rle is true. The
     * raw bytes are read into a new array of getSizeInBytes(0) bytes, and any palette is dropped.
     */
    public final void setTexture(ITexture in, boolean rle) {
        final byte[] texels = new byte[in.getSizeInBytes(0)];

        in.getRaw(0, 0, texels);
        header = new TgaImage.Header();
        header.idLength = 0;
        header.width = in.getWidth();
        header.height = in.getHeight();
        header.pixelDepth = (byte) (in.getNumChannels() * 8);
        switch (in.getNumChannels()) {
            case 4:
            case 3:
                header.imageType = rle ? (byte) 10 : (byte) 2;
                break;
            case 2:
            case 1:
                header.imageType = rle ? (byte) 11 : (byte) 3;
                break;
        }
        this.texels = texels;
        this.colorMap = null;
    }

    public final void write(Stream out) throws IOException {
        final ByteOutputStream bout = new ByteOutputStream(out, ByteOrder.LITTLE_ENDIAN);

        // ensure it will be closed.
        try {
            header.write(bout);
            // The palette follows the header only when the map type is set. Each entry's first and
            // third bytes are swapped on output, and a fourth byte is written for entries of four
            // or more bytes.
            if (header.colorMapType != 0) {
                final int numBytesPerColor = header.colorMapDepth >> 3;
                for (int i = 0, index; i < header.colorMapLength; i++) {
                    index = numBytesPerColor * i;
                    bout.writeByte(colorMap[index + 2]);
                    bout.writeByte(colorMap[index + 1]);
                    bout.writeByte(colorMap[index + 0]);
                    if (numBytesPerColor >= 4) {
                        bout.writeByte(colorMap[index + 3]);
                    }
                }
            }

            short s;
            switch (header.imageType) {
                case 0:
                    // not used.
                    break;
                case 1:
                    // color-mapped
                    writeTexels(bout);
                    break;
                case 2:
                    // RGB
                    switch (header.pixelDepth) {
                        case 32:
                            // RGBA
                            for (int i = 0, offset; i < texels.length / 4; i++) {
                                offset = i << 2;
                                bout.writeByte(texels[offset + 2]);
                                bout.writeByte(texels[offset + 1]);
                                bout.writeByte(texels[offset + 0]);
                                bout.writeByte(texels[offset + 3]);
                            }
                            break;
                        case 24:
                            // RGB
                            for (int i = 0, offset; i < getWidth() * getHeight(); i++) {
                                offset = i * 3;
                                bout.writeByte(texels[offset + 2]);
                                bout.writeByte(texels[offset + 1]);
                                bout.writeByte(texels[offset + 0]);
                            }
                            break;
                        case 16:
                            // BGR5 (BGRA5551)
                            for (int i = 0, offset; i < texels.length / 3; i++) {
                                offset = i * 3;
                                // Uses the same 5-bit packing as writeRleRgb16, one short per
                                // three-byte source pixel.
                                s = (short) ((texels[offset + 0] >> 3 << 10) & 0x7C00);
                                s |= ((texels[offset + 1] >> 3 << 5) & 0x03E0);
                                s |= (texels[offset + 2] >> 3) & 0x1F;

                                bout.writeShort(s);
                            }
                            break;
                        default:
                            throw new IOException("Not supported. Contact support.");
                    }
                    break;
                case 11:
                    if (header.pixelDepth == 8) {
                        writeRleGray8(bout);
                    } else {
                        writeRleGrayAlpha16(bout);
                    }
                    break;
                case 3:
                    // GRAY
                    if (header.pixelDepth == 8) {
                        writeTexels(bout);
                    } else {
                        // Two-byte grayscale pixels are written exactly as stored.
                        bout.writeBytes(texels, 0, getWidth() * getHeight() << 1);
                    }
                    break;
                case 9:
                    // Color-mapped RLE shares the gray encoder because both have one-byte texels.
                    writeRleGray8(bout);
                    break;
                case 10:
                    // RGB
                    switch (header.pixelDepth) {
                        case 32:
                            // RGBA
                            writeRleRgba32(bout);
                            break;
                        case 24:
                            writeRleRgb24(bout);
                            break;
                        case 16:
                            // BGR5 (BGRA5551)
                            writeRleRgb16(bout);
                            break;
                        default:
                            throw new IOException("Not supported. Contact support.");
                    }
                    break;
                default:
                    bout.close();
                    throw new IOException(String.format("Unknown TGA image type: %d.", header.imageType));
            }

            bout.close();
        } finally {
            // The finally closes the stream when the header or pixel writes throw.
            bout.close();
        }
    }

    @Override
    public final void writeTexture(TextureWriterParam param, ITexture in) throws IOException {
        // param.useDefaultCompression selects the RLE image types when true and the uncompressed
        // ones otherwise.
        setTexture(in, param.useDefaultCompression);

        // ensure reset
        try {
            write(param.stream);
        } finally {
            // Clearing in finally drops the texture data even when writing fails.
            reset();
        }
    }

}
