/* Stand-in for the maker's it.jrc.scheduler library (not served by any registry): written from its callers.
 * Jobs wait in memory in arrival order; their files in the job folder let start() take them up again. */
package it.jrc.scheduler;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;

import org.apache.log4j.Logger;

public class Scheduler {

	private static Logger logger = Logger.getLogger(Scheduler.class.getName());
	private File folder;
	private LinkedList<CachedJob> jobs = new LinkedList<CachedJob>();
	private boolean destroyed = false;

	public Scheduler(String jobFolder) {
		folder = new File(jobFolder);
		folder.mkdirs();
	}

	public synchronized void schedule(CachedJob job) {
		jobs.add(job);
		notifyAll();
	}

	/**
	 * Blocks until a job is there; null once destroyed or when the waiting thread is interrupted.
	 */
	public synchronized CachedJob next() {
		try {
			while (!destroyed && jobs.isEmpty())
				wait();
		} catch (InterruptedException e) {
			return null;
		}
		return destroyed ? null : jobs.removeFirst();
	}

	/**
	 * Schedules the job files left in the folder in name order, leaving failed ones aside.
	 */
	public void start() {
		File[] files = folder.listFiles();
		if (files == null)
			return;
		Arrays.sort(files);
		for (File f : files)
			if (f.isFile() && !f.getName().endsWith(CachedJob.FAILED))
				schedule(new CachedJob(f));
		logger.info("scheduler started on " + folder + " with " + jobs.size() + " jobs");
	}

	public synchronized void destroy() {
		destroyed = true;
		notifyAll();
		logger.info("scheduler stopped");
	}
}
