/*
 * Maps morph target names to key-frame tracks under one motion name, and reads or writes that set
 * in the binary motion format through a shared string table.
 */
package com.ixledex.model;

import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyFrame;
import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ByteOutputStream;
import com.ixledex.math.Percent;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class MorphMotion
{
  private String name;



  public final HashMap<String, KeyFrame> targetKeys;

  public MorphMotion(String name)
  {
    this.name = name;
    this.targetKeys = new HashMap();
  }

  /**
   * A positive version byte turns on the string-table option for the names; write always emits
   * version 1, so streams it produces take that path.
   */
  static final MorphMotion read(ByteInputStream stream, String[] stringTable) throws IOException
  {
    int version = stream.readByte();
    String name = Model.readString(stream, stringTable, version > 0);

    MorphMotion motion = new MorphMotion(name);
    int numTargets = stream.readInt();
    int i = 0; for (; i < numTargets; i++)
    {
      String targetName = Model.readString(stream, stringTable, version > 0);
      KeyFrame frame = KeyFrame.read(stream);
      motion.targetKeys.put(targetName, frame);
    }
    return motion;
  }

  /**
   * Names are written as their indexes in stringTable, so the table must already hold this
   * motion's name and every target name; Motion.write builds it that way. Each track is written
   * with Percent as its value type.
   */
  final void write(ByteOutputStream stream, Array stringTable) throws IOException {
    stream.writeByte((byte)1);
    stream.writeInt(stringTable.indexOf(this.name));
    stream.writeInt(this.targetKeys.size());

    for (Iterator motionIt = this.targetKeys.entrySet().iterator(); motionIt.hasNext(); )
    {
      Map.Entry entry = (Map.Entry)motionIt.next();
      String boneName = (String)entry.getKey();
      KeyFrame matches = (KeyFrame)entry.getValue();

      stream.writeInt(stringTable.indexOf(boneName));
      KeyFrame.write(stream, matches, Percent.class);
    }
  }

  public final String getName()
  {
    return this.name;
  }

  public final void listKeyTimes(Set dst, Animation animation)
  {
    // Adds the key times of every target track into dst.
    for (Iterator it = this.targetKeys.values().iterator(); it.hasNext(); ) {
      ((KeyFrame)it.next()).listKeyTimes(dst, animation);
    }
  }

  public final void setName(String name)
  {
    this.name = name;
  }

  public final String toString()
  {
    return this.getName();
  }
}
