package com.u2.comm;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The heartbeat timers of every CommSvr, on one shared timer thread: a periodic check per server
 * and one-shot timeouts for outstanding heartbeat requests, each known by its timer id.
 */
public class CommSvrTimer {
	private static final CommSvrTimer instance = new CommSvrTimer();

	private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "CommSvrTimer");
			t.setDaemon(true);
			return t;
		}
	});
	private final AtomicInteger nextTimerId = new AtomicInteger(0);
	private final ConcurrentHashMap<Integer, ScheduledFuture<?>> timeouts = new ConcurrentHashMap<Integer, ScheduledFuture<?>>();

	public static CommSvrTimer getInstance() {
		return instance;
	}

	/**
	 * Calls svr.OnHeartBeatChk() every sec seconds from now on.
	 */
	public void SetHeartBeatChkInterval(int sec, final CommSvr svr) {
		scheduler.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				try {
					svr.OnHeartBeatChk();
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		}, sec, sec, TimeUnit.SECONDS);
	}

	/**
	 * Calls svr.OnHeartBeatReqTimeout(timerId) once, sec seconds from now, unless the timer is
	 * reset first. Returns the timer id.
	 */
	public int SetHeartBeatReqTimeout(int sec, final CommSvr svr) {
		final int timerId = nextTimerId.incrementAndGet();
		timeouts.put(timerId, scheduler.schedule(new Runnable() {
			@Override
			public void run() {
				timeouts.remove(timerId);
				svr.OnHeartBeatReqTimeout(timerId);
			}
		}, sec, TimeUnit.SECONDS));
		return timerId;
	}

	public void ResetHeartBeatReqTimeout(int timerId) {
		ScheduledFuture<?> timeout = timeouts.remove(timerId);
		if (timeout != null)
			timeout.cancel(false);
	}
}
