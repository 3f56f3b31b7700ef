/*
 * Holds and advances one entity of a tile-based game, with typeId choosing its behaviour. Each
 * tick, update dispatches to a per-type routine that reads GameWorld.player and picks a new state.
 * It then calls setState, which restarts the animation, reloads the hitBox offsets and may load a
 * velocity, and then integrates the 8.8 fixed-point motion. advanceFrame steps the animation and
 * sets the finished bit that those routines poll. probeTiles and resolveTileCollision classify
 * tiles around a box into static fields, and rectA to rectE are shared scratch, so each result
 * holds only until the next such call. Persistent attributes live in a GameWorld.tileBuffer
 * section reached through readAttr and writeAttr; destroy writes there and restore reads them
 * back.
 */
import javax.microedition.lcdui.Graphics;

public class GameObject {
	
	/**
	 * Slot of this object in GameWorld.objects and the link arrays; tryRelease sets it to -1, and
	 * destroy and tryRelease do nothing while it is negative.
	 */
	public int slotIndex;
	/**
	 * Section of GameWorld.tileBuffer holding this object's persistent attributes; while it is
	 * negative, readAttr returns 0 and writeAttr does nothing.
	 */
	public int dataIndex;		

	public int typeId;			
	/**
	 * Positions, velocities and accelerations are 8.8 fixed point: posX>>8 is the pixel, and
	 * velocity is added to position once per update, divided by 3 in hard mode.
	 */
	public int posX;			
	public int posY;			
	public int velX;			
	public int velY;
	public int accelX;			
	public int accelY;
	public int groupId;		 
	/**
	 * Counts ticks in the current phase; most updaters add getTickStep, which is 3 per update
	 * normally and 1 in hard mode, so a threshold of 36 is 12 updates normally.
	 */
	public int timer;		
	/**
	 * State chosen by an updater during one update and compared with state at the end, so
	 * setState, which restarts the animation, runs only on a real change.
	 */
	public int nextState;
	/**
	 * AI phase of runners and walkers, kept apart from the animation state; setSubState records
	 * the previous value and resets timer.
	 */
	public int subState;		
	public int prevSubState;
	public short hp;			
	/**
	 * While true, takeDamage ignores every hit.
	 */
	public boolean attacking;
	/**
	 * Pixel offsets from the position, refreshed from the animation on each frame change: 0-3 are
	 * body left, top, right, bottom; 4-7 the attack box; 8 and 9 the front and back body edges,
	 * which follow facing.
	 */
	public short hitBox[] = new short[10];		
	/**
	 * Horizontal limits in pixels for type 4, taken from a stored box in initState and applied to
	 * posX in updateChaser.
	 */
	public short minX;			
	public short maxX;
	public boolean triggered;
	/**
	 * Arming flag for type 12: updateTrap sets it once the player has left the trigger box, and
	 * only an armed trap fires.
	 */
	public boolean isLocked;	
	/**
	 * Lets a runner that has just finished an attack skip the idle wait in subState 4.
	 */
	public boolean reengage;	
	/**
	 * Index into GameCanvas.animations; a negative value means the object is neither drawn nor
	 * animated.
	 */
	public int spriteIndex;	
	/**
	 * Current animation sequence, also used as the behaviour state.
	 */
	public int state;			
	
	/**
	 * Bit set; hasFlag, setFlag and clearFlag drop the top two bits of their argument, so
	 * 0x48000000 means bit 0x08000000 (animation finished), 0x44000000 bit 0x04000000 (hold last
	 * frame), and 0x80000001 bit 0x1 (facing left).
	 */
	public int flags;
	public int drawLayer;
	/**
	 * Frame within the current state and the ticks spent on it; advanceFrame uses both.
	 */
	public int frame;			
	public int frameTick;		

	public static long startTime;

	/**
	 * Output of resolveTileCollision in 8.8 units, read by moveAndCollide right after the call.
	 */
	public static int correctionX;
	public static int correctionY; 

	/**
	 * Shared scratch boxes in left, top, right, bottom order; any method may overwrite them, so a
	 * value is good only until the next call that uses the same array.
	 */
	public static short rectA[] = new short[ 4];
	public static short rectB[] = new short[ 4];
	public static short rectC[] = new short[ 4];
	public static short rectD[] = new short[ 4];
	public static short rectE[] = new short[ 4];

	/**
	 * Parameters for countClearSteps, set by resolveTileCollision just before each call.
	 */
	public static int scanStep, scanLineStep, scanCount, scanHeight, scanStart;

	/**
	 * Results of probeTiles for the box of its latest call; ahead and behind are relative to that
	 * call's dirX.
	 */
	public static boolean outOfBounds;
	
	public static boolean blockedAhead;
	public static boolean blockedBehind;  
	public static boolean blockedAbove;	
	public static boolean floorBelow;	
	public static boolean floorMid;		
	public static boolean floorAhead;	
	public static boolean floorBehind;		
	public static boolean blockedBottom;	

	/**
	 * Edge positions found by probeTiles, in 8.8 units.
	 */
	public static boolean hangEdge;			
	public static int hangEdgeX;			
	public static int hangEdgeY;			
	public static boolean dropEdge;		
	public static int dropEdgeX;			
	public static int dropEdgeY;			
	public static int edgeDir;  
	public static boolean stepAhead;

	public static int stepX;

	public static boolean groundOverride;
	public static boolean spikeTile;  		

	/**
	 * Resets motion, sets bit 0x02000000 so the setState below loads the state's velocity from the
	 * animation, then applies per-type setup. Attribute reads use index & 0xff, so 16398 reads
	 * slot 14 and 16399 slot 15 of the data section.
	 */
	public void initState()
	{
		velX = 0;
		velY = 0;
		accelX = 0;
		accelY = 0;

		// The group id comes from typeGroups, indexed by type.
		groupId = GameCanvas.typeGroups[ typeId];

		timer = 0;

		setFlag( 0x42000000);

		attacking = false;

		setState( state);
		
		switch( typeId)
		{
			case 1:
				setSubState( 1);
				hp = readAttr( 16398);
				// relocate links the object and moves it down 0x3c00 (60 pixels in 8.8 units),
				// with tile collision stopping it at the first solid tile.
				relocate(0x3c00);
				reengage = false;
				break;

			case 2:
				hp = readAttr( 16398);
				relocate(0x3c00);
				setSubState( 1);
				break;

			case 3:
				hp = readAttr( 16398);
				relocate(0x3c00);
				break;

			case 4:
			{
				hp = readAttr( 16399);
				final short attrValue = readAttr( 16398);
				// The stored box for the key in attribute 14 gives this chaser's horizontal range.
				GameWorld.fillBox( attrValue, rectA);
				minX = rectA[0];
				maxX = rectA[2];
				break;
			}

			case 7:
				hp = readAttr( 16398);
				break;

			case 10:
				// The body box is written into the tile map as value 11, so the tile probes see
				// it; updateGate writes zeros over the body box when it opens.
				getPartBox(1, rectA);
				fillTiles(rectA, 11, true);
				break;

			case 12:
				isLocked = false;
				break;

			case 14:
				hp = readAttr( 16398);
				break;

			case 15:
				break;

			case 16:
				hp = readAttr( 16398);
				break;
		}
	}

	/**
	 * Stores a box in attribute slots 10 to 13, in left, top, right, bottom order.
	 */
	public final void storeBounds(short[] box)
	{
		writeAttr( (short)16394, box[0]);
		writeAttr( (short)16395, box[1]);
		writeAttr( (short)16396, box[2]);
		writeAttr( (short)16397, box[3]);
	}

	/**
	 * Returns the resident object for a key, creating it when slotMap holds no slot for it. With
	 * computeBounds, the key's box and the new object's own stored box are merged, and the union
	 * is saved as its bounds. The region id is taken from rectA, and the final lookup needs
	 * slotMap[key] to be non-negative afterwards.
	 */
	public final GameObject load(int key, boolean computeBounds)
	{
		if( key < 0) return null;

		if( GameWorld.slotMap[ key] < 0)
		{
			GameObject newObj;
			if( (newObj = GameWorld.createObject( key)) == null) return null;
			
			if( computeBounds)
			{
				GameWorld.fillBox( key, rectA);
				GameWorld.fillBox( newObj.dataIndex, rectB);
				GameWorld.mergeBoxes( rectA, rectB);
				
				newObj.storeBounds( rectA);
			}
			
			GameWorld.sectionIds[newObj.dataIndex] = GameWorld.regionId(rectA);
		}

		return GameWorld.objects[GameWorld.slotMap[key]];
	}

	/**
	 * Frees the slot unless the object is not resident or bit 0x80 is set; updateGate and
	 * updateItem set that bit while their animation plays.
	 */
	public final boolean tryRelease()
	{
		if( slotIndex < 0) return false;
		if( hasFlag( 0x80000080)) return false;

		slotIndex = -1;

		return true;
	}

	/**
	 * The player keeps the nearest object on each side; this drops those references when they
	 * point here.
	 */
	public final void unlinkFromPlayer()
	{
		if( GameWorld.player.leftSprite == this) GameWorld.player.leftSprite = null;
		if( GameWorld.player.rightSprite == this) GameWorld.player.rightSprite = null;
	}


	/**
	 * Sets bit 0x2, plus 0x10 when forced, then saves the flags masked with 0x30000fff into
	 * attribute slot 2, so a later restore without force refuses this object.
	 */
	public final void destroy( boolean forceFlag)
	{
		if( slotIndex < 0) return;

		setFlag( 0x80000002);
		if( forceFlag) setFlag( 0x80000010);

		velX = 0;

		if( dataIndex >= 0) writeAttr( (short)16386, flags & 0x30000fff);

		final int slot, nextId;

		slot = slotIndex;
		// The successor is read first so the list head can skip over this slot.
		nextId = GameWorld.nextLink[ slot];

		// Only an object that findObject locates drops the player's references and, when it heads
		// the list, moves GameWorld.listHead on to its successor.
		if( GameWorld.findObject( slotIndex) != null)
		{
			unlinkFromPlayer();
			
			if( GameWorld.listHead == slot) GameWorld.listHead = nextId;
		}
	}	

	/**
	 * Runs one tick of behaviour for the object's type; unlisted types do nothing. Types 14 and 16
	 * repeat updateTrigger's logic but assign state directly, so returning to state 0 keeps the
	 * current frame and hit box.
	 */
	public void update()
	{
		switch( typeId)
		{
			case 1:
				updateRunner();
				break;

			case 2:
				updateWalker();
				break;

			case 3:
				updateBoss();
				break;

			case 4:
				updateChaser();
				break;

			case 5:
				updateHeal();
				break;

			case 6:
				updateItem();
				break;

			case 7:
				updateTrigger();
				break;

			case 8:
				// Type 8 becomes the player's partner once their body boxes overlap; nothing here
				// clears it when they separate.
				if( GameWorld.player.partner != this && overlapsWith(GameWorld.player))
				{
					GameWorld.player.partner = this;
				}
				break;

			case 9:

				updateCameraZone();
				break;

			case 10:
				updateGate();
				break;

			case 11:
				// Type 11 tests its stored zone box, not its hit box: in state 3 touching it hurts
				// the player, and otherwise it offers itself as nearbyItem.
				if( isCollidingWith( GameWorld.player))
				{
					if( state == 3) GameWorld.player.takeDamage(this, 10);
					else GameWorld.player.nearbyItem = this;
				}
				break;

			case 12:
				updateTrap();
				break;

			case 13:
				updateTimer();
				break;

			case 14:

				if( hp > 0) linkIntoPlayerList();
				
				if( state == 1)
				{
					if( hasFlag(0x48000000)) state = 0;
				}
				else if( state == 2)
				{
					if( hasFlag(0x48000000)) destroy(false);
				}
				break;

			case 15:
				updatePhysics();
				break;

			case 16:

				if( hp > 0) linkIntoPlayerList();
				
				if( state == 1)
				{
					if( hasFlag(0x48000000)) state = 0;
				}
				else if( state == 2)
				{
					if( hasFlag(0x48000000)) destroy(false);
				}
				break;
		}
	}

	public final void updateCameraZone()
	{
		// The zone is the stored box of the data section, and the camera changes only while the
		// player's pixel origin is inside it.
		GameWorld.fillBox( dataIndex, rectA);

		if( !GameWorld.containsPoint( rectA, GameWorld.player.posX>>8, GameWorld.player.posY>>8))
			return;

		// State bit 0 locks X and bit 1 locks Y. An unlocked axis adds its attribute to the
		// player's cameraFlags; the state itself goes into the top byte.
		if( (state & 0x1) != 0)
			GameWorld.pushTo( posX>>8, GameWorld.lockY);
		else
			GameWorld.player.cameraFlags |= (readAttr( 16398)<<8);
		
		if( (state & 0x2) != 0)
			GameWorld.pushTo( GameWorld.lockX, posY>>8);
		else
			GameWorld.player.cameraFlags |= readAttr( 16399);
		
		GameWorld.player.cameraFlags |= (state<<24);
	}

	/**
	 * Projectile step: an attack-box hit on the player's body deals 10 and removes the projectile,
	 * as does leaving levelBounds. Position moves before velocity is updated.
	 */
	public final void updatePhysics()
	{
		if( overlapsPlayer())
		{
			GameWorld.player.takeDamage(this, 10);
			destroy( false);
			
			return;
		}

		if( !isInView())
		{
			destroy( false);
			
			return;
		}

		posX += scaleByMode( velX);
		velX += scaleByMode( accelX);

		posY += scaleByMode( velY);
		velY += scaleByMode( accelY);

		// Acceleration can slow the projectile to a stop but not reverse it: facing 1 with velX
		// 256 and accelX -512 gives velX -256, which is cleared to 0.
		if( getFacing()*velX < 0) velX = 0;
	}

	public final void updateHeal()
	{
		switch( state)
		{
			case 0:
				if( overlapsWith(GameWorld.player))
				{
					// Heals 50, capped at player.speed: hp 80 with speed 100 gives 100, and the
					// item is then removed.
					GameWorld.player.hp = (short) Math.min( GameWorld.player.speed, GameWorld.player.hp + 50);
					destroy(false);
				}
				break;
		}
	}

	/**
	 * Alternates a 150-tick wait in state 1 with a 30-tick damaging phase in state 0. At 3 ticks
	 * per update that is 50 and 10 updates; hard mode counts 1 per update, giving 150 and 30.
	 */
	public final void updateTimer()
	{
		timer += getTickStep();

		if( state == 1)
		{
			if( timer >= 150)
			{
				setState(0);
				timer = 0;
			}
		}
		else if( state == 0)
		{
			if( overlapsWith(GameWorld.player))
			{
				GameWorld.player.takeDamage( this, 10);
			}

			if( timer >= 30)
			{
				setState(1);
				timer = 0;
			}
		}
	}

	/**
	 * While alive, the object registers as the player's nearest neighbour. takeDamage puts it in
	 * state 1 or 2; at the end of that animation, state 1 returns to 0 and state 2 removes the
	 * object.
	 */
	public final void updateTrigger()
	{
		if( hp > 0) linkIntoPlayerList();
		
		if( state == 1)
		{
			if( hasFlag(0x48000000)) setState(0);
		}
		else if( state == 2)
		{
			if( hasFlag(0x48000000)) destroy(false);
		}

	}

	/**
	 * The player entering the stored zone box starts opening. In state 1, bit 0x80 stops
	 * tryRelease. After 18 updates (++timer, not getTickStep, so hard mode does not change it),
	 * the tiles filled by initState are zeroed. In state 2, the animation end clears bits 0x8 and
	 * 0x80.
	 */
	public final void updateGate()
	{
		switch( state)
		{
			case 0:
				if( isCollidingWith(GameWorld.player))
				
					setState(state+1);
				break;

			case 1:
				setFlag( 0x80000080);
				if( ++timer >= 18)
				{
					timer=0;
					getPartBox(1, rectA);
					
					fillTiles(rectA, 11, false);
					
					setState(state+1);
				}
				break;

			case 2:
				if( hasFlag(0x48000000))
				{
					clearFlag( 0x80000008);
					clearFlag( 0x80000080);
				}
				break;
		}
	}

	/**
	 * Each tick the chaser registers with the player, picks nextState from its state, switches at
	 * most once while resetting timer, moves, and is clamped to minX..maxX.
	 */
	public final void updateChaser()
	{
		timer += getTickStep();

		final Hero h = GameWorld.player;
		nextState = state;

		if( hp > 0)
		{
			linkIntoPlayerList();
			if( canSeePlayer()) linkAsTarget();
		}

		switch( state)
		{
			// Waiting: it turns around if touched from behind. Beyond 30 pixels it approaches;
			// after 36 ticks it attacks when the vertical gap is under 3840 (15 pixels) or the
			// player's subState is 16.
			case 11:
				if( overlapsWith(h) && !isFacing(h)) mirror();

				if( !canSeePlayer()) break;

				if( distanceTo(h) > 30)
				{
					nextState = 12;
				}
				else if( timer > 36)
				{
					if( Math.abs(posY - h.posY) < 3840 || h.subState == 16)
						nextState = 13;
				}
				break;

			// Approach ends, back to waiting, on losing sight or within 30 pixels.
			case 12:
				if( !canSeePlayer())
				{
					nextState = 11;
				}
				else if( distanceTo(h) < 30)
				{
					nextState = 11;
				}
				break;

			// The attack hurts through the attack box and lasts until its animation ends, the same
			// way hurt state 14 does.
			case 13:

				if( overlapsPlayer())
				{
					h.faceTarget(this);
					h.takeDamage(this, 10);
				}

				if( hasFlag(0x48000000)) nextState = 11;
				break;

			case 14:
				if( hasFlag(0x48000000)) nextState = 11;
				break;

			case 15:

				hp = 0;

				GameWorld.setTileMode(0);

				// floorBelow is the shared result of the latest probeTiles call, not a probe made
				// here.
				if( floorBelow)
				{
					destroy( false);
					return;
				}

				if( !isInView())
				{
					destroy( false);
					return;
				}
				break;
		}

		if( nextState != state)
		{
			setState( nextState);
			timer = 0;
		}

		posX += scaleByMode( velX);
		velX += scaleByMode( accelX);

		posY += scaleByMode( velY);
		velY += scaleByMode( accelY);

		// minX and maxX are pixels, shifted to 8.8 before clamping.
		final int minPos = minX<<8;
		final int maxPos = maxX<<8;

		if( posX < minPos)
		{
			posX = minPos;
			return;
		}

		if( posX > maxPos) posX = maxPos;
	}

	/**
	 * subState is the decision layer and nextState picks the animation. In subState 4 the walker
	 * stands (0) when out of sight or when the player's subState is 15 or 12. It walks (1) beyond
	 * 50 pixels with floor ahead, jump-attacks with a 14% chance per update between 30 and 50
	 * pixels, and otherwise, after 36 ticks, enters melee subState 6.
	 */
	public final void updateWalker()
	{
		timer += getTickStep();

		nextState = state;

		final Hero h = GameWorld.player;

		final int oldSub = subState;

		if( hp > 0)
		{
			linkIntoPlayerList();
			if( canSeePlayer() || subState == 5) linkAsTarget();
		}

		switch( subState)
		{
			case 1:
				if( canSeePlayer() || overlapsWith(h))
				{
					subState = 4;
				}
				break;

			case 4:
				GameWorld.setTileMode(0);

				if( hasFlag(0x48000000) && !isFacing(h)) mirror();

				if( !canSeePlayer() || h.subState==15 || h.subState==12)
				{
					nextState = 0;
				}
				else
				if( distanceTo(h) > 50 && isFacing(h) && floorAhead)
				{
					nextState = 1;
				}
				else if( distanceTo(h) > 30 && isFacing(h))
				{
					// Math.abs(nextInt() % 100) lies in 0 to 99, so < 14 holds about 14% of the
					// time.
					if( Math.abs(GameWorld.rng.nextInt() % 100) < 14)
					{
						subState = 5;
						nextState = 4;
						attacking = true;
					}
				}
				else if( timer > 36)
				{
					subState = 6;

					// Parsed as ((posY>>8)+hitBox[1]) < (h.posY>>8): the walker's top edge is
					// above the player's origin.
					if( (posY>>8) + hitBox[1] < h.posY>>8 || h.subState == 16) nextState = 2;
				}
				break;

			case 5:

				if( overlapsPlayer()) h.takeDamage(this, 10);

				GameWorld.setTileMode(0);

				// setState runs before velX is set because setState can load velocity from the
				// animation and would overwrite it. velX covers a sixteenth of the horizontal gap
				// per update: a 40-pixel gap (10240) gives 640, that is 2.5 pixels. Bit 0x04000000
				// holds the airborne animation on its last frame until landing.
				if( state==4 && hasFlag(0x48000000))
				{
					nextState = 5;
					setState(5);
					velX = (h.posX - posX)/16;
					setFlag( 0x44000000);
				}
				else if( state==5 && floorBelow)
				{
					nextState = 6;
					clearFlag( 0x44000000);
					GameWorld.lockMode = 4;
					GameWorld.lockState = 2;
				}
				else if( state==6 && hasFlag(0x48000000))
				{
					subState = 4;
					nextState = 0;
					setState(nextState);
					attacking = false;
				}
				break;

			// Melee: at the animation end, with a 70% chance and room and floor behind, it steps
			// back (subState 8, state 3); otherwise it returns to subState 4.
			case 6:

				if( frame==6)
				{
					GameWorld.lockMode = 4;
					GameWorld.lockState = 3;
				}

				if( overlapsPlayer()) h.takeDamage(this, 10);

				if( hasFlag(0x48000000))
				{
					GameWorld.setTileMode(0);

					if( (Math.abs(GameWorld.rng.nextInt() % 100) < 70) &&
						distanceTo(h) < 50 && state == 2 && !blockedBehind && floorBehind && floorBelow)
					{
						subState = 8;
						nextState = 3;
						attacking = true;
					}
					else
					{
						subState = 4;
						nextState = 0;
					}
				}
				break;

			// Hurt recovery: takeDamage sets triggered when the attacker's state was 0x2c, which
			// leads to an immediate counter (subState 6, state 7). Otherwise a 39% chance (> 60
			// out of 0 to 99) gives a step back.
			case 7:

				if( hasFlag(0x48000000))
				{
					GameWorld.setTileMode(0);

					if( triggered)
					{
						subState = 6;
						nextState = 7;
						triggered = false;
					}
					else
					if((Math.abs(GameWorld.rng.nextInt() % 100) > 60) &&
						distanceTo(h) < 50 && !blockedBehind && floorBehind && floorBelow)
					{
						subState = 8;
						nextState = 3;
						attacking = true;
					}
					else
					{
						subState = 4;
						nextState = 0;
					}
				}
				break;

			case 8:

				GameWorld.setTileMode(0);

				if( blockedBehind || !floorBehind)
				{
					velX = 0;
				}

				if( hasFlag(0x48000000))
				{
					subState = 4;
					nextState = 0;
					attacking = false;
				}
				break;

			// Dying plays state 9, then state 10. At the end of 10, the object keyed by attribute
			// 15 gets 1 in its own attribute 15, which updateItem in state 7 needs before using an
			// exit; then this walker is removed.
			case 10:

				if( hasFlag(0x48000000))
				{
					if( state == 9) nextState = 10;
					else if( state == 10)
					{
						GameObject levelClear;
						if( (levelClear = load( readAttr( 16399), true)) != null)
						
							levelClear.writeAttr( (short)16399, 1);
						else
							System.out.println( "Can't load levelClear !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

						destroy( false);
					}
				}
				break;
		}

		// timer measures time in the current subState, not in the current animation.
		if( oldSub != subState) timer = 0;

		if( nextState != state) setState( nextState);

		GameWorld.setTileMode( 0);

		if( blockedAhead)
		{
			accelX = 0;
			velX = 0;
		}

		posX += scaleByMode( velX);
		velX += scaleByMode( accelX);

		posY += scaleByMode( velY);
		velY += scaleByMode( accelY);
	}

	/**
	 * Without an open line from its top to the player's mid-height, the boss falls back to state
	 * 0. In state 0, after 60 ticks facing the player, it chooses a firing state. Within 15 pixels
	 * horizontally, 8 is used when the player's feet are above its top and 9 when the player's top
	 * is below its origin. Otherwise 5 is used within 40 pixels vertically, 7 when the player is
	 * lower, and 6 otherwise.
	 */
	public final void updateBoss()
	{
		timer += getTickStep();

		nextState = state;

		final GameObject h = GameWorld.player;

		final int heroX, heroY, myX, myY;

		heroX = h.posX>>8;
		heroY = h.posY>>8;
		myX = posX>>8;
		myY = posY>>8;

		if( hp > 0)
		{
			linkIntoPlayerList();
			if( canSeePlayer()) linkAsTarget();
		}

		if( !GameWorld.isOpenBetween(
				myX, myY + hitBox[1],
				heroX, heroY + GameWorld.player.hitBox[1]/2))
		{
			nextState = 0;
		}
		else
		{
			switch( state)
			{
				case 0:
					if( !isFacing(h)) mirror();

					if( timer < 60) break;

					if( Math.abs(heroX - myX) < 15)
					{
						if( heroY + GameWorld.player.hitBox[3] < myY + hitBox[1])
							nextState = 8;
						else if( heroY + GameWorld.player.hitBox[1] > myY)
							nextState = 9;
					}
					else if( Math.abs(heroY - myY) < 40)
					{
						nextState = 5;
					}
					else if( heroY > myY)
					{
						nextState = 7;
					}
					else
						nextState = 6;
					break;

				// Hurt chain: takeDamage sets 2 while alive and 3 when hp runs out; 3 leads to 1,
				// and 1 then counters with state 4 or, with no hp left, removes the boss.
				case 1:
					if( hasFlag(0x48000000))
					{
						if( hp > 0)
						{
							nextState = 4;
							attacking = true;
						}
						else
							destroy( false);
					}
					break;

				case 2:
					if( hasFlag(0x48000000))
					{
						if( state == 3) nextState = 1;
						else nextState = 0;
					}
					break;

				case 3:
					if( hasFlag(0x48000000)) nextState = 1;
					break;

				case 4:
					if( hasFlag(0x48000000))
					{
						nextState = 0;
						attacking = false;
					}
					break;

				case 5:
				case 6:
				case 7:
				case 8:
				case 9:

					// At frame 7 of a firing state it spawns a type 15 projectile in state 0 to 4
					// (state minus 5), placed at the attack box's left and bottom offsets and
					// flipped to match; the hold bit keeps the projectile on its last frame.
					if( frame == 7)
					{
						GameObject newObj;

						if( (newObj = spawn(
								15,
								state - 5,
								posX + (hitBox[4]<<8), posY + (hitBox[7]<<8),
								getFacing() == -1)) != null)

							newObj.setFlag( 0x44000000);
					}
					else if( hasFlag(0x48000000))
						nextState = 0;
					break;
			}
		}

		if( nextState != state)
		{
			setState( nextState);
			timer = 0;
		}

		GameWorld.setTileMode( 0);

		// velX*getFacing() > 0 means moving the way it faces, so motion stops only when heading
		// into a wall or off a floor edge on that side.
		if(
			((blockedAhead || !floorAhead) && velX*getFacing() > 0) ||
			((blockedBehind || !floorBehind) && velX*getFacing() < 0)
		)
		{
			accelX = 0;
			velX = 0;
		}

		posX += scaleByMode( velX);
		velX += scaleByMode( accelX);

		posY += scaleByMode( velY);
		velY += scaleByMode( accelY);
	}

	/**
	 * In state 0 the animation restarts each update while the player is outside the zone, which
	 * arms the trap; once armed with the player inside, the animation end fires it (1, then 2).
	 * State 2 hurts on body overlap and writes 2 into attribute slot 7, the slot restore reads as
	 * state.
	 */
	public final void updateTrap()
	{
		timer += getTickStep();

		switch( state)
		{
			case 0:
				if( !isCollidingWith( GameWorld.player))
				{
					isLocked = true;
					setState(0);
				}
				else if( isLocked && hasFlag( 0x48000000))
				{
					setState(1);
				}
				break;

			case 1:
				if( hasFlag( 0x48000000)) setState(2);
				break;

			case 2:
				if( overlapsWith( GameWorld.player))
				{
					GameWorld.player.takeDamage(this, 3);
					timer=0;
					writeAttr( (short)16391, 2); 
				}
				break;
		}

		posX += scaleByMode( velX);
		velX += scaleByMode( accelX);

		posY += scaleByMode( velY);
		velY += scaleByMode( accelY);
	}

	/**
	 * subState 1 waits until it sees or touches the player or is within 3 pixels of it; 3 turns
	 * toward the player for 18 ticks. 4 decides: back to 1 when out of sight, walk beyond 35
	 * pixels with floor ahead, stand while timer <= 36 unless reengage is set, else melee subState
	 * 6.
	 */
	public final void updateRunner()
	{
		timer += getTickStep();

		nextState = state;

		final Hero h = GameWorld.player;

		final int oldSub = subState;

		if( hp > 0)
		{
			linkIntoPlayerList();
			if( canSeePlayer()) linkAsTarget();
		}

		final boolean touching = overlapsWith(h);

		switch( subState)
		{
			case 1:
				if( canSeePlayer() || touching || distanceTo(h) < 3)
				{
					subState = 3;
				}
				break;

			case 3:
				if( timer >= 18)
				{
					subState = 4;
					nextState = 0;
				}

				if( !isFacing(GameWorld.player)) mirror();
				break;

			case 4:
				GameWorld.setTileMode(0);

				if( !canSeePlayer())
				{
					subState = 1;
				}
				else if( distanceTo(h) > 35 && floorAhead)
				{
					nextState = 1;
				}
				else if( timer <= 36 && !reengage)
				{
					nextState = 0;
				}
				else
				{
					subState = 6;

					if( (posY>>8) + hitBox[1] < h.posY>>8 || h.subState == 16)
					{
						nextState = 2;
						reengage = false;
					}
				}
				break;

			// Plays states 5, then 6, as an attack, then sets reengage so the next decision in
			// subState 4 skips the wait.
			case 5:
				if( hasFlag(0x48000000))
				{
					if( state == 5)
					{
						nextState = 6;
						attacking = true;
					}
					else if( state == 6)
					{
						subState = 4;
						nextState = 0;
						reengage = true;
						attacking = false;
					}
				}
				break;

			// Attack-box hits deal 15 until the animation ends; nextState ends up as 0.
			case 6:
				if( hasFlag(0x48000000))
				{
					nextState = 2;
					subState = 4;
					nextState = 0;
				}
				else if( overlapsPlayer())
				{
					h.takeDamage(this, 15);
				}
				break;

			// Hurt: takeDamage sets subState 7 with state 3, and the animation end returns to
			// subState 4; from state 4 it goes on into the state 5 attack instead.
			case 7:
				if( hasFlag(0x48000000))
				{
					if( state == 4)
					{
						subState = 5;
						nextState = 5;
					}
					else
					{
						subState = 4;
						nextState = 0;
					}
				}
				break;

			// Dying: takeDamage sets subState 10 with state 4; at its end state 5 plays, and the
			// end of that removes the runner.
			case 10:
				if( hasFlag(0x48000000))
				{
					if( state == 4) nextState = 5;
					else destroy( false);
				}
				break;
		}

		if( oldSub != subState) timer = 0;

		if( nextState != state) setState( nextState);

		GameWorld.setTileMode( 0);

		if(
			((blockedAhead || !floorAhead) && velX*getFacing() > 0) ||
			((blockedBehind || !floorBehind) && velX*getFacing() < 0)
		)
		{
			accelX = 0;
			velX = 0;
		}

		posX += scaleByMode( velX);
		velX += scaleByMode( accelX);

		posY += scaleByMode( velY);
		velY += scaleByMode( accelY);
	}

	// X position that lines up this object's hit box edge with the other's
	public final int computeOffset( short part, GameObject other, short otherPart)
	{
		// Other at pixel 100 with other.hitBox[8] = 10 and this hitBox[9] = -5 gives (100 + 15) <<
		// 8, which puts this object's edge 9 at pixel 110, on the other's edge 8.
		return other.posX + ((other.hitBox[otherPart] - hitBox[part])<<8);
	}

	/**
	 * Gap in pixels between the facing edges of the two body boxes, negative when they overlap:
	 * this at 10 and other at 40, both with boxes -5..5, gives 35 - 15 = 20.
	 */
	public int distanceTo( GameObject other)
	{
		final int dist;

		if( posX < other.posX)
		
			dist = (other.posX>>8)+other.hitBox[0] - ( (posX>>8)+hitBox[2]);
		else
			dist = (posX>>8)+hitBox[0] - ( (other.posX>>8)+other.hitBox[2]);
		
		return dist;
	}

	/**
	 * State 7 is an exit: once attribute 15 is nonzero and the player is in the zone box, the
	 * screen changes to 16 on the last level and to 10 otherwise. In other states, bit 0x8 marks
	 * the item as used until its replayed animation ends.
	 */
	public final void updateItem()
	{
		if( dataIndex < 0) return;

		if( state == 7)
		{
			if( readAttr( 16399) !=0 && isCollidingWith( GameWorld.player))
			
				if( GameCanvas.currentLevel == GameCanvas.levelCount - 1)
					GameCanvas.setScreen( 16);
				else
					GameCanvas.setScreen( 10);
			
			return;
		}

		if( hasFlag( 0x48000000))
		{
			timer++;
			
			// setState with the same state restarts the animation.
			setState(state);
			
			clearFlag( 0x80000080);
			clearFlag( 0x80000008);
		}

		if( !hasFlag( 0x80000008) && isCollidingWith( GameWorld.player))
		{
			// State 6 copies the item's pixel position and the player's flags and type into the
			// player's attribute slots 8, 9, 2 and 0, the slots restore reads back, then removes
			// the item and calls handleExit.
			if( state == 6)
			{
				GameWorld.player.writeAttr( (short)16392, posX>>8);
				GameWorld.player.writeAttr( (short)16393, posY>>8);
				GameWorld.player.writeAttr( (short)16386, GameWorld.player.flags & 0x30000fff);
				GameWorld.player.writeAttr( (short)16384, GameWorld.player.typeId);

				destroy( false);

				GameWorld.handleExit();
			}
			else
				setFlag( 0x80000008);

			timer = 0;
			setState(state);
			setFlag( 0x80000080);
		}
	}

	public void setSubState( int newSub)
	{
		prevSubState = subState;
		subState = newSub;
		timer = 0;
	}

	/**
	 * Requires the player on the facing side, less than two tile heights away vertically and at
	 * most 128 pixels away horizontally, then an open line from this object's top to the player's
	 * bottom or top edge. Type 2 never sees a player in state 27.
	 */
	public final boolean canSeePlayer()
	{
		final GameObject h;

		h = GameWorld.player;

		final int myX, myY, heroX, heroY;
		final boolean heroHidden;

		myX = posX>>8;
		myY = posY>>8;
		heroX = h.posX>>8;
		heroY = h.posY>>8;

		if( (heroHidden = (h.state == 27)) && typeId == 2)
		
			return false;
		
		if( (heroX - myX)*getFacing() < 0) return false;
		if( Math.abs(heroY - myY) >= Config.tileH<<1) return false;
		if( Math.abs(heroX - myX) > 128) return false;

		if( GameWorld.isOpenBetween(
				myX, myY + hitBox[1],
				heroX, heroY + h.hitBox[3]) ||
			GameWorld.isOpenBetween(
				myX, myY + hitBox[1],
				heroX, heroY + h.hitBox[1]))
		
			return true;
		
		return false;
	}

	public final boolean overlapsPlayer()
	{
		// This object's attack box is tested against the player's body box.
		getPartBox( 2, rectA);
		GameWorld.player.getPartBox( 1, rectB);

		return GameWorld.boxesOverlap(rectA, rectB);
	}

	/**
	 * Keeps on the player the nearest object on each side, comparing box centres:
	 * (hitBox[0]+hitBox[2])<<7 is half their sum in 8.8, so offsets -8 and 12 place the centre 512
	 * (2 pixels) right of posX. An existing entry at equal or smaller distance stays.
	 */
	public final void linkIntoPlayerList()
	{
		final Hero h;
		final GameObject existing;
		final boolean isLeftSide;

		h = GameWorld.player;

		if( (isLeftSide = (posX + ( (hitBox[2]+hitBox[0])<<7)) <
						(h.posX + ( (h.hitBox[2]+h.hitBox[0])<<7))))
		
			existing = h.leftSprite;
		else
			existing = h.rightSprite;

		if( existing != null &&
			GameWorld.distanceBetween( h.posX - existing.posX, h.posY - existing.posY) <=
			GameWorld.distanceBetween( h.posX - posX, h.posY - posY))
		
			return;

		if( isLeftSide) h.leftSprite = this;
		else h.rightSprite = this;
	}

	/**
	 * Applies the same nearest-per-side rule to the player's targets, but only for objects whose
	 * pixel origin lies inside levelBounds; the side is chosen by origin, not by centre.
	 */
	public final void linkAsTarget()
	{
		final int myX, myY;

		myX = posX>>8;
		myY = posY>>8;

		if( (myX >= GameWorld.levelBounds[0]) && myX <= GameWorld.levelBounds[2] &&
			(myY >= GameWorld.levelBounds[1]) && myY <= GameWorld.levelBounds[3])
		{
			final Hero h;
			final GameObject existing;

			h = GameWorld.player;

			if( posX < GameWorld.player.posX) existing = h.targetLeft;
			else existing = h.targetRight;

			if( existing != null &&
				GameWorld.distanceBetween(h.posX - existing.posX, h.posY - existing.posY) <=
				GameWorld.distanceBetween(h.posX - posX, h.posY - posY))
			
				return;

			if( posX < GameWorld.player.posX) h.targetLeft = this;
			else h.targetRight = this;
		}
	}

	public final void relocate( int dy)
	{
		GameWorld.linkObject( this);
		moveAndCollide(0, dy);
	}

	/**
	 * Draws at camera-relative pixels, mirrored while bit 0x1 is set. For type 0, while the player
	 * is attacking, each call counts Hero.stunTicks down and skips drawing on even counts, which
	 * makes the sprite blink; reaching 0 clears attacking.
	 */
	public final void render( Graphics g)
	{
		if( spriteIndex < 0) return;

		final Animation anim;

		anim = GameCanvas.animations[ spriteIndex];

		switch( typeId)
		{
			case 0:
				g.setClip(0, 0, Config.screenWidth, Config.screenHeight);

				if( GameWorld.player.attacking)
				{
					Hero.stunTicks--;

					if( Hero.stunTicks <= 0)
					{
						GameWorld.player.attacking = false;
						Hero.stunTicks=0;
					}

					if( Hero.stunTicks%2 == 0) return;
				}
				break;
		}

		try
		{
			anim.draw(  g,
						state, frame,
						(posX>>8) - GameWorld.cameraX, (posY>>8) - GameWorld.cameraY,
						hasFlag( 0x80000001)
					);
		}
		catch( Exception e)
		{
			// An exception from draw is printed and not passed on to the caller.
			e.printStackTrace();
		}
	}

	/**
	 * typeId selects the sprite through typeAnimations. The state is applied before and after
	 * initState, because initState re-applies state and resets velocities. Spawned objects start
	 * with the 0x8 bit set.
	 */
	public static final GameObject spawn(
						int 	typeId,
						int 	state,
						int 	posX,
						int 	posY,
						boolean bFlip)
	{
		GameObject newObj;

		// A null from allocObject is passed back to the caller.
		if( (newObj = GameWorld.allocObject( -1, true)) == null)
		{
			
			return null;
		}

		newObj.posX = posX;
		newObj.posY = posY;

		newObj.typeId = typeId;

		if( state != -1) newObj.state = state;

		newObj.spriteIndex = typeId < 0 ? -1 : GameCanvas.typeAnimations[ newObj.typeId];

		newObj.initState();

		newObj.setFacing( bFlip ? -1 : 1);

		// The second setState reloads velocity after the facing is set, so loadFrameVelocity
		// negates it for left-facing objects.
		if( state != -1) newObj.setState( state);

		newObj.setFlag( 0x80000008);

		return newObj;
	}

	
	/**
	 * Each frame's delay is bits 10 to 14 of its first frameData entry, with two entries per
	 * frame: 0x0C00 gives 3, so the frame changes every 3 calls, or every 9 in hard mode. Past the
	 * last frame it sets the finished bit 0x08000000, which stays set until the next setState,
	 * then wraps to frame 0 unless holding.
	 */
	public final void advanceFrame()
	{
		if( spriteIndex < 0 || state < 0) return;

		final Animation anim;
		final int frameData;
		final int animDelay;

		anim = GameCanvas.animations[ spriteIndex];

		frameTick++;

		frameData =
			anim.frameData[
				anim.frameStart[ state] + (frame<<1)
			];

		animDelay = (frameData>>10)&0x1f;

		if( frameTick <
			(GameWorld.hardMode ? animDelay*3 : animDelay))
		
			return;

		frameTick = 0;

		frame++;

		if( frame < anim.frameCount[ state])
		{
			applyFrameOffsets();
			return;
		}

		setFlag( 0x48000000);

		// hold on the last frame instead of looping
		if( hasFlag( 0x44000000))
		{
			frame--;
			return;
		}

		frame = 0;
		applyFrameOffsets();
	}

	
	/**
	 * Copies the current frame's body rect (1) and attack rect (2) into hitBox. When facing left,
	 * x offsets are negated and swapped, mirroring the boxes about posX, so a body of -4..10
	 * becomes -10..4. Slot 8 always gets the front edge and slot 9 the back edge.
	 */
	public final void applyFrameOffsets()
	{
		final Animation anim; 
		short[] cols;
		short[] col;

		cols = null;
		col = null;

		try
		{
			anim = GameCanvas.animations[ spriteIndex];

			col = anim.getFrameRect( 1, state, frame);
			cols = anim.getFrameRect( 2, state, frame);
		}
		catch( Exception e)
		{
			e.printStackTrace();
		}

		setOffset( 1, col[1]);
		setOffset( 3, col[3]);

		setOffset( 5, cols[1]);
		setOffset( 7, cols[3]);

		if( hasFlag( 0x80000001))
		{
			setOffset( 0, -col[2]);
			setOffset( 2, -col[0]);

			setOffset( 4, -cols[2]);
			setOffset( 6, -cols[0]);

			setOffset( 8, -col[2]);
			setOffset( 9, -col[0]);
		}
		else
		{
			setOffset( 0, col[0]);
			setOffset( 2, col[2]);

			setOffset( 4, cols[0]);
			setOffset( 6, cols[2]);

			setOffset( 8, col[2]);
			setOffset( 9, col[0]);
		}
	}

	public final void getPartBox( int part, short dest[])
	{
		final int offset;

		// Part 1 is the body box (slots 0-3); any other part gives the attack box (slots 4-7). The
		// result is in pixels.
		offset = part == 1 ? 0 : 4;

		System.arraycopy( hitBox, offset, dest, 0, 4);
		GameWorld.offsetBox( dest, posX>>8, posY>>8);
	}

	/**
	 * Tests the other object's body box against this object's stored zone box from its data
	 * section, not against this object's hit box.
	 */
	public final boolean isCollidingWith( GameObject other)
	{
		other.getPartBox( 1, rectA);
		GameWorld.fillBox( dataIndex, rectB);

		return GameWorld.boxesOverlap( rectA, rectB);
	}

	public final boolean isInView()
	{
		getPartBox( 1, rectA);

		// True while the body box overlaps levelBounds.
		return GameWorld.boxesOverlap( rectA, GameWorld.levelBounds);
	}

	public final void setOffset( int index, int value)
	{
		hitBox[index] = (short) value;
	}

	// Computes the pixel correction (in correctionX/correctionY, 8.8 fixed point)
	// needed to push the box out of solid tiles.
	public static final void resolveTileCollision( short[] referencePoint, short[] row, boolean useTerrain)
	{
		if (row == null) return;

		// With no reference given, one is made from the moved box's top edge: its centre when both
		// top corners are solid or both clear, else the top corner over the clear tile. Tiles of
		// 10 or more count as solid throughout.
		if (referencePoint == null) 										
		{
			referencePoint = rectD;
			
			final int leftTile, rightTile;
			
			leftTile = Config.tileAt( row[0] / Config.tileW, row[1] / Config.tileH);
			rightTile = Config.tileAt( row[2] / Config.tileW, row[1] / Config.tileH);
			if ((leftTile >= 10) == (rightTile >= 10))
			{
				referencePoint[0] = referencePoint[2] = (short)((row[0] + row[2]) / 2);
				referencePoint[1] = referencePoint[3] = (short)((row[1] + row[3]) / 2);
			} else
			if( leftTile >= 10)
			{
				referencePoint[0] = referencePoint[2] = row[2];
				referencePoint[1] = referencePoint[3] = row[1];
			}
			else
			{
				referencePoint[0] = referencePoint[2] = row[0];
				referencePoint[1] = referencePoint[3] = row[1];
			}
		}

		correctionX = 0;
		correctionY = 0;

		// The box is kept between pixel 1 and mapWidth - 2, and the shift is recorded in
		// correctionX and applied to both edges.
		if (row[0] < 1) 			
		{
			correctionX += 1 - row[0];
			row[0] = 1;
			row[2] += correctionX;

		}
		else if (row[2] >= Config.mapWidth - 1) 
		{
			correctionX += Config.mapWidth - 2 - row[2];
			row[2] = (short)(Config.mapWidth - 2);
			row[0] += correctionX;
		}

		// The reference and the box become tile columns and rows. Every reference built in this
		// file has equal left and right, so refLeft and refRight are the same column. A reference
		// above the map or below its last row turns off that vertical check.
		boolean checkTop = true, checkBottom = true;			
		int refLeft = (referencePoint[0]) / Config.tileW;
		int refRight = (referencePoint[2]) / Config.tileW;
		int refTop = (referencePoint[1]) / Config.tileH;
		int refBottom = (referencePoint[3]) / Config.tileH;

		if (refTop < 0) 								
		{
			checkTop = false;
			refTop = 0;
		}
		if (refBottom >= Config.mapRows)				
		{
			checkBottom = false;
			refBottom = Config.mapRows - 1;
		}
		if (refTop > refBottom) return;

		int left = (row[0]) / Config.tileW;
		int right = (row[2]) / Config.tileW;
		int top = (row[1]) / Config.tileH;
		int bottom = (row[3]) / Config.tileH;

		if (top < 0) 
		{
			top = 0;
		}
		if (bottom >= Config.mapRows) 
		{
			bottom = Config.mapRows - 1;
		}

		// Moving left past the reference column, the scan walks left from it. If refLeft is 5 and
		// left is 3 and only column 4 is clear (1 step), the left edge moves to the start of
		// column 4, 4 * tileW. With useTerrain, the column span shifts by the same count, so the
		// vertical scans below cover the corrected columns.
		if (left < refLeft)
		{
			scanStep = -1;					
			scanLineStep = Config.mapStride;		
			scanCount = refLeft - left; 
			scanHeight = refBottom - refTop + 1;		
			scanStart = (refTop * Config.mapStride + refLeft); 
			int clearSteps;

			if ((clearSteps = countClearSteps()) < scanCount) 
			{
				int shiftX = (refLeft - clearSteps) * Config.tileW;
				correctionX += shiftX - (row[0]);
				if (useTerrain) 				
				{
					right += scanCount - clearSteps;
					left = refLeft - clearSteps;
				}
			} 
		}

		// The same applies to the right: the edge moves to the last pixel of the last clear
		// column, (refLeft + free) * tileW + tileW - 1.
		if (right > refRight) 						
		{
			scanStep = 1;
			scanLineStep = Config.mapStride;
			scanCount = right - refRight;
			scanHeight = refBottom - refTop + 1;
			scanStart = (refTop * Config.mapStride + refRight);

			int freeColumns;

			if ((freeColumns = countClearSteps()) < scanCount)
			{
				int shiftX = (refLeft + freeColumns) * Config.tileW + Config.tileW - 1;
				correctionX += shiftX - (row[2]);

				if (useTerrain)
				{
					left -= scanCount - freeColumns;
					right = refRight + freeColumns;
				}
			}
		}

		// Vertical scans use the possibly shifted column span, checking right - left + 1 tiles per
		// row.
		if (top < refTop && checkTop)
		{
			scanStep = -Config.mapStride;
			scanLineStep = 1;
			scanCount = refTop - top;
			scanHeight = right - left + 1;
			scanStart = (refTop * Config.mapStride + left);

			int freeRows;

			if ((freeRows = countClearSteps()) < scanCount)
			{
				int shiftY = (refTop - freeRows) * Config.tileH;
				correctionY += shiftY - (row[1]);
			}
		}

		if (bottom > refBottom && checkBottom)
		{
			scanStep = Config.mapStride;
			scanLineStep = 1;
			scanCount = bottom - refBottom;
			scanHeight = right - left + 1;
			scanStart = (refBottom * Config.mapStride + left);

			int freeRows;

			if ((freeRows = countClearSteps()) < scanCount)
			{
				int shiftY = (refBottom + freeRows) * Config.tileH + Config.tileH - 1;
				correctionY += shiftY - (row[3]);
			}
		}

		// The corrections are converted from pixels to 8.8 units.
		correctionX <<= 8;
		correctionY <<= 8;
	}

	// Number of tile lines that can be stepped over before hitting a solid tile
	public static final int countClearSteps()
	{
		// Each step moves one line outward from scanStart and checks scanHeight cells along
		// scanLineStep; the first line holding a blocking cell ends the count. Tile 9 also blocks
		// downward scans when GameWorld.activeObj is not type 15 and is not moving up, so
		// activeObj must be the object being moved.
		int index = scanStart;
		int steps;
		for (steps = 0; steps < scanCount; steps++)
		{
			int cell = index += scanStep;
			int count = 0;

			while (true)
			{
				count++;
				int tile;
				// count > scanHeight is tested first, so a clear line stops without reading past
				// its last cell.
				if (count > scanHeight || (tile = (Config.tileMap[cell]) & 0x4f) >= 10 
				|| GameWorld.activeObj.typeId != 15 && GameWorld.activeObj.velY >= 0 
				&& tile == 9 && scanStep == Config.mapStride)
				{
					break;
				}
				cell += scanLineStep;
			}

			if (count <= scanHeight) 
			{
				return steps;
			}
		}

		return steps;																	
	}

	// Classifies the tiles around the box and sets the blocked/edge/step flags
	public static final void probeTiles( short[] box, int dirX, int dirY)
	{
		// All flags are cleared first; when the box bottom lies outside 1 to mapHeight - 2, only
		// outOfBounds is set. dirX must be 1 or -1: it picks the front and back columns and steps
		// the row walks, which with 0 would not reach backCol unless it equals frontCol.
		outOfBounds = false;
		blockedAhead = false;
		blockedBehind = false;
		blockedAbove = false;
		floorBelow = false;
		floorMid = false;
		floorAhead = false;
		floorBehind = false;
		blockedBottom = false;
		dropEdge = false;
		hangEdge = false;
		stepAhead = false;
		groundOverride = false;
		spikeTile = false;

		if( box[3] < Config.mapHeight - 1 && box[3] >= 1)
		{
			if( box[1] < 1) box[1] = 1;

			// Boxes touching the map's side columns count as blocked on that side.
			if( box[0] <= 1)
			{
				if( dirX > 0) blockedBehind = true;
				else blockedAhead = true;
			}

			if( box[2] >= Config.mapWidth - 2)
			{
				if( dirX < 0) blockedBehind = true;
				else blockedAhead = true;
			}

			final int left = box[0] / Config.tileW;
			final int right = box[2] / Config.tileW;
			final int top = box[1] / Config.tileW;
			final int bottom = box[3] / Config.tileW;
			// midCol is the column of the box centre; the outer values are the tiles one pixel
			// beyond each edge.
			final int midCol = (box[0] + box[2]) / (Config.tileW << 1);
			final int outerLeft = (box[0] - 1) / Config.tileW;
			final int outerRight = (box[2] + 1) / Config.tileW;
			final int outerTop = (box[1] - 1) / Config.tileW;
			final int outerBottom = (box[3] + 1) / Config.tileW;

			final int frontCol, backCol, frontOuter, backOuter, edgeOffset;

			if( dirX > 0)
			{
				frontCol = right;
				backCol = left;
				frontOuter = outerRight;
				backOuter = outerLeft;
				edgeOffset = Config.tileW - 1;
			}
			else
			{
				frontCol = left;
				backCol = right;
				frontOuter = outerLeft;
				backOuter = outerRight;
				edgeOffset = 0;
			}

			final int topRow = top * Config.mapStride;
			final int bottomRow = bottom * Config.mapStride;

			if( (Config.tileMap[ bottomRow + midCol] & 0xf) == 1) groundOverride = true;

			final int frontIndex = bottomRow + frontCol;

			// stepAhead needs low nibble 7 in the front bottom tile and a solid tile next to it in
			// the direction of travel; stepX is that tile's front edge in 8.8.
			if( (Config.tileMap[ frontIndex] & 0xf) == 7 && (Config.tileMap[ frontIndex + dirX] & 0x4f) >= 10)
			{
				stepAhead = true;
				stepX = (frontCol * Config.tileW + edgeOffset) << 8;
			}

			// column in front of the box
			int index = topRow + frontOuter;
			int rowIndex = top - 1;

			while( rowIndex != bottom)
			{
				rowIndex++;

				// Each row of the outer front column is checked: low nibble 11 under a non-solid
				// tile gives a hang edge at the top of that row, and a solid cell blocks, also
				// setting blockedBottom in the bottom row.
				final byte cell = Config.tileMap[ index];

				if( (cell & 0xf) == 11 && (Config.tileMap[ index - Config.mapStride] & 0x4f) < 10)
				{
					hangEdge = true;
					hangEdgeX = (frontCol * Config.tileW + edgeOffset) << 8;
					hangEdgeY = (rowIndex * Config.tileH - 1) << 8;
				}

				if( (cell & 0x4f) >= 10)
				{
					blockedAhead = true;
					if( rowIndex == bottom) blockedBottom = true;
				}

				index += Config.mapStride;
			}

			// row below the box
			index = bottomRow + frontCol;
			// The row below the box is the next tile row only when the pixel just below the box
			// falls into it; otherwise the bottom row itself is read.
			if( outerBottom > bottom) index += Config.mapStride;

			int col = frontCol + dirX;

			// col starts one past frontCol, so the loop visits frontCol through backCol inclusive
			// while index moves with it.
			while( col != backCol)
			{
				col -= dirX;

				final byte cell = Config.tileMap[ index];

				if( (cell & 0xf) == 11)
				{
					dropEdge = true;
					// edgeDir is -dirX when the neighbour in the direction of travel has a low
					// nibble under 9, else dirX; dropEdgeX is then one pixel left of the column or
					// at its right end.
					edgeDir = (Config.tileMap[ index + dirX] & 0xf) < 9 ? -dirX : dirX;
					dropEdgeY = (outerBottom * Config.tileH - 1) << 8;
					dropEdgeX = (col * Config.tileW + (edgeDir > 0 ? -1 : Config.tileW)) << 8;
				}

				// Tile 9 counts as floor for every type except 15, which needs 10 or more.
				if( (cell & 0x4f) >= (GameWorld.activeObj.typeId != 15 ? 9 : 10))
				{
					floorBelow = true;

					if( col == frontCol) floorAhead = true;
					if( col == backCol) floorBehind = true;
					if( col == midCol) floorMid = true;

					if( (cell & 0xf) == 14) outOfBounds = true;
					if( (cell & 0xf) == 12) spikeTile = true;
				}

				index -= dirX;
			}

			// column behind the box
			index = topRow + backOuter;
			rowIndex = top - 1;

			while( rowIndex != bottom)
			{
				rowIndex++;

				if( (Config.tileMap[ index] & 0x4f) >= 10) blockedBehind = true;

				index += Config.mapStride;
			}

			// row above the box
			index = topRow + frontCol;
			if( outerTop < top) index -= Config.mapStride;

			col = frontCol + dirX;

			while( col != backCol)
			{
				col -= dirX;

				final byte cell = Config.tileMap[ index];

				// In the row above, a tile with low nibble 11 and a neighbour ahead of 10 or more,
				// other than in the back column, gives a hang edge one pixel above that row.
				if( (cell & 0xf) == 11 && (Config.tileMap[ index + dirX] & 0xf) >= 10 && col != backCol)
				{
					hangEdge = true;
					hangEdgeY = (outerTop * Config.tileH - 1) << 8;
					hangEdgeX = (col * Config.tileW + (dirX > 0 ? -1 : Config.tileW)) << 8;
				}

				if( (cell & 0x4f) >= 10) blockedAbove = true;

				index -= dirX;
			}

			return;
		}

		outOfBounds = true;
	}

	/**
	 * Moves with tile collision first, then updates velocity, in the same order as the inline
	 * updates in the updaters.
	 */
	public final void moveByVelocity()
	{
		moveAndCollide( scaleByMode( velX), scaleByMode( velY));

		velX += scaleByMode( accelX);
		velY += scaleByMode( accelY);
	}

	/**
	 * The old body box, collapsed to its centre column, is the reference for resolveTileCollision,
	 * which scans from it out to the moved box's edges. After a correction the position snaps to a
	 * whole pixel, and a vertical correction also zeroes velY.
	 */
	public final void moveAndCollide(
			int dx, int dy)
	{
		getPartBox( 1, rectD);

		posX += dx;
		posY += dy;

		getPartBox( 1, rectE);

		rectD[0] = rectD[2] = (short)((rectD[0] + rectD[2]) / 2);

		resolveTileCollision(rectD, rectE, true);

		if( correctionX != 0)
		{
			posX += correctionX;
			posX &= ~0x00ff;
		}

		if (correctionY != 0)
		{
			posY += correctionY;
			posY &= ~0x00ff;
			velY = 0;
		}
	}

	/**
	 * targetId is a signed reach in pixels: its sign picks the side, and the body box is stretched
	 * that far. Only objects other than this one with typeFlags bit 2 and flag 0x8 are tested. For
	 * example, 20 stretches the right edge by 20 pixels and skips objects left of posX.
	 */
	public final GameObject findTouchingTarget( int targetId)
	{
		if( targetId == 0) return null;

		int slot;

		for ( slot = GameWorld.listHead; slot >= 0; slot = GameWorld.nextLink[slot])
		{
			final GameObject obj = GameWorld.objects[slot];
			
			if( 0 == (2 & GameCanvas.typeFlags[ obj.typeId])) continue;
			
			if( obj == this) continue;
			
			// (targetId ^ dx) < 0 exactly when the two have opposite signs, that is when the
			// object lies on the other side.
			if( (targetId ^ (obj.posX - posX)) < 0) continue;
			
			if( !obj.hasFlag( 0x80000008)) continue;
				
			this.getPartBox(1, rectA);
			obj.getPartBox( 1, rectB);
			
			if( targetId > 0)
				rectA[2] += targetId;
			else
				rectA[0] += targetId;

			if( GameWorld.boxesOverlap( rectA, rectB)) return obj;
		}

		return null;
	}

	/**
	 * Rounds the pixel box to the nearest tile edges by adding half a tile before dividing, then
	 * fills columns box[0] to box[2]-1 and rows box[1] to box[3]-1 with value, or with 0 when set
	 * is false. With 16-pixel tiles, x 20..52 becomes columns 1 and 2. box is overwritten with
	 * tile coordinates.
	 */
	public static final void fillTiles(short[] box, int value, boolean set)
	{
		int rowStart = 0;
		
		GameWorld.offsetBox(box, Config.tileW / 2, Config.tileH / 2);

		box[0] /= Config.tileW;
		box[2] /= Config.tileW;
		box[1] /= Config.tileH;
		box[3] /= Config.tileH;
		rowStart = Config.mapStride * box[1] + box[0]; 

		for (int row = box[1]; row < box[3]; row++)
		{
			int cell = rowStart;
			for (int col = box[0]; col < box[2]; col++) 
			{
				if (set) 
				{
					Config.tileMap[cell] = (byte)value;
				} else
				{
					Config.tileMap[cell] = 0;
				}
				cell++;
			}
			rowStart += Config.mapStride; 
		}
	}

	public final int getSeparation( GameObject other)
	{
		// Uses each object's front edge (8) when it faces the other and its back edge (9)
		// otherwise, returning the X that brings those edges together.
		return computeOffset(
					isFacing(other) ? (short)8 : (short)9, other,
					other.isFacing(this) ? (short)8 : (short)9);
	}

	public final boolean hasFlag( int checkFlag)
	{
		// Every requested bit must be set; the top two bits of the argument are ignored.
		checkFlag &= 0x3fffffff;
		
		if( (flags & checkFlag) == checkFlag) return true;
		
		return false;
	}

	public final void setFlag( int flag)
	{
		flags |= flag & 0x3fffffff;
	}

	public final void clearFlag( int flag)
	{
		flags &= ~(flag & 0x3fffffff);
	}

	public final void writeAttr( short index, int value)
	{
		// The slot is the low byte of index added to this object's section start, so 16399 writes
		// slot 15.
		if( dataIndex >= 0)
			GameWorld.tileBuffer[ (index&0x00ff)+GameWorld.sectionStarts[dataIndex]] = (short) value;
	}

	public final short readAttr( int index)
	{
		if( dataIndex < 0) return 0;

		return GameWorld.tileBuffer[ (index&0x00ff)+GameWorld.sectionStarts[dataIndex]];
	}

	/**
	 * Shifts posX by left + right so the body box keeps its world position: offsets -8..12 at
	 * pixel 100 become -12..8 at 104, still covering 92..112. Edges 8 and 9 are negated, not
	 * swapped, since they already mean front and back.
	 */
	public final void mirror()
	{
		final short left, right, pos8, pos9, leftA, rightA;

		left = hitBox[0];
		right = hitBox[2];

		posX += (left+right)<<8;

		setOffset( 0, -right);
		setOffset( 2, -left);

		pos8 = hitBox[8];
		pos9 = hitBox[9];

		setOffset( 8, -pos8);
		setOffset( 9, -pos9);

		leftA = hitBox[4];
		rightA = hitBox[6];

		setOffset( 4, -rightA);
		setOffset( 6, -leftA);

		setFacing(-getFacing());

		velX = -velX;
		accelX = -accelX;
	}

	public final boolean overlapsWith( GameObject other)
	{
		getPartBox( 1, rectA);
		
		other.getPartBox( 1, rectB);

		return GameWorld.boxesOverlap( rectA, rectB);
	}

	/**
	 * Restarts the animation for the new state and clears the finished bit. Velocity comes from
	 * the animation table only when 0x02000000 was already set before the call; setting it
	 * afterwards makes later changes load velocity too. With no sprite or a negative state, only
	 * state changes.
	 */
	public final void setState( int i)
	{
		state = i;
		if( spriteIndex < 0 || i < 0) return;

		frame = 0;
		frameTick = 0;
		clearFlag( 0x48000000);

		applyFrameOffsets();

		if( hasFlag( 0x42000000)) loadFrameVelocity();

		setFlag( 0x42000000);
	}

	
	public final void loadFrameVelocity()
	{
		final Animation anim;

		final byte velocities[];

		anim = GameCanvas.animations[ spriteIndex];
		velocities = anim.velocityData;

		// Entries are five bytes apart; the first four are signed whole-pixel velocities and
		// accelerations, so a byte of -3 gives velX -768. They are negated when facing left.
		int i = anim.velocityIndex[ state]*5;

		velX = velocities[i + 0]<<8;
		velY = velocities[i + 1]<<8;

		accelX = velocities[i + 2]<<8;
		accelY = velocities[i + 3]<<8;

		if( hasFlag( 0x80000001))
		{
			velX = -velX;
			accelX = -accelX;
		}
	}

	public final void setFacing(int dir)
	{
		// A direction of zero leaves the facing unchanged.
		if( dir < 0)
		{
			setFlag( 0x80000001);
			return;
		}

		if( dir > 0) clearFlag( 0x80000001);
	}

	
	public final void faceTarget( GameObject target)
	{
		setFacing( target.posX - posX);
	}

	public final int getFacing()
	{
		if( hasFlag( 0x80000001)) return -1;
		
		return 1;
	}

	
	public final boolean isFacing( GameObject other)
	{
		// True when the other's offset has the sign of the facing, since XOR of opposite signs is
		// negative. At equal X, only a left-facing object counts as facing.
		if( ( (posX - other.posX) ^ getFacing()) < 0) return true;
		
		return false;
	}

	
	public final int scaleByMode( int value)
	{
		// Hard mode divides motion by 3, while getTickStep counts 1 instead of 3 and advanceFrame
		// triples frame delays, so the whole simulation runs at a third of the rate.
		if( GameWorld.hardMode)
			return value/3;

		return value;
	}

	
	public final int getTickStep()
	{
		if( GameWorld.hardMode) return 1;
		else return 3;
	}

	
	
	/**
	 * Reads flags, type, pixel position, sprite and state from slots 2, 0, 8, 9, 6 and 7. An
	 * object saved with bit 0x2 by destroy is refused unless forced. Without a data section, flags
	 * is set to 0x80000008 directly.
	 */
	public final boolean restore( int slotIndex, int dataIndex, boolean force)
	{
		this.dataIndex = dataIndex;

		if( this.dataIndex >= 0)
		{
			this.flags = readAttr( 16386);

			if( !force && hasFlag( 0x80000002)) return false;

			typeId   = readAttr( 16384);
			
			posX     = readAttr( 16392)<<8;
			posY     = readAttr( 16393)<<8;
			
			spriteIndex = readAttr( 16390);

			state = readAttr( 16391);
		}
		else
			this.flags = 0x80000008;

		this.slotIndex = slotIndex;

		return true;
	}

	/**
	 * Keeps the chosen edges fixed while the hit box changes: with a bottom offset of 20 before
	 * and 30 after, posY gains 20 pixels and then loses 30, so the bottom stays on the same world
	 * row. -1 leaves that axis alone.
	 */
	public final void setStateWithOffset(
							int		newState,
							short 	edgeX,
							short	edgeY)
	{
		if( edgeX != -1) posX += hitBox[edgeX]<<8;
		
		if( edgeY != -1) posY += hitBox[edgeY]<<8;

		nextState = newState;

		setState( newState);

		if( edgeX != -1) posX -= hitBox[edgeX]<<8;
		
		if( edgeY != -1) posY -= hitBox[edgeY]<<8;
	}

	/**
	 * Returns false only while attacking or for a runner in subState 10. Every other path returns
	 * true, including a runner already in state 4 or a boss in state 3, which take no damage. A
	 * hit object turns opposite to the player's facing.
	 */
	public boolean takeDamage(
					GameObject 	attacker,
					int		amount)
	{
		if( attacking) return false;

		
		switch( typeId)
		{
			case 1:
				if( subState==10) return false;

				if( state == 4) break;

				hp -= amount;
				
				setFacing( -GameWorld.player.getFacing());

				if( hp <= 0)
				{
					setSubState(10);
					setState(4);
				}
				else
				{
					setSubState(7);
					setState(3);
				}
				return true;

			case 2:
				hp -= amount;

				setFacing( -GameWorld.player.getFacing());

				if( hp <= 0)
				{
					setSubState(10);
					setState(9);
				}
				else
				{
					setSubState(7);
					setState(8);

					// triggered makes the walker counter-attack when its hurt animation ends.
					if( attacker.state == 0x2c) triggered = true;
				}
				break;

			case 3:
				if( state == 3) break;

				hp -= amount;
				setFacing( -GameWorld.player.getFacing());

				if( hp<=0) setState( 3);
				else setState(2);
				break;

			case 4:
				hp -= amount;
				setFacing( -GameWorld.player.getFacing());

				if( hp <= 0) setState(15);
				else setState(14);
				break;

			case 7:
				hp -= amount;

				if( hp <= 0) setState(2);
				else setState(1);
				break;

			case 14:
				hp -= amount;

				if( hp <= 0)
				{
					setState(2);

					// The spawned type 5 object is run by updateHeal, which acts only in state 0;
					// a nonzero attribute 15 selects state 0.
					spawn(
						5,
						readAttr( 16399) != 0 ? 0 : 1,
						posX, posY,
						getFacing() == -1);
				}
				else
					setState(1);
				break;

			case 16:
				hp -= amount;

				if( hp <= 0) setState(2);
				else setState(1);
				break;
		}

		return true;
	}

}
