package com.ixledex.util;

/**
 * A system to capture timings in systems.
 */
public class TimerSystem
   {
   
   /** The fps refresh time in nanos. Default is 0.045s. */
   public static int FPS_REFRESH_TIME_NANOS = 45 * 1000000;
   
   /**
    * These flags record which unit of passed time was read since the last update; update uses them
    * to pick the remainder it carries over.
    */
   private boolean passedMicrosQueried;
   private boolean passedMillisQueried;
   private boolean passedNanosQueried;
   private float fps;
   private int frameCount;
   
   /** The time when the last frame update has been performed */
   private long lastNanos;
   
   /** the time that passed since the last frame */
   private long passedNanos;
   
   private long fpsWindowStartNanos;
   private long sinceStartNanos;
   
   /**
    * Creates a timer.
    */
   public TimerSystem()
      {
      reset();
      }
   
   /**
    * @return Returns the averaged FPS value.
    */
   public final float getFPS()
      {
      return fps;
      }
   
   /**
    * Returns the current time in micros.
    *
    * @return 
    */
   public final long getTimeMicros()
      {
      return getTimeNanos() / 1000;
      }
   
   /**
    * Returns the current time in ms. This time might not be related to time since start, but to some complete different
    * time (see system).
    *
    * @return 
    */
   public final long getTimeMillis()
      {
      return getTimeNanos() / 1000000;
      }
   
   /**
    * Returns the current time in nanos. This time might not be related to time since start, but to some complete
    * different time (see system).
    *
    * @return 
    */
   public final long getTimeNanos()
      {
      return System.nanoTime();
      }
   
   /**
    * Returns the time that passed since the last frame.
    *
    * @return 
    */
   public final long getTimePassedMicros()
      {
      passedMicrosQueried = true;
      return passedNanos / 1000;
      }
   
   /**
    * Returns the time that passed since the last frame.
    *
    * @return 
    */
   public final long getTimePassedMillis()
      {
      passedMillisQueried = true;
      return passedNanos / 1000000;
      }
   
   /**
    * Returns the time that passed since the last frame.
    *
    * @return 
    */
   public final long getTimePassedNanos()
      {
      passedNanosQueried = true;
      return passedNanos;
      }
   
   /**
    * Returns the time that passed since the start.
    *
    * @return 
    */
   public final long getTimeSinceStartMicros()
      {
      return sinceStartNanos / 1000;
      }
   
   /**
    * Returns the time that passed since the start.
    *
    * @return 
    */
   public final long getTimeSinceStartMillis()
      {
      return sinceStartNanos / 1000000;
      }
   
   /**
    * Returns the time that passed since the start.
    *
    * @return 
    */
   public final long getTimeSinceStartNanos()
      {
      return sinceStartNanos;
      }
   
   /**
    * Resets the timer to start time.
    */
   public final void reset()
      {
      // -1 marks that no frame has been seen yet.
      lastNanos = -1;
      passedNanos = 0;
      sinceStartNanos = 0;
      fps = 0;
      frameCount = 0;
      fpsWindowStartNanos = lastNanos;
      }
   
   /**
    * Updates the frame timer from the system nano time. One should call this method in every frame.
    */
   public void update()
      {
      long curTime = getTimeNanos();
      // The first update after construction or reset only records the start time; the passed time
      // stays 0.
      if ( lastNanos == -1 )
         {
         lastNanos = curTime;
         fpsWindowStartNanos = curTime;
         }
      else
         {
         // check which time the user got last time
         int timeScale = 1;
         // The finest unit read wins. If none was read, timeScale stays 1 and nothing is carried
         // over.
         if ( passedNanosQueried )
            {
            timeScale = 1; // nanos
            }
         else if ( passedMicrosQueried )
            {
            timeScale = 1000; // micros
            }
         else if ( passedMillisQueried )
            {
            timeScale = 1000000; // millis
            }
         
         // carry over the part of the last frame time below the queried unit
         lastNanos -= passedNanos % timeScale;
         
         // Example: 16,700,000 ns passed and only millis were read, so 700,000 ns is moved back
         // and shows up in this frame's passed time.
         passedNanos = curTime - lastNanos;
         sinceStartNanos += passedNanos;
         lastNanos = curTime;
         
         // count this frame
         frameCount++;
         
         long fpsCurWindowNanos = curTime - fpsWindowStartNanos;
         // in a certain time, we are doing an update of the FPS value
         if ( fpsCurWindowNanos >= FPS_REFRESH_TIME_NANOS )
            {
            // Example: 3 frames over a 50,000,000 ns window give 3000 / 50 = 60 fps. The divisor
            // is whole milliseconds, so FPS_REFRESH_TIME_NANOS must stay at 1 ms or more to avoid
            // dividing by 0.
            fps = (float) (frameCount * 1000) / (fpsCurWindowNanos / 1000000);
            frameCount = 0;
            fpsWindowStartNanos = curTime;
            }
         
         // The flags are cleared so the next carry depends only on reads made during the coming
         // frame.
         passedNanosQueried = passedMicrosQueried = passedMillisQueried = false;
         }
      }
   
   }
