/*
 * Holds a fixed number of transforms as separate float arrays: positions with 3 floats per entry,
 * rotations and scale rotations with 4, and scales with 3, plus a 4-bit flag nibble per entry
 * packed two to a byte. A null array means every entry has the default value: zero position,
 * rotation and scale rotation (0,0,0,1), and scale 1. get fills these defaults in, set allocates
 * an array only when an entry needs a non-default value, and compress drops arrays that hold only
 * defaults again. write emits -1, the length, then a presence byte and floats for each array, then
 * the flags. read accepts that layout and also one where a non-negative first int is the count
 * followed by 14 interleaved floats per entry.
 */
package com.ixledex.math;

import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ByteOutputStream;

import java.io.IOException;
import java.util.Arrays;

public class TransformArray implements Cloneable {

	/**
	 * Leaves all four float arrays null, so every entry reads back as the default transform with
	 * all flags clear.
	 */
	public TransformArray(int length) {
		this.length = length;
		// Rounds up to one nibble per entry: length 5 gives 2 + 1 = 3 bytes, and entry 4 uses the
		// low nibble of byte 2.
		bytes = new byte[(length / 2) + (length % 2)];
	}

	/**
	 * With init, all four arrays exist but are zero-filled, including rotation w and scales, so
	 * the caller must fill every entry, as read does.
	 */
	protected TransformArray(int length, boolean init) {
		this.length = length;
		bytes = new byte[(length / 2) + (length % 2)];
		if(init) {
			allocatePositions();
			allocateRotations(false);
			allocateScaleRotates(false);
			allocateScales(false);
		}
	}

	/**
	 * An array is dropped only when every entry equals the default that get substitutes, so no get
	 * result changes. With length 0 the loops never run and every array is dropped.
	 */
	public final void compress() {
		if(positions != null) {
			boolean empty = true;
			for(int i = 0; i < length; i++) {
				float x = positions[i * 3];
				float y = positions[(i * 3) + 1];
				float z = positions[(i * 3) + 2];
				if(x != 0f || y != 0f || z != 0f) {
					empty = false;
					break;
				}
			}
			if(empty)
				positions = null;
		}
		if(rotations != null) {
			boolean empty = true;
			for(int i = 0; i < length; i++) {
				float x = rotations[i * 4];
				float y = rotations[(i * 4) + 1];
				float z = rotations[(i * 4) + 2];
				float w = rotations[(i * 4) + 3];
				if(x != 0f || y != 0f || z != 0f || w != 1f) {
					empty = false;
					break;
				}
			}
			if(empty)
				rotations = null;
		}
		if(scaleRotates != null) {
			boolean empty = true;
			for(int i = 0; i < length; i++) {
				float x = scaleRotates[i * 4];
				float y = scaleRotates[(i * 4) + 1];
				float z = scaleRotates[(i * 4) + 2];
				float w = scaleRotates[(i * 4) + 3];
				if(x != 0f || y != 0f || z != 0f || w != 1f) {
					empty = false;
					break;
				}
			}
			if(empty)
				scaleRotates = null;
		}
		if(scales != null) {
			boolean empty = true;
			for(int i = 0; i < length; i++) {
				float x = scales[i * 3];
				float y = scales[(i * 3) + 1];
				float z = scales[(i * 3) + 2];
				if(x != 1f || y != 1f || z != 1f) {
					empty = false;
					break;
				}
			}
			if(empty)
				scales = null;
		}
	}

	/**
	 * Each float array and the flag bytes are copied into new arrays, and arrays that are null
	 * here stay null in the copy.
	 */
	public final TransformArray clone() {
		final TransformArray transformArray = new TransformArray(this.length, false);
		if(this.positions != null) {
			transformArray.positions = new float[positions.length];
			System.arraycopy(positions, 0, transformArray.positions, 0, positions.length);
		}
		if(this.rotations != null) {
			transformArray.rotations = new float[rotations.length];
			System.arraycopy(rotations, 0, transformArray.rotations, 0, rotations.length);
		}
		if(this.scaleRotates != null) {
			transformArray.scaleRotates = new float[scaleRotates.length];
			System.arraycopy(scaleRotates, 0, transformArray.scaleRotates, 0, scaleRotates.length);
		}
		if(this.scales != null) {
			transformArray.scales = new float[scales.length];
			System.arraycopy(scales, 0, transformArray.scales, 0, scales.length);
		}
		System.arraycopy(this.bytes, 0, transformArray.bytes, 0, bytes.length);
		return transformArray;
	}

	/**
	 * index must be in [0, length). Absent arrays give the same defaults that compress tests for,
	 * and the given transform is filled and returned, so no object is allocated.
	 */
	public final Transform get(int index, Transform transform) {
		float posX=0f, posY=0f, posZ=0f;
		if(positions != null) {
			posX = positions[index * 3];
			posY = positions[(index * 3) + 1];
			posZ = positions[(index * 3) + 2];
		}
		float rotX=0f, rotY=0f, rotZ=0f, rotW=1f;
		if(rotations != null) {
			rotX = rotations[index * 4];
			rotY = rotations[(index * 4) + 1];
			rotZ = rotations[(index * 4) + 2];
			rotW = rotations[(index * 4) + 3];
		}
		float scaleRotX=0f, scaleRotY=0f, scaleRotZ=0f, scaleRotW=1f;
		if(scaleRotates != null) {
			scaleRotX = scaleRotates[index * 4];
			scaleRotY = scaleRotates[(index * 4) + 1];
			scaleRotZ = scaleRotates[(index * 4) + 2];
			scaleRotW = scaleRotates[(index * 4) + 3];
		}
		float scaleX=1f, scaleY=1f, scaleZ=1f;
		if(scales != null) {
			scaleX = scales[index * 3];
			scaleY = scales[(index * 3) + 1];
			scaleZ = scales[(index * 3) + 2];
		}
		byte b = bytes[index / 2];
		// Odd entries use the high nibble: index 3 reads byte 1 shifted right by 4.
		int shift = index % 2 == 1 ? 4 : 0;
		// For even entries the high nibble stays in result, but only bits 0x1 to 0x8 are tested
		// below, so it is ignored.
		int result = (((b) & 0xFF) >> shift);
		transform.set(posX, posY, posZ, rotX, rotY, rotZ, rotW, scaleRotX, scaleRotY, scaleRotZ, scaleRotW, scaleX, scaleY, scaleZ, (result & 0x1) != 0, (result & 0x2) != 0, (result & 0x4) != 0, (result & 0x8) != 0);
		return transform;
	}

	/**
	 * index must be in [0, length). An existing array is always written. A null array is
	 * allocated, with defaults for the other entries, only when this transform has a non-default
	 * value for it.
	 */
	public final void set(int index, Transform transform) {
		if(positions != null) {
			positions[index * 3] = transform.posX;
			positions[(index * 3) + 1] = transform.posY;
			positions[(index * 3) + 2] = transform.posZ;
		} else {
			if(transform.hasPosition()) {
				allocatePositions();
				positions[index * 3] = transform.posX;
				positions[(index * 3) + 1] = transform.posY;
				positions[(index * 3) + 2] = transform.posZ;
			}
		}
		if(rotations != null) {
			rotations[index * 4] = transform.rotX;
			rotations[(index * 4) + 1] = transform.rotY;
			rotations[(index * 4) + 2] = transform.rotZ;
			rotations[(index * 4) + 3] = transform.rotW;
		} else {
			if(transform.hasRotation()) {
				allocateRotations(true);
				rotations[index * 4] = transform.rotX;
				rotations[(index * 4) + 1] = transform.rotY;
				rotations[(index * 4) + 2] = transform.rotZ;
				rotations[(index * 4) + 3] = transform.rotW;
			}
		}
		if(scaleRotates != null) {
			scaleRotates[index * 4] = transform.srX;
			scaleRotates[(index * 4) + 1] = transform.srY;
			scaleRotates[(index * 4) + 2] = transform.srZ;
			scaleRotates[(index * 4) + 3] = transform.srW;
		} else {
			// Non-default means anything other than the identity (0,0,0,1) that get assumes for a
			// missing array.
			if(transform.srX != 0f || transform.srY != 0f || transform.srZ != 0f || transform.srW != 1f) {
				allocateScaleRotates(true);
				scaleRotates[index * 4] = transform.srX;
				scaleRotates[(index * 4) + 1] = transform.srY;
				scaleRotates[(index * 4) + 2] = transform.srZ;
				scaleRotates[(index * 4) + 3] = transform.srW;
			}
		}
		if(scales != null) {
			scales[index * 3] = transform.sclX;
			scales[(index * 3) + 1] = transform.sclY;
			scales[(index * 3) + 2] = transform.sclZ;
		} else {
			if(transform.hasScale()) {
				allocateScales(true);
				scales[index * 3] = transform.sclX;
				scales[(index * 3) + 1] = transform.sclY;
				scales[(index * 3) + 2] = transform.sclZ;
			}
		}

		// Bit layout read back by get: 0x1 inverseAxis, 0x2 positionValid, 0x4 rotationValid, 0x8
		// scaleValid.
		int result = 0;
		if(transform.inverseAxis)
			result |= 0x1;
		if(transform.positionValid)
			result |= 0x2;
		if(transform.rotationValid)
			result |= 0x4;
		if(transform.scaleValid)
			result |= 0x8;
		int shift = index % 2 == 1 ? 4 : 0;
		int invShift = 4 - shift;
		// mask of the other nibble in the byte, which is kept as is
		int mask = 0xF << invShift;
		// Example: index 3 with result 0b0110 gives shift 4 and mask 0x0F, so the low nibble of
		// byte 1 is kept and 0x6 goes into the high nibble.
		bytes[index / 2] = (byte) ((result << shift) | (mask & bytes[index / 2]));
	}

	/**
	 * Copies entries 0 to min(lengths) - 1 index for index, so the longer array's tail is left
	 * unchanged.
	 */
	public final void set(TransformArray transformArray) {
		this.set(transformArray, 0, 0, MathFunc.min(this.length, transformArray.length));
	}

	/**
	 * Copies length entries from index from of the source to index to here; both ranges must fit
	 * their arrays. For each component, if both arrays are null nothing happens. If the source
	 * array exists, it is copied after allocating one here if needed. Otherwise the target range
	 * is reset to defaults, so it matches what get returns for the source.
	 */
	public final void set(TransformArray transformArray, int from, int to, int length) {
		if((positions == null) && (transformArray.positions == null))
			;
		else if(transformArray.positions != null) {
			if(positions == null)
				allocatePositions();
			System.arraycopy(transformArray.positions, from * 3, positions, to * 3, length * 3);
		} else {
			Arrays.fill(positions, to * 3, (to + length) * 3, 0f);
		}
		if((rotations == null) && (transformArray.rotations == null))
			;
		else if(transformArray.rotations != null) {
			if(rotations == null)
				allocateRotations(true);
			System.arraycopy(transformArray.rotations, from * 4, rotations, to * 4, length * 4);
		} else {
			Arrays.fill(rotations, to * 4, (to + length) * 4, 0f);
			for(int i = to; i < to + length; i++)
				rotations[(i * 4) + 3] = 1f;
		}
		if((scaleRotates == null) && (transformArray.scaleRotates == null))
			;
		else if(transformArray.scaleRotates != null) {
			if(scaleRotates == null)
				allocateScaleRotates(true);
			System.arraycopy(transformArray.scaleRotates, from * 4, scaleRotates, to * 4, length * 4);
		} else {
			Arrays.fill(scaleRotates, to * 4, (to + length) * 4, 0f);
			for(int i = to; i < to + length; i++)
				scaleRotates[(i * 4) + 3] = 1f;
		}
		if((scales == null) && (transformArray.scales == null))
			;
		else if(transformArray.scales != null) {
			if(scales == null)
				allocateScales(true);
			System.arraycopy(transformArray.scales, from * 3, scales, to * 3, length * 3);
		} else
			Arrays.fill(scales, to * 3, (to + length) * 3, 1f);
		// copy backwards when the ranges may overlap with the target after the source
		int startIndex;
		int iteration;
		// Only the flag loop needs this; System.arraycopy already handles overlap. Example with
		// from 0, to 1, length 2 on the same array: backwards reads entry 1 into 2 before entry 0
		// is written into 1, whereas forwards would overwrite entry 1 before reading it.
		if(to > from) {
			startIndex = length - 1;
			iteration = -1;
		} else {
			startIndex = 0;
			iteration = 1;
		}
		for(int i = 0; i < length; i++) {
			int ri = from + startIndex + (iteration * i), wi = to + startIndex + (iteration * i);
			byte b = transformArray.bytes[ri / 2];
			int shift = ri % 2 == 1 ? 4 : 0;
			// Masking to the nibble keeps the other entry's bits from leaking into the byte
			// written below.
			final int result = (((b) & 0xFF) >> shift) & 0xF;
			shift = wi % 2 == 1 ? 4 : 0;
			int invShift = 4 - shift;
			int mask = 0xF << invShift;
			bytes[wi / 2] = (byte) ((result << shift) | (mask & bytes[wi / 2]));
		}
	}

	public static final TransformArray read(ByteInputStream input) throws IOException {
		int length = input.readInt();
		// A non-negative first int is the count of the interleaved layout. Integer.MIN_VALUE also
		// lands here, because its negation overflows to itself, and checkLength rejects it.
		if(-length <= 0) {
			// The bound of 14 keeps length * 14 within int range.
			checkLength(length, 14);
			TransformArray transformArray = new TransformArray(length, true);
			// Each entry holds 14 floats in this order: position 3, rotation 4, scale rotation 4,
			// scale 3.
			final float[] data = new float[length * 14];
			input.readFloats(data, 0, data.length);
			int i = 0;
			for(int d = 0; d < length; d++) {
				transformArray.positions[d * 3] = data[i++];
				transformArray.positions[(d * 3) + 1] = data[i++];
				transformArray.positions[(d * 3) + 2] = data[i++];
				transformArray.rotations[d * 4] = data[i++];
				transformArray.rotations[(d * 4) + 1] = data[i++];
				transformArray.rotations[(d * 4) + 2] = data[i++];
				transformArray.rotations[(d * 4) + 3] = data[i++];
				transformArray.scaleRotates[d * 4] = data[i++];
				transformArray.scaleRotates[(d * 4) + 1] = data[i++];
				transformArray.scaleRotates[(d * 4) + 2] = data[i++];
				transformArray.scaleRotates[(d * 4) + 3] = data[i++];
				transformArray.scales[d * 3] = data[i++];
				transformArray.scales[(d * 3) + 1] = data[i++];
				transformArray.scales[(d * 3) + 2] = data[i++];
			}
			// The packed flag nibbles follow all the floats.
			input.readBytes(transformArray.bytes, 0, transformArray.bytes.length);
			return transformArray;
		}
		// A negative marker, which write sets to -1, means the real length follows and each array
		// is optional.
		if(-length > 0) {
			// The bound of 4 is the widest per-entry array, so length * 3 and length * 4 cannot
			// overflow.
			TransformArray transformArray = new TransformArray(checkLength(input.readInt(), 4));
			// Any non-zero byte marks the array as present. write uses 0xFF, and a zero byte means
			// the array stays null, so its entries are defaults.
			if(input.readByte() != 0) {
				transformArray.positions = new float[transformArray.length * 3];
				input.readFloats(transformArray.positions, 0, transformArray.positions.length);
			}
			if(input.readByte() != 0) {
				transformArray.rotations = new float[transformArray.length * 4];
				input.readFloats(transformArray.rotations, 0, transformArray.rotations.length);
			}
			if(input.readByte() != 0) {
				transformArray.scaleRotates = new float[transformArray.length * 4];
				input.readFloats(transformArray.scaleRotates, 0, transformArray.scaleRotates.length);
			}
			if(input.readByte() != 0) {
				transformArray.scales = new float[transformArray.length * 3];
				input.readFloats(transformArray.scales, 0, transformArray.scales.length);
			}
			input.readBytes(transformArray.bytes, 0, transformArray.bytes.length);
			return transformArray;
		}
		throw new IllegalStateException();
	}

	/**
	 * Writes only the layout that read's negative-marker branch expects, so absent arrays cost one
	 * byte instead of their floats.
	 */
	public final void write(ByteOutputStream output) throws IOException {
		output.writeInt(-1);
		output.writeInt(this.length);
		boolean b = positions != null;
		output.writeByte(b ? (byte) 0xFF : 0x00);
		if(b)
			output.writeFloats(positions, 0, positions.length);
		b = rotations != null;
		output.writeByte(b ? (byte) 0xFF : 0x00);
		if(b)
			output.writeFloats(rotations, 0, rotations.length);
		b = scaleRotates != null;
		output.writeByte(b ? (byte) 0xFF : 0x00);
		if(b)
			output.writeFloats(scaleRotates, 0, scaleRotates.length);
		b = scales != null;
		output.writeByte(b ? (byte) 0xFF : 0x00);
		if(b)
			output.writeFloats(scales, 0, scales.length);
		output.writeBytes(bytes, 0, bytes.length);
	}

	/**
	 * Rejects negative lengths and those whose product with components exceeds Integer.MAX_VALUE.
	 * With 14 components the largest accepted length is 153391689.
	 */
	private static int checkLength(int length, int components) throws IOException {
		if((length < 0) || (length > (Integer.MAX_VALUE / components)))
			throw new IOException("Invalid transform array length: " + length);
		return length;
	}

	private final void allocatePositions() {
		this.positions = new float[this.length * 3];
	}

	/**
	 * With init, w is set to 1 so each entry is the identity (0,0,0,1). Without it, every float is
	 * zero and the caller must fill them.
	 */
	private final void allocateRotations(boolean init) {
		this.rotations = new float[this.length << 2];
		if(init)
			for(int i = 0; i < this.length; i++)
				this.rotations[(i << 2) + 3] = 1f;
	}

	private final void allocateScaleRotates(boolean init) {
		this.scaleRotates = new float[this.length << 2];
		if(init)
			for(int i = 0; i < this.length; i++)
				this.scaleRotates[(i << 2) + 3] = 1f;
	}

	/**
	 * With init, every component is 1, the neutral scale that get assumes when the array is null.
	 */
	private final void allocateScales(boolean init) {
		this.scales = new float[this.length * 3];
		if(init)
			Arrays.fill(this.scales, 1f);
	}

	/**
	 * Two entries per byte: even indices use bits 0-3 and odd indices bits 4-7.
	 */
	protected byte[] bytes;
	/**
	 * A null array stands for every entry having the default value, and lengths are length times 3
	 * or 4 once allocated.
	 */
	protected float[] positions, rotations, scaleRotates, scales;

	/**
	 * The length (read-only) of this array
	 */
	public final int length;

}
