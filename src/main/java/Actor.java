/*
 * Holds one animated, movable game entity together with its combat data: sprite-sheet animation,
 * tile-aware movement, path following, wandering and encounter triggering, and the stats, timers
 * and skill lists used by GameScreen. The static tables are indexed by sheetId and shared by every
 * actor on the same sheet, so the animation and part data are not per instance. Each tick,
 * update() runs the movement mode picked by flags[0], advances the animation step, ticks the
 * attached effect, and counts down the encounter cooldown. Drawing resolves the current frame into
 * parts and passes each one to drawSprite, which draws only after setImage has set drawMode to 1.
 * recalcStats rebuilds the derived entries of timers from stats and GameScreen.effectTable, and
 * decayTimers calls it on every countdown.
 */
import com.a.a.bi.Graphics;
import com.a.a.bi.Image;

public final class Actor implements LayoutConstants {
   /**
    * Per sheet, four shorts per source rectangle. drawSprite reads entry 1 as the source x, entry
    * 0 as the source y, then the width and height, all unsigned.
    */
   static short[][] frameRects;
   /**
    * Per sheet, four shorts per part: the source rectangle index (low byte), the y offset, the x
    * offset and the flip bits (low byte).
    */
   static short[][] partSources;
   /**
    * Per sheet, the start of each frame's parts in partSources; entry frame+1 marks the end, so
    * each frame needs a following entry.
    */
   static short[][] partOffsets;
   /**
    * Per sheet, the frame number shown at each animation step, read as an unsigned byte.
    */
   static byte[][] frameIndices;
   /**
    * Per sheet, the first step of each animation; entry anim+1 marks its end, so an animation can
    * have zero steps.
    */
   static short[][] animOffsets;
   /**
    * Ticks each step stays on screen, read as an unsigned byte.
    */
   static byte[][] frameTimes;
   /**
    * Two signed bytes per step, the x shift and then the y shift, hence the index (start + step)
    * << 1.
    */
   static byte[][] frameShifts;
   /**
    * Step within the current animation; currentFrame is the frame number that this step resolves
    * to.
    */
   int frameIndex;
   int currentFrame;
   /**
    * Walk animation last chosen by moveWithCollision, or the animation saved by aimAt; a walk
    * animation restarts only when it differs from this.
    */
   int lastAnimState;
   int imageWidth;
   int imageHeight;
   /**
    * Bit 1 mirrors part x offsets and bit 2 mirrors part y offsets when parts are drawn.
    */
   public int flipFlags;
   int targetY;
   /**
    * recalcStats zeroes entries 0..39 and fills them from active entries 40..73, so the array
    * needs at least 74 entries.
    */
   int[] timers;
   int[] spareValues;
   int animState;
   int frameTimer;
   byte shiftX;
   byte shiftY;
   short[] spareShorts;
   /**
    * Centre of the ±32 px area that movement mode 4 wanders in.
    */
   public short homeX;
   public short homeY;
   public short posX;
   public short posY;
   public short velX;
   public short velY;
   public short accelX;
   public short accelY;
   Image image;
   int targetX;
   int[] stats;
   int[] equipment;
   LinkedNode skills;
   LinkedNode altSkills;
   int[] enemyPairs;           // encounter: pairs of (id, weight)
   /**
    * When false, advanceFrame stops on the last step and sets finished instead of wrapping.
    */
   boolean loops = true;
   boolean finished = false;
   /**
    * 0 draws nothing; setImage sets 1, the only mode the drawing methods act on.
    */
   byte drawMode = 0;
   /**
    * Updated and drawn 32 px above this actor while flags[10] counts down.
    */
   Actor effect = null;
   /**
    * Push distance from the last probeCollision, or -1 when the tile-sampling path ran instead.
    */
   int hitDistance = -1;
   /**
    * Distance actually covered by the last tile-sampled move; 0 when the leading edge was out of
    * bounds.
    */
   int stepped = 0;
   int enemyCount = 0;
   /**
    * Room for 32 (x, y) points, which is the cap addPathPoint enforces.
    */
   short[] path = new short[64];
   int pathLength = 0;
   int pathIndex = 0;
   boolean pathDone = false;
   short[] flags = new short[17];  // flags[0] selects the movement behaviour; flags[9] counts down while flags[6] == 1
   /**
    * hitBox holds the x offset, y offset, width and height relative to posX/posY; workRect is
    * scratch space that getPartRect and computeBounds overwrite.
    */
   short[] spareRect;
   short[] hitBox;
   short[] workRect;
   int spawnId;
   int sheetId;

   public Actor() {
      // flags[1] = 1 arms the encounter chase of movement mode 4.
      this.flags[0] = 0;
      this.flags[1] = 1;
      this.enemyCount = 0;
      spareRect = new short[4];
      hitBox = new short[4];
      workRect = new short[4];
   }

   /**
    * A negative animState skips setAnimState, so no animation step is loaded until one is set
    * later.
    */
   public Actor(int spawnId, int sheetId, int animState) {
      this();
      this.spawnId = spawnId;
      this.sheetId = sheetId;
      if (animState >= 0) {
         this.setAnimState(animState);
      }
   }

   /**
    * setImage reads the image size at once, so image must be non-null here.
    */
   public Actor(int spawnId, int sheetId, int animState, Image image, boolean loops) {
      this(spawnId, sheetId, animState);
      this.loops = loops;
      this.setImage(image);
   }

   /**
    * flags[0] picks the movement: 0 free motion with acceleration, 1 path following, 2 straight
    * move to the target, 4 wander with chase, 5 step toward the target; any other value leaves the
    * actor still.
    */
   private void updateBehavior() {
      switch(this.flags[0]) {
      case 0:
         // Position advances by the old velocity before acceleration is added; with velX 2 and
         // accelX 1, posX gains 2 and velX becomes 3.
         this.posX += this.velX;
         this.posY += this.velY;
         this.velX += this.accelX;
         this.velY += this.accelY;
         break;
      case 1:
         // Once the path is finished, switching to mode 0 with all motion zeroed keeps the actor
         // still on the last point.
         if (this.stepPath()) {
            this.pathDone = true;
            this.flags[0] = 0;
            this.pathLength = 0;
            this.pathIndex = 0;
            this.velX = 0;
            this.velY = 0;
            this.accelX = 0;
            this.accelY = 0;
         }
         break;
      case 2:
         // Each axis is clamped toward the target by the sign of its velocity, so the move stops
         // exactly on targetX/targetY.
         if (this.velX >= 0) {
            this.posX = (short)Math.min(this.targetX, this.posX + this.velX);
         } else {
            this.posX = (short)Math.max(this.targetX, this.posX + this.velX);
         }

         if (this.velY >= 0) {
            this.posY = (short)Math.min(this.targetY, this.posY + this.velY);
         } else {
            this.posY = (short)Math.max(this.targetY, this.posY + this.velY);
         }

         // On arrival, the actor drops back to mode 0 with motion cleared.
         if (this.posX == this.targetX && this.posY == this.targetY) {
            this.flags[0] = 0;
            this.velX = 0;
            this.velY = 0;
            this.accelX = 0;
            this.accelY = 0;
            if (this.sheetId >= 0 && this.sheetId <= 2) {
               if (this.animState >= 6 && this.animState <= 5) {
                  this.setAnimState(this.animState - 6 + 2);
               } else if (this.animState >= 2 && this.animState <= 1) {
                  this.setAnimState(this.animState - 2 + 2);
               }
            }
         }
         break;
      case 4:
         // The chase runs only while the encounter is armed (flags[1] == 1), a controlled actor
         // exists whose flags[14] is not 1, and that actor is strictly within 50 px on both axes.
         if (this.flags[1] == 1 && GameScreen.controlActor != null && GameScreen.controlActor.flags[14] != 1 && GameScreen.controlActor.posX > this.posX - 50 && GameScreen.controlActor.posX < this.posX + 50 && GameScreen.controlActor.posY > this.posY - 50 && GameScreen.controlActor.posY < this.posY + 50) {
            // chase the player while it is close
            if (this.posX != GameScreen.controlActor.posX) {
               // The chaser moves 2 px per axis per tick toward the controlled actor.
               this.posX = (short)((GameScreen.controlActor.posX - this.posX > 0 ? 2 : -2) + this.posX);
            }

            if (this.posY != GameScreen.controlActor.posY) {
               this.posY += GameScreen.controlActor.posY - this.posY > 0 ? 2 : -2;
            }

            // An encounter needs the controlled actor's flags[15] to be 0 and the two hit boxes to
            // overlap.
            if (GameScreen.controlActor.flags[15] == 0 && GameScreen.rectsOverlap(this.posX + this.hitBox[0], this.posY + this.hitBox[1], this.hitBox[2], this.hitBox[3], GameScreen.controlActor.posX + GameScreen.controlActor.hitBox[0], GameScreen.controlActor.posY + GameScreen.controlActor.hitBox[1], GameScreen.controlActor.hitBox[2], GameScreen.controlActor.hitBox[3])) {
               // weighted random pick of the encountered enemy
               int totalWeight = 0;

               // Weights sit at the odd indices of enemyPairs; with enemyCount 0 the total is 0.
               for(int i = 0; i < this.enemyCount; ++i) {
                  totalWeight += this.enemyPairs[i * 2 + 1];
               }

               // The roll is walked through the weights: with weights 3 and 1, a roll of 2 becomes
               // -1 at entry 0, and a roll of 3 becomes 0 and then -1 at entry 1.
               int roll = GameScreen.randomRange(0, totalWeight);
               // Falls back to the last pair if the roll never goes below zero.
               int picked = this.enemyCount - 1;

               for(int i = 0; i < this.enemyCount; ++i) {
                  roll -= this.enemyPairs[i * 2 + 1];
                  if (roll < 0) {
                     picked = i;
                     break;
                  }
               }

               // Only the first overlap while GameScreen is not busy picks the group, disarms the
               // chase and reloads the cooldown flags[9] from flags[8]; update() re-arms flags[1]
               // when that cooldown runs out.
               if (!GameScreen.busy) {
                  System.out.println(new StringBuffer().append("enemyID").append(picked).toString());
                  GameScreen.encounterGroup = this.enemyPairs[picked * 2];
                  this.flags[1] = 0;
                  this.flags[9] = this.flags[8];
               }

               GameScreen.busy = true;
            }
         } else {
            // Without a chase, the actor keeps walking to its current wander point.
            this.stepTowardTarget();
            if (this.posX == this.targetX && this.posY == this.targetY) {
               // wander: pick a new random point around home
               int destX;
               int destY;
               int distFromPos;
               int distFromHome;
               // Candidates lie within ±32 px of home, and drawing repeats until one is under 16
               // px (squared distance 256) from either the current position or home.
               do {
                  destX = this.homeX + GameScreen.randomRange(-32, 32);
                  destY = this.homeY + GameScreen.randomRange(-32, 32);
                  distFromPos = GameScreen.distanceSquared(destX, destY, this.posX, this.posY);
                  distFromHome = GameScreen.distanceSquared(destX, destY, this.homeX, this.homeY);
               } while(distFromPos >= 256 && distFromHome >= 256);

               int steps = GameScreen.randomRange(4, 8);
               this.targetX = destX;
               this.targetY = destY;
               // The velocity is derived from a random step count (4..8) so each leg takes a
               // varying time. Acceleration is cleared so stepTowardTarget's clamping holds.
               this.velX = (short)GameScreen.scaleBy(this.targetX - this.posX, steps);
               this.velY = (short)GameScreen.scaleBy(this.targetY - this.posY, steps);
               this.accelX = 0;
               this.accelY = 0;
            }
         }
         break;
      case 5:
         if (this.posX == this.targetX && this.posY == this.targetY) {
            GameScreen.randomRange(0, 2);
         }

         // Moves toward the current target without choosing a new one.
         this.stepTowardTarget();
         break;
      default:
         break;
      }

   }

   /**
    * Reloads the animation at the given step (wrapped by placeAt) without moving, so a direction
    * change keeps the walk cycle's phase.
    */
   private void playAnim(int anim, int frame) {
      this.placeAt(anim, frame, this.posX, this.posY);
   }

   /**
    * flags[10] is a tick count; the effect follows 32 px above this actor until it reaches 0.
    */
   private void updateEffect() {
      if (this.flags[10] > 0 && this.effect != null) {
         this.effect.setPosition(this.posX, this.posY - 32);
         this.effect.update();
         --this.flags[10];
      }

   }

   /**
    * Fills rect with the part's x and y offsets and the width and height of its source rectangle.
    * Part p of a frame starts at partOffsets[frame] + p*4.
    */
   private void getPartRect(short[] rect, int part, int frame) {
      short[] parts = partSources[this.sheetId];
      int offset = partOffsets[this.sheetId][frame] + part * 4;
      short source = parts[offset + 0];
      short[] rects = frameRects[this.sheetId];
      rect[0] = parts[offset + 2];
      rect[1] = parts[offset + 1];
      int rectOffset = source * 4;
      rect[2] = rects[rectOffset + 2];
      rect[3] = rects[rectOffset + 3];
   }

   /**
    * With posX 10, targetX 14 and velX 6, the step gives min(14, 16) = 14, so the actor lands on
    * the target instead of passing it.
    */
   private void stepTowardTarget() {
      if (this.velX >= 0) {
         this.posX = (short)Math.min(this.targetX, this.posX + this.velX);
      } else {
         this.posX = (short)Math.max(this.targetX, this.posX + this.velX);
      }

      if (this.velY >= 0) {
         this.posY = (short)Math.min(this.targetY, this.posY + this.velY);
      } else {
         this.posY = (short)Math.max(this.targetY, this.posY + this.velY);
      }

   }

   private int partCount(int frame) {
      short start = partOffsets[this.sheetId][frame];
      // The subtraction binds before the shift; with offsets 8 and 20 the frame has (20 - 8) >> 2
      // = 3 parts.
      return partOffsets[this.sheetId][frame + 1] - start >> 2;
   }

   /**
    * Moves 6 px per axis per tick toward the current path point, clamped by stepTowardTarget so it
    * never overshoots. Returns true once the last point has been reached, or immediately if
    * pathDone is already set.
    */
   private boolean stepPath() {
      boolean done;
      if (this.pathDone) {
         done = true;
      } else {
         short nextX = this.path[this.pathIndex * 2];
         short nextY = this.path[this.pathIndex * 2 + 1];
         this.targetX = nextX;
         this.targetY = nextY;
         // An axis that already matches gets +6, and the clamp in stepTowardTarget keeps it on the
         // point.
         if (nextX >= this.posX) {
            this.velX = 6;
         } else {
            this.velX = -6;
         }

         if (nextY >= this.posY) {
            this.velY = 6;
         } else {
            this.velY = -6;
         }

         this.stepTowardTarget();
         // Reaching a point moves on to the next; after the last one, a walk animation 4..7 turns
         // into the idle animation 0..3.
         if (this.posX == nextX && this.posY == nextY) {
            ++this.pathIndex;
            if (this.pathIndex >= this.pathLength) {
               if (this.animState >= 4 && this.animState <= 7) {
                  int idleAnim = this.animState - 4;
                  this.setAnimState(idleAnim);
                  this.lastAnimState = idleAnim;
               }

               return true;
            }
         }

         // Walk animations are the direction plus 4, and flags[14] == 1 selects the set 8 higher.
         int walkAnim = GameScreen.directionTo(this.posX, this.posY, nextX, nextY) + 4;
         if (this.animState != walkAnim) {
            if (this.flags[14] == 1) {
               walkAnim += 8;
            }

            // While already walking, playAnim keeps the step index so the cycle does not restart;
            // from any other animation it starts at step 0.
            if (this.animState >= 4 && this.animState <= 7) {
               this.playAnim(walkAnim, this.frameIndex);
            } else {
               this.setAnimState(walkAnim);
            }
         }

         done = false;
      }

      return done;
   }

   /**
    * Sets the position and, when the sheet is known and the animation has steps, loads step frame
    * % length. For example, frame 6 of a 4-step animation gives step 2. A zero-length animation
    * leaves animState and the step unchanged.
    */
   private void placeAt(int anim, int frame, int x, int y) {
      this.posX = (short)x;
      this.posY = (short)y;
      if (this.sheetId != -1) {
         short start = animOffsets[this.sheetId][anim];
         int length = animOffsets[this.sheetId][anim + 1] - start;
         if (length != 0) {
            int index = frame % length;
            this.currentFrame = frameIndices[this.sheetId][start + index] & 255;
            this.frameTimer = frameTimes[this.sheetId][start + index] & 255;
            this.shiftX = frameShifts[this.sheetId][start + index << 1];
            this.shiftY = frameShifts[this.sheetId][(start + index << 1) + 1];
            this.frameIndex = index;
            this.animState = anim;
            this.finished = false;
         }
      }

   }

   // Union of all part rectangles of a frame, stored in workRect.
   private void computeBounds(int frame, int x, int y, int anchor) {
      int parts = this.partCount(frame);
      // Zeroed first so a frame with no parts yields an empty box at 0,0.
      this.workRect[3] = 0;
      this.workRect[2] = 0;
      this.workRect[1] = 0;
      this.workRect[0] = 0;
      if (parts > 0) {
         int minX = 0;
         int minY = 0;
         int width = 0;
         int height = 0;

         for(int i = 0; i < parts; ++i) {
            this.getPartRect(this.workRect, i, frame);
            int newMinX = Math.min(minX, this.workRect[0]);
            int newMinY = Math.min(minY, this.workRect[1]);
            // Width is the furthest right edge minus the new minimum. Parts (-4,0,8,8) then
            // (2,-6,10,4) give width 8 and height 8, then width 16 and height 14 with the minimum
            // at (-4,-6).
            width = Math.max(minX + width, this.workRect[0] + this.workRect[2]) - newMinX;
            height = Math.max(minY + height, this.workRect[1] + this.workRect[3]) - newMinY;
            minY = newMinY;
            minX = newMinX;
         }

         int left = (anchor & 1) != 0 ? x - (minX + width) : x + minX;
         int top = (anchor & 2) != 0 ? y - (minY + height) : y + minY;
         this.workRect[0] = (short)left;
         this.workRect[1] = (short)top;
         this.workRect[2] = (short)width;
         this.workRect[3] = (short)height;
      }

   }

   /**
    * Counts entries 41..55 down to zero, then rebuilds the derived entries from those that are
    * still active.
    */
   final void decayTimers() {
      for(int i = 41; i < 56; ++i) {
         if (this.timers[i] > 0) {
            --this.timers[i];
         }
      }

      this.recalcStats();
   }

   final void setTarget(int x, int y) {
      this.targetX = x;
      this.targetY = y;
   }

   /**
    * Centres the box on the position; width 10 gives an x offset of -5, and an odd width 7 gives
    * -3.
    */
   final void setHitBox(int width, int height) {
      this.hitBox[0] = (short)(-(width >> 1));
      this.hitBox[1] = (short)(-(height >> 1));
      this.hitBox[2] = (short)width;
      this.hitBox[3] = (short)height;
   }

   /**
    * The chain starts after the skills head node, so the head's tag is left alone.
    */
   final void resetCooldowns() {
      for(LinkedNode node = this.skills.next; node != null; node = node.next) {
         node.tag = 0;
      }

   }

   /**
    * Each node's tag counts down by one per call and stops at 0.
    */
   final void tickCooldowns() {
      for(LinkedNode node = this.skills.next; node != null; node = node.next) {
         if (node.tag > 0) {
            --node.tag;
         }
      }

   }

   /**
    * Each point is offset from the last queued point, or from the current position when the path
    * is empty. From (100,50), direction 1 with distance 32 gives (132,50). An unknown direction
    * repeats the previous point.
    */
   final void addPathPoint(byte direction, short distance) {
      short x;
      short y;
      if (this.pathLength == 0) {
         x = this.posX;
         y = this.posY;
      } else {
         x = this.path[(this.pathLength - 1) * 2];
         y = this.path[(this.pathLength - 1) * 2 + 1];
      }

      // Points beyond 32 are dropped without notice.
      if (this.pathLength < 32) {
         switch(direction) {
         case 0:
            y -= distance;
            break;
         case 1:
            x += distance;
            break;
         case 2:
            y += distance;
            break;
         case 3:
            x -= distance;
            break;
         default:
            break;
         }

         this.path[this.pathLength * 2] = x;
         this.path[this.pathLength * 2 + 1] = y;
         ++this.pathLength;
      }
   }

   /**
    * Moves up to distance pixels in direction (0 up, 1 right, 2 down, 3 left). stepped receives
    * the distance moved when tiles are sampled. When slide is true, a blocked move retries the
    * remainder once in the direction chosen by slideDirection. The retry passes slide = false, so
    * recursion is one level deep.
    */
   final void moveWithCollision(int direction, int distance, boolean slide, boolean probe) {
      short startX = this.posX;
      short startY = this.posY;
      int edgeX = -1;
      int edgeY = -1;
      int samples = 0;
      // With flags[15] == 0 the move is checked against tiles; otherwise tiles are ignored and
      // only the map edges are respected.
      if (this.flags[15] == 0) {
         switch(direction) {
         case 0:
            samples = GameScreen.scaleBy(this.hitBox[3], 16);
            // Leading-edge point after the full move, used only for the bounds test below.
            edgeX = this.hitBox[0] + this.posX;
            edgeY = this.posY + this.hitBox[1] - distance;
            break;
         case 1:
            samples = GameScreen.scaleBy(this.hitBox[2], 16);
            edgeX = this.hitBox[2] + (this.posX + this.hitBox[0] + distance);
            edgeY = this.posY + this.hitBox[1];
            break;
         case 2:
            samples = GameScreen.scaleBy(this.hitBox[3], 16);
            edgeX = this.hitBox[0] + this.posX;
            edgeY = this.posY + this.hitBox[1] + distance + this.hitBox[3];
            break;
         case 3:
            samples = GameScreen.scaleBy(this.hitBox[2], 16);
            edgeX = this.posX + this.hitBox[0] - distance;
            edgeY = this.posY + this.hitBox[1];
            break;
         default:
            break;
         }
      } else {
         // keep the box inside the map when it is close to an edge
         int mapPixelWidth = GameScreen.mapWidth * 16;
         int mapPixelHeight = GameScreen.mapHeight * 16;
         switch(direction) {
         case 0:
            samples = GameScreen.scaleBy(this.hitBox[3], 16);
            // When the top edge is within distance of 0, it is snapped to y 1. With hitBox[1] -8,
            // posY 12 and distance 6, the top is 4, so posY becomes 9.
            if (this.posY + this.hitBox[1] >= 0 && this.posY + this.hitBox[1] <= distance) {
               this.posY = (short)(1 - this.hitBox[1]);
            }

            edgeX = this.hitBox[0] + this.posX;
            edgeY = this.posY + this.hitBox[1] - distance;
            break;
         case 1:
            samples = GameScreen.scaleBy(this.hitBox[2], 16);
            if (mapPixelWidth - (this.posX + this.hitBox[0] + this.hitBox[2]) >= 0 && mapPixelWidth - (this.posX + this.hitBox[0] + this.hitBox[2]) <= distance) {
               this.posX = (short)(mapPixelWidth - this.hitBox[0] - this.hitBox[2] - 1);
            }

            edgeX = this.hitBox[2] + (this.posX + this.hitBox[0] + distance);
            edgeY = this.posY + this.hitBox[1];
            break;
         case 2:
            samples = GameScreen.scaleBy(this.hitBox[3], 16);
            if (mapPixelHeight - (this.posY + this.hitBox[1] + this.hitBox[3]) >= 0 && mapPixelHeight - (this.posY + this.hitBox[1] + this.hitBox[3]) <= distance) {
               this.posY = (short)(mapPixelHeight - this.hitBox[1] - this.hitBox[3] - 1);
            }

            edgeX = this.hitBox[0] + this.posX;
            edgeY = this.posY + this.hitBox[1] + distance + this.hitBox[3];
            break;
         case 3:
            samples = GameScreen.scaleBy(this.hitBox[2], 16);
            if (this.posX + this.hitBox[0] >= 0 && this.posX + this.hitBox[0] <= distance) {
               this.posX = (short)(1 - this.hitBox[0]);
            }

            edgeX = this.posX + this.hitBox[0] - distance;
            edgeY = this.posY + this.hitBox[1];
            break;
         default:
            samples = 0;
            break;
         }
      }

      // An out-of-bounds leading edge cancels the whole move, including the animation change and
      // any slide.
      if (GameScreen.isOutOfBounds(edgeX, edgeY)) {
         this.stepped = 0;
      } else {
         int pushDistance = Integer.MAX_VALUE;
         int result;
         int newY;
         int moved;
         int newX;
         if (this.flags[15] == 0) {
            // probeCollision returns a non-negative push distance when it handles the move, and
            // that distance is applied directly with no tile sampling; probe false goes straight
            // to sampling.
            if (probe) {
               pushDistance = GameScreen.probeCollision(this.posX + this.hitBox[0], this.posY + this.hitBox[1], this.hitBox[2], this.hitBox[3], direction, distance);
            } else {
               pushDistance = -1;
            }

            if (pushDistance >= 0) {
               this.hitDistance = pushDistance;
               result = 2;
               newY = startY;
               newX = startX;
               moved = distance;
            } else {
               this.hitDistance = -1;
               newY = startY;
               newX = startX;
               moved = distance;
               result = 0;

               // sample the leading edge every 16 pixels
               for(int i = 0; i <= samples; ++i) {
                  switch(direction) {
                  case 0: {
                     int free = GameScreen.freeDistance(this.posX + Math.min(i * 16, this.hitBox[2]) + this.hitBox[0], this.posY + this.hitBox[1], direction, distance);
                     if (free < moved) {
                        result = 1;
                     } else {
                        free = moved;
                     }

                     newY = this.posY - free;
                     moved = free;
                     break;
                  }
                  case 1: {
                     int free = GameScreen.freeDistance(this.posX + this.hitBox[0] + this.hitBox[2], this.posY + Math.min(i * 16, this.hitBox[3]) + this.hitBox[1], direction, distance);
                     if (free < moved) {
                        result = 1;
                        moved = free;
                     }

                     newX = this.posX + moved;
                     break;
                  }
                  case 2: {
                     int free = GameScreen.freeDistance(this.posX + Math.min(i * 16, this.hitBox[2]) + this.hitBox[0], this.posY + this.hitBox[1] + this.hitBox[3], direction, distance);
                     if (free < moved) {
                        result = 1;
                        moved = free;
                     }

                     newY = this.posY + moved;
                     break;
                  }
                  case 3: {
                     int free = GameScreen.freeDistance(this.posX + this.hitBox[0], this.posY + Math.min(i * 16, this.hitBox[3]) + this.hitBox[1], direction, distance);
                     if (free < moved) {
                        result = 1;
                        moved = free;
                     }

                     newX = this.posX - moved;
                     break;
                  }
                  default:
                     break;
                  }
               }

               this.stepped = moved;
            }
         } else {
            // Without tile checks, the full distance is applied along the axis of movement.
            switch(direction) {
            case 0:
               newY = this.posY - distance;
               result = 0;
               newX = startX;
               moved = distance;
               break;
            case 1:
               newX = this.posX + distance;
               result = 0;
               newY = startY;
               moved = distance;
               break;
            case 2:
               newY = this.posY + distance;
               result = 0;
               newX = startX;
               moved = distance;
               break;
            case 3:
               newX = this.posX - distance;
               result = 0;
               newY = startY;
               moved = distance;
               break;
            default:
               result = 0;
               newY = startY;
               newX = startX;
               moved = distance;
               break;
            }
         }

         // Results 0 and 1 apply the sampled position; result 2 moves by the probed push distance
         // instead.
         switch(result) {
         case 0:
         case 1:
            this.posX = (short)newX;
            this.posY = (short)newY;
            break;
         case 2:
            switch(direction) {
            case 0:
               this.posY -= pushDistance;
               break;
            case 1:
               this.posX = (short)(pushDistance + this.posX);
               break;
            case 2:
               this.posY = (short)(pushDistance + this.posY);
               break;
            case 3:
               this.posX -= pushDistance;
               break;
            default:
               break;
            }
            break;
         default:
            break;
         }

         int walkAnim;
         switch(direction) {
         case 0:
            walkAnim = 4;
            break;
         case 1:
            walkAnim = 5;
            break;
         case 2:
            walkAnim = 6;
            break;
         case 3:
            walkAnim = 7;
            break;
         default:
            walkAnim = 0;
            break;
         }

         // Walk animations 4..7 follow the direction, and flags[14] == 1 picks the set 8 higher;
         // the animation restarts only when it differs from lastAnimState.
         if (this.flags[14] == 1) {
            walkAnim += 8;
         }

         if (walkAnim != this.lastAnimState) {
            this.playAnim(walkAnim, this.frameIndex);
            this.lastAnimState = walkAnim;
         }

         // blocked: slide the remaining distance in another direction
         if (moved != distance && slide) {
            // The slide uses the untravelled remainder and slideDirection's choice, with probing
            // on.
            this.moveWithCollision(GameScreen.slideDirection(this.posX + this.hitBox[0], this.posY + this.hitBox[1], this.hitBox[2], this.hitBox[3], direction), distance - moved, false, true);
         }
      }
   }

   final void drawEffect(Graphics g, int cameraX, int cameraY) {
      if (this.flags[10] > 0 && this.effect != null) {
         this.effect.drawParts(g, cameraX, cameraY);
      }

   }

   /**
    * Draws one source rectangle with transform 0.
    */
   final void drawFrame(Graphics g, int rect, int x, int y) {
      this.drawSprite(g, rect, x, y, 0);
   }

   /**
    * rect indexes frameRects. The region is cut to the image size, shifted by the current step's
    * shift, and the clip is reset to 640x360 afterwards. With srcX 120, width 16 and imageWidth
    * 128, only 8 columns are drawn.
    */
   final void drawSprite(Graphics g, int rect, int x, int y, int transform) {
      switch(this.drawMode) {
      case 1: {
         Image source = this.image;
         short[] rects = frameRects[this.sheetId];
         int offset = rect << 2;
         int srcX = rects[offset + 1] & 0xFFFF;
         int srcY = rects[offset] & 0xFFFF;
         int width = rects[offset + 2] & 0xFFFF;
         int height = rects[offset + 3] & 0xFFFF;
         int drawX = x + this.shiftX;
         int drawY = y + this.shiftY;
         if (srcX + width > this.imageWidth) {
            width = this.imageWidth - srcX;
         }

         if (srcY + height > this.imageHeight) {
            height = this.imageHeight - srcY;
         }

         if (width > 0 && height > 0) {
            g.drawRegion(source, srcX, srcY, width, height, transform, drawX, drawY, Graphics.TOP | Graphics.LEFT);
         }

         g.setClip(0, 0, 640, 360);
         break;
      }
      default:
         break;
      }
   }

   /**
    * Caches the image size for clipping and enables drawMode 1; image must be non-null.
    */
   public final void setImage(Image image) {
      this.drawMode = 1;
      this.image = image;
      this.imageWidth = image.getWidth();
      this.imageHeight = image.getHeight();
   }

   final void copyStateFrom(Actor other) {
      // stats is shared by reference, so changes made through either actor show in both; flags is
      // copied entry by entry.
      this.stats = other.stats;
      System.arraycopy(other.flags, 0, this.flags, 0, 17);
   }

   public final int getFrameWidth(int frame) {
      // Returns -1 when drawing is off or there is no image; frame is a source rectangle index
      // here, and the width is read unsigned.
      return (this.drawMode != 0 ? this.image : null) == null ? -1 : frameRects[this.sheetId][(frame << 2) + 2] & 0xFFFF;
   }

   /**
    * Follows the chain in itemStats[item][16] until an item held in skills is found. A negative
    * link ends the chain with false.
    */
   final boolean isReachable(int item) {
      if (this.skills.findByKey(item) == null) {
         do {
            if (GameScreen.itemStats[item][16] < 0) {
               return false;
            }

            item = GameScreen.itemStats[item][16];
         } while(this.skills.findByKey(item) == null);
      }

      return true;
   }

   public final int getFrameHeight(int frame) {
      return (this.drawMode != 0 ? this.image : null) == null ? -1 : frameRects[this.sheetId][(frame << 2) + 3] & 0xFFFF;
   }

   /**
    * Draws every part of currentFrame relative to the camera and refreshes the cached image size
    * first.
    */
   final void drawParts(Graphics g, int cameraX, int cameraY) {
      int screenX = this.posX - cameraX;
      int screenY = this.posY - cameraY;
      Image source = null;
      switch(this.drawMode) {
      case 1:
         source = this.image;
         break;
      default:
         break;
      }

      if (source != null) {
         this.imageWidth = source.getWidth();
         this.imageHeight = source.getHeight();
         int srcX = 0;
         int srcY = 0;
         int width = 0;
         int height = 0;
         short[] parts = partSources[this.sheetId];
         short start = partOffsets[this.sheetId][this.currentFrame];
         short end = partOffsets[this.sheetId][this.currentFrame + 1];
         short[] rects = frameRects[this.sheetId];

         for(int i = start; i < end; i += 4) {
            int rect = parts[i] & 255;
            int flip = parts[i + 3] & 255;
            switch(this.drawMode) {
            case 0:
               break;
            case 1: {
               int offset = rect << 2;
               srcY = rects[offset] & 0xFFFF;
               srcX = rects[offset + 1] & 0xFFFF;
               width = rects[offset + 2] & 0xFFFF;
               height = rects[offset + 3] & 0xFFFF;
               break;
            }
            default:
               break;
            }

            int baseX = this.shiftX + screenX;
            int baseY = screenY + this.shiftY;
            int partX;
            // A mirrored actor subtracts the part offset and toggles the part's own flip bit, so
            // already flipped parts end up unflipped.
            if ((this.flipFlags & 1) != 0) {
               partX = baseX - parts[i + 2];
               flip ^= 1;
            } else {
               partX = baseX + parts[i + 2];
            }

            int partY;
            if ((this.flipFlags & 2) != 0) {
               partY = baseY - parts[i + 1];
               flip ^= 2;
            } else {
               partY = parts[i + 1] + baseY;
            }

            // rotated parts swap width and height
            if ((flip & 4) != 0) {
               if ((flip & 1) == 0) {
                  partX -= height;
               }

               if ((flip & 2) != 0) {
                  partY -= width;
               }
            }

            int transform;
            // Maps flip bits to the drawRegion transform code; any value with bit 4 set falls
            // through to 0.
            switch(flip) {
            case 1:
               transform = 2;
               break;
            case 2:
               transform = 1;
               break;
            case 3:
               transform = 3;
               break;
            default:
               transform = 0;
               break;
            }

            switch(this.drawMode) {
            case 0:
               break;
            case 1:
               if (srcX + width > this.imageWidth) {
                  width = this.imageWidth - srcX;
               }

               if (srcY + height > this.imageHeight) {
                  height = this.imageHeight - srcY;
               }

               if (width > 0) {
                  if (height <= 0) {
                     break;
                  }

                  this.drawSprite(g, rect, partX, partY, transform);
               }
               break;
            default:
               break;
            }
         }

      }
   }

   /**
    * Like drawParts but for a given frame at a given screen position, with no camera, no rotation
    * shift and a single clip reset after all parts.
    */
   final void drawPartList(Graphics g, int x, int y, int frame) {
      short[] parts = partSources[this.sheetId];
      short start = partOffsets[this.sheetId][frame];
      short end = partOffsets[this.sheetId][frame + 1];

      for(int i = start; i < end; i += 4) {
         int rect = parts[i] & 255;
         int flip = parts[i + 3] & 255;
         int baseX = this.shiftX + x;
         int baseY = y + this.shiftY;
         int partX;
         if ((this.flipFlags & 1) != 0) {
            partX = baseX - parts[i + 2];
            flip ^= 1;
         } else {
            partX = parts[i + 2] + baseX;
         }

         int partY;
         if ((this.flipFlags & 2) != 0) {
            partY = baseY - parts[i + 1];
            flip ^= 2;
         } else {
            partY = baseY + parts[i + 1];
         }

         int transform;
         switch(flip) {
         case 1:
            transform = 2;
            break;
         case 2:
            transform = 1;
            break;
         case 3:
            transform = 3;
            break;
         default:
            transform = 0;
            break;
         }

         if (this.drawMode != 0) {
            this.drawSprite(g, rect, partX, partY, transform);
         }
      }

      g.setClip(0, 0, 640, 360);
   }

   final LinkedNode getNode(int key) {
      return this.skills.findByKey(key);
   }

   /**
    * Derived entries 0..39 are rebuilt from scratch on each call, so effects never stack across
    * calls.
    */
   final void recalcStats() {
      for(int i = 0; i < 40; ++i) {
         this.timers[i] = 0;
      }

      // Each active entry 40..73 applies up to three (target, value) pairs from its effectTable
      // row, in columns 0/1, 2/3 and 4/5; a later row overwrites an earlier one with the same
      // target.
      for(int i = 40; i < 74; ++i) {
         if (this.timers[i] > 0) {
            for(int j = 0; j <= 4; j += 2) {
               int target = GameScreen.effectTable[i][j];
               if (target > 0) {
                  this.timers[target] = GameScreen.effectTable[i][j + 1];
               }
            }
         }
      }

      // percentage values are turned into absolute values of the matching stat
      for(int i = 1; i < 35; ++i) {
         if (this.timers[i] != 0) {
            int value;
            // Listed entries become integer percentages of a stat; timers[2] = 20 with stats[4] =
            // 150 gives 30. Other entries keep their raw value.
            switch(i) {
            case 2:
               value = this.stats[4] * this.timers[i] / 100;
               break;
            case 4:
               value = this.stats[5] * this.timers[i] / 100;
               break;
            case 9:
               value = this.stats[4] * this.timers[i] / 100;
               break;
            case 12:
               value = this.stats[11] * this.timers[i] / 100;
               break;
            case 16:
               value = this.stats[9] * this.timers[i] / 100;
               break;
            case 18:
               value = this.stats[10] * this.timers[i] / 100;
               break;
            case 21:
               value = this.stats[14] * this.timers[i] / 100;
               break;
            default:
               value = this.timers[i];
               break;
            }

            this.timers[i] = value;
         }
      }

   }

   /**
    * The item is merged into skills, and its linked item, if any, into altSkills. Both use the
    * first item's value from slot 24.
    */
   final void addSkill(int item, int amount) {
      // Column 23 selects a LayoutConstants.paletteRgb entry, column 24 gives the value, and
      // column 17 links a second item.
      int paletteEntry = LayoutConstants.paletteRgb[GameScreen.itemStats[item][23]];
      int itemValue = GameScreen.itemStats[item][24];
      int linkedItem = GameScreen.itemStats[item][17];
      LinkedNode.addOrMerge(this.skills, item, 6, amount, paletteEntry, itemValue);
      if (linkedItem >= 0) {
         int linkedEntry = LayoutConstants.paletteRgb[GameScreen.itemStats[linkedItem][23]];
         LinkedNode.addOrMerge(this.altSkills, linkedItem, 6, amount, linkedEntry, itemValue);
      }

   }

   /**
    * After this, flags and timers are null, so the actor can no longer be updated or have its
    * stats recalculated.
    */
   final void release() {
      if (this.enemyPairs != null) {
         this.enemyPairs = null;
      }

      if (this.effect != null) {
         this.effect = null;
      }

      if (this.flags != null) {
         this.flags = null;
      }

      if (this.timers != null) {
         this.timers = null;
      }

      // Chains are released before their heads. altSkills is assumed present whenever skills is.
      if (this.skills != null) {
         this.clearLists();
         this.skills.release();
         this.skills = null;
         this.altSkills.release();
         this.altSkills = null;
      }

      if (this.image != null) {
         this.image = null;
      }

   }

   public final void setPosition(int x, int y) {
      this.posX = (short)x;
      this.posY = (short)y;
   }

   /**
    * Pairs are stored flat as (id, weight). The array starts with room for 3 pairs and grows by 2
    * pairs when full; the 4th pair grows it from 6 to 10 ints.
    */
   final void addEnemy(int id, int weight) {
      if (this.enemyPairs == null) {
         this.enemyPairs = new int[6];
      }

      if (this.enemyPairs.length <= this.enemyCount * 2) {
         int[] grown = new int[this.enemyPairs.length + 4];

         for(int i = 0; i < this.enemyPairs.length; ++i) {
            grown[i] = this.enemyPairs[i];
         }

         this.enemyPairs = grown;
      }

      this.enemyPairs[this.enemyCount * 2] = id;
      this.enemyPairs[this.enemyCount * 2 + 1] = weight;
      ++this.enemyCount;
   }

   /**
    * Frees the chains but keeps the head nodes, leaving both lists empty and still usable.
    */
   final void clearLists() {
      this.skills.releaseChain();
      this.skills.next = null;
      this.altSkills.releaseChain();
      this.altSkills.next = null;
   }

   final void moveByCursor() {
      if (GameScreen.cursorDir >= 0) {
         // Moves 12 px when flags[14] == 1 and 6 px otherwise, sliding when blocked. Followers
         // move only after a move that was not a zero push and covered some distance.
         this.moveWithCollision(GameScreen.cursorDir, this.flags[14] == 1 ? 12 : 6, true, true);
         if (this.hitDistance != 0 && this.stepped != 0) {
            GameScreen.moveFollowers();
         }
      } else {
         GameScreen.idleFollowers();
      }

   }

   /**
    * A positive timers[23] switches to altSkills. An empty list gives -1.
    */
   final int getLastIndex() {
      return this.timers[23] > 0 ? this.altSkills.count() - 1 : this.skills.count() - 1;
   }

   /**
    * Unless timers[24] is set, stats[3] grows by stats[22]*stats[15]/stats[7], capped at stats[6];
    * 4*10/8 adds 5. A zero stats[7] throws ArithmeticException.
    */
   final void regenerate() {
      if (this.timers[24] == 0) {
         this.stats[3] += this.stats[22] * this.stats[15] / this.stats[7];
         this.stats[3] = Math.min(this.stats[3], this.stats[6]);
      }

   }

   final void aimAt(int x, int y, int baseAnim) {
      // The previous animation is saved first; a direction of -1 leaves the animation unchanged.
      this.lastAnimState = this.animState;
      int direction = GameScreen.directionTo(this.posX, this.posY, x, y);
      if (direction != -1) {
         this.setAnimState(direction + baseAnim);
      }

   }

   final boolean collidesWith(int x, int y, int width, int height) {
      // Compares the given rectangle with the bounds of the current frame anchored at the
      // position.
      this.computeBounds(this.currentFrame, this.posX, this.posY, 0);
      return GameScreen.rectsOverlap(x, y, width, height, this.workRect[0], this.workRect[1], this.workRect[2], this.workRect[3]);
   }

   /**
    * Restarts the animation at step 0 without moving.
    */
   final void setAnimState(int anim) {
      this.placeAt(anim, 0, this.posX, this.posY);
   }

   /**
    * Movement runs before the frame advance so a direction change made this tick is animated at
    * once. The cooldown in flags[9] only applies when flags[6] == 1, drops only on ticks where
    * GameScreen.actionReady is set, and re-arms the encounter once it reaches 0.
    */
   final void update() {
      this.updateBehavior();
      this.advanceFrame();
      this.updateEffect();
      if (this.flags[6] == 1 && this.flags[9] != 0) {
         if (GameScreen.actionReady) {
            --this.flags[9];
         }

         if (this.flags[9] <= 0) {
            this.flags[1] = 1;
         }
      }

   }

   final void advanceFrame() {
      // Stops once a non-looping animation has finished; only placeAt clears finished.
      if (this.sheetId != -1 && !this.finished) {
         --this.frameTimer;
         // Each step lasts its frameTimes value; with times 3 and 2, step 0 shows for 3 ticks and
         // step 1 for 2 before wrapping.
         if (this.frameTimer <= 0) {
            ++this.frameIndex;
            short start = animOffsets[this.sheetId][this.animState];
            int length = animOffsets[this.sheetId][this.animState + 1] - start;
            if (this.frameIndex >= length) {
               if (!this.loops) {
                  this.finished = true;
                  return;
               }

               this.frameIndex = 0;
            }

            this.currentFrame = frameIndices[this.sheetId][this.frameIndex + start] & 255;
            this.frameTimer = frameTimes[this.sheetId][this.frameIndex + start] & 255;
            this.shiftX = frameShifts[this.sheetId][this.frameIndex + start << 1];
            this.shiftY = frameShifts[this.sheetId][(start + this.frameIndex << 1) + 1];
         }
      }

   }
}
