/*
 * Maps a timeline clock onto one Animation's local time for a single playback track. A time offset
 * places the clip on the timeline, and an optional key curve of Percent speeds is integrated
 * piecewise-linearly before the clip's own speed is applied. getTime folds times past the end into
 * repeats with an optional pause, and toTimelineTime inverts the mapping. Weights come from a
 * second key curve. Lookups reuse one KeyRange and Percent, so each call overwrites the previous
 * result.
 */
package com.ixledex.animation;

import com.ixledex.math.MathFunc;
import com.ixledex.math.Percent;

public class AnimationTrack{
	
	
	private final KeyRange keyRange = new KeyRange();
	private final Percent percent = new Percent();
	private float timeOffset = 0.0f;
	/**
	 * A negative pause is treated as zero in getTime.
	 */
	private float loopPause;
	private boolean looping = false;
	private KeyFrame speedFrame = null;
	private KeyFrame weightFrame = null;
	
	public final float getLoopPause(){
		return loopPause;
	}
	
	/**
	 * Returns 0 for the -1.0 "not playing" result of getTime; otherwise it returns the speed
	 * curve's value, which defaults to 1.
	 */
	public final float getSpeed(Timeline timeline,double animationTime){
		float speed = 0.0f;
		double timelineTime = timeline.getTimeD();
		if(animationTime!=-1.0){
			speed = getSpeedAt(timelineTime);
		}
		return speed;
	}
	
	public final KeyFrame getSpeed(){
		return speedFrame;
	}
	
	public final float getSpeedAt(double timelineTime){
		float speed = 1.0f;
		if(speedFrame!=null && !speedFrame.isEmpty()){
			speedFrame.getKeyRange(keyRange,(float)timelineTime);
			keyRange.getValue(percent);
			speed = percent.get();
		}
		return speed;
	}
	
	public final float getStartTime(Animation animation){
		return timeOffset + animation.start;
	}
	
	/**
	 * Returns -1.0 before the clip starts, and past the end when not looping. Example with start
	 * 0, end 10, loop 4, loopDuration 1, pause 2: separation is 11 and a cycle is 2+7=9, so time
	 * 12 gives max(0,-1)=0, which maps to 4, and time 20 gives 7%9=7, which maps to 11.
	 */
	public final double getTime(Timeline timeline,Animation animation){
		double animationTime = toAnimationTime(animation,timeline.getTimeD());
		if(animationTime>=animation.start){
			if(animationTime<=animation.end){
				return animationTime;
			}else if(looping){
				float loopTime = animation.getLoopTime();
				float separation = animation.end + animation.loopDuration;
				float pause = MathFunc.max(loopPause,0.0f);
				if(animationTime>separation){
					animationTime  = loopTime + Math.max(0.0, (animationTime-(separation+pause))%(pause+animation.getLengthInLoop()));
				}
				// The last `pause` of each cycle, and the first pause after separation (clamped to
				// 0 above), land past separation and are held at the loop point.
				return animationTime>separation ? loopTime : animationTime;
			}else if(animationTime<animation.end+0.000001){
				return animation.end;
			}
		}
		return -1.0;
	}
	
	public final float getTimeOffset(){
		return timeOffset;
	}
	
	/**
	 * Unlike getWeightAt, this doesn't skip an empty weight curve, and it gives zero weight when
	 * the clip isn't playing.
	 */
	public final float getWeight(Timeline timeline,double animationTime){
		float weight = 1.0f;
		double timelineTime = timeline.getTimeD();
		if(animationTime==-1.0){
			weight = 0.0f;
		}else if(weightFrame!=null){
			weightFrame.getKeyRange(keyRange,(float)timelineTime);
			keyRange.getValue(percent);
			weight = percent.get();
		}
		return weight;
	}
	
	public final KeyFrame getWeight(){
		return weightFrame;
	}
	
	public final float getWeightAt(double timelineTime){
		float weight = 1.0f;
		if(weightFrame!=null && !weightFrame.isEmpty()){
			weightFrame.getKeyRange(keyRange,(float)timelineTime);
			keyRange.getValue(percent);
			weight = percent.get();
		}
		return weight;
	}
	
	public final boolean isLoop(){
		return looping;
	}
	
	public final void setLoop(boolean looping){
		this.looping = looping;
	}
	
	public final void setLoopPause(float loopPause){
		this.loopPause = loopPause;
	}
	
	/**
	 * Sets the animation speed
	 * @param speed Lineal rate: 1.0 - use the default animation speed.
	 *							 0.5 - use half animation speed.
	 *							 2.0 - use double animation speed
	 */
	public final void setSpeed(float speed){
		// A speed of 1.0 clears the curve, so getSpeedAt falls back to 1. Any other value becomes
		// one constant key at time 0.
		KeyFrame frame=null;
		if(speed!=1.0f){
			frame = new KeyFrame(1);
			frame.insert(0.0f, new Percent(speed));
		}
		setSpeed(frame);
	}
	
	public final void setSpeed(KeyFrame frame){
		speedFrame = frame;
	}
	
	public final void setTimeOffset(float timeOffset){
		this.timeOffset = timeOffset;
	}
	
	/**
	 * Sets the animation weight
	 * @param weight Percent: 1.0 - no weight frame is used (full weight).
	 */
	public final void setWeight(float weight){
		KeyFrame frame=null;
		if(weight!=1.0f){
			frame = new KeyFrame(1);
			frame.insert(0.0f, new Percent(weight));
		}
		setWeight(frame);
	}
	
	public final void setWeight(KeyFrame frame){
		weightFrame = frame;
	}
	
	/**
	 * Integrates the speed curve from the track start up to timelineTime, then scales by
	 * animation.speed and adds start. Without a curve, with start 1, timeOffset -1 and speed 2,
	 * timeline 3 gives 3*2+1=7. Times before the track start skip the curve.
	 */
	public final double toAnimationTime(Animation animation,double timelineTime){
		double startTime = getStartTime(animation);
		double animationTime = 0.0;
		double timeElapsed = timelineTime - startTime;
		if(timeElapsed>0.0){
			if(speedFrame!=null){
				int firstIndex = speedFrame.getKeyIndexBefore((float)startTime);
				int lastIndex = speedFrame.getKeyIndexAfter((float)timelineTime);
				float fTime = speedFrame.getTimeAt(firstIndex);
				float fPercent = ((Percent)speedFrame.getValueAt(firstIndex)).get();
				// A stretch before the first key found runs at that key's speed.
				if(startTime<fTime){
					double gap = fTime - startTime;
					startTime += gap;
					animationTime = fPercent * gap;
				}
				while(firstIndex<lastIndex){
					firstIndex++;
					float sTime = speedFrame.getTimeAt(firstIndex);
					float sPercent = ((Percent)speedFrame.getValueAt(firstIndex)).get();
					// Clips each key interval to the part between the current position and
					// timelineTime.
					double iStartTime = Math.max(fTime,startTime);
					double iEndTime = Math.min(sTime,timelineTime);
					double iDuration = iEndTime-iStartTime;
					// average of the linearly interpolated speed over the interval
					animationTime += ((iStartTime+iEndTime-2.0f*fTime)*(sPercent-fPercent)/(2.0f*(sTime-fTime)) + fPercent)*iDuration;
					startTime += iDuration;
					fTime = sTime;
					fPercent = sPercent;
				}
				// Adds whatever lies past the last interval at the last key's speed; this is zero
				// when the loop already reached timelineTime.
				animationTime = (timelineTime-startTime)*fPercent + animationTime;
			}else{
				animationTime = timeElapsed;
			}
		}else{
			animationTime = timeElapsed;
		}
		return (animationTime*animation.speed) + animation.start;
	}
	
	/**
	 * Inverse of toAnimationTime: it divides out animation.speed, then walks the speed keys
	 * forward from the track start. It stops once the integrated speed, accumulated in
	 * iTimelineTime, covers the target, and returns that position. Without a curve, animationTime
	 * 7 with start 1 and speed 2 gives 0+3=3.
	 */
	public final double toTimelineTime(Animation animation,double animationTime){
		double timeElapsed = animationTime - animation.start;
		double timelineTime = timeElapsed / animation.speed;
		double startTime = getStartTime(animation);
		if(speedFrame!=null){
			double iTimelineTime = 0.0;
			double endTime = 0.0+timelineTime;
			while(iTimelineTime<endTime){
				int firstKey = speedFrame.getKeyIndexBefore((float)startTime);
				int lastKey = speedFrame.getKeyIndexAfter((float)startTime);
				float fTime = speedFrame.getTimeAt(firstKey);
				float fPercent = ((Percent)speedFrame.getValueAt(firstKey)).get();
				// When exactly on a key, the next key is used so the segment has length, capped at
				// the last key.
				if(firstKey==lastKey && startTime==fTime){
					lastKey = MathFunc.min(lastKey+1, speedFrame.size-1);
				}
				// Past the last key the speed is constant, so the remainder is simply divided by
				// it.
				if(firstKey==lastKey && startTime>=fTime){
					if(fPercent!=0.0f){
						startTime += (endTime-iTimelineTime)/fPercent;
						iTimelineTime = endTime;
						continue;
					}
				}else if(firstKey==lastKey && startTime<fTime){
					if(fPercent!=0.0f){
						double keyTimelineTime = (fTime-startTime)*fPercent + iTimelineTime;
						if(keyTimelineTime>endTime){
							startTime += (endTime-iTimelineTime)/(keyTimelineTime-iTimelineTime)*(fTime-startTime);
							iTimelineTime = endTime;
							continue;
						}
						startTime = fTime;
						iTimelineTime = keyTimelineTime;
						continue;
					}
				}else{
					float sTime = speedFrame.getTimeAt(lastKey);
					float sPercent = ((Percent)speedFrame.getValueAt(lastKey)).get();
					if(fPercent!=0.0f || sPercent!=0.0f){
						// startPercent is the speed interpolated at the current position, and the
						// trapezoid area gives the time covered by reaching sTime.
						double startPercent = (Math.max(fTime,startTime)-fTime)*(sPercent-fPercent)/(sTime-fTime) + fPercent;
						double keyTimelineTime = (startPercent+sPercent)/2.0*(sTime-startTime) + iTimelineTime;
						if(keyTimelineTime>endTime){
							double remaining = endTime-iTimelineTime;
							float slope = (sPercent-fPercent)/(sTime-fTime);
							float intercept = fPercent - fTime*slope;
							// Under constant speed the target lies at a linear fraction of the
							// segment.
							if(slope==0.0f){
								startTime = remaining/(keyTimelineTime-iTimelineTime)*(sTime-startTime) + startTime;
							}else{
								// solve the quadratic for the time where the integrated speed covers the remaining time
								float b = intercept*2.0f/slope;
								float discriminant = b*b + (float)(2.0*remaining/slope + (startTime*startTime + b*startTime))*4.0f;
								if(discriminant==0.0f){
									startTime = -b/2.0f;
								}else if(discriminant>0.0f){
									float sqrt = MathFunc.sqrt(discriminant);
									// Of the two roots, the one strictly inside (startTime, sTime)
									// is preferred; otherwise the other root is used.
									float root = (-b - sqrt)/2.0f;
									startTime = root>startTime && root<sTime ? (double)root : (sqrt + -b)/2.0f;
								}else{
									// With no real root, it falls back to the linear proportion.
									startTime = remaining/(keyTimelineTime-iTimelineTime)*(sTime-startTime) + startTime;
								}
							}
							iTimelineTime = endTime;
							continue;
						}
						// The whole segment fits, so it moves to the next key.
						startTime = sTime;
						iTimelineTime = keyTimelineTime;
						continue;
					}
				}
				// speed is zero: the time can't be reached any further
				break;
			}
		}else{
			startTime += timelineTime;
		}
		return startTime;
	}
	
	/**
	 * Offsets by -start so getStartTime gives 0, which means the clip begins at timeline 0.
	 * Looping follows the animation, and null resets both.
	 */
	public final void useAnimation(Animation animation){
		if(animation!=null){
			timeOffset = -animation.start;
			looping = animation.isLoop();
		}else{
			timeOffset = 0.0f;
			looping = false;
		}
	}
}
