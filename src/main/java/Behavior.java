/**
 * Entity behaviour for Game state 4, which this game does not enter: there entities only count
 * their timers down.
 */
public final class Behavior
{
	public static final void update(Entity entity)
	{
		entity.timer--;
	}
}
