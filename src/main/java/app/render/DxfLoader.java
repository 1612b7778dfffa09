/*
 * Parses a text or binary DXF stream into a tree of DxfNode objects and then turns the drawable
 * entities in that tree into shapes of a Drawing. DxfReader turns one group code into one value at
 * a time. DxfNode.readChildren reads the group codes and passes each one to readGroup, which
 * subclasses override for their own codes before handing the rest to the base class. The base
 * readGroup starts child nodes on code 0 records. After the stream is read into the document field
 * and the palette field is set, populate walks the ENTITIES section, expands each INSERT into the
 * contents of its BLOCK under a transform, and resolves colors through the palette and the LAYER
 * table.
 */
package app.render;

import com.ixledex.drawing.AbstractShape;
import com.ixledex.drawing.Arc;
import com.ixledex.drawing.Circle;
import com.ixledex.drawing.Drawing;
import com.ixledex.drawing.Ellipse;
import com.ixledex.drawing.LineStrip;
import com.ixledex.drawing.Lines;
import com.ixledex.drawing.ShapeGroup;
import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.log.Log;
import com.ixledex.math.Color4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.util.Array;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

public final class DxfLoader {
	/**
	 * Holds the stream state shared by every node during one parse: which format was detected, the
	 * current group code, and the last value read for each value type.
	 */
	public static final class DxfReader {
		BufferedReader textReader;
		ByteInputStream binaryInput;
		final InputStream input;
		final Charset charset = Charset.forName("windows-1252");
		/**
		 * firstRead is true until the root readChildren call has looked at the first byte; eof is
		 * set by an EOF record and stops the read loop of every node.
		 */
		boolean firstRead, binary, eof;
		/**
		 * Set by DxfNode.readChildren before each readGroup call, so readNextGroup always knows
		 * which value type follows.
		 */
		int code;
		private String stringValue;
		private int intValue;
		private float floatValue;
		
		public DxfReader (InputStream input) {
			this.input = input;
			firstRead = true;
		}
		
		private final boolean inRange (int start, int end) {
			return code >= start && code <= end;
		}
		
		/**
		 * Reads exactly one value, picking its type from the range that the current code falls in,
		 * and stores it in intValue, floatValue or stringValue. The ranges are tested in order,
		 * and each value must be consumed here so the next read lands on a group code.
		 */
		final void readNextGroup () throws IOException {
			// Flag values (290 to 299) are one byte in binary and a number line in text; they are
			// read only to move past them and are then dropped.
			if (inRange(290, 299)) {
				if (binary) binaryInput.readByte();
				else ParserUtils.parseInt(textReader.readLine().trim());
				return;
			}
			// These codes carry 16-bit integers in binary; 1071 is left out here so that it is
			// read as 32 bits by the next test.
			if (inRange(60, 79) || inRange(170, 179) || inRange(270, 289) || inRange(370, 389) || inRange(400, 409)
				|| inRange(1060, 1070)) {
				// The mask reads the short as unsigned, so the bytes FF FF give 65535 rather than
				// -1.
				if (binary) intValue = binaryInput.readShort() & 0xFFFF;
				else intValue = ParserUtils.parseInt(textReader.readLine().trim());
				return;
			}
			if (inRange(90, 99) || inRange(420, 429) || inRange(440, 449) || inRange(1071, 1071) || inRange(450, 459)) {
				if (binary) intValue = binaryInput.readInt();
				else intValue = ParserUtils.parseInt(textReader.readLine().trim());
				return;
			}
			if (inRange(160, 169)) {
				if (binary) binaryInput.readLong();
				else ParserUtils.parseLong(textReader.readLine().trim());
				return;
			}
			// Real numbers are read as doubles and narrowed to float, so values beyond float
			// precision are rounded.
			if (inRange(10, 59) || inRange(110, 149) || inRange(210, 239) || inRange(460, 469) || inRange(1010, 1059)) {
				if (binary) floatValue = (float)binaryInput.readDouble();
				else floatValue = (float)ParserUtils.parseDouble(textReader.readLine().trim());
				return;
			}
			// The ranges here stop short of 310 to 319 and of 1004 so that those codes reach the
			// length-prefixed read below. In binary, a string ends at a zero byte and is capped at
			// 2050 bytes.
			if (inRange(0, 9) || inRange(100, 102) || inRange(105, 105) || inRange(300, 309) || inRange(320, 369)
				|| inRange(390, 399) || inRange(410, 419) || inRange(430, 439) || inRange(470, 481)
				|| inRange(999, 1003) || inRange(1005, 1009)) {
				if (binary) stringValue = binaryInput.readStringNullTerminatedVarLength(2050, charset);
				else stringValue = textReader.readLine().trim();
				return;
			}
			// In binary, a chunk is a length byte followed by that many bytes, read as a string;
			// in text, it is a single line.
			if (inRange(310, 319) || inRange(1004, 1004)) {
				if (binary) {
					int tmp = binaryInput.readByte();
					stringValue = binaryInput.readString(tmp);
				} else
					stringValue = textReader.readLine().trim();
				return;
			}
			// An unknown code can be skipped in text because every value takes one line, but in
			// binary the value length cannot be known, so parsing stops here.
			if (binary) throw new UnsupportedOperationException("Dxf code not supported:" + code);
			else textReader.readLine();
		}
		
		/**
		 * Each typed read consumes the next value and returns the matching field; the caller must
		 * pick the type that readNextGroup picks for the code, or it gets a stale value from an
		 * earlier group.
		 */
		public final int readInt () throws IOException {
			readNextGroup();
			return intValue;
		}
		
		public final float readFloat () throws IOException {
			readNextGroup();
			return floatValue;
		}
		
		public final String readString () throws IOException {
			readNextGroup();
			return stringValue;
		}
	}
	
	static class CircleEntity extends ShapeEntity {
		public final Vec3 center = new Vec3();
		public float radius;
		
		@Override
		public void addToGroup (ShapeGroup eGroup, DxfNode dwg, final InsertEntity insertEntity, Color4[] palette) {
			addShape(eGroup, new Circle(center, radius), dwg, insertEntity, palette);
		}

		@Override
		public void readGroup (DxfReader dxfReader) throws IOException {
			switch (dxfReader.code) {
			case 10:
				center.x = dxfReader.readFloat();
				break;
			case 20:
				center.y = dxfReader.readFloat();
				break;
			case 30:
				center.z = dxfReader.readFloat();
				break;
			case 40:
				radius = dxfReader.readFloat();
				break;
			default:
				super.readGroup(dxfReader);
				break;
			}
		}
	}
	
	/**
	 * Base for entities that draw something; addShape attaches a resolved color to a shape and
	 * drops the shape when it is hidden or has no color.
	 */
	static class ShapeEntity extends DxfNode {
		public final void addShape (ShapeGroup eGroup, AbstractShape shape, DxfNode dwg, final InsertEntity insertEntity, Color4[] palette) {
			Color4 color = null;
			// Color index 0 takes its color from the enclosing INSERT, so an entity outside any
			// insert gets no color and is skipped. Index 1 to 255 reads the palette directly,
			// which needs at least 256 entries. Index 256 looks up the entity's layer, by the name
			// read from code 8, in the TABLES section.
			if (colorIndex == 0)
				color = insertEntity == null ? null : insertEntity.resolveColor(dwg, palette);
			else if (colorIndex > 0 && colorIndex <= 255)
				color = palette[colorIndex];
			else if (colorIndex == 256 && name != null) {
				DxfNode tables = dwg.findChild("SECTION", "TABLES");
				DxfNode layerDwg = tables == null ? null : tables.findChild("TABLE", "LAYER");
				if (layerDwg != null) for (LayerEntity layerEntity : (Iterable<LayerEntity>)layerDwg.getChildrenOfType(LayerEntity.class)) {
					if (name.equals(layerEntity.layerName)) {
						color = layerEntity.resolveColor(dwg, palette);
						break;
					}
				}
			}
			// Any other index, such as a negative one or one above 256, leaves color null, so the
			// shape is not added.
			if (!visible || color == null) return;
			shape.setColor(color);
			eGroup.addShape(shape);
		}
		
		@Override
		public void readGroup (DxfReader dxfReader) throws IOException {
			super.readGroup(dxfReader);
		}
	}
	
	/**
	 * An INSERT record; populate uses blockName, insertPoint, scale and rotation to place a copy
	 * of the named block.
	 */
	static final class InsertEntity extends DxfNode {
		public String blockName;
		public Vec3 insertPoint = new Vec3(), scale = new Vec3().setUnit();
		public float rotation;
		
		@Override
		public final void readGroup (DxfReader dxfReader) throws IOException {
			switch (dxfReader.code) {
			case 2:
				blockName = dxfReader.readString();
				break;
			case 10:
				insertPoint.x = dxfReader.readFloat();
				break;
			case 20:
				insertPoint.y = dxfReader.readFloat();
				break;
			case 30:
				insertPoint.z = dxfReader.readFloat();
				break;
			case 41:
				scale.x = dxfReader.readFloat();
				break;
			case 42:
				scale.y = dxfReader.readFloat();
				break;
			case 43:
				scale.z = dxfReader.readFloat();
				break;
			case 50:
				rotation = dxfReader.readFloat();
				break;
			// A value of 1 turns on sectionMode, so the code 0 records that follow become children
			// of this insert until a SEQEND ends it; SEQEND yields null here because an
			// InsertEntity is not a DxfDocument.
			case 66:
				sectionMode = dxfReader.readInt() == 1;
				break;
			default:
				super.readGroup(dxfReader);
				break;
			}
		}
	}
	
	/**
	 * Generic node of the parsed tree. readGroup handles the codes common to all entities, and
	 * readChildren drives reading for this node and, recursively, for the nodes it creates.
	 */
	public static class DxfNode {
		public final Array children = new Array();
		public String name;
		public boolean visible = true, sectionMode;
		/**
		 * Starts at 256, so an entity with no code 62 takes its color from its layer.
		 */
		public int colorIndex = 256;
		/**
		 * ended stops this node's loop after an end record. reading turns false when a code 0
		 * arrives while sectionMode is off, which means a sibling record has begun. pending tells
		 * the loop that the current code was left unread by a child and must be handled again.
		 */
		private boolean reading = true, ended, pending;
		
		/**
		 * Resolves this node's own color for addShape: hidden or negative gives null, 256 defers
		 * to the layer of that name, and any other index reads the palette if it is in range. For
		 * example, with a 256-entry palette, index 300 gives null.
		 */
		public final Color4 resolveColor (DxfNode dwg, Color4[] palette) {
			if (!visible || colorIndex < 0) return null;
			if (colorIndex == 256 && name != null) {
				DxfNode tables = dwg.findChild("SECTION", "TABLES");
				DxfNode layerDwg = tables == null ? null : tables.findChild("TABLE", "LAYER");
				if (layerDwg != null) for (LayerEntity layerEntity : (Iterable<LayerEntity>)layerDwg.getChildrenOfType(LayerEntity.class)) {
					if (name.equals(layerEntity.layerName)) return layerEntity.resolveColor(dwg, palette);
				}
				return null;
			}
			if (colorIndex >= palette.length) return null;
			return palette[colorIndex];
		}
		
		/**
		 * Builds a new Array holding the direct children whose class is cType or a subclass of it,
		 * kept in file order.
		 */
		public final Array getChildrenOfType (Class cType) {
			Array result = new Array();
			for (DxfNode child : (Iterable<DxfNode>)children)
				if (cType.isAssignableFrom(child.getClass())) result.add(child);
			return result;
		}

		
		/**
		 * Only UnknownEntity children can match, because only SECTION, TABLE and BLOCK records
		 * carry a type together with a code 2 value. The first match in file order is returned, or
		 * null if none matches.
		 */
		public final DxfNode findChild (String cType, String cValue) {
			for (DxfNode child : (Iterable<DxfNode>)children) {
				if (child instanceof UnknownEntity) {
					UnknownEntity unknownEntity = (UnknownEntity)child;
					if (cType.equals(unknownEntity.type) && cValue.equals(unknownEntity.value)) return unknownEntity;
				}
			}
			return null;
		}
		
		public void addToGroup (ShapeGroup eGroup, DxfNode dwg, final InsertEntity insertEntity, Color4[] palette) {
		}
		
		public void readGroup (DxfReader dxfReader) throws IOException {
			DxfNode newChild;
			switch (dxfReader.code) {
			// In sectionMode the string is a record type that starts a child node; otherwise a
			// code 0 means this entity is complete.
			case 0:
				if (sectionMode) {
					String type = dxfReader.readString();
					switch (type) {
					case "SECTION":
					case "TABLE":
					case "BLOCK":
						// These become UnknownEntity, which is a DxfDocument and so reads the
						// records nested inside it as its own children.
						newChild = new UnknownEntity(type);
						break;
					case "ENDSEC":
					case "ENDTAB":
					case "ENDBLK":
						newChild = null;
						break;
					case "LINE":
						newChild = new LineEntity();
						break;
					case "CIRCLE":
						newChild = new CircleEntity();
						break;
					case "INSERT":
						newChild = new InsertEntity();
						break;
					case "POLYLINE":
						newChild = new PolylineEntity();
						break;
					case "VERTEX":
						newChild = new VertexEntity();
						break;
					case "LWPOLYLINE":
						newChild = new LwPolylineEntity();
						break;
					case "ARC":
						newChild = new ArcEntity();
						break;
					case "ELLIPSE":
						newChild = new EllipseEntity();
						break;
					case "TEXT":
						newChild = new TextEntity();
						break;
					case "MTEXT":
						newChild = new MTextEntity();
						break;
					case "LAYER":
						newChild = new LayerEntity();
						break;
					// Under a DxfDocument, a stray SEQEND is read into a throwaway node; under a
					// POLYLINE or INSERT, it returns null, which ends that node.
					case "SEQEND":
						if (this instanceof DxfDocument) newChild = new DxfNode();
						else newChild = null;
						break;
					case "MLINE":
						newChild = new MLineEntity();
						break;
					// Setting eof makes the new node's readChildren return at once, and then every
					// loop up the tree stops.
					case "EOF":
						dxfReader.eof = true;
						newChild = new DxfNode();
						break;
					default:
						newChild = new DxfNode();
						break;
					}
				} else {
					// Any code 0 value is left unread so that the parent can read it as its next
					// record type.
					newChild = null;
					reading = false;
				}
				if (newChild == null)
					ended = true;
				else {
					// Plain DxfNode instances are still read so that their groups are consumed,
					// but they are kept out of the tree.
					if (newChild.getClass() != DxfNode.class) children.add(newChild);
					// A false result means the child stopped at a code 0 it did not read, so this
					// node must process that same code next instead of reading a new one.
					if (!newChild.readChildren(dxfReader)) pending = true;
				}
				break;
			case 8:
				name = dxfReader.readString();
				break;
			case 60:
				// Code 60 is 0 for visible, so any other value hides the entity.
				visible = dxfReader.readInt() == 0;
				break;
			case 62:
				colorIndex = dxfReader.readInt();
				break;
			case 67:
				dxfReader.readInt();
				break;
			default:
				dxfReader.readNextGroup();
				break;
			}
		}
		
		/**
		 * Reads group codes until EOF or an end record, returning false when a sibling's code 0
		 * stopped this node and true otherwise. The first call, made on the root, also detects the
		 * format and opens the matching reader on the shared input.
		 */
		public final boolean readChildren (DxfReader dxfReader) throws IOException {
			while (!dxfReader.eof && !ended) {
				if (dxfReader.firstRead) {
					// The first byte tells a binary DXF from a text one
					dxfReader.firstRead = false;
					// The binary header starts with 'A', while a text file starts with a group
					// code, so one byte is enough to tell the two formats apart.
					int a = dxfReader.input.read();
					final String H = "AutoCAD Binary DXF\r\n\u001a\0";
					byte[] h = H.getBytes();
					byte b = (byte)a;
					if (b == h[0]) dxfReader.binary = true;
					String t = new String(new byte[] {b}, dxfReader.charset);
					if (dxfReader.binary) {
						dxfReader.binaryInput = new ByteInputStream(dxfReader.input, ByteOrder.LITTLE_ENDIAN, false);
						// The byte already taken is put back in front of the rest of the header so
						// that the full sentinel can be compared; in binary, the loop then falls
						// through to read the first code.
						String s = t + dxfReader.binaryInput.readString(h.length - 1);
						if (!s.equals(H)) throw new IOException("Invalid binary DXF header");
					} else dxfReader.textReader = new BufferedReader(new InputStreamReader(dxfReader.input,
						dxfReader.charset));
					if (!dxfReader.binary) {
						// The byte already taken is the first character of the first code line, so
						// it is joined with the rest of that line before parsing.
						dxfReader.code = ParserUtils.parseInt((t + dxfReader.textReader.readLine()).trim());
						readGroup(dxfReader);
						if (!reading) return false;
						continue;
					}
				}
				// When pending is set, code still holds the code 0 that a child returned without
				// reading, so no new code is read.
				if (pending) pending = false;
				else if (dxfReader.binary) dxfReader.code = dxfReader.binaryInput.readShort() & 0xFFFF;
				else dxfReader.code = ParserUtils.parseInt(dxfReader.textReader.readLine().trim());
				readGroup(dxfReader);
				if (!reading) return false;
			}
			return true;
		}
	}
	
	/**
	 * A SECTION, TABLE or BLOCK record, found through findChild by its type and its code 2 name;
	 * it reads its nested records in sectionMode because it extends DxfDocument.
	 */
	static final class UnknownEntity extends DxfDocument {
		public final String type;
		public String value;
		
		public UnknownEntity (String cType) {
			type = cType;
		}
		
		@Override
		public final void readGroup (DxfReader dxfReader) throws IOException {
			switch (dxfReader.code) {
			case 2:
				value = dxfReader.readString();
				break;
			default:
				super.readGroup(dxfReader);
				break;
			}
		}
	}
	
	/**
	 * A row of the LAYER table; addShape and resolveColor match an entity's code 8 name against
	 * layerName and use this layer's color.
	 */
	static final class LayerEntity extends DxfNode {
		public String layerName;
		
		@Override
		public final void readGroup (DxfReader dxfReader) throws IOException {
			switch (dxfReader.code) {
			case 2:
				layerName = dxfReader.readString();
				break;
			default:
				super.readGroup(dxfReader);
				break;
			}
		}
	}
	
	static final class EllipseEntity extends ShapeEntity {
		private Vec3 center = new Vec3(), axisEnd = new Vec3();
		// Codes 41 and 42 are ellipse parameters in radians (0 to 2 pi for a full ellipse).
		private float radius, startAngle = 0, endAngle = (float) (2 * Math.PI);
		
		@Override
		public final void addToGroup (ShapeGroup eGroup, DxfNode dwg, final InsertEntity insertEntity, Color4[] palette) {
			// axisEnd is the major axis end relative to the center, and the code 40 value scales
			// it into the other axis: for axisEnd (3,4,0) and 0.5, the major length is 5 and
			// secAxis is 2.5.
			float secAxis = axisEnd.magnitude() * radius;
			// The rotation is the oriented angle from the X axis to the major axis around Z, so an
			// axisEnd of (0,2,0) gives a quarter turn.
			float angle = Vec3.axisX.angleOriented(axisEnd, Vec3.axisZ);
			addShape(eGroup, new Ellipse(center, axisEnd.magnitude(), secAxis, startAngle, endAngle, angle), dwg, insertEntity, palette);
		}
		
		@Override
		public final void readGroup (DxfReader dxfReader) throws IOException {
			switch (dxfReader.code) {
			case 10:
				center.x = dxfReader.readFloat();
				break;
			case 20:
				center.y = dxfReader.readFloat();
				break;
			case 30:
				center.z = dxfReader.readFloat();
				break;
			case 11:
				axisEnd.x = dxfReader.readFloat();
				break;
			case 21:
				axisEnd.y = dxfReader.readFloat();
				break;
			case 31:
				axisEnd.z = dxfReader.readFloat();
				break;
			case 40:
				radius = dxfReader.readFloat();
				break;
			case 41:
				startAngle = dxfReader.readFloat();
				break;
			case 42:
				endAngle = dxfReader.readFloat();
				break;
			default:
				super.readGroup(dxfReader);
				break;
			}
		}
	}
	
	static final class ArcEntity extends CircleEntity {
		/**
		 * Angles are in degrees and default to a full 0 to 360 sweep; they are converted to
		 * radians when the Arc is built.
		 */
		private float startAngle = 0, endAngle = 360;
		
		@Override
		public final void addToGroup (ShapeGroup eGroup, DxfNode dwg, final InsertEntity insertEntity, Color4[] palette) {
			addShape(eGroup, new Arc(center, radius, MathFunc.toRadians(startAngle), MathFunc.toRadians(endAngle)),
				dwg, insertEntity, palette);
		}
		
		@Override
		public final void readGroup (DxfReader dxfReader) throws IOException {
			switch (dxfReader.code) {
			case 50:
				startAngle = dxfReader.readFloat();
				break;
			case 51:
				endAngle = dxfReader.readFloat();
				break;
			default:
				super.readGroup(dxfReader);
				break;
			}
		}
	}
	
	static final class LineEntity extends ShapeEntity {
		/**
		 * Index 0 holds the start point from codes 10/20/30, and index 1 holds the end point from
		 * codes 11/21/31.
		 */
		private Vec3Array linePoints = new Vec3Array(2);
		
		@Override
		public final void addToGroup (ShapeGroup eGroup, DxfNode dwg, final InsertEntity insertEntity, Color4[] palette) {
			addShape(eGroup, new Lines(linePoints), dwg, insertEntity, palette);
		}
		
		@Override
		public final void readGroup (DxfReader dxfReader) throws IOException {
			switch (dxfReader.code) {
			case 10:
				linePoints.setX(0, dxfReader.readFloat());
				break;
			case 20:
				linePoints.setY(0, dxfReader.readFloat());
				break;
			case 30:
				linePoints.setZ(0, dxfReader.readFloat());
				break;
			case 11:
				linePoints.setX(1, dxfReader.readFloat());
				break;
			case 21:
				linePoints.setY(1, dxfReader.readFloat());
				break;
			case 31:
				linePoints.setZ(1, dxfReader.readFloat());
				break;
			default:
				super.readGroup(dxfReader);
				break;
			}
		}
	}
	
	/**
	 * The text values are read only to consume them; addToGroup adds no shape, so text is not
	 * drawn.
	 */
	static final class TextEntity extends ShapeEntity {
		private Vec3 insertPoint = new Vec3(), alignPoint = new Vec3();
		
		@Override
		public final void addToGroup (ShapeGroup eGroup, DxfNode dwg, final InsertEntity insertEntity, Color4[] palette) {
		}
		
		@Override
		public final void readGroup (DxfReader dxfReader) throws IOException {
			switch (dxfReader.code) {
			case 10:
				insertPoint.x = dxfReader.readFloat();
				break;
			case 20:
				insertPoint.y = dxfReader.readFloat();
				break;
			case 30:
				insertPoint.z = dxfReader.readFloat();
				break;
			case 11:
				alignPoint.x = dxfReader.readFloat();
				break;
			case 21:
				alignPoint.y = dxfReader.readFloat();
				break;
			case 31:
				alignPoint.z = dxfReader.readFloat();
				break;
			case 40: // text height
				dxfReader.readFloat();
				break;
			case 1: // text string
				dxfReader.readString();
				break;
			case 50: // text rotation
				dxfReader.readFloat();
				break;
			case 72:
				dxfReader.readInt();
				break;
			case 73:
				dxfReader.readInt();
				break;
			default:
				super.readGroup(dxfReader);
				break;
			}
		}
	}
	
	/**
	 * Codes 72 and 74 allocate the arrays that the coordinate and factor codes then fill in order.
	 * Each axis has its own counter, so the x, y and z values for one vertex may arrive in
	 * separate runs.
	 */
	static final class MLineEntity extends ShapeEntity {
		private Vec3Array vertices, miters1, miters2;
		private int vertexX, vertexY, vertexZ, miters1X, miters1Y, miters1Z, miters2X, miters2Y, miters2Z;
		private float[] factors;
		private int factorIndex;
		private Vec3 origin = new Vec3();
		private Array elementFactors = new Array();
		
		@Override
		public final void
			addToGroup (ShapeGroup eGroup, DxfNode dwg, final InsertEntity insertEntity, Color4[] palette) {
			// Needs the arrays from code 72 and at least two factor lists; only the first two
			// factor lists are used.
			if (vertices == null || elementFactors.size() < 2) return;
			float[] factors1 = (float[])elementFactors.get(0), factors2 = (float[])elementFactors.get(1);
			int count = Math.min(vertices.length, Math.min(factors1.length, factors2.length));
			// The point count is the shortest of the three lengths, rounded down to an even
			// number; for example, 5 vertices with lists of 6 and 7 give 4 points. The miter
			// arrays share the vertex length from code 72, so index i is in range for them too.
			Vec3Array points = new Vec3Array(count - count % 2);
			for (int i = 0; i < points.length; i++) {
				// Each point starts from vertex i and, through addScale, combines it with miters2
				// by factors1[i] and then with miters1 by factors2[i].
				Vec3 ve = vertices.get(i, new Vec3()), m2 = miters2.get(i, new Vec3()), m1 = miters1.get(i, new Vec3());
				float f1 = factors1[i], f2 = factors2[i];
				ve.addScale(ve, m2, f1);
				ve.addScale(ve, m1, f2);
				points.set(i, ve);
			}
			addShape(eGroup, new Lines(points), dwg, insertEntity, palette);
		}
		
		@Override
		public final void readGroup (DxfReader dxfReader) throws IOException {
			switch (dxfReader.code) {
			case 10:
				origin.x = dxfReader.readFloat();
				break;
			case 20:
				origin.y = dxfReader.readFloat();
				break;
			case 30:
				origin.z = dxfReader.readFloat();
				break;
			case 11:
				// A coordinate that arrives before code 72, or more coordinates than the count,
				// fails in checkIndex with an IOException.
				vertices.setX(checkIndex(vertices, vertexX++), dxfReader.readFloat());
				break;
			case 21:
				vertices.setY(checkIndex(vertices, vertexY++), dxfReader.readFloat());
				break;
			case 31:
				vertices.setZ(checkIndex(vertices, vertexZ++), dxfReader.readFloat());
				break;
			case 12:
				miters1.setX(checkIndex(miters1, miters1X++), dxfReader.readFloat());
				break;
			case 22:
				miters1.setY(checkIndex(miters1, miters1Y++), dxfReader.readFloat());
				break;
			case 32:
				miters1.setZ(checkIndex(miters1, miters1Z++), dxfReader.readFloat());
				break;
			case 13:
				miters2.setX(checkIndex(miters2, miters2X++), dxfReader.readFloat());
				break;
			case 23:
				miters2.setY(checkIndex(miters2, miters2Y++), dxfReader.readFloat());
				break;
			case 33:
				miters2.setZ(checkIndex(miters2, miters2Z++), dxfReader.readFloat());
				break;
			case 74:
				// Each code 74 starts a new factor list, and the code 41 values that follow fill
				// that list.
				factors = new float[checkSize(dxfReader.readInt())];
				factorIndex = 0;
				elementFactors.add(factors);
				break;
			case 41:
				factors[checkIndex(factors, factorIndex++)] = dxfReader.readFloat();
				break;
			case 72:{
					int len = checkSize(dxfReader.readInt());
					vertices = new Vec3Array(len);
					miters1 = new Vec3Array(len);
					miters2 = new Vec3Array(len);
					break;
				}
			case 71:
				dxfReader.readInt();
				break;
			default:
				super.readGroup(dxfReader);
				break;
			}
		}
	}
	
	static final class MTextEntity extends ShapeEntity {
		private Vec3 insertPoint = new Vec3(), alignPoint = new Vec3();
		private String text = "";
		
		@Override
		public final void addToGroup (ShapeGroup eGroup, DxfNode dwg, final InsertEntity insertEntity, Color4[] palette) {
		}
		
		@Override
		public final void readGroup (DxfReader dxfReader) throws IOException {
			switch (dxfReader.code) {
			case 10:
				insertPoint.x = dxfReader.readFloat();
				break;
			case 20:
				insertPoint.y = dxfReader.readFloat();
				break;
			case 30:
				insertPoint.z = dxfReader.readFloat();
				break;
			case 11:
				alignPoint.x = dxfReader.readFloat();
				break;
			case 21:
				alignPoint.y = dxfReader.readFloat();
				break;
			case 31:
				alignPoint.z = dxfReader.readFloat();
				break;
			case 3: // more text
			case 1: // more text
				text += dxfReader.readString();
				break;
			case 40: // text height
				dxfReader.readFloat();
				break;
			case 41: // text width
				dxfReader.readFloat();
				break;
			case 90:
				dxfReader.readInt();
				break;
			case 63: // color
				dxfReader.readInt();
				break;
			case 43: // column width
				dxfReader.readFloat();
				break;
			case 42: // rectangle width
				dxfReader.readFloat();
				break;
			case 72:
				dxfReader.readInt();
				break;
			case 50: // text rotation
				dxfReader.readFloat();
				break;
			default:
				super.readGroup(dxfReader);
				break;
			}
		}
	}
	
	/**
	 * A POLYLINE whose vertices arrive as VERTEX children, because code 66 turns on sectionMode;
	 * the SEQEND record after them ends this node.
	 */
	static final class PolylineEntity extends ShapeEntity {
		private int polylineType, flags;
		
		@Override
		public final void addToGroup (ShapeGroup eGroup, DxfNode dwg, final InsertEntity insertEntity, Color4[] palette) {
			// Only type 0 is drawn; any other code 75 value is logged and the polyline is skipped.
			if (polylineType == 0) {
				Array vNodes = getChildrenOfType(VertexEntity.class);
				Vec3Array points = new Vec3Array(vNodes.size());
				for (int i = 0; i < points.length; i++) {
					VertexEntity v = (VertexEntity)vNodes.get(i);
					points.set(i, v.point);
				}
				// Bit 1 of the flags closes the strip, so flags 1 or 129 give a closed shape.
				addShape(eGroup, new LineStrip(points, (flags & 1) != 0), dwg, insertEntity, palette);
			} else
				Log.println("Dxf polyline not supported with type " + polylineType);
		}
		
		@Override
		public final void readGroup (DxfReader dxfReader) throws IOException {
			switch (dxfReader.code) {
			case 70: // polyline flags
				flags = dxfReader.readInt();
				break;
			case 66: // followed by vertices
				sectionMode = dxfReader.readInt() == 1;
				break;
			case 75:
				// curve or smooth surface type
				polylineType = dxfReader.readInt();
				break;
			default:
				super.readGroup(dxfReader);
				break;
			}
		}
	}
	
	/**
	 * A lightweight polyline whose code 90 count sizes the vertex array before the coordinates
	 * arrive; each axis fills slots in order with its own counter.
	 */
	static final class LwPolylineEntity extends ShapeEntity {
		private Vec3Array vertices;
		private float[] bulges;
		private int xIndex, yIndex, zIndex, bulgeIndex;
		private int flags = 0;
		
		@Override
		public final void addToGroup (ShapeGroup eGroup, DxfNode dwg, final InsertEntity insertEntity, Color4[] palette) {
			boolean closed = (flags & 1) != 0;
			addShape(eGroup, new LineStrip(vertices, closed), dwg, insertEntity, palette);
		}
		
		@Override
		public final void readGroup (DxfReader dxfReader) throws IOException {
			switch (dxfReader.code) {
			case 70: // polyline flags
				flags = dxfReader.readInt();
				break;
			case 90:
				vertices = new Vec3Array(checkSize(dxfReader.readInt()));
				break;
			case 10:
				vertices.setX(checkIndex(vertices, xIndex++), dxfReader.readFloat());
				break;
			case 20:
				vertices.setY(checkIndex(vertices, yIndex++), dxfReader.readFloat());
				break;
			case 30:
				vertices.setZ(checkIndex(vertices, zIndex++), dxfReader.readFloat());
				break;
			case 42: // bulge
				// Bulges are allocated on the first code 42 using the vertex count, so a bulge
				// that arrives before code 90 finds a null array and fails in checkIndex.
				if (bulges == null && vertices != null) bulges = new float[vertices.length];
				bulges[checkIndex(bulges, bulgeIndex++)] = dxfReader.readFloat();
				break;
			default:
				super.readGroup(dxfReader);
				break;
			}
		}
	}
	
	static class VertexEntity extends ShapeEntity {
		public final Vec3 point = new Vec3();
		
		@Override
		public final void readGroup (DxfReader dxfReader) throws IOException {
			switch (dxfReader.code) {
			case 10:
				point.x = dxfReader.readFloat();
				break;
			case 20:
				point.y = dxfReader.readFloat();
				break;
			case 30:
				point.z = dxfReader.readFloat();
				break;
			case 42: // bulge
				dxfReader.readFloat();
				break;
			case 70:
				dxfReader.readInt();
				break;
			default:
				super.readGroup(dxfReader);
				break;
			}
		}
	}
	
	/**
	 * The root of the tree, and the base of SECTION, TABLE and BLOCK nodes; starting in
	 * sectionMode makes it treat every code 0 as the start of a child record.
	 */
	public static class DxfDocument extends DxfNode {
		public DxfDocument () {
			sectionMode = true;
		}
	}
	
	/**
	 * Adds one ShapeGroup per visible entity of the ENTITIES section that yields at least one
	 * shape. It expects that section to exist and, for each INSERT, a BLOCK of the same name in
	 * the BLOCKS section.
	 */
	public void populate (Drawing drawing) {
		DxfNode entities = document.findChild("SECTION", "ENTITIES");
		DxfNode blocks = document.findChild("SECTION", "BLOCKS");
		ShapeGroup blockClone;
		for (DxfNode entity : (Iterable<DxfNode>)entities.children) {
			if (!entity.visible) continue;
			if (entity instanceof InsertEntity) {
				InsertEntity insert = (InsertEntity)entity;
				blockClone = new ShapeGroup(insert.blockName);
				Transform transform = new Transform();
				transform.setPosition(insert.insertPoint);
				transform.setScale(insert.scale);
				if (insert.rotation != 0) transform.setRotation(new Quat().setAxisAngle(Vec3.axisZ,
					MathFunc.toRadians(insert.rotation)));
				// An insert with no offset, unit scale and no rotation gets no transform at all.
				if (transform.isIdentity()) transform = null;
				blockClone.setTransform(transform);
				DxfNode block = blocks.findChild("BLOCK", insert.blockName);
				// Block members are colored in the context of this insert, so their color index 0
				// takes the insert's color. An INSERT inside a block uses the base no-op
				// addToGroup and adds nothing.
				for (DxfNode blockEntity : (Iterable<DxfNode>)block.children)
					if (blockEntity.visible) blockEntity.addToGroup(blockClone, document, insert, palette);
				// Empty groups, such as a block holding only text, are not added to the drawing.
				if (blockClone.getNumShapes() > 0) drawing.addGroup(blockClone);
			} else {
				blockClone = new ShapeGroup();
				entity.addToGroup(blockClone, document, null, palette);
				if (blockClone.getNumShapes() > 0) drawing.addGroup(blockClone);
			}
		}
	}
	
	/**
	 * Both fields must be set before populate: document to a tree filled by readChildren, and
	 * palette to at least 256 colors indexed by DXF color number.
	 */
	public DxfDocument document;
	public Color4[] palette;
	
	/**
	 * Rejects negative counts from the file, such as -1, before they are used as array sizes; zero
	 * is allowed and gives an empty array.
	 */
	private static int checkSize (int size) throws IOException {
		if (size < 0) throw new IOException("Invalid DXF count: " + size);
		return size;
	}
	
	/**
	 * A null array counts as length 0, so values that arrive before their count was read raise an
	 * IOException instead of a NullPointerException.
	 */
	private static int checkIndex (Vec3Array array, int index) throws IOException {
		return checkIndex(index, array == null ? 0 : array.length);
	}
	
	private static int checkIndex (float[] array, int index) throws IOException {
		return checkIndex(index, array == null ? 0 : array.length);
	}
	
	private static int checkIndex (int index, int length) throws IOException {
		if (index < 0 || index >= length) throw new IOException("Invalid DXF index: " + index);
		return index;
	}
}
