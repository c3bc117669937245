/*
 * Models carousel rotation as a float offset measured in stepSize units per item, where moving to
 * higher items makes the offset more negative. Callers feed input through fling, hold, release,
 * jumpTo and settleTo, then call animate once per frame. Each call throttles to the target frame
 * rate and runs one phase: an eased scroll toward scrollTarget, a fling slowed by friction, or a
 * snap to the nearest whole step unless held. The selected index is read back from the offset.
 */
package com.welvelia.carousel;

import android.os.SystemClock;

public class CarouselMotion {
   private int currentFrameRate;
   private int defaultFrameRate;
   private boolean held;
   private int itemCount;
   private long lastFrameTime;
   private long lastUpdateTime;
   private float offset;
   private int targetFrameRate;
   private float smoothingFactor;
   private boolean wrapping;
   private float velocity;
   private float scrollTarget;
   private float friction;
   private float scrollProgress;
   private float stepSize;
   private int velocityThreshold;
   private float snapTolerance;
   private int direction;
   
   /**
    * Defaults: 60 frames per second, flings below 30 stop, a snap tolerance of 0.1, and easing
    * that covers 15% of the remaining scroll per frame.
    */
   public CarouselMotion(float stepSize, float friction, boolean wrapping) {
      this.defaultFrameRate = 60;
      this.velocityThreshold = 30;
      this.snapTolerance = 0.1F;
      this.smoothingFactor = 15.0F;
      reset(stepSize, friction, this.defaultFrameRate, 0.0F, wrapping);
   }
   
   /**
    * With wrapping, one lap of itemCount steps is added or subtracted to bring the value near the
    * span from -(n*step)+step/2 to step/2; with step 30 and 12 items, 20 becomes -340. Without
    * wrapping the value is clamped to between -(itemCount-1)*step and 0.
    */
   private float clampOffset(float value) {
      if(this.wrapping) {
         if(value > this.stepSize / 2.0F) {
            value -= this.stepSize * ((float)this.itemCount);
         } else if(value < -(this.stepSize * ((float)this.itemCount)) + this.stepSize / 2.0F) {
            value += this.stepSize * ((float)this.itemCount);
         }
      } else if(-value < 0.0F) {
         value = 0.0F;
      } else if(-value > this.stepSize * (float)(this.itemCount - 1)) {
         value = -(this.stepSize * (float)(this.itemCount - 1));
      }

      return value;
   }
   
   private int indexAt(float value) {
      int index;
      if(this.itemCount == 0) {
         index = 0;
      } else {
         clampOffset(value);
         // Truncation toward zero, then negation, turns the offset into an index: with step 30 and
         // 12 items, -65 gives (int)(-80/30) = -2, so index 2; -10 gives index 0; 20, past the
         // half step, gives 0 + 12 - 1 = 11, the last item.
         index = (int)((value - this.stepSize / 2.0F) / this.stepSize);
         index = -index % this.itemCount;
         if(value > this.stepSize / 2.0F) {
            index = index + this.itemCount - 1;
         }
      }

      return index;
   }
   
   private void applyClamp() {
      this.offset = clampOffset(this.offset);
   }
   
   // Measures the frame rate and sleeps when frames come faster than the target rate
   private void throttleFrame() {
      long now = SystemClock.elapsedRealtime();
      long elapsed = now - this.lastFrameTime;
      // A zero interval gives rate -1 so no sleep occurs; otherwise at target 60 an interval of 10
      // ms measures 100 fps and sleeps 1000/60 - 10 = 6 ms.
      if(elapsed != 0L) {
         this.currentFrameRate = (int)(1000L / elapsed);
      } else {
         this.currentFrameRate = -1;
      }

      this.lastFrameTime = now;
      if(this.lastUpdateTime < now - 1000L) {
         this.lastUpdateTime = now;
      }

      if(this.currentFrameRate > this.targetFrameRate) {
         SystemClock.sleep((long)(1000 / this.targetFrameRate) - elapsed);
      }
   }
   
   public int indexForAngle(double angle) {
      return this.indexAt((float)(getOffset() + angle));
   }

   // Advances one animation step; returns true while the carousel is still moving
   public boolean animate() {
      throttleFrame();
      applyClamp();
      boolean moving;
      // The eased scroll runs while more than 1.0 (ten tolerances) remains; each frame moves 15%
      // of the rest, so 30 remaining moves the offset by 4.5.
      if(Math.abs(this.scrollProgress - this.scrollTarget) > this.snapTolerance * 10.0F) {
         float step = (this.scrollTarget - this.scrollProgress) / (100.0F / this.smoothingFactor);
         this.offset -= step;
         this.scrollProgress += step;
         applyClamp();
         this.direction = !(step > 0.0F) ? 1 : -1;
         moving = true;
      } else {
         this.scrollProgress = 0.0F;
         this.scrollTarget = 0.0F;
         // Fling phase: velocity 1000 with friction 0.9 becomes 900 and shifts the offset by 9
         // this frame.
         if(Math.abs(this.velocity) > (float)this.velocityThreshold) {
            this.direction = this.velocity > 0.0F ? 1 : -1;
            this.velocity *= this.friction;
            this.offset = (float)(this.offset + this.velocity / 100.0D);
            this.held = false;
            moving = true;
         } else {
            // Java's remainder keeps the offset's sign, so -40 with step 30 gives -10; a remainder
            // within half a step eases back by a tenth per frame (here toward -30), and a larger
            // one, such as -20 from -50, eases out to the next step (-60).
            float remainder = this.offset % this.stepSize;
            if(Math.abs(remainder) > 0.0F && !this.held) {
               if(Math.abs(remainder) > this.stepSize / 2.0F) {
                  float step = ((this.offset > 0.0F ? 1 : -1) * this.stepSize - remainder) / 10.0F;
                  this.direction = step > 0.0F ? 1 : -1;
                  this.offset += step;
                  // Once the per-frame step falls under 0.05 the offset is set to the exact
                  // multiple; the integer casts truncate a fractional offset and stepSize here.
                  if(Math.abs(step) < this.snapTolerance / 2.0F) {
                     float snapped = (int)this.offset / (int)this.stepSize * this.stepSize;
                     this.offset = (this.offset > 0.0F ? 1 : -1) * this.stepSize + snapped;
                     this.scrollTarget = 0.0F;
                     this.scrollProgress = 0.0F;
                  }
               } else {
                  float step = -remainder / 10.0F;
                  this.direction = step > 0.0F ? 1 : -1;
                  this.offset += step;
                  if(Math.abs(step) < this.snapTolerance / 2.0F) {
                     this.offset = (int)this.offset / (int)this.stepSize * this.stepSize;
                     this.scrollTarget = 0.0F;
                     this.scrollProgress = 0.0F;
                  }
               }

               this.velocity = 0.0F;
               this.held = false;
               applyClamp();
               moving = true;
            } else {
               this.velocity = 0.0F;
               // While held, the frame still counts as moving, so the caller keeps drawing without
               // snapping.
               if(this.held) {
                  moving = true;
               } else {
                  applyClamp();
                  moving = false;
               }
            }
         }
      }

      return moving;
   }
   
   public void jumpTo(float target) {
      int i;
      // Moves at once, clamped, and cancels any eased scroll; the fling velocity is left as it is.
      if (target < this.offset) {
         i = -1;
      } else {
         i = 1;
      }

      this.direction = i;
      this.offset = target;
      applyClamp();
      this.scrollTarget = 0.0F;
      this.scrollProgress = 0.0F;
   }
   
   public void setItemCount(int count) {
      this.itemCount = count;
      // Only an offset above count*step is capped here; the other bound is applied by clampOffset
      // on the next frame.
      if(this.offset > (float)this.itemCount * this.stepSize) {
         this.offset = (float)this.itemCount * this.stepSize;
      }

   }
   
   public float getOffset() {
      // The wrapped value is returned without being stored.
      if (this.wrapping) return this.clampOffset(this.offset);
      return this.offset;
   }
   
   public void fling(float velocity) {
      this.velocity = velocity;
      this.held = false;
      this.scrollTarget = 0.0F;
      this.scrollProgress = 0.0F;
   }
   
   public void hold() {
      this.held = true;
   }

   private void reset( float stepSize, float friction, int frameRate, float offset, boolean wrapping)
   {
      this.offset = offset;
      this.stepSize = stepSize;
      this.friction = friction;
      this.targetFrameRate = frameRate;
      this.velocity = 0;
      this.lastFrameTime = 0;
      this.held = false;
      this.scrollTarget = 0.0F;
      this.scrollProgress = 0.0F;
      this.wrapping = wrapping;
      this.direction = 0;
   }
   
   // Starts a smooth scroll by the given distance, rounded to a whole step
   public void settleTo(float distance) {
      // The distance is rounded to a whole step and measured from the selected index's exact
      // offset: with step 30 and offset -60 (index 2), distance 40 shifts to 55, gives 55 + 5 - 30
      // = 30 and a correction of 0, so scrollTarget is -30 and animate raises the offset to -30,
      // index 1.
      float shifted = (float)((distance > 0.0F ? 0.5 : -0.5) * this.stepSize + distance);
      this.scrollTarget = -(shifted + (this.stepSize - shifted % this.stepSize) - this.stepSize + (-this.getSelectedIndex() * this.stepSize - this.offset));
      this.scrollProgress = 0.0F;
      this.velocity = 0.0F;
   }
   
   public void release() {
      this.held = false;
   }
   
   public int getSelectedIndex() {
      float clamped =offset;
      // Without wrapping, the offset is clamped into the item range before lookup, so a drag past
      // either end still reports the first or last item.
      if (!this.wrapping) {
         if (!(clamped > 0.0F)) {
             if (-clamped > stepSize * (float) (itemCount - 1)) {
                 clamped = -(stepSize * (float) (itemCount - 1));
             }
         } else {
             clamped = 0.0F;
         }
      }
      return this.indexAt(clamped);
   }



}
