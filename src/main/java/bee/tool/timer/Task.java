/*
 * Base type for periodic jobs. Control creates them with newInstance, so a subclass needs an
 * accessible no-argument constructor.
 */
package bee.tool.timer;

/**
 * 定时任务，由Control按间隔调用go()
 */
public abstract class Task {
	protected abstract void go();
}
