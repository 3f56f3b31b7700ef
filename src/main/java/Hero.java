/**
 * Runs the hero as a two-level state machine on GameObject, with positions and velocities held in
 * fixed point with eight fractional bits. update calls tick, which copies state into nextState,
 * dispatches on subState to one handler, applies a changed nextState through setState, and then
 * resolves blocking and contact with nearby objects; update then moves by velocity (except in
 * sub-state 25), applies the camera lock and calls updateCamera. setSubState resets fallbackFlags
 * and moveFlags on every call and chooses the entry nextState, so every handler that switches
 * sub-state inherits those defaults. The references partner, nearbyItem, leftSprite, rightSprite,
 * targetLeft and targetRight are nulled at the end of tick or update, so they only hold for the
 * frame in which they were set. takeDamage sends hits into the hurt, death or fall sub-states
 * according to the sub-state the hero was in.
 */
public final class Hero extends GameObject {

  /**
   * Object checked by tryAttackSide before rightSprite; handleCombo uses it as the combo target
   * while flag -2147483647 is set.
   */
  public GameObject leftSprite;
  public GameObject rightSprite;
  /**
   * With targetRight, decides camera framing in updateCamera and whether handleIdle treats a
   * target as present; a typeId of 3 is ignored for framing.
   */
  public GameObject targetLeft;
  public GameObject targetRight;
  /**
   * Object the hero is attached to in sub-state 19; setSubState(19) copies its position and reads
   * its attributes 16398 to 16401.
   */
  public GameObject partner;
  /**
   * Set in setSubState(19) from partner attribute 16399; in handlePole it replaces the
   * input-driven jump request with an automatic one at timer 3 and blocks dropping down.
   */
  public boolean carrying;
  /**
   * Direction captured from Input.lastDir when a pole jump is requested and resolved at timer 12
   * in handlePole.
   */
  public int jumpKey;
  public GameObject nearbyItem;
  /**
   * Shared by two modes: on a rail it is the left X bound in pixels (from checkLanding), in climb
   * sub-state 20 it is the item's top Y in pixels (from setSubState(20)).
   */
  public int floorY;
  /**
   * Right X bound in pixels for rail movement, set with floorY in checkLanding.
   */
  public int rangeMax;
  /**
   * Rail height in pixels; handleRail pins posY to it on every tick.
   */
  public int railY;
  /**
   * Counts down the combo input window opened by startCombo; -1 marks a press already buffered, so
   * no second buffer can occur until startCombo sets it again.
   */
  public int cooldown;
  /**
   * Bit 1 and bit 2 ask tick to test blockedAhead and blockedBehind; bit 8 asks it to resolve
   * contact with a touching object. setSubState resets it to 15 (all four bits).
   */
  public int moveFlags;
  /**
   * Fixed-point Y recorded when a jump (sub-state 4) or fall (sub-state 6) starts; setSubState(22)
   * measures the landing drop against it.
   */
  public int anchorY;
  /**
   * While set, update pulls the hero back into a fixed X range and updateCamera clamps the camera
   * X; initState clears it.
   */
  public static boolean cameraLocked;
  /**
   * Starting hp derived from difficulty in initState: difficulty 2 gives 100 + 2 * 16 = 132.
   */
  public short speed;
  public static int difficulty;
  /** Camera request for the next frame: low byte vertical offset, second byte horizontal offset, high byte mode bits. */
  public int cameraFlags;
  /**
   * Per-byte defaults used by updateCamera when the matching byte of cameraFlags is zero;
   * setSubState sets it to 1548 before any case-specific value.
   */
  public int fallbackFlags;
  /**
   * Set to hurtDuration each time takeDamage applies damage, and reset to 0 in initState.
   */
  public static int stunTicks;
  public static int hurtDuration;

  static {
    hurtDuration = 20;
  }

  @Override
  public final void initState() {
    // Reads the spawn position and starting state from attributes, converting pixels to fixed
    // point by the shift of 8.
    this.drawLayer = 12;
    this.posX = this.readAttr(16392) << 8;
    this.posY = this.readAttr(16393) << 8;
    this.spriteIndex = GameCanvas.typeAnimations[this.typeId];
    this.state = this.readAttr(16391);
    this.partner = null;
    this.nearbyItem = null;
    this.targetLeft = null;
    this.targetRight = null;
    this.leftSprite = null;
    this.rightSprite = null;
    // The per-frame references are nulled before super.initState so no link survives from an
    // earlier life.
    super.initState();
    this.relocate(Config.tileH << 8);
    // setSubState(0) sets nextState to 1, so the following setState starts the hero in state 1.
    this.setSubState(0);
    this.setState(this.nextState);
    stunTicks = 0;
    cameraLocked = false;
    this.speed = (short) (100 + difficulty * 16);
    this.hp = this.speed;
    // Places the camera at once so the first frame does not start from a stale camera target.
    this.updateCamera();
  }

  public final void update() {
    // Sub-state 25 is the free-movement mode, which skips the tile-mode reset and velocity
    // movement because tick moves it directly.
    if (this.subState != 25) {
      GameWorld.setTileMode(0);
    }

    this.tick();
    if (this.subState != 25) {
      this.moveByVelocity();
    }

    // The lock forces the hero back into one X range: on level 6 the box's left edge may not
    // exceed 384 pixels, elsewhere it may not go below 2816 pixels; the reset values are 374 and
    // 2826 pixels in fixed point.
    if (cameraLocked) {
      this.getPartBox(1, rectA);
      int left = Math.min(rectA[0], rectA[2]);
      if (GameCanvas.currentLevel == 6) {
        if (left > 384) {
          this.posX = 95744;
        }
      } else if (left < 2816) {
        this.posX = 723456;
      }
    }

    // The camera is updated after the lock correction so it frames the corrected position; the
    // target references are cleared only after the camera has used them.
    this.updateCamera();
    this.leftSprite = null;
    this.rightSprite = null;
    this.targetLeft = null;
    this.targetRight = null;
  }

  public final void updateCamera() {
    // Only the high byte is treated as mode bits; a request with no mode bits is used whole,
    // otherwise each empty byte of cameraFlags falls back to the matching byte of fallbackFlags.
    int mode = this.cameraFlags & ~16777215;
    int flags;
    if (this.cameraFlags != 0 && mode == 0) {
      flags = this.cameraFlags;
    } else {
      int lowByte = mode | ((this.cameraFlags & 255) != 0 ? this.cameraFlags : this.fallbackFlags) & 255;
      flags = lowByte | ((this.cameraFlags & 0xff00) != 0 ? this.cameraFlags : this.fallbackFlags) & 0xff00;
    }

    int targetY;
    // Mode bit 33554432 holds the camera Y; without it the target sits ((low byte) - 8) * 10
    // pixels above the hero, e.g. fallback 1548 (low byte 12) gives 40 pixels above.
    if ((flags & 33554432) != 0) {
      targetY = GameWorld.cameraY;
    } else {
      targetY = (this.posY >> 8) - ((flags & 255) - 8) * 10;
      // With the sign bit set, the target Y is capped at the current camera Y, so the camera can
      // rise but not move down.
      if ((flags & Integer.MIN_VALUE) != 0 && GameWorld.cameraY < targetY) {
        targetY = GameWorld.cameraY;
      }
    }

    if ((this.targetLeft == null || this.targetLeft.typeId == 3)
        && (this.targetRight == null || this.targetRight.typeId == 3)) {
      // Mode bit 16777216 makes the offset equal to the current camera gap, which keeps the camera
      // X in place; otherwise the second byte sets it, e.g. 1548 has second byte 6, giving ((1536
      // - 2048) >> 8) * 8 = -16 pixels.
      int offsetX = (flags & 16777216) != 0 ? (this.posX >> 8) - GameWorld.cameraX : (((flags & 0xff00) - 2048) >> 8) * 8;
      // The default offset is mirrored only when it came from fallbackFlags, so an explicit
      // horizontal request keeps its sign whichever way the hero faces.
      if ((flags & 16777216) == 0 && (this.cameraFlags & 0xff00) == 0 && this.hasFlag(-2147483647)) {
        offsetX = -offsetX;
      }

      GameWorld.setCameraTarget((this.posX >> 8) - offsetX, targetY);
    } else {
      int targetX;
      if (this.targetLeft == null) {
        // Adds the two fixed-point X values and shifts by 9, giving their average in pixels: hero
        // at 100 and target at 200 pixels gives 150.
        targetX = this.targetRight.posX + this.posX >> 9;
      } else if (this.targetRight == null) {
        targetX = this.targetLeft.posX + this.posX >> 9;
      } else {
        targetX = this.posX >> 8;
      }

      GameWorld.setCameraTarget(targetX, targetY);
    }

    // cameraFlags is a one-frame request, so it is cleared here once consumed.
    this.cameraFlags = 0;
    if (cameraLocked) {
      if (GameCanvas.currentLevel == 6) {
        if (GameWorld.cameraX > 320) {
          GameWorld.cameraX = 320;
        }
      } else {
        if (GameWorld.cameraX < 2880) {
          GameWorld.cameraX = 2880;
        }

        if (GameWorld.cameraX > 3136) {
          GameWorld.cameraX = 3136;
        }
      }

    }
  }

  @Override
  public final void setSubState(int newSubState) {
    // The resets of fallbackFlags and moveFlags happen before the switch so each case only needs
    // to override what differs.
    super.setSubState(newSubState);
    this.fallbackFlags = 1548;
    this.moveFlags = 15;
    switch (newSubState) {
      case 0:
        this.nextState = 1;
        return;
      case 1:
      case 3:
      case 7:
      case 9:
      case 10:
      case 11:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 23:
      case 24:
      case 25:
      case 26:
      case 30:
      case 31:
      case 33:
      case 36:
      case 37:
      case 38:
      case 39:
      case 40:
      case 41:
      case 42:
      case 43:
      case 44:
      default:
        break;
      case 2:
        this.nextState = 41;
        this.startCombo();
        return;
      case 4:
        this.nextState = 3;
        // Jump start: records the take-off height for the landing check in sub-state 22; entry
        // state is 3, which handleJump advances to 4.
        this.anchorY = this.posY;
        return;
      case 5:
        this.nextState = 11;
        return;
      case 6:
        this.nextState = 6;
        this.anchorY = this.posY;
        return;
      case 8:
        return;
      case 12:
        this.nextState = 15;
        return;
      case 19:
        this.fallbackFlags = 1545;
        this.setFlag(1140850688);
        this.setFlag(1107296256);
        this.nextState = 34;
        // Attaches to the partner by copying its position; the partner is read without a null
        // check, so a caller must set it first.
        this.posX = this.partner.posX;
        this.posY = this.partner.posY;
        this.clearFlag(1073742336);
        this.clearFlag(1073872896);
        this.carrying = false;
        // When carrying, flag 1073742336 is cleared if the partner's attribute 16398 matches the
        // hero's mirrored flag or attribute 16401 is non-zero, and set otherwise.
        if (this.partner.readAttr(16399) == 1) {
          if (this.partner.readAttr(16398) == 1 == this.hasFlag(-2147483647)
              || this.partner.readAttr(16401) != 0) {
            this.clearFlag(1073742336);
          } else {
            this.setFlag(1073742336);
          }

          this.carrying = true;
        }

        // Partner attribute 16400 decides flag 1073750016, which handlePole reads at timer 9 to
        // choose state 35.
        if (this.partner.readAttr(16400) == 1) {
          this.setFlag(1073750016);
        } else {
          this.clearFlag(1073750016);
        }

        this.moveFlags = 0;
        return;
      case 20:
        // Precondition: nearbyItem must be non-null. floorY takes the item's top bound here and
        // later serves as the minimum Y in handleClimb.
        GameWorld.fillBox(this.nearbyItem.dataIndex, rectA);
        this.floorY = rectA[1];
        this.moveFlags = 0;
        this.setStateWithOffset(16, (short) -1, (short) 1);
        this.fallbackFlags = 2055;
        this.clearFlag(1073742336);
        return;
      case 21:
        this.nextState = 32;
        return;
      case 22:
        // Landing damage: a drop of more than 112 pixels (28672 in fixed point) costs 10 hp, and
        // one of more than 160 pixels (40960), or hp at zero, is fatal; e.g. 130 pixels costs 10
        // hp and still lands in state 10.
        if (this.posY > this.anchorY + 28672) {
          this.takeDamage(this, 10);
        }

        // takeDamage stops after reducing hp while the sub-state is 22, so this check and the
        // recursive setSubState(12) handle the death here.
        if (this.posY <= this.anchorY + 40960 && this.hp > 0) {
          this.nextState = 10;
          this.clearFlag(1090519040);
        } else {
          this.hp = 0;
          this.setSubState(12);
          this.setFlag(1140850688);
        }
        break;
      case 27:
        this.fallbackFlags = 1538;
        this.nextState = 26;
        this.clearFlag(1140850688);
        return;
      case 28:
        this.clearFlag(1140850688);
        this.nextState = 40;
        return;
      case 29:
        this.nextState = 30;
        this.clearFlag(1140850688);
        this.clearFlag(1074266112);
        return;
      case 32:
        this.setStateWithOffset(6, (short) 8, (short) 3);
        return;
      case 34:
        this.nextState = 20;
        this.clearFlag(1140850688);
        this.fallbackFlags = 1542;
        return;
    }

  }

  public final void handleDefend() {
    if (GameObject.dropEdge && !GameObject.floorMid) {
      // Snaps to the drop edge and faces away along it, entering sub-state 15 with state 29 queued
      // as nextState.
      this.setFacing(GameObject.edgeDir);
      this.posX = GameObject.dropEdgeX;
      this.posY = GameObject.dropEdgeY;
      this.nextState = 29;
      this.setSubState(15);
      this.setFlag(1140850688);
      this.setFlag(1073774592);
    }

    // Without floor or groundOverride, the hero falls and is pushed 16 pixels forward so it clears
    // the ledge.
    if (!GameObject.floorBelow && !groundOverride) {
      this.setSubState(6);
      this.setState(6);
      this.posX += 16 * this.getFacing() << 8;
    } else if (this.state == 30) {
      if (!Input.isHeld(1)) {
        this.setSubState(0);
      }
    } else if (this.hasFlag(1207959552)) {
      this.setSubState(0);
    }

  }

  public final void handleRail() {
    // floorY and rangeMax hold the rail's X bounds in pixels here; the check uses the position
    // after this frame's velocity, so the hero stops exactly at the bound.
    int minX = this.floorY << 8;
    int maxX = this.rangeMax << 8;
    if (this.posX + this.velX < minX) {
      this.posX = minX;
      this.velX = 0;
    } else if (this.posX + this.velX > maxX) {
      this.posX = maxX;
      this.velX = 0;
    }

    this.posY = this.railY << 8;
    // State 20 is the rail's rest state: forward starts moving (21), backward turns, key 16384
    // queues 23, key 2 or a lost item drops off, key 1 queues 22.
    if (this.state == 20) {
      if (!Input.isPressed(this.directionKey(true)) && !Input.isHeld(this.directionKey(true))) {
        if (Input.isPressed(this.directionKey(false))) {
          this.mirror();
        } else if (Input.isPressed(16384)) {
          this.nextState = 23;
        } else if (Input.isPressed(2) || this.nearbyItem == null) {
          this.setSubState(6);
          this.setStateWithOffset(6, (short) -1, (short) 1);
        } else if (Input.isPressed(1)) {
          this.nextState = 22;
        }
      } else {
        this.nextState = 21;
      }
    } else if (this.state == 21) {
      // Moving along the rail needs the item every frame; checkLanding fills nearbyItem, and tick
      // clears it at the end.
      if (this.checkItemLost()) {
        return;
      }

      if (!Input.isHeld(this.directionKey(true))) {
        this.nextState = 20;
      }
    } else if (this.state == 23) {
      this.tryAttackSide(10);
      if (this.hasFlag(1207959552)) {
        this.nextState = 20;
      }
    } else if (this.state == 22 && this.hasFlag(1207959552)) {
      this.nextState = 20;
    }

  }

  public final void handleClimb() {
    // Climbing clears movement flags, and each climb state sets bit 8 again so only
    // touching-object contact is resolved.
    this.moveFlags = 0;
    switch (this.state) {
      case 16:
        this.moveFlags = 8;
        // Key mask 12 is 4 | 8, the two direction keys of directionKey.
        if (Input.isPressed(12)) {
          this.mirror();
        } else if (Input.isPressed(this.altDirectionKey(false)) || this.hasFlag(1073742336)) {
          this.clearFlag(1073742336);
          this.mirror();
          this.setFlag(1073742848);
          this.setSubState(4);
          this.setStateWithOffset(5, (short) -1, (short) 1);
          this.setFlag(1090519040);
        } else if (Input.isPressed(this.altDirectionKey(true))) {
          this.mirror();
          this.setFlag(1073742336);
        } else if (Input.isPressed(1)) {
          this.nextState = 17;
          this.clearFlag(1140850688);
        } else if (Input.isPressed(2)) {
          if (this.checkItemLost()) {
            return;
          }

          this.nextState = 18;
          this.clearFlag(1140850688);
        }
        break;
      case 17:
        // floorY holds the item's top edge in pixels here, so climbing up stops at the top.
        int minY = this.floorY << 8;
        if (this.posY < minY) {
          this.posY = minY;
        }

        this.moveFlags = 8;
        if (this.hasFlag(1207959552) && !Input.isHeld(1)) {
          this.nextState = 16;
        } else if (GameObject.blockedAbove) {
          this.velY = 0;
        }
        break;
      case 18:
        this.moveFlags = 8;
        if (this.checkItemLost()) {
          return;
        }

        if (!Input.isHeld(2)) {
          this.nextState = 16;
        }
    }

  }

  /**
   * Drops the hero into a fall when the item it was using is gone; callers return at once on true
   * so they do not act on a null nearbyItem.
   */
  public final boolean checkItemLost() {
    if (this.nearbyItem == null) {
      this.setSubState(6);
      this.setStateWithOffset(6, (short) 8, (short) 1);
      return true;
    } else {
      return false;
    }
  }

  public final void tick() {
    // While GameCanvas.reserved counts down, tick does nothing else: at 10 or less it forces state
    // 2 facing forward, and at 0 it returns to idle in state 1.
    if (GameCanvas.reserved > 0) {
      --GameCanvas.reserved;
      if (GameCanvas.reserved <= 10 && this.state != 2) {
        this.setSubState(1);
        this.setState(2);
        GameWorld.player.setFlag(-2147483640);
        if (this.getFacing() == -1) {
          this.mirror();
        }
      }

      if (GameCanvas.reserved <= 0) {
        this.setSubState(0);
        this.setState(1);
      }

    } else {
      if (GameObject.outOfBounds) {
        this.triggerGameOver();
        return;
      } else {
        // On levels 3 and 5, once ten minutes (600000 ms) have passed since startTime, the hero
        // takes damage equal to its hp; startTime is zeroed so this fires once.
        if (GameCanvas.currentLevel == 3 && GameObject.startTime > 0L) {
          if (System.currentTimeMillis() - GameObject.startTime > 600000L) {
            this.takeDamage(this, this.hp);
            GameObject.startTime = 0L;
          }
        } else if (GameCanvas.currentLevel == 5 && GameObject.startTime > 0L
            && System.currentTimeMillis() - GameObject.startTime > 600000L) {
          this.takeDamage(this, this.hp);
          GameObject.startTime = 0L;
        }

        if (GameObject.spikeTile) {
          this.takeDamage(this, 10);
        }
      }

      // A press of 16384 during the combo cooldown is buffered. cooldown becomes -1, so no second
      // buffer can occur, and the flag is read by handleCombo.
      if (this.cooldown > 0) {
        --this.cooldown;
        if (Input.isPressed(16384)) {
          this.cooldown = -1;
          this.setFlag(1082130432);
        }
      }

      // nextState starts equal to state before the handlers run, so only a handler or setSubState
      // can request a change, applied once after the switch.
      this.nextState = this.state;
      this.timer += this.getTickStep();
      // Math.abs of nextInt() % 100 is below 3 for remainders -2 to 2, about 3 ticks in 100.
      if (GameCanvas.currentLevel == 2
          && Math.abs(GameWorld.rng.nextInt() % 100) < 3) {
        GameWorld.spawnKind = 4;
        GameWorld.spawnCount = 1;
      }

      switch (this.subState) {
        case 0:
          this.handleIdle();
          break;
        case 1:
          this.handleWalk();
          break;
        case 2:
          this.handleCombo();
          break;
        case 4:
          this.handleJump();
          break;
        case 5:
          this.handleCrouch();
          break;
        case 6:
          this.checkLanding();
          break;
        case 8:
          this.handleHurt();
          break;
        case 12:
          GameWorld.setTileMode(0);
          // Death sub-state: on a rail or climb (state 25) the hero drops until floor is found,
          // then state 15; after flag 1207959552 in state 15 and timer above 90 the game ends.
          if (this.state == 25 && GameObject.floorBelow) {
            this.nextState = 15;
            this.setStateWithOffset(15, (short) -1, (short) 3);
          } else if (this.state == 14 && !GameObject.floorBehind) {
            this.velX = 0;
          }

          if (this.hasFlag(1207959552)) {
            if (this.state == 14) {
              this.nextState = 15;
            } else if (this.state == 15 && this.timer > 90) {
              this.triggerGameOver();
            }
          }
          break;
        case 15:
          this.tryAttackSide(10);
          // Sub-state 15 covers edge climbs: state 29 continues into hanging (sub-state 16, state
          // 27), state 28 returns to idle.
          if (this.state == 29) {
            if (this.hasFlag(1207959552)) {
              this.setSubState(16);
              this.nextState = 27;
            }
            break;
          }

          if (this.state == 28 && this.hasFlag(1207959552)) {
            this.setSubState(0);
            this.setStateWithOffset(1, (short) 8, (short) -1);
          }
          break;
        case 16:
          this.handleHang();
          break;
        case 17:
          this.handleWallRun();
          break;
        case 18:
          // When flag 1207959552 is set the hero turns and starts a jump; flag 1073742080, set by
          // handleHang, picks state 5 over state 4.
          if (this.hasFlag(1207959552)) {
            this.mirror();
            this.setSubState(4);
            this.clearFlag(1090519040);
            if (this.hasFlag(1073742080)) {
              this.clearFlag(1073742080);
              this.nextState = 5;
            } else {
              this.nextState = 4;
            }
          }
          break;
        case 19:
          this.handlePole();
          break;
        case 20:
          this.handleClimb();
          break;
        case 21:
          this.handleWallClimb();
          break;
        case 22:
          this.handleIdle();
          break;
        case 25:
          // Free movement: shifts directly by the held direction and skips the rest of the tick
          if (Input.isHeld(4)) {
            this.posX -= 5120;
            return;
          }
          if (Input.isHeld(8)) {
            this.posX += 5120;
            return;
          }
          if (Input.isHeld(1)) {
            this.posY -= 5120;
            return;
          }
          if (Input.isHeld(2)) {
            this.posY += 5120;
          }
          return;
        case 27:
          // A partner found this frame switches to attachment; otherwise being blocked ahead drops
          // the hero four tiles down in a fall.
          if (this.partner != null) {
            this.setSubState(19);
          } else if (GameObject.blockedAhead) {
            this.setSubState(6);
            this.nextState = 6;
            this.posY += 4 * Config.tileH << 8;
          }
          break;
        case 28:
          // Sub-state 28 turns back toward a target: it ends when flag 1207959552 is set and the
          // backward key is not held, and a missing floor pushes the hero 16 pixels backward.
          if (this.hasFlag(1207959552) && !Input.isHeld(this.directionKey(false))) {
            this.setSubState(0);
          }

          if (GameObject.dropEdge && !GameObject.floorMid) {
            this.setFacing(GameObject.edgeDir);
            this.posX = GameObject.dropEdgeX;
            this.posY = GameObject.dropEdgeY;
            this.nextState = 29;
            this.setSubState(15);
            this.setFlag(1140850688);
            this.setFlag(1073774592);
          }

          if (!GameObject.floorBelow && !groundOverride) {
            this.setSubState(6);
            this.setState(6);
            this.posX += -(16 * this.getFacing()) << 8;
            return;
          }
          break;
        case 29:
          this.handleDefend();
          break;
        // Falling death: waits for floor, then enters the death sub-state 12 in state 15.
        case 32:
          GameWorld.setTileMode(0);
          if (GameObject.floorBelow) {
            this.setSubState(12);
            this.setState(15);
          }
          break;
        case 33:
          if (this.hasFlag(1207959552)) {
            this.setSubState(0);
          }
          break;
        case 34:
          this.handleRail();
          break;
        default:
          break;
      }

      if (this.nextState != this.state) {
        this.setState(this.nextState);
      }

      boolean blocked = false;
      // Bits 1 and 2 are cleared once blocked, so the later contact step knows the hero could not
      // move.
      if ((this.moveFlags & 7) != 0) {
        GameWorld.setTileMode(0);
        if ((this.moveFlags & 1) != 0 && GameObject.blockedAhead) {
          blocked = true;
          this.moveFlags &= ~1;
        }

        if ((this.moveFlags & 2) != 0 && GameObject.blockedBehind) {
          blocked = true;
          this.moveFlags &= ~2;
        }
      }

      if ((this.moveFlags & 8) != 0) {
        int direction;
        // Direction comes from the pixel part of velX, falling back to facing when it is zero.
        if ((direction = this.velX >> 8) == 0) {
          direction = this.getFacing();
        }

        GameObject touching;
        if ((touching = this.findTouchingTarget(direction)) != null) {
          // The hero is moved out of the contact unless it is blocked or in state 28; in those
          // cases the other object is moved, except for types 7, 14 and 16, which always push the
          // hero.
          if (!blocked && this.state != 28 || touching.typeId == 7 || touching.typeId == 14
              || touching.typeId == 16) {
            this.posX = this.getSeparation(touching);
            this.velX = 0;
          } else {
            touching.posX = touching.getSeparation(this);
          }
        }
      }

      // Cleared at the end of every tick, so checkLanding and the handlers only see links set
      // again during the next frame.
      this.partner = null;
      this.nearbyItem = null;
    }
  }

  public final boolean checkLanding() {
    // Returns true when it has switched the hero into a new sub-state or handled a fatal case; a
    // non-null nearbyItem always returns true even if no attach happens.
    this.clearFlag(1073758208);
    if (this.nearbyItem != null) {
      // Item state 0 is a rail, 2 a hang point, 1 a climb; each re-attach to the same kind is
      // refused until timer exceeds 9, so leaving one does not grab it again at once.
      if (this.nearbyItem.state == 0 && (this.prevSubState != 34 || this.timer > 9)) {
        this.posY = this.nearbyItem.posY;
        GameWorld.fillBox(this.nearbyItem.dataIndex, rectA);
        // For a rail, floorY and rangeMax receive the item box's left and right X; the hero is
        // clamped inside them before entering sub-state 34.
        this.floorY = rectA[0];
        this.rangeMax = rectA[2];
        this.railY = this.nearbyItem.posY >> 8;
        if (this.posX < rectA[0] << 8) {
          this.posX = rectA[0] << 8;
        } else if (this.posX > rectA[2] << 8) {
          this.posX = rectA[2] << 8;
        }

        this.setSubState(34);
      } else if (this.nearbyItem.state == 2 && (this.prevSubState != 27 || this.timer > 9)) {
        this.posX = this.nearbyItem.posX;
        this.posY = this.nearbyItem.posY;
        this.setFacing(this.nearbyItem.getFacing());
        this.setSubState(27);
        this.nextState = 26;
      } else if (this.nearbyItem.state == 1 && (this.prevSubState != 20 || this.timer > 9)) {
        this.posX = this.nearbyItem.posX;
        this.setSubState(20);
        // Attribute 16395 gives the lowest climb start Y in pixels; the hero is moved down to it
        // if above.
        int minY = this.nearbyItem.readAttr(16395) << 8;
        if (this.posY < minY) {
          this.posY = minY;
        }
      }

      return true;
    } else if (this.partner != null) {
      this.setSubState(19);
      return true;
    } else {
      GameWorld.setTileMode(0);
      if (GameObject.outOfBounds) {
        this.takeDamage(this, this.hp);
        this.nextState = 15;
        return true;
      } else {
        // Grabbing a hang edge is refused while falling at two tiles per tick or faster
        // (Config.tileH << 9), and for 15 ticks after leaving a hang.
        if (GameObject.hangEdge && (this.prevSubState != 16 || this.timer > 15)
            && this.velY < Config.tileH << 9) {
          this.posX = GameObject.hangEdgeX;
          this.posY = GameObject.hangEdgeY;
          this.nextState = 27;
          this.setSubState(16);
          return true;
        }

        if (GameObject.blockedAhead) {
          this.velX = 0;
          // A wall climb from the air needs key 1 or the backward alternate key, or flag
          // 1090519040, plus blockedBottom.
          if ((Input.isPressed(1 | this.altDirectionKey(false)) || this.hasFlag(1090519040)) && GameObject.blockedBottom) {
            this.setSubState(18);
            this.setStateWithOffset(9, (short) 8, (short) -1);
            return true;
          }
        }

        if (GameObject.floorBelow) {
          // A landing near a drop edge with open floor on one side snaps onto the edge instead of
          // a plain landing.
          if (GameObject.dropEdge && (!GameObject.floorAhead && !GameObject.floorMid || !GameObject.floorBehind)
              && this.velY < Config.tileH << 9) {
            this.posX = GameObject.dropEdgeX;
            this.posY = GameObject.dropEdgeY;
            this.setFacing(GameObject.edgeDir);
            this.setSubState(15);
            this.nextState = 29;
            this.clearFlag(1073774592);
          } else if (GameObject.floorBelow) {
            this.setSubState(22);
          }

          return true;
        } else if (GameObject.blockedAbove && this.velY < 0) {
          this.velY = 0;
          return false;
        } else {
          return false;
        }
      }
    }
  }

  public final void handlePole() {
    // The timer wraps at 24, so the checks at 3, 9, 12 and 15 repeat each cycle.
    this.timer %= 24;
    switch (this.state) {
      case 34:
        this.tryAttackSide(1);

        int offset;
        int n;
        if (this.carrying) {
          if (this.timer == 3 && !this.hasFlag(1073742336)) {
            this.setFlag(1073872896);
            this.jumpKey = Input.lastDir;
          }
        } else {
          // Key mask 97 is 1 | 32 | 64, the key 1 and the alternate direction pair.
          if (Input.isPressed(97)) {
            this.jumpKey = Input.lastDir;
            this.setFlag(1073872896);
          }

          if (Input.isPressed(12)) {
            this.setFlag(1073742336);
          }
        }

        if (this.hasFlag(1073872896)) {
          if (this.timer == 9 && this.hasFlag(1073750016)) {
            this.timer = 0;
            this.clearFlag(1140850688);
            this.nextState = 35;
          }

          if (this.timer == 12) {
            this.clearFlag(1140850688);
            this.nextState = 36;
            this.timer = 0;
            int key = this.jumpKey;
            // Key 1 has no side, so it becomes the facing direction: 32 when mirrored, 64
            // otherwise.
            if (key == 1) {
              key = this.hasFlag(-2147483647) ? 32 : 64;
            }

            if (key == 32 != this.hasFlag(-2147483647)) {
              this.mirror();
            }

            // The jump moves one and a half tiles sideways, e.g. with tileW 16 it moves 24 pixels.
            offset = key == 32 ? -Config.tileW * 3 / 2 : Config.tileW * 3 / 2;
            this.posX += offset << 8;
            this.setFlag(1090519040);
          }
        }

        if (this.timer == 15 && this.hasFlag(1073742336)) {
          this.clearFlag(1073742336);
          this.mirror();
          this.setState(34);

          // Restarting state 34 and advancing 5 frames (15 in hard mode) skips the start of the
          // turn.
          for (n = 0; n < 5 * (GameWorld.hardMode ? 3 : 1); ++n) {
            this.advanceFrame();
          }
        }

        if (Input.isPressed(2) && !this.carrying) {
          this.setSubState(6);
          this.setState(6);
          // Moves the hero so its top edge sits one pixel below the partner's box bottom, given
          // both share posY as set on entry.
          this.posY += this.partner.hitBox[3] + 1 - this.hitBox[1] << 8;
        }
        break;
      case 35:
        // Returns when checkLanding has taken over, so no later step overwrites its choice.
        if (this.timer > 9 && this.checkLanding()) {
          return;
        }
        break;
      case 36:
        if (this.timer > 12) {
          this.checkLanding();
        }

        if (this.hasFlag(1207959552)) {
          this.setSubState(6);
          this.nextState = 7;
        }
    }

  }

  public final void handleWallRun() {
    GameWorld.setTileMode(0);
    // A hang edge found during the wall run always wins; otherwise a ceiling ends it in a fall and
    // flag 1207959552 ends it in a back flip (sub-state 18).
    if (GameObject.hangEdge) {
      this.posX = GameObject.hangEdgeX;
      this.posY = GameObject.hangEdgeY;
      this.setSubState(16);
      this.nextState = 27;
      this.clearFlag(1073774592);
    } else if (GameObject.blockedAbove) {
      this.setSubState(6);
      this.setStateWithOffset(6, (short) 8, (short) -1);
    } else if (this.hasFlag(1207959552)) {
      this.setSubState(18);
      this.nextState = 8;
    }

  }

  public final void handleWallClimb() {
    if (this.partner != null) {
      this.setSubState(19);
    } else {
      this.clearFlag(1073758208);
      if (!this.tryGrab()) {
        if (!Input.isHeld(1 | this.altDirectionKey(true)) || this.hasFlag(1207959552)) {
          // The halved horizontal speed and the downward-only vertical speed are captured before
          // setSubState and written back after it, so the fall starts with them.
          int halvedVelX = this.velX >>= 1;
          int risingVelY = this.velY > 0 ? this.velY : 0;
          this.setSubState(6);
          this.moveFlags |= 8;
          this.velX = halvedVelX;
          this.velY = risingVelY;
        }

      }
    }
  }

  /**
   * Returns false only when blocked ahead with no ceiling, no floor ahead and no floor below; in
   * every other case it changes sub-state and returns true.
   */
  public final boolean tryGrab() {
    if (this.nearbyItem != null && this.nearbyItem.state == 2) {
      this.posX = this.nearbyItem.posX;
      this.posY = this.nearbyItem.posY;
      this.setSubState(27);
    } else {
      if (GameObject.blockedAhead && !GameObject.blockedAbove && !GameObject.floorAhead) {
        if (GameObject.floorBelow) {
          this.setSubState(22);
          this.setStateWithOffset(this.nextState, (short) -1, (short) 3);
        } else {
          return false;
        }
      } else {
        this.setSubState(6);
        this.nextState = 7;
      }
    }

    return true;
  }

  public final void handleHang() {
    GameWorld.setTileMode(0);
    // Losing the edge and pressing key 2 both drop the hero; only key 2 also clears flag
    // 1073774592.
    if (!GameObject.hangEdge) {
      this.setSubState(6);
      this.setStateWithOffset(6, (short) 8, (short) 3);
    } else if (Input.isPressed(2)) {
      this.setSubState(6);
      this.setStateWithOffset(6, (short) 8, (short) 3);
      this.clearFlag(1073774592);
    } else if (!Input.isPressed(1) && this.hasFlag(1073774592)) {
      if (Input.isPressed(this.altDirectionKey(false))) {
        this.setSubState(18);
        this.nextState = 8;
        this.setFlag(1073742080);
        this.clearFlag(1073774592);
      }
    } else {
      this.setSubState(15);
      this.setFlag(1140850688);
      this.nextState = 28;
      this.clearFlag(1073774592);
    }

  }

  public final void triggerGameOver() {
    // Reached from tick when out of bounds and from the death sub-state after its wait.
    GameCanvas.setScreen(13);
  }

  public final void handleIdle() {
    boolean hasTarget = this.targetLeft != null || this.targetRight != null;
    // The target on the facing side: targetLeft while flag -2147483647 is set, targetRight
    // otherwise.
    GameObject target = this.hasFlag(-2147483647) ? this.targetLeft : this.targetRight;
    // After 150 ticks of idling with no target, state 0 is requested.
    if (this.timer >= 150 && !hasTarget) {
      this.nextState = 0;
    }

    if (!GameObject.floorBelow && !groundOverride) {
      // When moving, the hero is pushed 16 pixels in its direction of travel so it clears the
      // ledge.
      if (this.velX != 0) {
        int direction = this.velX > 0 ? 1 : -1;
        this.posX += 16 * direction << 8;
      } else {
        this.getPartBox(1, rectA);
        // Probes one pixel below the box; e.g. with a box bottom of 95 and tileH 16 the row is 96
        // / 16 = 6, at the column of the box centre.
        rectA[3]++;
        int row = rectA[3] / Config.tileH;
        int column = (rectA[0] + rectA[2]) / 2 / Config.tileW;
        int index = row * Config.mapStride + column;
        // Slide off the edge towards the side whose tile below is open
        if (Config.tileMap[index + 1] < 9) {
          this.posX += 4096;
        } else {
          this.posX += -4096;
        }
      }

      this.setSubState(6);
      this.setState(6);
    } else {
      if (GameObject.dropEdge && !GameObject.floorMid) {
        this.setFacing(GameObject.edgeDir);
        this.posX = GameObject.dropEdgeX;
        this.posY = GameObject.dropEdgeY;
        this.nextState = 29;
        this.setSubState(15);
        this.setFlag(1140850688);
        this.setFlag(1073774592);
        return;
      }

      // Sub-state 22 shares this handler for landing recovery, but turning is disabled in it.
      if (Input.isPressed(this.directionKey(false)) && this.subState != 22) {
        if (target != null) {
          this.setSubState(28);
        } else {
          this.mirror();
        }
      } else if (Input.isHeld(this.directionKey(true))) {
        this.setSubState(1);
        this.clearFlag(1140850688);
        this.nextState = 2;
      } else if (Input.isPressed(this.altDirectionKey(false))) {
        this.setSubState(4);
        this.mirror();
        this.setFlag(1140850688);
      } else {
        if (Input.isPressed(this.altDirectionKey(true))) {
          this.setSubState(4);
          this.setFlag(1140850688);
          return;
        }

        // A held or pressed key 1 with a target enters sub-state 29; with no target it starts a
        // jump instead.
        if ((Input.isPressed(1) || Input.isHeld(1)) && target != null) {
          this.setSubState(29);
        }

        if (Input.isPressed(1) && target == null) {
          this.setSubState(4);
          this.setFlag(1140850688);
          return;
        }

        if (Input.isPressed(16384)) {
          this.setSubState(2);
          return;
        }

        // Without key 2 the handler only finishes the landing recovery and the state 13 stop.
        if (!Input.isPressed(2)) {
          if (this.subState == 22 && this.hasFlag(1207959552)) {
            this.setSubState(0);
          }

          if (this.state == 13 && this.hasFlag(1207959552)) {
            this.nextState = 1;
          }
          return;
        }

        // Pressing key 2 at a drop edge with open floor on either side climbs down onto the edge
        // instead of crouching.
        if (GameObject.dropEdge && (!GameObject.floorAhead || !GameObject.floorBehind)) {
          this.setFacing(GameObject.edgeDir);
          this.posX = GameObject.dropEdgeX;
          this.posY = GameObject.dropEdgeY;
          this.nextState = 29;
          this.setSubState(15);
          this.setFlag(1140850688);
          this.setFlag(1073774592);
          return;
        }

        this.setSubState(5);
        return;
      }
    }

  }

  public final void handleCrouch() {
    if (GameObject.dropEdge && !GameObject.floorMid) {
      this.setFacing(GameObject.edgeDir);
      this.posX = GameObject.dropEdgeX;
      this.posY = GameObject.dropEdgeY;
      this.nextState = 29;
      this.setSubState(15);
      this.setFlag(1140850688);
      this.setFlag(1073774592);
    } else if (!GameObject.floorBelow && !groundOverride) {
      this.setSubState(6);
      this.setState(6);
      this.posX += 16 * this.getFacing() << 8;
    } else if (this.state != 11) {
      if (this.state == 12 && this.hasFlag(1207959552)) {
        this.nextState = 11;
      }
    } else if (Input.isPressed(97)) {
      GameWorld.setTileMode(0);
      // Standing up is refused under a ceiling.
      if (!GameObject.blockedAbove) {
        this.setSubState(0);
      }
    } else if (Input.isPressed(this.directionKey(true))) {
      this.nextState = 12;
    } else if (Input.isPressed(this.directionKey(false))) {
      this.mirror();
    } else if (Input.isPressed(16384) && !GameObject.blockedAbove) {
      this.setSubState(2);
    }

  }

  public final void handleWalk() {
    if (GameObject.dropEdge && !GameObject.floorMid) {
      this.setFacing(GameObject.edgeDir);
      this.posX = GameObject.dropEdgeX;
      this.posY = GameObject.dropEdgeY;
      this.nextState = 29;
      this.setSubState(15);
      this.setFlag(1140850688);
      this.setFlag(1073774592);
    } else if (GameObject.stepAhead && Input.isHeld(this.directionKey(true))) {
      this.setSubState(17);
      this.posX = GameObject.stepX - (this.hitBox[8] << 8);
      this.setStateWithOffset(33, (short) 8, (short) -1);
    } else if (!GameObject.floorBelow && !groundOverride) {
      this.setSubState(6);
      this.setState(6);
      this.posX += 16 * this.getFacing() << 8;
    } else if (!Input.isPressed(1) && !Input.isPressed(this.altDirectionKey(true))) {
      // Flag 1073807360 remembers that flag 1207959552 was seen while walking; on release it
      // selects state 13 before idling.
      if (this.hasFlag(1207959552)) {
        this.setFlag(1073807360);
      }

      if (!Input.isHeld(this.directionKey(true))) {
        if (this.hasFlag(1073807360)) {
          this.setSubState(0);
          this.nextState = 13;
          this.clearFlag(1073807360);
        } else {
          this.setSubState(0);
        }
      }
    } else {
      this.setSubState(4);
      this.setFlag(1140850688);
    }

  }

  public final void handleHurt() {
    // State 19 follows a hit while climbing and 24 a hit on the rail, as set by takeDamage, so
    // finishing them returns to the same mode.
    boolean finished = this.hasFlag(1207959552);
    switch (this.state) {
      case 19:
        if (finished) {
          this.setSubState(20);
        }
        break;
      case 24:
        if (finished) {
          this.setSubState(34);
        }
        break;
      default:
        if (GameObject.dropEdge && !GameObject.floorMid) {
          this.setFacing(GameObject.edgeDir);
          this.posX = GameObject.dropEdgeX;
          this.posY = GameObject.dropEdgeY;
          this.nextState = 29;
          this.setSubState(15);
          this.setFlag(1140850688);
          this.setFlag(1073774592);
          return;
        } else if (!GameObject.floorBelow && !groundOverride) {
          this.setSubState(6);
          this.setState(6);
          return;
        } else if (finished) {
          if (this.state == 38) {
            this.setSubState(5);
          } else if (this.state == 24) {
            this.setSubState(34);
          } else {
            this.setSubState(0);
          }
        }
    }

    // Sets both camera mode bits, so the camera holds its X and Y while hurt.
    this.cameraFlags |= 50331648;
  }

  public final void handleJump() {
    switch (this.state) {
      case 3:
        // State 3 is the take-off queued by setSubState(4); the airborne states 4 and 5 follow.
        if (this.hasFlag(1207959552)) {
          this.nextState = 4;
          return;
        }
        break;
      case 4:
      case 5:
        this.setFlag(1140850688);
        // Landing is checked first, so an item or edge grab wins over wall climbing.
        if (this.checkLanding()) {
          return;
        }

        // Wall climbing starts only while rising or at the peak (velY <= 0) with key 1 or the
        // forward alternate key held against a wall.
        if (Input.isHeld(1 | this.altDirectionKey(true)) && GameObject.blockedAhead && this.velY <= 0) {
          this.setSubState(21);
        } else {
          if (GameObject.blockedAbove) {
            this.setSubState(6);
            this.nextState = 6;
          }

          if (GameObject.floorBelow) {
            this.setSubState(0);
            this.nextState = 1;
            this.clearFlag(1140850688);
          }
        }
    }

  }

  @Override
  public final boolean takeDamage(GameObject attacker, int amount) {
    // No damage while already dying, hurt, falling, climbing an edge, or while attacking is set.
    if (this.subState == 12 || this.subState == 8 || this.subState == 32 || this.subState == 6
        || this.subState == 15 || this.attacking) {
      return false;
    } else {
      // In sub-state 29 a hit costs no hp and only forces state 31.
      if (this.subState == 29) {
        this.nextState = 31;
        this.setState(31);
      } else {
        // E.g. hp 132 hit for 10 leaves 122 and enters the hurt sub-state 8; the branches below
        // read prevSubState after setSubState has run.
        this.hp -= amount;
        this.attacking = true;
        stunTicks = hurtDuration;

        if (this.subState == 22) {
          return false;
        }

        if (this.hp <= 0) {
          // A fatal hit while hanging drops the hero into the falling death (sub-state 32).
          if (this.subState == 16) {
            this.setSubState(32);
            return true;
          }

          this.setSubState(12);
          // Dying on a rail or a climb uses state 25, which tick's death sub-state handles until
          // floor is found, with matching camera defaults.
          if (this.prevSubState == 34) {
            this.setState(25);
            this.fallbackFlags = 1542;
          } else if (this.prevSubState == 20) {
            this.setState(25);
            this.fallbackFlags = 2055;
          } else {
            this.setState(14);
          }

          this.setFlag(1140850688);
        } else {
          this.setSubState(8);
          if (this.prevSubState == 5) {
            this.setState(38);
            return true;
          }

          if (this.prevSubState == 16) {
            this.setSubState(6);
            this.setStateWithOffset(6, (short) 8, (short) 3);
            return true;
          }

          if (this.prevSubState == 34) {
            this.setState(24);
            return true;
          }

          if (this.prevSubState == 20) {
            this.setState(19);
            return true;
          }

          if (this.prevSubState == 4 || this.prevSubState == 6) {
            this.setStateWithOffset(37, (short) 8, (short) -1);
            return true;
          }

          // Type 12 in state 2 knocks the hero away at 8 pixels per tick, away from the attacker's
          // X.
          if (attacker.typeId == 12 && attacker.state == 2) {
            if (this.prevSubState != 4 && this.prevSubState != 6) {
              this.setState(37);
              this.velX = 8 * (attacker.posX - this.posX > 0 ? -1 : 1) << 8;
            } else {
              this.velX = 8 * -this.getFacing() << 8;
              this.velY = -1792;
              this.accelY = 768;
              this.clearFlag(1107296256);
            }
          } else {
            this.setState(37);
          }
        }
      }

      return true;
    }
  }

  public final void handleCombo() {
    // The combo continues only against the sprite on the facing side.
    GameObject target = this.hasFlag(-2147483647) ? this.leftSprite : this.rightSprite;
    // Flag 1074266112 records that a hit landed in this combo step; steps 42 and 43 need it to
    // continue.
    if (this.tryAttackSide(10)) {
      this.setFlag(1074266112);
    }

    if (this.hasFlag(1207959552)) {
      // At the end of a step the next one starts only with a live target and a buffered key 16384
      // press (flag 1082130432); state 44 always ends the chain.
      if (target != null && target.hp > 0 && this.hasFlag(1082130432)) {
        if (this.state == 41) {
          this.nextState = 42;
          this.startCombo();
        } else if (this.state == 42) {
          if (this.hasFlag(1074266112)) {
            this.nextState = 43;
            this.startCombo();
          } else {
            this.setSubState(0);
          }
        } else if (this.state == 43) {
          if (this.hasFlag(1074266112)) {
            this.nextState = 44;
            this.startCombo();
          } else {
            this.setSubState(0);
          }
        } else if (this.state == 44) {
          this.setSubState(0);
        }
      } else if (this.state == 44) {
        this.setStateWithOffset(1, (short) 8, (short) -1);
        this.setSubState(0);
      } else {
        this.setSubState(0);
      }

      // Both per-step flags are cleared so each step must earn its own continuation.
      this.clearFlag(1074266112);
      this.clearFlag(1082130432);
    }
  }

  /** Horizontal gap between this object's box and the other's. */
  public final int gapTo(GameObject other) {
    // Measures from the right edge of the left object to the left edge of the right one in pixels,
    // negative when the boxes overlap: at 100 with hitBox[2] 10 and at 150 with hitBox[0] -10 the
    // gap is 140 - 110 = 30.
    return this.posX < other.posX
        ? (other.posX >> 8) + other.hitBox[0] - ((this.posX >> 8) + this.hitBox[2])
        : (this.posX >> 8) + this.hitBox[0] - ((other.posX >> 8) + other.hitBox[2]);
  }

  public final void startCombo() {
    // Opens a six-tick window in which tick buffers a key 16384 press for the next combo step, and
    // restarts the timer for this step.
    this.cooldown = 6;
    this.clearFlag(1082130432);
    this.timer = 0;
  }

  public final boolean tryAttackSide(int damage) {
    // Part box 2 is tested against each sprite's part box 1; the left sprite is tried first and
    // only one sprite can be damaged per call.
    this.getPartBox(2, rectA);
    if (this.leftSprite != null) {
      this.leftSprite.getPartBox(1, rectB);
      if (GameWorld.boxesOverlap(rectA, rectB)) {
        return this.leftSprite.takeDamage(this, damage);
      }
    }

    if (this.rightSprite != null) {
      this.rightSprite.getPartBox(1, rectB);
      if (GameWorld.boxesOverlap(rectA, rectB)) {
        return this.rightSprite.takeDamage(this, damage);
      }
    }

    return false;
  }

  /** Key code for the forward (true) or backward (false) direction, depending on the mirrored flag. */
  public final int directionKey(boolean forward) {
    // E.g. with flag -2147483647 set, forward gives 4 and backward gives 8.
    return forward ^ this.hasFlag(-2147483647) ? 8 : 4;
  }

  /** Second key pair for the forward (true) or backward (false) direction, depending on the mirrored flag. */
  public final int altDirectionKey(boolean forward) {
    // E.g. with flag -2147483647 set, forward gives 32 and backward gives 64.
    return forward != this.hasFlag(-2147483647) ? 64 : 32;
  }
}
