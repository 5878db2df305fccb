/*
 * Keeps a fixed pool of game objects and runs them each frame. Each object has a fixed-point
 * position and velocity, animation state and a per-type state machine. spawn fills the next free
 * slot and applies the setup for its type. updateAll runs the per-frame steps that the flag bits
 * allow: animation, movement, push-out from solid tiles, physics and per-type behaviour. It then
 * swaps every dead entity out of the live range pool[0..count-1], and drawAll renders the live
 * range in two passes. All tile collision goes through the static probe point probeX/probeY, which
 * each isBlocked, probeTile and probeTileIndex call rewrites. Removal swaps slots, so an entity's
 * index is only stable until the next removal.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Entity
{
    /**
     * Number of live entities. Slots pool[0..count-1] are live; pool[count..] hold reusable
     * objects.
     */
    public static int count = 0;

    /**
     * Pool capacity. spawn returns null once count reaches it.
     */
    private static final int MAX_ENTITIES = 127;

    /**
     * Every Entity object comes from here. spawn reuses these slots instead of allocating, so
     * references to an Entity outlive its life in the game.
     */
    public static final Entity[] pool = new Entity[MAX_ENTITIES];
    
    /**
     * Fills all 127 slots once, when the class loads.
     */
    static
    {
        for( int i = 0; i < MAX_ENTITIES; i++ )
        {
            pool[i] = new Entity();
            System.gc();
        }
    }
    
    /**
     * Bit mask that updateAll reads to choose which per-frame steps run; see the bit list there.
     * reset sets 1, and spawn then overwrites it for each type.
     */
    public byte flags;
    
    /**
     * Index into the per-type Level tables (offset, size, visibility, animation base), and the
     * selector for spawn setup, updateBehavior and drawAll.
     */
    public byte type;

    /**
     * Position in fixed point with 8 fractional bits: 256 units per pixel, as the Camera
     * conversions and the tileSize << 8 steps show.
     */
    public int x;
    
    public int y;
    
    /**
     * Added to x and y each frame when flag 4 is set, clamped to one tile per axis for all but the
     * player in state 8.
     */
    public int velX;
    
    public int velY;
    
    /**
     * Per-axis velocity limits applied after acceleration. reset leaves them 0, which pins
     * velocity on any axis a type does not set.
     */
    public int maxVelX;
    
    public int maxVelY;
    
    /**
     * Per-frame impulse. updateAll adds it to velocity and then zeroes it, so behaviour code must
     * add to it again each frame.
     */
    public int accelX;
    
    public int accelY;
    
    /**
     * Added to accelY every physics frame, so it acts as a constant downward velocity change.
     */
    public int gravity;
        
    /**
     * Per-type step size. Some types add it to x directly, some to accelX, and types 18 and 20 add
     * a negative value to accelY as a jump.
     */
    public int speed;
                   
    /**
     * Frame counter. updateBehavior decrements it once per frame in Game states 1 and 6, and the
     * state machines compare it against thresholds.
     */
    public int timer;
        
    /**
     * Index into Level.nextFrame, Level.frameDuration and the part tables. Set through
     * setAnimation or setAnimationByType.
     */
    public int animFrame;
    
    /**
     * Frames left on the current animation frame; when it drops below 0 the next frame is chosen.
     */
    public int frameTimer;
           
    /**
     * Index into Level.images. spawn loads it and removeAt releases it.
     */
    public int imageIndex;
                
    /**
     * Usually -1 or 1, set from dir at spawn. Types 1, 19 and 101 keep the raw dir value, which
     * uses numeric-keypad digits (4 left, 6 right, 8 up, 2 down, diagonals at the corners).
     */
    public byte direction;
    
    /**
     * Four type-specific ints. Examples: a patrol rectangle for types 10 and 17, path length,
     * speed and start tiles for type 1, a ring angle for type 5, a bob step for type 12, a wait
     * time for type 18, spawn height for type 101 and lifetime for type 121.
     */
    public int[] bounds = new int[4];
            
    /**
     * Per-type state machine value, first taken from spawn's state argument.
     */
    public byte state;
    
    /**
     * Cleared to mark the entity for removal. The entity stays in the live range until the removal
     * pass at the end of updateAll.
     */
    public boolean alive;
            
    /**
     * Entity created by a type 15 spawner. removeAt nulls it when that entity is removed.
     */
    public Entity child;
    
    /**
     * Clears every field before reuse, so a recycled slot inherits nothing from the entity that
     * held it before.
     */
    private static void reset( Entity e )
    {
        e.type      = 0;
        
        // 1 means skip all updates, so a slot stays inert until spawn gives it the flags for its
        // type.
        e.flags     = 1;

        e.animFrame = 0;
        
        e.frameTimer = 0;

        e.imageIndex = 0;
        
        e.direction = 0;
		
        e.state = 0;
        
        e.x = 0;
        
        e.y = 0;

        e.velX = 0;
        
        e.velY = 0;

        e.maxVelX = 0;

        e.maxVelY = 0;

        e.accelX = 0;

        e.accelY = 0;
        
        e.gravity = 0;

        e.speed = 0;
        
        e.timer = 0;

        e.bounds[0] = 0;

        e.bounds[1] = 0;

        e.bounds[2] = 0;

        e.bounds[3] = 0;
        
        // A fresh entity is live. Only behaviour code or the outside-level check clears this.
        e.alive = true;

        e.child = null;
    }

    /**
     * Precondition: 0 <= i < count. The image reference is released first, while pool[i] is still
     * the dying entity. The dead object moves to pool[count], just past the live range, and the
     * next spawn reuses it. A child reference to it is cleared here; any other reference still
     * held to it, such as Player.entity, then points at the reused object.
     */
    public static final void removeAt( int i )
    {
        Level.releaseImage( pool[i].imageIndex );

        for( int j = 0; j < count; j++ )
            if( pool[j].child == pool[i] )
                pool[j].child = null;

        // Example: with count 5, removeAt(1) leaves count 4, pool[1] as the former pool[4], and
        // the dead object in pool[4].
        count--;

        Entity temp = pool[i];

        pool[i] = pool[count];

        pool[count] = temp;
    }

    /**
     * Removes every live entity except Player.entity, whatever its alive flag.
     */
    public static final void removeInactive()
    {
        for( int i = 0; i < count; i++ )
        {
            if( pool[i] != Player.entity )    // do not remove player
            {
                // removeAt moves the last live entity into slot i. Decrementing i makes the loop
                // examine that moved entity instead of skipping it.
                removeAt( i );
                i--;
            }
        }
    }

    /**
     * Runs one frame for every live entity. The first loop only marks deaths, so indexes stay
     * stable while behaviour code runs. Entities spawned during the loop are appended at
     * pool[count] and are updated in the same frame.
     */
    public static final void updateAll()
    {
        Entity e;
       
        for( int i = 0; i < count; i++ )
        {
            // The steps below run in a fixed order: animation, movement with the current velocity,
            // tile push-out, then acceleration into velocity, then behaviour. Velocity changes
            // therefore move the entity one frame later.
            e = pool[i];

            // Flag bits: 1 skips the update entirely, 2 advances the animation, 4 applies velocity
            // and acceleration, 8 pushes the entity out of blocked tiles, 0x10 runs
            // updateBehavior, and 0x20 limits updates to the area around the screen in Game states 1, 3
            // and 6. Drawing never reads flags, so an entity with flags 1 is still drawn.
            if( ( e.flags & 1 ) != 0 )
                continue;

            // in Game states 1, 3 and 6 entities with flag 0x20 only update near the screen

            if( ( Game.state == 1 || Game.state == 6 || Game.state == 3 ) 
                && ( e.flags & 0x20 ) != 0
                && !( Game.checkOverlap( ( Level.typeOffsetX[e.type] ) + Camera.toScreenX( e.x ), ( Level.typeOffsetY[e.type] + Camera.toScreenY( e.y ) ), Level.typeWidth[e.type], Level.typeHeight[e.type], -GameCanvas.halfWidth, -GameCanvas.halfHeight, GameCanvas.canvasWidth + GameCanvas.halfWidth, GameCanvas.canvasHeight + GameCanvas.halfHeight ) ) )
                continue;

            // update animation
            
            if( ( e.flags & 2 ) != 0 )
            {
                // Example: after setAnimation sets frameTimer to 3, the timer runs 2, 1, 0, -1.
                // The frame therefore shows for four updates before nextFrame advances it.
                e.frameTimer--;
                
                if( e.frameTimer < 0 )
                {
                    // get next animation frame
                
                    e.animFrame = Level.nextFrame[e.animFrame];

                    // The timer is reloaded from the new frame's duration, so each frame of a
                    // looping animation can have its own length.
                    e.frameTimer = Level.frameDuration[e.animFrame];
                }
            }

            if( ( e.flags & 4 ) != 0 )
            {
                // One tile in fixed point. It caps each axis's movement per frame.
                int maxSpeed = MapRenderer.tileSize << 8;

                if( e == Player.entity )
                {
                    // In Player.state 8 the player moves by its full velocity on both axes with no
                    // per-frame cap.
                    if( Player.state == 8 )
                    {
                        e.x += e.velX;
                        e.y += e.velY;
                    }
                    else
                    {
                        // Only the amount moved is clamped here; velX itself keeps its value until
                        // the maxVel clamp below.
                        e.x += Game.clamp( e.velX, -maxSpeed, maxSpeed );
                        e.y += Game.clamp( e.velY, -maxSpeed, maxSpeed );
                    }
                }
                else
                {
                    e.x += Game.clamp( e.velX, -maxSpeed, maxSpeed );
                    e.y += Game.clamp( e.velY, -maxSpeed, maxSpeed );
                }
            }

            if( ( e.flags & 8 ) != 0 )
            {
                // The player is resolved by Player.moveSideways instead of the push-out loop.
                if( e == Player.entity )
                    Player.moveSideways();
                else
                {
                    // isBlocked returns MapRenderer.isSolid at the probe point. The loop only ends
                    // once nudges from slopeX/slopeY of the tile under the probe carry the
                    // probe out of blocked tiles. That relies on every blocking tile type having a
                    // nonzero entry pointing out of it.
                    while( isBlocked( e , 0 , 0 ) )
                    {
                        // push the entity out of the tile along the tile's direction

                        Entity.updateProbe( e );

                        int t = MapRenderer.getCollision( Entity.probeX , Entity.probeY );

                        e.x += MapRenderer.slopeX[t];
                        e.y += MapRenderer.slopeY[t];
                    }
                }
            }

            if( ( e.flags & 4 ) != 0 )
            {
                // Gravity is folded into this frame's acceleration before velocity is updated.
                e.accelY += e.gravity;

                if( e == Player.entity )
                {
                    // Runs after gravity is added and before velocity integration, so Player code
                    // can still adjust accelY or velocity this frame.
                    Player.applyGravity();
                }
                
                e.velX += e.accelX;

                e.velY += e.accelY;

                // With maxVelX 0, as reset leaves it, velX is forced back to 0 every frame. Types
                // such as 102 set only maxVelY and so never gain horizontal velocity.
                e.velX = Game.clamp( e.velX, -e.maxVelX, e.maxVelX );

                e.velY = Game.clamp( e.velY, -e.maxVelY, e.maxVelY );

                // Zeroing here makes acceleration one-shot. Behaviour code that runs below adds to
                // accelX, and that value is used in the next frame's integration.
                e.accelX = 0;

                e.accelY = 0;
            }

            if( ( e.flags & 0x10 ) != 0 )
            {
                // Runs after physics, so behaviour sees the position and velocity already updated
                // this frame.
                updateBehavior( e );
            }

            // kill entities outside of level

            if( !Game.checkOverlap( e.x , e.y , 1 , 1 , 0 , 0 , ( MapRenderer.mapWidth * MapRenderer.tileSize ) << 8 , ( MapRenderer.mapHeight * MapRenderer.tileSize ) << 8 ) )
                if( e != Player.entity )
                    if( e.type != 117 )
                        e.alive = false;
        }
       
        // remove dead entities
        
        for( int i = 0; i < count; i++ )
        {
            // Entities were marked dead above, either by behaviour code or by the outside-level
            // check, which skips the player and type 117. They are only swapped out here.
            if( !pool[i].alive )
            {
                removeAt( i );
                // Revisits slot i, which now holds the former last live entity.
                i--;
            }
        }
    }

    /**
     * Returns the initialised entity, or null when the pool is full; type 15 stores that null as
     * its child. x and y are fixed point. dir is a keypad digit, extra0 and extra1 land in
     * bounds[0] and bounds[1], and state is cast to byte.
     */
    public static Entity spawn( byte type , int x , int y , int dir , int state , int extra0 , int extra1 )
    {
        if( count == MAX_ENTITIES )
            return null;

        // The first free slot. It only becomes live when count is incremented at the end.
        Entity e = pool[count];
        
        reset( e );
        
        e.x = x;
        
        e.y = y;
        
        e.type = type;		
        
        e.state = ( byte ) state;
        
        e.bounds[0] = extra0;
        
        e.bounds[1] = extra1;

        // Only dir 4 faces left; every other dir, including 8 and 2, faces right until a type
        // below overrides it.
        e.direction = ( dir == 4 ? ( byte )-1 : ( byte )1 );

        // Runs while direction is still -1 or 1 and before any type-specific setAnimation call, so
        // every type starts on animation 0 for its facing.
        setAnimation( e , 0 );

        // set flags

        switch( type )
        {
            // Flag values decode as bit sums, for example 62 = 0x20 | 0x10 | 8 | 4 | 2 and 16 =
            // 0x10 only, which gives behaviour without physics or animation.
            case 1:
                e.flags = 16;
                break;

            case 2:
            case 7:
            case 8:
            case 9:
            case 109:
            case 110:
            case 111:
            case 112:
            case 113:
            case 114:
                e.flags = 34;
                break;

            case 4:
            case 10:
            case 11:
            case 17:
            case 18:
            case 20:
            case 37:
            case 102:
            case 106:
            case 108:
            case 115:
            case 116:
            case 118:
            case 119:
            case 120:
                e.flags = 62;
                break;

            case 12:
            case 14:
            case 26:
            case 103:
                e.flags = 50;
                break;

            case 15:
                e.flags = 48;
                break;

            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 122:
            case 124:
            case 125:
                e.flags = 2;
                break;

            case 121:
                e.flags = 22;
                break;

            case 100:
                e.flags = 30;
                break;

            case 101:
            case 104:
                e.flags = 52;
                break;

            case 117:
                e.flags = 18;
                break;
                
            // Unlisted types, among them 3, 5, 16 and 22, keep flags 1. updateAll skips them,
            // while drawAll still renders them.
            default:
                e.flags = 1;
                break;
        }
        
        // set per-type variables

        switch( type )
        {
            // Type 1 follows a straight path of bounds[0] tiles at bounds[1] pixels per frame and
            // starts bounds[2] tiles along it.
            case 1:
           
                e.imageIndex = 28;
                
                // Keeps the divisor in the timer line below nonzero.
                if( e.bounds[1] == 0 )
                    e.bounds[1] = 1;
                
                // Type 1 keeps the raw keypad digit, since updateBehavior moves it in eight
                // directions.
                e.direction = (byte)dir;
                    
                // Frames left on the first leg. Example with a 16-pixel tile: bounds[0]=4,
                // bounds[2]=1, bounds[1]=2 gives (64 - 16) / 2 = 24 frames.
                e.timer = ( ( e.bounds[0] * MapRenderer.tileSize ) - ( e.bounds[2] *  MapRenderer.tileSize ) ) / e.bounds[1];
                
                e.speed = e.bounds[1] << 8;
                
                e.maxVelX = e.speed;
                
                // In state 2 the vertical limit is a full tile per frame instead of the path
                // speed.
                e.maxVelY = ( e.state == 2 ? MapRenderer.tileSize << 8 : e.speed );

                if( e.state == 2 )
                {
                    // State 2 returns here, so it skips the start offset below.
                    setAnimation( e , 2 );
                    
                    break;
                }
                
                // The offset moves the start along the travel direction by bounds[2] tiles,
                // matching the tiles already taken off the first leg's timer.
                int startOffset = ( e.bounds[2] * MapRenderer.tileSize ) << 8; 
                
                // Each case shifts the same way updateBehavior moves that direction, for example
                // direction 1 moves left and down. Digit 5 and others match no case and get no
                // offset.
                switch( e.direction )
                {
                    case 1:
                        e.x -= startOffset;
                        e.y += startOffset;
                        break;
                    case 2:
                        e.y += startOffset;
                        break;
                    case 3:
                        e.x += startOffset;
                        e.y += startOffset;
                        break;
                    case 4:
                        e.x -= startOffset;
                        break;
                    case 6:
                        e.x += startOffset;
                        break;
                    case 7:
                        e.x -= startOffset;
                        e.y -= startOffset;
                        break;
                    case 8:
                        e.y -= startOffset;
                        break;
                    case 9:
                        e.x += startOffset;
                        e.y -= startOffset;
                        break;
                }
                
                break;

            case 2:

                e.imageIndex = 5;

                e.speed = Game.scaleCoordinate( 4096 );

                break;

            case 5:
                
                // Stores a ring angle, 135 when the tile column given by extra0 lies left of x and
                // 45 otherwise. drawAll rotates this type's particle ring by it.
                e.bounds[3] = ( extra0 * MapRenderer.tileSize ) << 8 < e.x ? 180 - 45 : 0 + 45;
                
                // Keeps the raw dir, since direction itself was reduced to -1 or 1 above.
                e.bounds[2] = dir;
                
                break;
                
            case 7:
            case 8:
            case 9:
                
                e.imageIndex = 23;
                
                break;

            case 10:
                
                e.imageIndex = 25;

                e.speed = Game.scaleCoordinate( 256 * 2 );
                
                e.gravity = Game.scaleCoordinate( 256 * 4 );
                
                e.maxVelY = Game.scaleCoordinate( 256 * 12 );

                // Needs type, x and y already set, since the probe uses the type's box. It
                // overwrites bounds[0..3] with the patrol rectangle.
                findPatrolBounds( e );

                break;
                
            case 11:
                
                e.imageIndex = 24;

                break;

            case 12:
                
                e.imageIndex = 25;
                
                e.speed = Game.scaleCoordinate( 256 * 4 );
                
                e.maxVelX = Game.scaleCoordinate( 256 * 4 );
                
                e.maxVelY = Game.scaleCoordinate( 0 );

                // The timer is 0 from reset, so updateBehavior's first frame reaches timer <= 0
                // and flips direction back.
                e.direction *= -1;
                
                // Starting step in the 20-step bob cycle.
                e.bounds[3] = 1;
                
                break;

            case 14:
                
                e.imageIndex = 26;
                
                e.speed = Game.scaleCoordinate( 256 * 4 );
                
                e.maxVelX = Game.scaleCoordinate( 256 * 4 );
                
                // Maps spawn states 0 and 1 to waiting states 3 and 2. Those wait until the entity
                // is on screen, then switch to walking states 0 and 1.
                switch( e.state )
                {
                    case 0: e.state = 3; break;
                    case 1: e.state = 2; break;
                }
                
                break;

            case 16:

                e.imageIndex = 28;

                // Picks the animation from the keypad direction, for example dir 6 gives animation
                // 4. Other digits keep the animation chosen earlier.
                switch( dir )
                {
                    case 2: setAnimation( e , 6 ); break;
                    case 4: setAnimation( e , 0 ); break;
                    case 6: setAnimation( e , 4 ); break;
                    case 8: setAnimation( e , 2 ); break;
                }

                break;

            case 17:

                e.imageIndex = 24;

                e.speed = Game.scaleCoordinate( 256 * 2 );
                
                e.maxVelX = Game.scaleCoordinate( 256 * 6 );
                
                e.maxVelY = Game.scaleCoordinate( 256 * 16 );

                setAnimation( e , 0 );

                findPatrolBounds( e );

                break;

            case 18:
                
                e.imageIndex = 24;

                e.gravity = Game.scaleCoordinate( 256 * 2 );
                
                e.speed = Game.scaleCoordinate( -256 * 16 );
                
                e.maxVelY = Game.scaleCoordinate( 256 * 16 );

                // Frames between jumps. 0 would make the jumper relaunch as soon as it lands, so
                // it defaults to 32.
                if( e.bounds[0] == 0 )
                    e.bounds[0] = 32;
                
                break;
                
            case 19:

                e.imageIndex = 28;
                
                // State 1 here selects the falling hazard: behaviour only, with no physics or
                // animation until the drop starts.
                if( state == 1 )
                    e.flags = 16;
               
                switch( dir )
                {
                    case 2: setAnimation( e , 6 ); break;
                    case 4: setAnimation( e , 0 ); break;
                    case 6: setAnimation( e , 4 ); break;
                    case 8: setAnimation( e , 2 ); break;
                }
                
                e.direction = (byte)dir;

                break;

            case 20:

                e.imageIndex = 27;

                e.gravity = Game.scaleCoordinate( 256 );

                // Negative so that adding it to accelY in updateBehavior makes a jump.
                e.speed = Game.scaleCoordinate( -2816 );

                e.maxVelY = Game.scaleCoordinate( 2816 );

                break;

            case 22:
            case 26:
                
                e.imageIndex = 28;
                
                break;

            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 36:
            case 122:

                e.imageIndex = 29;

                break;

            case 35:

                e.imageIndex = 38;

                break;

            case 37:

                e.imageIndex = 38;

                // maxVelY 0 keeps this type on a horizontal line.
                e.speed = Game.scaleCoordinate( 256 * 4 ) + ( 256 / 2 );

                e.maxVelY = 0;

                e.maxVelX = Game.scaleCoordinate( 256 * 16 );

                break;

            case 100:

                e.imageIndex = 0;

                e.speed = Game.scaleCoordinate( 256 * 4 ) + ( 256 / 2 );

                break;

            case 101:

                e.imageIndex = 24;

                e.maxVelX = Game.scaleCoordinate( 256 * 8 );

                e.maxVelY = Game.scaleCoordinate( 256 * 16 );

                // Any dir except 4 or 6 makes a lobbed shot. It records its start height in
                // bounds[0], and updateBehavior removes it once it falls below that height.
                if( dir != 4 && dir != 6 )
                {
                    e.bounds[0] = e.y;

                    e.velX = 0;

                    e.velY = Game.scaleCoordinate( -3840 );

                    e.gravity = Game.scaleCoordinate( 256 );
                }
                else
                {
                    // This still reads direction as ±1 from spawn's earlier assignment. The line
                    // after this if replaces it with the raw dir, so the order matters.
                    e.velX = Game.scaleCoordinate( 3840 * e.direction );

                    // Horizontal shots start with a slight upward velocity and fall under the
                    // larger gravity.
                    e.velY = Game.scaleCoordinate( -1792 );

                    e.gravity = Game.scaleCoordinate( 512 );
                }

                e.direction = (byte)dir;

                break;

            case 102:

                e.imageIndex = 19;

                e.gravity = Game.scaleCoordinate( 256 * 4 );

                e.maxVelY = Game.scaleCoordinate( 256 * 4 );

                break;

            case 103:

                e.imageIndex = 23;

                e.timer = 5;

                break;

            case 104:

                e.imageIndex = 26;

                e.gravity = Game.scaleCoordinate( 256 );

                // dir is multiplied in directly. Type 14 passes its direction of -1 or 1 here.
                e.velX = Game.scaleCoordinate( 256 ) * dir;

                e.maxVelY = Game.scaleCoordinate( 256 * 16 );

                e.maxVelX = Game.scaleCoordinate( 256 * 16 );

                break;

            case 106:

                e.speed = Game.scaleCoordinate( 256 * 2 );

                e.imageIndex = 16;

                e.gravity = Game.scaleCoordinate( 256 * 2 );

                e.maxVelX = e.speed;

                e.maxVelY = Game.scaleCoordinate( 256 * 12 );

                break;
               
            case 108:
            case 110:
            case 111:
            case 112:
            case 113:
            case 114:
            case 115:
            case 116:
            case 118:
            case 119:
            case 120:

                e.imageIndex = 35;

                // These types copy the player's movement settings, so Player.entity must already
                // be set when they are spawned.
                e.speed = Player.entity.speed;
                
                e.gravity = Player.entity.gravity;
                
                e.maxVelX = Player.entity.maxVelX;
                
                e.maxVelY = Player.entity.maxVelY;
                
                break;

            case 109:

                e.imageIndex = 17;

                break;

            case 117:

                e.imageIndex = 5;

                e.speed = Game.scaleCoordinate( 4096 );

                break;
                
            case 121:
                
                e.imageIndex = 23;
                
                e.velX = Game.scaleCoordinate( 256 * 2 ) * dir;
                
                e.velY = Game.scaleCoordinate( 256 * -6 );
                
                e.maxVelX = Game.scaleCoordinate( 256 * 16 );
                
                e.maxVelY = Game.scaleCoordinate( 256 * 16 );
                
                e.gravity = Game.scaleCoordinate( 256 * 1 );
                
                // Lifetime in frames. updateBehavior switches animation when the timer drops below
                // 85 / 3 = 28 and removes the entity at 0.
                e.bounds[3] = 85;
                
                e.timer = e.bounds[3];

                break;

            case 124:

                e.imageIndex = 39;

                break;

            case 125:

                e.imageIndex = 7;

                break;
        }

        // The slot joins the live range only now. Later spawns never reuse it while it stays live.
        count++;

        // removeAt releases whatever imageIndex holds at removal, so the load and release match
        // only while imageIndex keeps its spawn value.
        Level.loadImage( e.imageIndex );
        
        return e;
    }

    /**
     * Written by updateProbe on every probe call and read right after it. Any call in between
     * replaces the point.
     */
    public static int probeX = 0;

    public static int probeY = 0; 

    /**
     * Ring radius in pixels for the particle effects in drawAll.
     */
    public static int radius = 15;

    public static int angle = 0;

    /**
     * Degrees the rings turn per drawAll call; angle wraps at 360.
     */
    public static int angleStep = 3 * 2;

    /**
     * Selects an 18-pixel-wide band of image 20 for the type 5 particles.
     */
    public static int offsetX = 0;

    /**
     * Particles per ring. The per-particle angle is part * 360 / particleCount in integer math.
     */
    public static int particleCount = 16;

    /**
     * Draws the live range from the highest index down, so lower slots are painted on top. The
     * second loop repaints a few types over everything from the first. Every draw sets a clip
     * rectangle and offsets the sheet image so only one region shows.
     */
    public static final void drawAll( Graphics g )
    {
        Entity e;

        int shiftY = 0;

        // The rings advance once per draw call, not per update, so their spin rate follows the
        // draw rate.
        angle += angleStep;

        angle %= 360;

        // Everything is drawn 8 pixels lower except in Game state 5.
        if( Game.state != 5 )
            shiftY = 8;

        for( int i = count - 1; i >= 0; i-- )
        {
            e = pool[i];
            
            // Screen box of the type, used for the culling below and for the ring centre.
            int x = Camera.toScreenX( e.x ) + Level.typeOffsetX[e.type];

            int y = Camera.toScreenY( e.y ) + Level.typeOffsetY[e.type] + shiftY;

            byte w = Level.typeWidth[e.type];

            byte h = Level.typeHeight[e.type];

            // On menu screen 8 with selection 0, type 1 entities are hidden.
            if( Menu.screen == 8 && e.type == 1 && Menu.getSelection() == 0 )
                continue;

            // Type 124 is never culled by its box in this pass.
            if( e.type != 124 )
                if( !Camera.isVisible( x , y , w , h ) )
                    continue;

            // the player blinks while the blink timer runs

            if( e == Player.entity )
            {
                // Example: blinkTimer 6 with blinkPhase 0 skips the player this frame, blinkTimer
                // 5 draws it, so the player flickers every other frame.
                if( Player.blinkTimer % 2 == 0 && Player.blinkTimer > 0 && Player.blinkPhase == 0 )
                    continue;
            }

            // Types whose Level.typeVisible entry is not 1 are never drawn in either pass.
            if( Level.typeVisible[e.type] != 1 )
                continue;
            
            switch( e.type )
            {
                // A flat ring of 3x3 particles around the box centre, taken from the top-left
                // corner of image 20.
                case 3:

                    // ring of particles around the entity

                    for( int part = 0; part < particleCount; part++ )
                    {
                        // Example: particle 2 with angle 30 gives (720 / 16 + 30) % 360 = 75
                        // degrees.
                        int ang = ( ( ( ( part * 360 ) / particleCount ) + angle ) % 360 );

                        // With 256 as one, the factors 128 and 512 make the ring half as wide and
                        // twice as tall as radius.
                        int xR = Game.mulFixed( ( radius << 8 ) , ( 256 / 2 ) );

                        int yR = Game.mulFixed( ( radius << 8 ) , ( 256 * 2 ) );

                        int relX = Game.mulFixed( Game.cosOf( ang ) , xR );

                        int relY = Game.mulFixed( Game.sinOf( ang ) , yR );

                        // Subtracting relX mirrors the ring horizontally; the >> 8 turns fixed
                        // point into pixels.
                        int xCoord = x + ( w >> 1 ) - ( relX >> 8 );

                        int yCoord = y + ( h >> 1 ) + ( relY >> 8 );

                        Image image = Level.images[20];

                        g.setClip( xCoord , yCoord , 3 , 3 );

                        g.drawImage( image , xCoord , yCoord , 0 );
                    }

                    break;
                    
                // Like type 3 but twice as tall. It is mirrored when facing left and drawn with
                // depth-sized particles.
                case 4:

                    for( int part = 0; part < particleCount; part++ )
                    {
                        int ang = ( ( ( ( part * 360 ) / particleCount ) + angle ) % 360 );

                        int xR = Game.mulFixed( ( radius << 8 ) , ( 256 / 2 ) );

                        int yR = Game.mulFixed( ( ( radius * 2 ) << 8 ) , ( 256 * 2 ) );

                        int relX = Game.mulFixed( Game.cosOf( ang ) , xR );

                        int relY = Game.mulFixed( Game.sinOf( ang ) , yR );

                        // Rotation by 180 degrees when facing left, else 0. This negates both
                        // offsets, which turns the ring around its centre.
                        int rotatedX = Game.mulFixed( relX , Game.cosOf( e.direction == -1 ? 180 : 0 ) ) - Game.mulFixed( relY , Game.sinOf( e.direction == -1 ? 180 : 0 ) );
                        int rotatedY = Game.mulFixed( relX , Game.sinOf( e.direction == -1 ? 180 : 0 ) ) + Game.mulFixed( relY , Game.cosOf( e.direction == -1 ? 180 : 0 ) );

                        int xCoord = x + ( w >> 1 ) - ( rotatedX >> 8 );

                        int yCoord = y + ( h >> 1 ) + ( rotatedY >> 8 );
                        
                        // depth from the cosine, ranging about 0 to 255

                        int fauxZ = 128 + ( Game.mulFixed( Game.cosOf( ang ) , 127 * 256 ) >> 8 );

                        Image image = Level.images[20];
                        
                        // the depth picks one of 6 particle sizes

                        switch( ( fauxZ * 6 ) / 256 )
                        {
                            // Each case widens the clip by 2 and shifts it left by 1 more, keeping
                            // the particle centred on xCoord. The image shift exposes sheet
                            // columns 159-161, 162-166, 167-173, 174-182, 183-193 and 194-206 for
                            // cases 0 to 5.
                            case 0: g.setClip( xCoord , yCoord , 3 , 3 ); g.drawImage( image , xCoord - 159 , yCoord , 0 ); break;

                            case 1: g.setClip( xCoord - 1 , yCoord , 5 , 5 ); g.drawImage( image , xCoord - 163 , yCoord , 0 ); break;

                            case 2: g.setClip( xCoord - 2 , yCoord , 7 , 7 ); g.drawImage( image , xCoord - 169 , yCoord , 0 ); break;

                            case 3: g.setClip( xCoord - 3 , yCoord , 9 , 9 ); g.drawImage( image , xCoord - 177 , yCoord , 0 ); break;

                            case 4: g.setClip( xCoord - 4 , yCoord , 11 , 11 ); g.drawImage( image , xCoord - 187 , yCoord , 0 ); break;

                            case 5: g.setClip( xCoord - 5 , yCoord , 13 , 13 ); g.drawImage( image , xCoord - 199 , yCoord , 0 ); break;
                        }
                        
                    }

                    break;
                    
                // A tilted ring whose tilt angle is bounds[3] from spawn, 45 or 135.
                case 5:

                    // back half of the particle ring; the front half is drawn in the second loop
                                        
                    for( int part = 0; part < particleCount; part++ )
                    {
                        int ang = ( ( ( ( part * 360 ) / particleCount ) + angle ) % 360 );
                            
                        // Example: particle angles 0, 22, 45 and 247 to 337 are skipped here; 67
                        // to 225 are drawn in this back pass.
                        if( ang <= 45 || ang >= 180 + 45 )
                            continue;

                        int xR = Game.mulFixed( ( radius << 8 ) , ( 256 / 2 ) );

                        int yR = Game.mulFixed( ( radius << 8 ) , ( 256 * 2 ) );

                        int relX = Game.mulFixed( Game.cosOf( ang ) , xR );

                        int relY = Game.mulFixed( Game.sinOf( ang ) , yR );

                        // Rotates each offset by the stored angle so the ring is tilted on screen.
                        int rotatedX = Game.mulFixed( relX , Game.cosOf( e.bounds[3] ) ) - Game.mulFixed( relY , Game.sinOf( e.bounds[3] ) );

                        int rotatedY = Game.mulFixed( relX , Game.sinOf( e.bounds[3] ) ) + Game.mulFixed( relY , Game.cosOf( e.bounds[3] ) );

                        int xCoord = x + ( w >> 1 ) - ( rotatedX >> 8 );

                        int yCoord = y + ( h >> 1 ) + ( rotatedY >> 8 );
                        
                        int fauxZ = 128 + ( Game.mulFixed( Game.cosOf( ang ) , 127 * 256 ) >> 8 );

                        Image image = Level.images[20];

                        // divide 256 by 4 to get the 4 steps

                        switch( ( fauxZ * 4 ) / 256 )
                        {
                            // Clips of 3, 4, 5 and 6 pixels show sheet columns 3-5, 6-9, 10-14 and
                            // 15-20 of the band chosen by offsetX. Unlike type 4, the clip is not
                            // recentred as it grows.
                            case 0: g.setClip( xCoord , yCoord , 3 , 3 ); g.drawImage( image , xCoord - ( 3 + offsetX * 18 ) , yCoord , 0 ); break;

                            case 1: g.setClip( xCoord , yCoord , 4 , 4 ); g.drawImage( image , xCoord - ( 6 + offsetX * 18 ) , yCoord , 0 ); break;

                            case 2: g.setClip( xCoord , yCoord , 5 , 5 ); g.drawImage( image , xCoord - ( 10 + offsetX * 18 ) , yCoord , 0 ); break;

                            case 3: g.setClip( xCoord , yCoord , 6 , 6 ); g.drawImage( image , xCoord - ( 15 + offsetX * 18 ) , yCoord , 0 ); break;
                        }
                    }
                    break;
    
                // These types draw nothing in the first pass. 7, 8, 9, 22, 106, 109 and 122 appear
                // again in the second pass.
                case 7:
                case 8:
                case 9:
                case 22:
                case 106:
                case 109:
                case 122:
                
                    break;
                    
                default:

                    // Level markers: types 27 and 28 hide when bounds[0] exceeds Menu.maxLevel(),
                    // type 29 when bounds[1] + 1 does.
                    if( ( e.type == 27 || e.type == 28 ) && ( e.bounds[0] > Menu.maxLevel() ) )
                        break;
                
                    if( ( e.type == 29 ) && ( e.bounds[1] + 1 > Menu.maxLevel() ) )
                        break;
    
                    // The current animation frame is built from partCount sprite parts.
                    int parts = Level.partCount[e.animFrame];
                    
                    for( int j = 0; j < parts; j++ )
                    {
                       // Index into the per-sprite size and anchor tables.
                       short sprite = Level.partSprite[e.animFrame][j];
                    
                       // Part offsets are added to the entity's own screen position, without the
                       // type's box offset.
                       int partX = Camera.toScreenX( e.x ) + Level.partOffsetX[e.animFrame][j];
                        
                       int partY = Camera.toScreenY( e.y ) + Level.partOffsetY[e.animFrame][j] + shiftY;
                    
                       byte partWidth = Level.partWidth[sprite];
                       byte partHeight = Level.partHeight[sprite];
                       
                       // Types 124 and 125 draw every part even when it is off camera.
                       if( e.type != 109 && e.type != 124 && e.type != 125 )
                           if( !Camera.isVisible( partX, partY, partWidth, partHeight ) )
                                continue;
                    
                       // Cancels the 8-pixel shift for type 124's parts.
                       if( e.type == 124 )
                           partY -= 8;

                        // The clip limits drawing to this part's rectangle, so the whole image can
                        // be drawn with only one region showing.
                        g.setClip( partX , partY , partWidth , partHeight );

                        // Subtracting the anchor lines the sprite's region in the image up with
                        // the clip rectangle.
                        g.drawImage( Level.images[e.imageIndex] , partX - Level.partAnchorX[sprite] , partY - Level.partAnchorY[sprite] , 0 );
                    }

                    // On menu screen 20, a type 125 entity also draws the tile map after its
                    // parts.
                    if( Menu.screen == 20 && e.type == 125 )
                    {
                        MapRenderer.draw( g );
                    }

                    break;
            }
        }
       
        // second loop
        
        for( int i = count - 1; i >= 0; i-- )
        {
            // Repeats the layout and culling of the first pass. Player blinking, the type 124
            // exemption and the menu-screen-8 check are not applied here.
            e = pool[i];
            
            int x = Camera.toScreenX( e.x ) + Level.typeOffsetX[e.type];

            int y = Camera.toScreenY( e.y ) + Level.typeOffsetY[e.type] + shiftY;

            byte w = Level.typeWidth[e.type];

            byte h = Level.typeHeight[e.type];

            if( !Camera.isVisible( x , y , w , h ) )
                continue;

            if( Level.typeVisible[e.type] != 1 )
                continue;

            // Only the listed types reach the part drawing below. 102 and 115 are drawn in both
            // passes. 100 and 123 are drawn again only in Game state 2 or on menu screen 8.
            switch( e.type )
            {
                case 5:

                    // front half of the particle ring

                    for( int part = 0; part < particleCount; part++ )
                    {
                        int ang = ( ( ( ( part * 360 ) / particleCount ) + angle ) % 360 );
                            
                        // Draws the particles that the first pass skipped, so they cover the
                        // entity's own sprite.
                        if( ang > 45 && ang < 180 + 45 )
                            continue;

                        int xR = Game.mulFixed( ( radius << 8 ) , ( 256 / 2 ) );

                        int yR = Game.mulFixed( ( radius << 8 ) , ( 256 * 2 ) );

                        int relX = Game.mulFixed( Game.cosOf( ang ) , xR );

                        int relY = Game.mulFixed( Game.sinOf( ang ) , yR );

                        int rotatedX = Game.mulFixed( relX , Game.cosOf( e.bounds[3] ) ) - Game.mulFixed( relY , Game.sinOf( e.bounds[3] ) );

                        int rotatedY = Game.mulFixed( relX , Game.sinOf( e.bounds[3] ) ) + Game.mulFixed( relY , Game.cosOf( e.bounds[3] ) );

                        int xCoord = x + ( w >> 1 ) - ( rotatedX >> 8 );

                        int yCoord = y + ( h >> 1 ) + ( rotatedY >> 8 );
                        
                        int fauxZ = 128 + ( Game.mulFixed( Game.cosOf( ang ) , 127 * 256 ) >> 8 );

                        Image image = Level.images[20];

                        // divide 256 by 4 to get the 4 steps

                        switch( ( fauxZ * 4 ) / 256 )
                        {
                            case 0:
                            {
                                g.setClip( xCoord , yCoord , 3 , 3 );
                                g.drawImage( image , xCoord - ( 3 + offsetX * 18 ) , yCoord , 0 );
                                break;
                            }

                            case 1:
                            {
                                g.setClip( xCoord , yCoord , 4 , 4 );
                                g.drawImage( image , xCoord - ( 6 + offsetX * 18 ) , yCoord , 0 );
                                break;
                            }

                            case 2:
                            {
                                g.setClip( xCoord , yCoord , 5 , 5 );
                                g.drawImage( image , xCoord - ( 10 + offsetX * 18 ) , yCoord , 0 );
                                break;
                            }

                            case 3:
                            {
                                g.setClip( xCoord , yCoord , 6 , 6 );
                                g.drawImage( image , xCoord - ( 15 + offsetX * 18 ) , yCoord , 0 );
                                break;
                            }
                        }
                    }

                    // Type 5 has no sprite parts in this pass.
                    continue;
                
                // These types fall through to the part drawing after the switch.
                case 7:
                case 8:
                case 9:
                case 22:
                case 102:
                case 106:
                case 109:
                case 115:
                case 122:
                    
                    break;
                    
                case 100:
                case 123:
                    
                    // Types 100 and 123 are repainted on top only in Game state 2 or on menu
                    // screen 8.
                    if( Game.state != 2 && Menu.screen != 8 )
                        continue;
                    
                    break;

                // Every other type was fully drawn in the first pass.
                default:

                    continue;
            }
                
            // The same part drawing as the first pass, except that every part is culled against
            // the camera.
            int parts = Level.partCount[e.animFrame];
            
            for( int j = 0; j < parts; j++ )
            {
               short sprite = Level.partSprite[e.animFrame][j];
            
               int partX = Camera.toScreenX( e.x ) + Level.partOffsetX[e.animFrame][j];
                
               int partY = Camera.toScreenY( e.y ) + Level.partOffsetY[e.animFrame][j] + shiftY;
            
               byte partWidth = Level.partWidth[sprite];
               byte partHeight = Level.partHeight[sprite];
               
                if( Camera.isVisible( partX, partY, partWidth, partHeight ) )
                {
                    g.setClip( partX , partY , partWidth , partHeight );

                    g.drawImage( Level.images[e.imageIndex] , partX - Level.partAnchorX[sprite] , partY - Level.partAnchorY[sprite] , 0 );
                }
            }
        }
        
    }
       
    /**
     * The screen box is taken from the position after this frame's physics and is used by the
     * off-screen kills below. Only Game states 1, 3, 4 and 6 do anything here.
     */
    private static void updateBehavior(Entity entity)
    {
        // The screen box is taken from the position after this frame's physics.
        int screenX = Camera.toScreenX( entity.x ) + Level.typeOffsetX[entity.type];
        int screenY = Camera.toScreenY( entity.y ) + Level.typeOffsetY[entity.type];
        byte width = Level.typeWidth[entity.type];
        byte height = Level.typeHeight[entity.type];

        // Game states 3 and 4 only tick the player (state 4 after Behavior.update). No timers are
        // decremented there.
        switch( Game.state )
        {
            case 1:

            case 6:

                // In Game states 1 and 6 every behaviour entity's timer counts down one per frame before
                // its type runs. The timer checks below count frames on this basis.
                entity.timer--;

                switch( entity.type )
                {
                    // Type 1 state 0 ping-pongs along its path. State 3 does one leg out and back,
                    // then stops in state 4. State 5 shakes and then plays animation 4 for 16
                    // frames before removal.
                    case 1:
                    {
                        switch( entity.state )
                        {
                            case 0:
                            case 3:

                                // x and y are changed in separate switches, so diagonals combine
                                // both moves and digits 2 and 8 move only vertically.
                                switch( entity.direction )
                                {
                                    case 1:
                                    case 4:
                                    case 7: entity.x -= entity.speed; break;

                                    case 3:
                                    case 6:
                                    case 9: entity.x += entity.speed; break;
                                }

                                switch( entity.direction )
                                {
                                    case 1:
                                    case 2:
                                    case 3: entity.y += entity.speed; break;

                                    case 7:
                                    case 8:
                                    case 9: entity.y -= entity.speed; break;
                                }
                                
                                // Until the leg's timer runs out, the entity just keeps moving.
                                if( entity.timer > 0 )
                                    break;
                                
                                // Later legs cover the full bounds[0] tiles, e.g. 4 * 16 / 2 = 32
                                // frames with a 16-pixel tile and bounds[1] = 2.
                                entity.timer = ( entity.bounds[0] * MapRenderer.tileSize ) / entity.bounds[1];
                                
                                // reverse the direction
                                
                                entity.direction = (byte)( 10 - entity.direction );
                                
                                // State 3 stops after its first reversal; no case handles state 4,
                                // so the entity stays put.
                                if( entity.state == 3 )
                                {
                                    entity.speed = 0;
                                    
                                    entity.state = 4;
                                }
                                
                                break;
                                
                            case 5:
                                
                                // shake
                                
                                entity.x += ( ( entity.timer & 1 ) == 0 ? 1 : -1 ) << 8;
                                // x alternates +1 and -1 pixel by timer parity, so it nets zero. y
                                // moves up on multiples of 4 and down otherwise, drifting down 2
                                // pixels every 4 frames.
                                entity.y += ( ( entity.timer % 4 == 0 ) ? -1 : 1 ) << 8;

                                if( entity.timer > 0 )
                                    break;

                                // Switching to flags 18 keeps the animation and behaviour running
                                // while the 16-frame timer counts down in state 6.
                                entity.timer = 16;
                                    
                                entity.flags = 18;
                                
                                setAnimation( entity , 4 );
                                
                                entity.state = 6;
                                
                                break;
    
                            case 6:
                                
                                if( entity.timer <= 0 )
                                    entity.alive = false;
                                
                                break;
                        }
                        
                        break;
                    }

                    // Type 10 walks its floor. In state 2 it watches the patrol rectangle from
                    // findPatrolBounds, hops and waits in state 3, then dashes in state 4.
                    case 10:
                    {
                        switch( entity.state )
                        {
                            // State 0 walks without the edge check below, so it never turns
                            // around.
                            case 0:

                                entity.x += entity.speed * entity.direction;

                                return;

                            // break, unlike the returns, falls through to the walk-and-turn code
                            // after this switch.
                            case 1:

                                break;

                            case 2:

                                // A 4096-unit (16-pixel) square at the player's position is tested
                                // against the patrol rectangle, and the player must be on the side
                                // the entity faces.
                                if( Game.checkOverlap( Player.entity.x , Player.entity.y , 4096 , 4096 , entity.bounds[0] , entity.bounds[1] , entity.bounds[2] , entity.bounds[3] )
                                    && ( ( entity.direction == 1 && Player.entity.x > entity.x ) || ( entity.direction == -1 && Player.entity.x < entity.x ) ) )
                                {
                                    setAnimation( entity , 6 );

                                    // A small upward hop is applied through physics while the
                                    // entity waits in state 3.
                                    entity.velY = -768;

                                    entity.timer = 8;

                                    entity.state = 3;
                                }

                                break;

                            case 3:

                                // With timer 8 the wait lasts nine frames, until the timer reads
                                // -1.
                                if( entity.timer < 0 )
                                {
                                    setAnimation( entity , 4 );

                                    entity.state = 4;

                                    entity.timer = 16;
                                }

                                return;

                            case 4:

                                entity.x += entity.speed * 3 * entity.direction;

                                // The dash moves at triple speed. It ends when the 16-frame timer
                                // runs out or when isBlocked reports false 6 pixels ahead and 1 pixel
                                // below the probe.
                                if( entity.timer < 0 || !isBlocked( entity , entity.direction * 1536 , 256 ) )
                                {
                                    setAnimation( entity , 2 );

                                    entity.state = 2;
                                }

                                return;

                            // No code here enters state 5; a spawn state or other code must set
                            // it.
                            case 5:

                                if( entity.timer <= 0 )
                                    entity.alive = false;

                                return;

                            default:

                                return;
                        }

                        // states 1 and 2 walk and turn at edges

                        entity.x += entity.speed * entity.direction;

                        // Turns around at a ledge, a wall or a listed tile type just ahead, using
                        // shouldTurnAround.
                        if( shouldTurnAround( entity ) )
                        {
                            entity.direction *= -1;

                            setAnimation( entity , 2 );
                        }

                        return;
                    }

                    // Type 11 stays in place, facing the player, and fires a type 101 shot on a
                    // 48-frame cycle.
                    case 11:
                    {
                        // These are reassigned every frame, so values from spawn do not last.
                        entity.gravity = 256;

                        entity.maxVelY = 256;

                        switch( entity.state )
                        {
                            case 0:

                                entity.direction = ( Player.entity.x > entity.x ) ? (byte)1 : (byte)-1;

                                // The timer starts at 0, so the cycle resets on the first frame
                                // and the shot comes when the timer reaches 17, 31 frames after
                                // each reset.
                                if( entity.timer <= 0 )
                                {
                                    entity.timer = 48;

                                    setAnimation( entity , 2 );
                                }

                                if( entity.timer == 17 )
                                {
                                    // A horizontal shot spawns at the front edge of the type's
                                    // box, a quarter of its height down. dir 4 or 6 makes spawn
                                    // give it a horizontal velocity.
                                    spawn( (byte)101 ,
                                           entity.x + ( entity.direction == -1 ? 0 : Level.typeWidth[entity.type] << 8 ) ,
                                           entity.y + ( Level.typeHeight[entity.type] << 8 ) / 4 ,
                                           entity.direction == -1 ? 4 : 6 ,
                                           0 ,
                                           0 ,
                                           0 );
                                }

                                break;

                            case 1:

                                entity.direction = ( Player.entity.x > entity.x ) ? (byte)1 : (byte)-1;

                                if( entity.timer <= 0 )
                                {
                                    entity.timer = 48;

                                    setAnimation( entity , 4 );
                                }

                                // State 1 lobs the shot straight up from the entity's own position
                                // with dir 8, at timer 26 of each 48-frame cycle.
                                if( entity.timer == 26 )
                                {
                                    spawn( (byte)101 , entity.x , entity.y , 8 , 0 , 0 , 0 );
                                }

                                break;
                        }

                        break;
                    }

                    // Type 12 flies back and forth for bounds[0] tiles while bobbing by bounds[1]
                    // pixels per step.
                    case 12:
                    {
                        switch( entity.state )
                        {
                            case 0:

                                entity.x += entity.speed * entity.direction;

                                // vertical bobbing over a 20 step cycle

                                int bob;

                                // Offsets over the 20 steps are +2+2, +1+1+1, 0 0, -1-1-1, -2-2,
                                // -1-1-1, 0 0, +1+1+1. They add to zero, so each cycle returns to
                                // the same height.
                                if( entity.bounds[3] < 2 )
                                    bob = 2;
                                else if( entity.bounds[3] < 5 )
                                    bob = 1;
                                else if( entity.bounds[3] < 7 )
                                    bob = 0;
                                else if( entity.bounds[3] < 10 )
                                    bob = -1;
                                else if( entity.bounds[3] < 12 )
                                    bob = -2;
                                else if( entity.bounds[3] < 15 )
                                    bob = -1;
                                else if( entity.bounds[3] < 17 )
                                    bob = 0;
                                else if( entity.bounds[3] < 20 )
                                    bob = 1;
                                else
                                    bob = 0;

                                entity.y += ( bob * entity.bounds[1] ) << 8;

                                entity.bounds[3]++;

                                // The step wraps at 20, so it stays in 0..19 and the last else is
                                // never reached.
                                if( entity.bounds[3] == 20 )
                                    entity.bounds[3] = 0;

                                // Leg length in frames. Example: bounds[0] 5, 16-pixel tiles and a
                                // speed of 4 pixels give 80 / 4 = 20 frames.
                                if( entity.timer <= 0 )
                                {
                                    entity.timer = entity.bounds[0] * MapRenderer.tileSize / ( entity.speed >> 8 );

                                    entity.direction *= -1;

                                    setAnimation( entity , 0 );
                                }

                                break;

                            // No code here enters state 4. On touching the floor, flags 6 stops
                            // further behaviour, the y line snaps y down to a whole tile, and velY
                            // is reversed.
                            case 4:

                                if( isBlocked( entity , 0 , 256 ) )
                                {
                                    entity.flags = 6;

                                    // Example with a 16-pixel tile: y 10000 minus 10000 % 4096 =
                                    // 1808 gives 8192.
                                    entity.y -= entity.y % ( MapRenderer.tileSize << 8 );

                                    entity.velY *= -1;
                                }

                                if( !Camera.isVisible( screenX , screenY , width , height ) )
                                    entity.alive = false;

                                break;
                        }

                        break;
                    }

                    case 14:
                    {
                        switch( entity.state )
                        {
                            // While walking, type 14 is removed as soon as its box leaves the
                            // camera.
                            case 0:

                                entity.x += entity.speed * entity.direction;

                                if( !Camera.isVisible( screenX , screenY , width , height ) )
                                    entity.alive = false;

                                break;

                            case 1:

                                entity.x += entity.speed * entity.direction;

                                if( !Camera.isVisible( screenX , screenY , width , height ) )
                                    entity.alive = false;

                                // Within half a tile of the player horizontally, it drops a type
                                // 104 below itself and changes to plain walking in state 0, so it
                                // drops only once.
                                if( Game.magnitude( entity.x - Player.entity.x ) < ( MapRenderer.tileSize >> 1 ) << 8 )
                                {
                                    spawn( (byte)104 ,
                                           entity.x + ( entity.direction == -1 ? 4096 : 1024 ) ,
                                           entity.y + ( MapRenderer.tileSize << 8 ) ,
                                           entity.direction ,
                                           0 ,
                                           0 ,
                                           0 );

                                    setAnimation( entity , 0 );

                                    entity.state = 0;
                                }

                                break;

                            // States 2 and 3 wait off screen, then face the player and start
                            // walking when the camera reaches them.
                            case 2:

                                if( Camera.isVisible( screenX , screenY , width , height ) )
                                {
                                    entity.direction = ( entity.x < Player.entity.x ) ? (byte)1 : (byte)-1;

                                    entity.state = 1;

                                    setAnimation( entity , 2 );
                                }

                                break;

                            case 3:

                                if( Camera.isVisible( screenX , screenY , width , height ) )
                                {
                                    entity.direction = ( entity.x < Player.entity.x ) ? (byte)1 : (byte)-1;

                                    entity.state = 0;

                                    setAnimation( entity , 0 );
                                }

                                break;

                            // No code here enters state 4.
                            case 4:

                                if( entity.timer <= 0 )
                                    entity.alive = false;

                                break;
                        }

                        break;
                    }

                    case 15:
                    {
                        // spawner: creates its entity once the camera has moved far enough away

                        if( entity.child == null )
                        {
                            // 20480 is 80 pixels of fixed-point distance between the spawner and
                            // Camera.x.
                            int distance = entity.x - Camera.x;

                            // The child faces back toward the camera (dir 4 or 6). Its type comes
                            // from bounds[0] and its spawn state from bounds[1].
                            if( distance >= 20480 && Player.entity.direction == 1 )
                                entity.child = spawn( (byte)entity.bounds[0] , entity.x , entity.y , 4 , entity.bounds[1] , 0 , 0 );

                            if( distance <= -20480 && Player.entity.direction == -1 )
                                entity.child = spawn( (byte)entity.bounds[0] , entity.x , entity.y , 6 , entity.bounds[1] , 0 , 0 );

                            break;
                        }

                        // A new child is made only after this one has died or been removed.
                        if( !entity.child.alive )
                            entity.child = null;

                        break;
                    }

                    // Type 17 state pairs mirror each other: 0/1 patrol, 5/11 pause, 2/6 wind-up,
                    // 4/9 charge; 9 adds chasing with turns through 10, then cooling down in 7.
                    // The value passed to setAnimation picks the animation.
                    case 17:
                    {
                        switch( entity.state )
                        {
                            case 0:
                            case 1:
                        
                                // At the end of the patrol time it pauses for 12 frames.
                                if( entity.timer <= 0 )
                                {
                                    entity.timer = 12;

                                    setAnimation( entity , 10 );

                                    entity.state = ( entity.state == 1 ? (byte)11 : (byte)5 );
                                }

                                if( shouldTurnAround( entity ) )
                                {
                                    entity.direction *= -1;

                                    setAnimation( entity , 0 );
                                }

                                // Applied after the timer check, so a sighting in the same frame
                                // replaces the pause's animation and timer.
                                if( Game.checkOverlap( Player.entity.x , Player.entity.y , 4096 , 4096 , entity.bounds[0] , entity.bounds[1] , entity.bounds[2] , entity.bounds[3] )
                                    && ( ( entity.direction == 1 && Player.entity.x > entity.x ) || ( entity.direction == -1 && Player.entity.x < entity.x ) ) )
                                {
                                    entity.timer = 8;

                                    setAnimation( entity, 6 );

                                    entity.state = ( entity.state == 1 ? (byte)6 : (byte)2 );
                                }
                                
                                // Patrol moves x directly; the charge states push through accelX
                                // instead.
                                entity.x += entity.speed * entity.direction;
                        
                                break;
                                
                            case 2:
                            case 6:
                        
                                if( entity.timer <= 0 )
                                {
                                    // A lower speed used as per-frame acceleration toward maxVelX.
                                    entity.speed = Game.scaleCoordinate( 128 );
                                    
                                    setAnimation( entity , 2 );
                                    
                                    entity.state = ( entity.state == 6 ? (byte)9 : (byte)4 );
                                }
                        
                                break;
                            
                            case 3:
                            case 8:

                                entity.velX = 0;

                                if( entity.timer <= 0 )
                                {
                                    setAnimation( entity , 0 );

                                    entity.timer = Game.randomInt( 64 ) + 32;

                                    entity.speed = Game.scaleCoordinate( 512 );

                                    entity.state = entity.state == 8 ? (byte)1 : (byte)0;
                                }

                                break;
                                
                            case 4:
                                
                                // Looks one pixel below and above the point velX ahead. If the
                                // floor ends or a wall starts, it leaps in state 12 with a large
                                // velocity.
                                if( !isBlocked( entity , entity.velX , 256 ) || isBlocked( entity , entity.velX , -256 ) )
                                {
                                    entity.gravity = Game.scaleCoordinate( 256 * 1 );

                                    entity.velX = Game.scaleCoordinate( ( 4 * entity.direction ) << 8 );

                                    entity.velY = Game.scaleCoordinate( -256 * 8 );

                                    entity.maxVelX = Game.scaleCoordinate( 256 * 16 );

                                    entity.maxVelY = Game.scaleCoordinate( 256 * 16 );

                                    entity.state = 12;
                                }
                                
                                // Consumed by the next frame's physics, since updateAll already
                                // cleared accelX this frame.
                                entity.accelX += entity.speed * entity.direction;
                                
                                break;
                                
                            case 5:
                            case 11:
                        
                                // The pause ends when the timer drops below 0, and a random 16 +
                                // randomInt(128) frames of patrol follow, with a coin flip on
                                // direction.
                                if( entity.timer < 0 )
                                {
                                    if( Game.randomInt( 2 ) == 0 )
                                        entity.direction *= -1;

                                    entity.timer = Game.randomInt( 128 ) + 16;

                                    setAnimation( entity , 0 );

                                    entity.state = ( entity.state == 11 ? (byte)1 : (byte)0 );
                                }
                                
                                if( Game.checkOverlap( Player.entity.x , Player.entity.y , 4096 , 4096 , entity.bounds[0] , entity.bounds[1] , entity.bounds[2] , entity.bounds[3] )
                                    && ( ( entity.direction == 1 && Player.entity.x > entity.x ) || ( entity.direction == -1 && Player.entity.x < entity.x ) ) )
                                {
                                    entity.timer = 8;

                                    setAnimation( entity, 6 );

                                    entity.state = ( entity.state == 1 ? (byte)6 : (byte)2 );
                                }
                                
                                break;
                                
                            case 7: 
                                
                                if( entity.timer < 0 )
                                {
                                    setAnimation( entity , 0 );

                                    entity.timer = Game.randomInt( 64 ) + 32;

                                    entity.state = 1;

                                    entity.speed = Game.scaleCoordinate( 512 );
                                }
                        
                                break;
                                
                            // State 9 chases the player, keeps the chase alive while the player is
                            // in the patrol rectangle, and gives up 16 frames after leaving it.
                            case 9:
                            {
                                byte dir = entity.direction;
                        
                                entity.direction = ( Player.entity.x > entity.x ) ? (byte)1 : (byte)-1;
                        
                                // A change of facing enters the turn animation in state 10.
                                if( dir != entity.direction )
                                {
                                    entity.state = 10;

                                    setAnimation( entity, 8 );
                                }
                        
                                // At a ledge or wall ahead, x is stepped back by velX so the
                                // entity does not advance past it.
                                if( !isBlocked( entity , entity.velX , 256 ) || isBlocked( entity , entity.velX , -256 ) )
                                    entity.x -= entity.velX;
                            
                                if( !Game.checkOverlap( Player.entity.x , Player.entity.y , 4096 , 4096 , entity.bounds[0] , entity.bounds[1] , entity.bounds[2] , entity.bounds[3] ) )
                                {
                                    if( entity.timer < 0 )
                                    {
                                        entity.velX = 0;   

                                        entity.state = 7;
                                        
                                        setAnimation( entity, 12 );

                                        entity.timer = 16;

                                        break;
                                    }
                                }
                                else
                                {
                                    // Refreshing the timer each frame the player is inside delays
                                    // the give-up until 16 frames after the player leaves.
                                    entity.timer = 16;
                                }
                                
                                entity.accelX += entity.speed * entity.direction;
                        
                                break;
                            }
                            
                            case 10:
                        
                                // The turn ends once the acceleration has made velX agree with the
                                // new facing.
                                if( ( entity.direction == -1 && entity.velX < 0 ) || ( entity.direction == 1 && entity.velX > 0 ) )
                                {
                                    setAnimation( entity, 2 );

                                    entity.state = 9;
                                }
                        
                                if( !isBlocked( entity , entity.velX , 256 ) || isBlocked( entity , entity.velX , -256 ) )
                                    entity.x -= entity.velX;

                                entity.accelX += entity.speed * entity.direction;
                        
                                break;

                            // After the leap the entity lives until it leaves the camera view.
                            case 12:
                        
                                if( !Camera.isVisible( screenX , screenY , width , height ) )
                                    entity.alive = false;
                            
                                break;
                        }
                        
                        break;
                    }

                    // Type 18 jumps in place: it waits timer frames, jumps, then lands and waits
                    // bounds[0] frames.
                    case 18:
                    {
                        switch( entity.state )
                        {
                            case 0:
                                
                                if( entity.timer <= 0 )
                                {
                                    setAnimation( entity , 2 );

                                    entity.state = 1;

                                    entity.velY = 0;

                                    // velY is zeroed so every jump starts equally. The negative
                                    // speed becomes this frame's... next frame's upward impulse.
                                    entity.accelY += entity.speed;
                                }
                                
                                break;
                        
                            case 1:
                                
                                if( entity.velY > 0 )
                                    setAnimation( entity , 6 );
                                        
                                if( Game.magnitude( entity.velY ) < Game.scaleCoordinate( 256 * 2 ) )
                                    setAnimation( entity , 4 );

                                // Lands when solid ground is 2 pixels below the probe while moving
                                // down.
                                if( isBlocked( entity , 0 , 256 * 2 ) && entity.velY > 0 )
                                {
                                    setAnimation( entity , 8 );

                                    entity.state = 0;

                                    entity.timer = entity.bounds[0];
                                }
                                
                                break;

                            // No code here enters state 2.
                            case 2:
                                
                                if( entity.timer <= 0 )
                                    entity.state = 0;

                                break;  
                        }

                        break;
                    }

                    // Type 19 hangs until the player passes below, shakes for 8 frames, then falls
                    // until it hits a solid tile.
                    case 19:
                    {
                        switch( entity.state )
                        {
                            case 1:

                                // Triggers within half a tile horizontally and less than 39936
                                // units (156 pixels) above the player.
                                if( Game.magnitude( entity.x - Player.entity.x ) < ( MapRenderer.tileSize >> 1 ) << 8
                                    && entity.y < Player.entity.y
                                    && Game.magnitude( entity.y - Player.entity.y ) < 39936 )
                                {
                                    entity.timer = 8;

                                    entity.state = 2;
                                }

                                break;

                            case 2:

                                // Timers 7 down to 0 alternate -2 and +2 pixels, so the shake ends
                                // where it began.
                                entity.x += ( ( entity.timer & 1 ) == 0 ? 2 : -2 ) << 8;

                                if( entity.timer == 0 )
                                {
                                    entity.state = 3;

                                    // Flags 20 turn on physics and drop the animation bit for the
                                    // fall.
                                    entity.flags = 20;

                                    entity.gravity = Game.scaleCoordinate( 256 );

                                    entity.maxVelY = Game.scaleCoordinate( 4096 );
                                }

                                break;

                            case 3:

                                if( isBlocked( entity , 0 , 0 ) )
                                {
                                    Effects.spawnBurst( 4 , entity.x , entity.y , 20 , 0xFFFFFF );

                                    entity.alive = false;
                                }

                                break;
                        }

                        break;
                    }

                    // Type 20 always faces the player and repeats a jump cycle: crouch at timer 2,
                    // jump, rise, fall, land, then wait 25 frames.
                    case 20:
                    {
                        entity.direction = ( Player.entity.x > entity.x ) ? (byte)1 : (byte)-1;

                        switch( entity.state )
                        {
                            case 0:

                                if( entity.timer == 2 )
                                    setAnimation( entity , 2 );

                                if( entity.timer <= 0 )
                                {
                                    entity.state = 2;

                                    entity.velY = 0;

                                    // Same jump pattern as type 18: zero velY, then the negative
                                    // speed acts as an upward impulse.
                                    entity.accelY += entity.speed;

                                    entity.timer = 25;
                                }

                                break;

                            case 2:

                                if( entity.velY > 0 )
                                {
                                    entity.state = 3;

                                    setAnimation( entity , 4 );
                                }

                                break;

                            case 3:

                                if( isBlocked( entity , 0 , 256 ) )
                                {
                                    entity.state = 0;

                                    setAnimation( entity , 6 );

                                    entity.timer = 25;
                                }

                                break;
                        }

                        break;
                    }

                    // The player's entity runs Player.tick from here in Game states 1, 3, 4 and 6.
                    case 100:

                        Player.tick();

                        break;

                    case 101:
                    {
                        Effects.trail( entity );

                        switch( entity.direction )
                        {
                            // Lobbed shots (direction 8) are removed once they fall below their
                            // spawn height in bounds[0]; all other directions are removed on
                            // touching a solid tile.
                            case 8:

                                if( entity.y > entity.bounds[0] )
                                {
                                    Effects.spawnBurst( 4 , entity.x , entity.y , 20 , 0xFFFFFF );

                                    entity.alive = false;
                                }

                                break;

                            default:

                                if( isBlocked( entity , 0 , 0 ) )
                                {
                                    Effects.spawnBurst( 4 , entity.x , entity.y , 20 , 0xFFFFFF );

                                    entity.alive = false;
                                }

                                break;
                        }

                        break;
                    }

                    case 103:

                        // Combined with the common decrement above, the timer drops by 2 per
                        // frame. From 5 it goes 3, 1, -1, so the entity lives three frames.
                        entity.timer--;

                        if( entity.timer <= 0 )
                            entity.alive = false;

                        break;

                    case 104:

                        // The drop from type 14 is collected and removed when its probe enters a
                        // solid tile.
                        if( isBlocked( entity , 0 , 0 ) )
                        {
                            Effects.itemCollected( entity );

                            entity.alive = false;
                        }

                        break;

                    case 106:

                        break;

                    // Type 117 flies to the player, carries it to Player.targetX/targetY, releases
                    // it, then leaves toward (-10, -10). updateAll exempts it from the
                    // outside-level kill.
                    case 117:
                    {
                        switch( entity.state )
                        {
                            case 0:
                            {
                                // fly to the player

                                int targetX = Player.entity.x;

                                // The meeting point is one tile above the player.
                                int targetY = Player.entity.y - ( MapRenderer.tileSize << 8 );

                                int dx = targetX - entity.x;

                                int dy = targetY - entity.y;

                                int dist = Game.distance( dx , dy );

                                // Stops when a step of speed would reach or pass the target. Any
                                // later division therefore has a dist of at least speed.
                                if( dist < entity.speed )
                                {
                                    Player.setAnimation( Player.entity.direction == -1 ? 9 : 4 );

                                    entity.x = targetX;

                                    entity.y = targetY;

                                    entity.state = 2;

                                    break;
                                }

                                // Moves speed units along the unit vector dx/dist, dy/dist.
                                entity.x += Game.mulFixed( Game.divFixed( dx , dist ) , entity.speed );

                                entity.y += Game.mulFixed( Game.divFixed( dy , dist ) , entity.speed );

                                break;
                            }

                            // While carrying, the camera target is 32768 units (128 pixels) above
                            // the player and the player hangs 4096 units (16 pixels) below the
                            // carrier.
                            case 2:
                            {
                                // carry the player to the target point

                                Camera.targetY = Player.entity.y - 32768;

                                int targetX = Player.targetX;

                                int targetY = Player.targetY;

                                int dx = targetX - entity.x;

                                int dy = targetY - entity.y;

                                int dist = Game.distance( dx , dy );

                                // On arrival the player is released with the carrier's last step
                                // as velocity and put in state 11.
                                if( dist < entity.speed )
                                {
                                    entity.x = targetX;

                                    entity.y = targetY;

                                    // Player.active is cleared at release.
                                    Player.active = false;

                                    Player.entity.maxVelX = Game.scaleCoordinate( 4096 );

                                    Player.entity.maxVelY = Game.scaleCoordinate( 4096 );

                                    Player.entity.gravity = Game.scaleCoordinate( 1024 );

                                    Player.entity.velX = Game.mulFixed( Game.divFixed( dx , dist ) , entity.speed );

                                    Player.entity.velY = Game.mulFixed( Game.divFixed( dy , dist ) , entity.speed );

                                    Player.setState( 11 );

                                    entity.state = 3;

                                    break;
                                }

                                entity.x += Game.mulFixed( Game.divFixed( dx , dist ) , entity.speed );

                                entity.y += Game.mulFixed( Game.divFixed( dy , dist ) , entity.speed );

                                // The player is moved after the carrier, so both stay aligned in
                                // this frame.
                                Player.entity.x = entity.x;

                                Player.entity.y = entity.y + 4096;

                                break;
                            }

                            case 3:
                            {
                                // fly off to the top left corner

                                int dx = -10 - entity.x;

                                int dy = -10 - entity.y;

                                int dist = Game.distance( dx , dy );

                                // At (-10, -10) the carrier removes itself.
                                if( dist < entity.speed )
                                {
                                    entity.alive = false;

                                    break;
                                }

                                entity.x += Game.mulFixed( Game.divFixed( dx , dist ) , entity.speed );

                                entity.y += Game.mulFixed( Game.divFixed( dy , dist ) , entity.speed );

                                break;
                            }
                        }

                        break;
                    }
                                
                    case 121:
                    {
                        // bounce off the floor
                        
                        if( isBlocked( entity , 0 , 256 ) )
                        {
                            // Snaps y down to a whole tile. The next line halves both speeds and
                            // reverses the vertical one, so each bounce is lower.
                            entity.y -= entity.y % ( MapRenderer.tileSize << 8 );
                            
                            entity.velX = Game.mulFixed( entity.velX , 128 );
                            
                            entity.velY = Game.mulFixed( entity.velY , 128 ) * -1;
                        }

                        switch( entity.state )
                        {
                            case 0:
                                
                                // The animation changes for the last third of the 85-frame
                                // lifetime.
                                if( entity.timer < ( entity.bounds[3] / 3 ) )
                                {
                                    setAnimation( entity , 2 );
                                    
                                    entity.state = 1;
                                }
                                
                                break;
                                
                            case 1:
                                
                                if( entity.timer <= 0 )
                                {
                                    entity.alive = false;
                                }
                                
                                break;
                        }
                        
                        break;
                    }

                    default:

                        break;
                }

                break;

            // In Game state 3 only the player's entity does anything.
            case 3:

                switch( entity.type )
                {
                    case 100:

                        Player.tick();

                        break;
                }

                break;

            // Behavior.update runs for every behaviour entity before the player's tick.
            case 4:

                Behavior.update( entity );

                switch( entity.type )
                {
                    case 100:

                        Player.tick();

                        break;
                }

                break;
        }
    }
    
    /**
     * Sets animation frame for every live entity of entityType, without the per-direction offset
     * that setAnimation adds.
     */
    public static final void setAnimationByType( int frame , int entityType )
    {
        for( int i = 0; i < count; i++ )
        {
            Entity e = pool[i];

            if( entityType == e.type )
            {
                e.animFrame = Level.animFrames[Level.typeAnimBase[entityType] + frame];

                e.frameTimer = Level.frameDuration[e.animFrame];
            }
        }
    }

    /**
     * True when solid ground is one pixel below the probe point and the probe point itself is not
     * inside a solid tile.
     */
    public static final boolean isOnGround( Entity e )
    {
        return isBlocked( e , 0 , 256 ) && !isBlocked( e , 0 , 0 );
    }
    
    /**
     * Animations are stored in pairs after the type's base, and the odd slot is used for direction
     * 1. Example: frame 2 facing right reads base + 3, facing left base + 2. A raw keypad digit
     * other than 1 uses the even slot.
     */
    public static final void setAnimation( Entity e , int frame )
    {
        // based on entity direction, set the animation frame
        
        e.animFrame = Level.animFrames[Level.typeAnimBase[e.type] + ( frame + ( ( e.direction == 1 ) ? 1 : 0 ) )];

        // Restarts the timer, so repeated calls hold the first frame of the animation.
        e.frameTimer = Level.frameDuration[e.animFrame];
    }
    
    // measures the floor below the entity and stores its walkable span in bounds
    private static void findPatrolBounds( Entity e )
    {
        // Steps down one pixel at a time until a solid tile is found. This relies on solid ground
        // somewhere below the probe.
        int depth = 0;
        
        while( !isBlocked( e , 0 , depth + 256 ) )
            depth += 256;
    
        int xBoundsPlus = 0;
        
        int xBoundsMinus = 0;

        // Probe heights half a tile below and half a tile above the floor surface. The scans below
        // continue while there is floor below and no wall above.
        int yBoundsPlus = depth + ( ( MapRenderer.tileSize / 2 ) << 8 );

        int yBoundsMinus = depth - ( ( MapRenderer.tileSize / 2 ) << 8 );

        // Scans left pixel by pixel from the probe. This also needs the floor to end or a wall to
        // appear at some point.
        while( isBlocked( e , xBoundsMinus , yBoundsPlus ) )
        {
            if( isBlocked( e , xBoundsMinus , yBoundsMinus ) )
            {
                break;
            }
            
            xBoundsMinus -= 256;
        }

        while( isBlocked( e , xBoundsPlus , yBoundsPlus ) )
        {
            if( isBlocked( e , xBoundsPlus , yBoundsMinus ) )
            {
                break;
            }
        
            xBoundsPlus += 256;        
        }

        // The span is converted back to coordinates from e.x, shifted right by one tile.
        final int startX = xBoundsMinus + e.x + ( MapRenderer.tileSize << 8 );

        final int endX = xBoundsPlus + e.x + ( MapRenderer.tileSize << 8 );
        
        // bounds becomes a rectangle: left x, floor y, width and the type's height, which is how
        // the player checks in types 10 and 17 read it.
        e.bounds[0] = startX;
        
        e.bounds[1] = e.y + depth;
        
        e.bounds[2] = endX - startX;

        e.bounds[3] = Level.typeHeight[e.type] << 8;
    } 
    
    /**
     * Checks half the type's extent ahead of the probe in the facing direction. That extent is
     * typeOffsetX plus typeWidth.
     */
    private static boolean shouldTurnAround( Entity e )
    {
        int t;

        final int extent = ( Level.typeOffsetX[e.type] + Level.typeWidth[e.type] ) << 8;

        // No floor one pixel below that point means a ledge.
        if( !isBlocked( e , ( extent / 2 * e.direction ), 256 ) )
        {
            return true;
        }
        
        // Something solid one pixel above that point means a wall.
        if( isBlocked( e , ( extent / 2 * e.direction ) , -256 ) )
        {
            return true;
        }
    
        // A collision type from 2 to 11 one step of speed ahead also turns the entity.
        if( ( t = probeTile( e , ( e.speed * e.direction ) , 256 ) ) >= 2 )
            if( t <= 11 )
                return true;
        
        return false;
    }
    
    /**
     * Moves the shared probe to the entity's bottom centre, then asks MapRenderer whether the
     * offset point is solid. offsetX and offsetY are in fixed point.
     */
    public static final boolean isBlocked( Entity e , int offsetX , int offsetY )
    {
        updateProbe( e );

        return MapRenderer.isSolid( probeX + offsetX , probeY + offsetY );
    }

    /**
     * Same probe as isBlocked, but returns the collision type at the point.
     */
    public static final int probeTile( Entity e , int offsetX , int offsetY )
    {
        updateProbe( e );
        
        return MapRenderer.getCollision( probeX + offsetX , probeY + offsetY );
    }
    
    /**
     * Returns the map tile at the offset probe point rather than its collision type.
     */
    public static final int probeTileIndex( Entity e , int offsetX , int offsetY )
    {
        updateProbe( e );
        
        // Converts fixed point to a tile index. Example with a 16-pixel tile: 5120 >> 8 = 20
        // pixels, and 20 / 16 = tile 1.
        int x =  ( ( probeX + offsetX ) >> 8 ) / MapRenderer.tileSize;
        
        int y =  ( ( probeY + offsetY ) >> 8 ) / MapRenderer.tileSize;
        
        return MapRenderer.getTile( x , y );
    }
    
    // probe point: bottom centre of the entity's box
    private static void updateProbe( Entity e )
    {
        // Example: x 2560, typeOffsetX 2 and typeWidth 12 give 2560 + 512 + 1536 = 4608.
        probeX = e.x + ( Level.typeOffsetX[e.type] << 8 ) + ( ( ( Level.typeWidth[e.type] << 8 ) ) >> 1 );

        // The bottom edge of the type's box, which is why a floor check uses an offset of +256,
        // one pixel below.
        probeY = e.y + ( Level.typeOffsetY[e.type] << 8 ) + ( ( ( Level.typeHeight[e.type] << 8 ) ) );
    }
}
