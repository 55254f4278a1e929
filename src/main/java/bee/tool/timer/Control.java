/*
 * Runs a Task subclass repeatedly. start builds the task once from its Config by reflection, and
 * on failure it logs the error and returns. Otherwise it schedules go() on a new daemon Timer
 * named after the class, first after one interval, then every interval seconds.
 */
package bee.tool.timer;

import bee.tool.log.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 定时任务控制：在守护线程上每interval秒执行一次任务
 */
public final class Control {
	private Control(){
		
	}
	
	public static class Config{
		final Class<? extends Task> task;
		public int interval;										// 间隔，秒
		
		public Config(Class<? extends Task> task){
			this.task = task;
		}
	}
	
	public static void start(final Config config){
		final Task task;
		try {
			task = config.task.newInstance();
		} catch (Exception e) {
			Log.error("Instance "+config.task.getName()+" fail!",e);
			return;
		}
		// 1000L keeps the multiplication in long. An interval of 0 or less makes schedule throw
		// IllegalArgumentException.
		long period = config.interval*1000L;
		new Timer(config.task.getName(),true).schedule(new TimerTask(){
			public void run() {
				try {
					task.go();
				} catch (RuntimeException e) {	// 一次出错不停定时器
					Log.error(config.task.getName()+" fail!",e);
				}
			}
		}, period, period);
	}
}
