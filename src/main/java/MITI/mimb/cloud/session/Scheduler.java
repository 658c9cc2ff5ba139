/*
 * Runs registered tasks from one java.util.Timer thread that ticks every 5 seconds. On each tick
 * every task checks whether its interval has passed since its last run and, if so, runs
 * onIntervalElapsed. Tasks run one after another on that thread, so a slow task delays the others,
 * and intervals are rounded up to the next tick.
 */
package MITI.mimb.cloud.session;

import MITI.messages.MimbCloudProvider.MCP;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class Scheduler {

	// Internal timer interval
	private static final int SCHEDULER_TIMER_PERIOD_SEC = 5;
	
	
	public static abstract class Task 
	{
		LocalDateTime lastUpdated = LocalDateTime.now();
		
		long intervalSec = 0;
		String name = "";
		
		public Task(String _name, int _intervalSec) {
			intervalSec = _intervalSec;
			name = _name != null ? _name : "";
			if(name.isEmpty()) name = "UnnamedTask";
		}
		
		//this method is called on scheduled interval execution point
		public abstract void onIntervalElapsed();

		void internalCall() 
		{
			LocalDateTime nowDate = LocalDateTime.now();
			// Whole seconds since the last run; lastUpdated is reset before the call, so a task
			// that throws still waits a full interval before its next run.
			long df = Duration.between(lastUpdated, nowDate).getSeconds();
			
			if(df >= intervalSec)
			{
				lastUpdated = nowDate;
				
				MCP.DEBUG.log(String.format("Executing task: %s, interval: %d", name, intervalSec));
				
				try
				{
									
					this.onIntervalElapsed();
				}catch(Exception e)
				{
					e.printStackTrace();
					MCP.ERROR.log(String.format("Task '%s' failed. Message: %s", name, e.getMessage()));
				}
				
			}
		}
	}
	

	Timer schedulerTimer = null;
	Set<Task> tasks = new HashSet<Task>();

	/**
	 * Starts internal scheduler. This scheduler handles tasks by scheduling them with internal timer
	 */
	public Scheduler() 
	{
		schedulerTimer = new Timer();
		schedulerTimer.schedule(new TimerTask() {
			
			@Override
			public void run() 
			{
				Task tasksArr[] = null;
				
				synchronized(tasks) 
				{
					// Copies the tasks under the lock, so addTask can run while tasks execute
					// without either waiting on the other.
					tasksArr = new Task[tasks.size()];
					tasks.toArray(tasksArr);
				}
				
				for(Task task : tasksArr)
				{
					try
					{
						task.internalCall();
					}catch(Exception e)
					{
						MCP.ERROR.log(String.format("Task %s failed", task.name));
						e.printStackTrace();
					}
				}
				
			}
		}, 0, SCHEDULER_TIMER_PERIOD_SEC * 1000);
		
		
		
	}
	
	/**
	 * Add task to be executed by scheduler with defined interval
	 * @param task
	 */
	public void addTask(Task task) 
	{
		synchronized (tasks) 
		{
			tasks.add(task);
		}
	}
	
	public void close() 
	{
		if(schedulerTimer != null) 
		{
			// Cancel stops further ticks; a tick already running is allowed to finish.
			schedulerTimer.cancel();
		}
	}
}
