/*
 * Describes one clip as a time range with a loop point, a loop duration, a playback speed and the
 * names of its skeleton and morph motions. Instances round-trip through a versioned binary form
 * that refers to strings through a shared string table. The time helpers convert between local
 * time and 0..1 progression and measure loop lengths.
 */
package com.ixledex.animation;

import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ByteOutputStream;
import com.ixledex.math.MathFunc;
import com.ixledex.model.Model;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;

public class Animation implements Cloneable{
	
	
	public float start = 0.0f;
	public float end = 0.0f;
	public float loop = 0.0f;
	public float loopDuration = 0.0f;
	public float speed = 1.0f;
	public String name;
	public String skeletonMotion = null;
	public final HashSet<String> morphMotions = new HashSet<String>();
	
	/**
	 * Version 0 data stops after speed, so skeletonMotion stays null and morphMotions stays empty.
	 * Version 2 and up switches the string encoding passed to Model.readString.
	 */
	public static final Animation read(ByteInputStream in,String[] strings)throws IOException{
		int version = in.readByte();
		Animation animation = new Animation();
		animation.name = Model.readString(in,strings,version>=2);
		animation.start = in.readFloat();
		animation.end = in.readFloat();
		animation.loop = in.readFloat();
		animation.loopDuration = in.readFloat();
		animation.speed = in.readFloat();
		if(version>0){
			animation.skeletonMotion = Model.readString(in,strings,version>=2);
			for(int t=in.readInt(),s=0;s<t;s++){
				String motion = Model.readString(in,strings,version>=2);
				animation.morphMotions.add(motion);
			}
		}
		return animation;
	}
	
	/**
	 * The motion names are shared, but morphMotions is a new set, so editing one clone's set
	 * leaves the other's alone.
	 */
	public final Animation clone(){
		Animation other = new Animation();
		other.name = name;
		other.start = start;
		other.end = end;
		other.loop = loop;
		other.loopDuration = loopDuration;
		other.speed = speed;
		other.skeletonMotion = skeletonMotion;
		other.morphMotions.addAll(morphMotions);
		return other;
	}
	
	public final float getLength(){
		return end-start;
	}
	
	/**
	 * This is the length of one repeat from the loop point, plus loopDuration. For example, start
	 * 0, end 10, loop 4 and loopDuration 1 give 10-4+1=7.
	 */
	public final float getLengthInLoop(){
		return end - getLoopTime() + loopDuration;
	}
	
	public final float getLoopTime(){
		// A loop point outside [start, end) falls back to start. For example, loop 12 with end 10
		// repeats from start.
		return loop>=start && loop<end ? loop : start;
	}
	
	/**
	 * For example, start 2, end 6 and time 4 give (4-2)/4=0.5. Times outside the range clamp to 0
	 * or 1.
	 */
	public final float getProgression(float time){
		return MathFunc.clamp((time-start)/(end-start),0.0f,1.0f);
	}
	
	public final float getTime(float progression){
		return start + MathFunc.clamp(progression,0.0f,1.0f)*(end-start);
	}
	
	public final boolean isLoop(){
		return loop<end;
	}
	
	public final String toString(){
		return name==null ? "" : name;
	}
	
	/**
	 * Always writes version 2 with every field. Morph names follow HashSet iteration order, so
	 * their order in the stream isn't fixed.
	 */
	public final void write(ByteOutputStream out,Array strings)throws IOException{
		final byte VERSION = 2;
		out.writeByte(VERSION);
		out.writeInt(strings.indexOf(name));
		out.writeFloat(start);
		out.writeFloat(end);
		out.writeFloat(loop);
		out.writeFloat(loopDuration);
		out.writeFloat(speed);
		out.writeInt(strings.indexOf(skeletonMotion));
		out.writeInt(morphMotions.size());
		for(Iterator iterator=morphMotions.iterator();iterator.hasNext();){
			out.writeInt(strings.indexOf((String)iterator.next()));
		}
	}
}
