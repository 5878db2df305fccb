/**
 * The player, entity type 100. state: 0 standing after a load, 1 on the ground, 4 in the air, 11
 * thrown by the carrier (type 117). Animations 0 to 4 face right and 5 to 9 left: standing,
 * walking, in the air, hurt, hanging from the carrier.
 */
public final class Player
{
	public static Entity entity = null;
	public static byte state = 0;
	/**
	 * The type 1 platform under the player, found while probing the ground; the player rides it.
	 */
	public static Entity platform = null;
	public static int energy = 30;
	/**
	 * While blinkTimer runs after a hit, the player blinks (while blinkPhase is 0) and nothing hurts
	 * it.
	 */
	public static int blinkTimer = 0;
	public static int blinkPhase = 0;
	/**
	 * True while the carrier takes the player back to targetX, targetY: a point above the last
	 * ground it stood on.
	 */
	public static boolean active = false;
	public static int targetX = 0;
	public static int targetY = 0;
	private static int animation = 0;
	private static Entity riding = null;
	private static int ridingX = 0;
	
	public static final void setState(int newState)
	{
		state = (byte) newState;
	}
	
	public static final void setAnimation(int newAnimation)
	{
		animation = newAnimation;
		Entity.setAnimationByType(newAnimation, 100);
	}
	
	public static final void tick()
	{
		Entity e = entity;
		if (active) return;
		int key = GameCanvas.currentKey;
		if (platform != null && platform == riding) e.x += platform.x - ridingX;
		riding = platform;
		if (platform != null) ridingX = platform.x;
		if (state != 11)
		{
			if (key == 52 || key == 54) e.direction = key == 52 ? (byte) -1 : (byte) 1;
			e.velX = key == 52 || key == 54 ? e.speed * e.direction : 0;
			if ((key == 50 || key == 53) && state <= 1)
			{
				e.velY = -Game.scaleCoordinate(4096);
				setState(4);
			}
		}
		if (blinkTimer > 0) blinkTimer--;
		int x = e.x + (Level.typeOffsetX[100] << 8);
		int y = e.y + (Level.typeOffsetY[100] << 8);
		for (int i = 0; i < Entity.count; i++)
		{
			Entity other = Entity.pool[i];
			if (!other.alive || !Game.checkOverlap(x, y, Level.typeWidth[100] << 8, Level.typeHeight[100] << 8, other.x + (Level.typeOffsetX[other.type] << 8), other.y + (Level.typeOffsetY[other.type] << 8), Level.typeWidth[other.type] << 8, Level.typeHeight[other.type] << 8)) continue;
			switch (other.type)
			{
				case 7:
				case 8:
				case 9:
					Effects.itemCollected(other);
					other.alive = false;
					Hud.coins++;
					Hud.pickups++;
					break;
				case 10:
				case 11:
				case 12:
				case 14:
				case 17:
				case 18:
				case 19:
				case 20:
				case 101:
				case 104:
					if (blinkTimer > 0) break;
					energy -= 10;
					blinkTimer = 30;
					if (Hud.coins > 0)
					{
						Hud.coins--;
						Entity.spawn((byte) 121, e.x, e.y - (MapRenderer.tileSize << 8), -e.direction, 0, 0, 0);
					}
					if (energy <= 0)
					{
						Game.setScene((byte) 1, true);
						return;
					}
					break;
			}
		}
		// Falling out of the bottom of the map sends the carrier from the top left of the screen.
		if (e.y >> 8 > MapRenderer.mapHeight * MapRenderer.tileSize)
		{
			active = true;
			e.gravity = 0;
			e.maxVelX = 0;
			e.maxVelY = 0;
			Entity.spawn((byte) 117, Camera.x - GameCanvas.halfWidthFixed, Camera.y - GameCanvas.halfHeightFixed, 0, 0, 0, 0);
			return;
		}
		if (e.x >> 8 >= (MapRenderer.mapWidth - 1) * MapRenderer.tileSize)
		{
			Menu.complete();
			return;
		}
		int next = blinkTimer > 0 ? 3 : state == 4 || state == 11 ? 2 : e.velX != 0 ? 1 : 0;
		if (e.direction == -1) next += 5;
		if (next != animation) setAnimation(next);
	}
	
	/**
	 * The player's push-out: a wall at its side stops it, a ceiling ends a jump, and floors and
	 * slopes hold it, pushing it out along the tile's slopeX/slopeY. The side is probed three
	 * quarters of the way up, above a 45 degree slope but inside a step one tile high.
	 */
	public static final void moveSideways()
	{
		Entity e = entity;
		if (active) return;
		int side = Level.typeWidth[100] << 7;
		int height = Level.typeHeight[100] << 8;
		if (e.velX != 0 && Entity.isBlocked(e, e.velX > 0 ? side : -side, -height * 3 / 4))
		{
			e.x -= e.velX;
			e.velX = 0;
		}
		if (e.velY < 0 && Entity.isBlocked(e, 0, -height))
		{
			e.y -= e.velY;
			e.velY = 0;
		}
		while (Entity.isBlocked(e, 0, 0))
		{
			int t = MapRenderer.getCollision(Entity.probeX, Entity.probeY);
			e.x += MapRenderer.slopeX[t];
			e.y += MapRenderer.slopeY[t];
		}
	}
	
	/**
	 * Runs after gravity is added: on the ground it cancels the fall, and it remembers where the
	 * carrier would bring the player back to.
	 */
	public static final void applyGravity()
	{
		Entity e = entity;
		platform = null;
		if (active) return;
		if (e.velY + e.accelY >= 0 && Entity.isOnGround(e))
		{
			e.velY = 0;
			e.accelY = 0;
			if (state != 1) setState(1);
			if (platform == null)
			{
				targetX = e.x;
				targetY = e.y - (MapRenderer.tileSize << 9);
			}
		} else if (state <= 1) setState(4);
	}
}
