/*
 * Gives lock sessions a shared timer-driven lifecycle. Once started, a java.util.Timer calls
 * flushLockSessionCommands every updatePeriod ms, and each call pushes the subclass's
 * performUpdate result to Gss. complete() only marks the session dying, so the next tick sends one
 * last update, marks it dead, stops the timer and passes that update's Deferred to
 * LockManager.endLockSession, which releases the lock and starts the next queued session. pushLock
 * guards the flags shared with the timer thread.
 */
package com.renvevex.lime.hlsdk.models.gss.locks;

import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.gss.models.PhotoLockType;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;

import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

public abstract class LockSessionBase implements LockSession {
	final HLGssVideoManager videoManager;
	final Object pushLock = new Object();
	boolean isDead;
	boolean isDying;
	private Timer updateTimer;
	private final long timerDelay, updatePeriod;
	private boolean isStarted;
	private TimerTask updateTimerTask;
	private PhotoLockType lockType;

	LockSessionBase(final HLGssVideoManager videoManager, final long timerDelay, final long updatePeriod,
	                final PhotoLockType lockType) {
		this.videoManager = videoManager;
		this.timerDelay = timerDelay;
		this.updatePeriod = updatePeriod;
		// The task is built once per session, and a TimerTask cannot be scheduled twice, so
		// startUpdating refuses a second start.
		this.updateTimerTask = new TimerTask() {
			@Override
			public void run() {
				flushLockSessionCommands();
			}
		};
		this.lockType = lockType;
	}

	@Override
	public void startUpdating() {
		if (isStarted || this.isDead) {
			Timber.d("trying to start already started lock session");
			return;
		}

		updateTimer = new Timer();
		updateTimer.schedule(updateTimerTask, timerDelay, updatePeriod);
		isStarted = true;
	}

	@Override
	public void invalidate() {
		Timber.d("andr-1419 invalidate: %s", this);
		synchronized (pushLock) {
			if (updateTimer != null) {
				updateTimer.cancel();
				updateTimer = null;
				isDead = true;
			}
		}
	}

	@Override
	public void complete() {
		synchronized (pushLock) {
			isDying = true;
		}
	}

	@Override
	public PhotoLockType getLockType() {
		return lockType;
	}

	@Override
	public boolean isDead() {
		return isDead;
	}

	private void flushLockSessionCommands() {
		synchronized (pushLock) {
			if (isDead) {
				return;
			}

			// For example, after complete(), the next tick still flushes the pending changes once,
			// then ends the session; a subclass can clear isDying before that tick to keep it
			// alive.
			if (isDying) {
				isDead = true;
				updateTimer.cancel();
			}
			if (videoManager.isActive()) {
				final Deferred performUpdate = performUpdate();
				if (isDead) {
					// this was the final update; end the session once it completes
					onSessionEnded(performUpdate);
				}
			}
		}
	}

	protected void onSessionEnded(final Deferred deferred) {
		videoManager.getLockManager().endLockSession(this, deferred);
	}

	abstract Deferred performUpdate();
}
