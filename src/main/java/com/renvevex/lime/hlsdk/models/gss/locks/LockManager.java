package com.renvevex.lime.hlsdk.models.gss.locks;

import com.renvevex.libballyhooj.deferred.Callback;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.PhotoLockType;
import com.renvevex.libballyhooj.gss.models.StateOperation;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.libballyhooj.gss.models.state.GssSessionState;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.OnGssSessionEndedListener;
import com.renvevex.lime.hlsdk.models.gss.events.PhotoLockDeniedEvent;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * Manages pan/zoom, and telestration locks with Gss.
 * Only valid inside Gss sessions.
 */
public class LockManager implements OnGssSessionEndedListener {
	/**
	 * Local view of each photo lock. ACQUIRING_LOCK and HAS_LOCK both count as held in
	 * localHasPhotoLock, so a request already in flight is not sent twice.
	 */
	private enum LockState {
		NO_LOCK,
		ACQUIRING_LOCK,
		HAS_LOCK,
		RELEASING_LOCK,
	}
	private final HLGssVideoManager videoManager;
	/**
	 * Sessions requested while another one runs. They start one at a time, first in first out,
	 * from alwaysAfterFinalSend.
	 */
	private LinkedList<LockSession> backupLockSessions;
	private LockSession mCurrentLockSession = null;

	private LockState mTelestrationLockState = LockState.NO_LOCK;
	private LockState mPanZoomLockState = LockState.NO_LOCK;

	private final Object mLockSync = new Object();

	// lock changes are in the process of being pushed up to gss
	private boolean mPushingChanges = false;

	public LockManager(final HLGssVideoManager videoManager) {
		this.videoManager = videoManager;
		backupLockSessions = new LinkedList<>();
	}

	@Override
	public void onSessionEnded() {
		mCurrentLockSession = null;
		backupLockSessions.clear();
		mTelestrationLockState = LockState.NO_LOCK;
		mPanZoomLockState = LockState.NO_LOCK;
		mPushingChanges = false;
	}

	/**
	 * Rebuilds the local lock states from Gss: both are cleared, then the type Gss lists for this
	 * participant is marked HAS_LOCK. With no entry the lookup gives null, setLockState ignores
	 * it, and both stay NO_LOCK.
	 */
	public void reset(final GssSessionState gssSessionState, final String localParticipantId) {
		synchronized (mLockSync) {
			mPushingChanges = false;
			setLockState(PhotoLockType.TELESTRATION, LockState.NO_LOCK);
			setLockState(PhotoLockType.PAN_ZOOM, LockState.NO_LOCK);
			final PhotoLockType ltype = (PhotoLockType) gssSessionState.getPhotoLocks().get(localParticipantId);
			setLockState(ltype, LockState.HAS_LOCK);
		}
	}

	/**
	 * Returns a telestration lock session, which may or may not be saved in the lock manager for
	 * further processing
	 *
	 * @return the telestration lock session
	 */
	public TelestrationLockSession getTelestrationLockSession() {
		Timber.d("getTelestrationLockSession");
		// A lock this client already holds still passes. Only a remote lock that blocks the type
		// leads to the denial event and a null return.
		if (lockUnavailable(PhotoLockType.TELESTRATION)) {
			// check if this client is the lock holder
			if (!localHasPhotoLock(PhotoLockType.TELESTRATION)) {
				EventBus.getDefault().post(new PhotoLockDeniedEvent(videoManager.getLocalParticipant(), PhotoLockType.TELESTRATION));
				return null;
			}
		}

		// Telestration sessions may queue behind each other, but never while a pan/zoom session is
		// alive or a push is in progress.
		if (mPushingChanges || isLockSessionActiveAndOfType(PhotoLockType.PAN_ZOOM)) {
			return null; // can't support nested locks at this point
		} else if (mCurrentLockSession == null) {
			// start a new session
			startLockSession(new TelestrationLockSession(videoManager));
			return (TelestrationLockSession) mCurrentLockSession;
		} else {
			// a session is already running
			// queue in backupLockSessions to run after the current lock session
			final TelestrationLockSession telestrationLockSession = new TelestrationLockSession(videoManager);
			// A queued session has no timer until it is popped, but it still collects changes
			// through addChange.
			backupLockSessions.add(telestrationLockSession);
			return telestrationLockSession;
		}
	}

	/**
	 * Returns a pan/zoom lock session, which may or may not be saved in the lock manager for
	 * further processing
	 *
	 * @return the pan/zoom lock session
	 */
	public PanZoomLockSession getPanZoomLockSession() {
		Timber.d("getPanZoomLockSession");
		// Pan/zoom is blocked by any remote photo lock, telestration included.
		if (lockUnavailable(PhotoLockType.PAN_ZOOM)) {
			// check if this client is the lock holder
			if (!localHasPhotoLock(PhotoLockType.PAN_ZOOM)) {
				EventBus.getDefault().post(new PhotoLockDeniedEvent(videoManager.getLocalParticipant(), PhotoLockType.PAN_ZOOM));
				return null;
			}
		}

		if (!(videoManager.isPhotoMode() || videoManager.isDocSharing())) {
			return null;
		} else if (mPushingChanges || isLockSessionActiveAndOfType(PhotoLockType.TELESTRATION)) {
			return null; // can't support nested sessions at this point
		} else if (mCurrentLockSession == null) {
			startLockSession(new PanZoomLockSession(videoManager));
			return (PanZoomLockSession) mCurrentLockSession;
		} else {
			// a session is already running
			// queue in backupLockSessions to run after the current lock session
			final PanZoomLockSession panZoomLockSession = new PanZoomLockSession(videoManager);
			backupLockSessions.add(panZoomLockSession);
			return panZoomLockSession;
		}
	}

	/**
	 * Determine if, either, the telestration or pan-zoom lock session is currently running and
	 *  alive.
	 *
	 * @param lockType either PhotoLockType.TELESTRATION or PhotoLockType.PAN_ZOOM
	 * @return true if the telestration or pan-zoom lock is running, false otherwise
	 */
	private boolean isLockSessionActiveAndOfType(final PhotoLockType lockType) {
		// False when there is no current session, since instanceof on null is false and isDead()
		// is never reached.
		return (lockType == PhotoLockType.TELESTRATION
				&& mCurrentLockSession instanceof TelestrationLockSession
				|| lockType == PhotoLockType.PAN_ZOOM
				&& mCurrentLockSession instanceof PanZoomLockSession)
				&& !mCurrentLockSession.isDead();
	}

	/**
	 * Set the new lock session as the current lock session.
	 *
	 * @param lockSession the new session
	 */
	private void startLockSession(final LockSession lockSession) {
		// acquire the photo lock
		Timber.d(">>>andrsdk-342 startLockSession: %s", lockSession.getLockType());
		// Set before acquiring so the callback below can tell whether this session was replaced or
		// cleared meanwhile.
		mCurrentLockSession = lockSession;
		// acquireLock returns an already-run Deferred when locks are not required or already held,
		// so startUpdating may run before this call returns.
		acquireLock(videoManager.getLocalParticipant().getParticipantId(), mCurrentLockSession.getLockType())
				.addBlocks(o -> {
					// only start updating if the session wasn't replaced or invalidated
					// in the meantime
					if (mCurrentLockSession == lockSession) {
						mCurrentLockSession.startUpdating();
					}
					return true;
				}, e -> {
					Timber.e(e, "error getting photo lock.%s", lockSession.getLockType());
					// A failed acquire drops every session and reloads the view from Gss. The
					// denial event is posted only for INVALID_STATE_CHANGE.
					invalidateLockSessions(true);
					if (BallyhooExceptionDB.getErrorCode(e) == BallyhooExceptionDB.INVALID_STATE_CHANGE.getCode()) {
						EventBus.getDefault().post(new PhotoLockDeniedEvent(videoManager.getLocalParticipant(), lockSession.getLockType()));
					}
					return false;
				});
	}

	/**
	 * End the lock session, releasing its photo lock after the final send of the
	 * session data.
	 *
	 * @param completedLockSession the session being ended
	 * @param deferred             the final send of the session data
	 */
	public void endLockSession(final LockSession completedLockSession, final Deferred deferred) {
		// The release is chained after the final send, so the lock is kept until the last data has
		// been sent.
		deferred.addBlocks(new Callback<Object>() {
			@Override
			public Object cb(Object context) throws Exception {
				return releaseLock(videoManager.getLocalParticipant().getParticipantId(), completedLockSession.getLockType());
			}
		}, e -> {
			Timber.e(e, ">>>andrsdk-342 Error ending lock session.");
			invalidateLockSessions(true);
			return false;
		});

		// Added after the release block, so it runs once that block has run, on both the success
		// and the failure path.
		deferred.addBlocks(o -> {
			alwaysAfterFinalSend();
			return true;
		}, e -> {
			alwaysAfterFinalSend();
			return false;
		});
	}

	/**
	 * Clearing first lets startLockSession install the next queued session as current.
	 */
	private void alwaysAfterFinalSend() {
		Timber.d(">>>andrsdk-342 setting mCurrentLockSession to null");
		mCurrentLockSession = null;
		if (!backupLockSessions.isEmpty()) {
			startLockSession(backupLockSessions.pop());
		}
	}

	/**
	 * Does nothing when no session is current, even if sessions are queued. It always ends by
	 * resyncing the lock states from Gss through reset.
	 */
	public void invalidateLockSessions(final boolean fromSyncException) {
		if (mCurrentLockSession != null) {
			mCurrentLockSession.invalidate();
			mCurrentLockSession = null;
			if (backupLockSessions != null) {
				final ListIterator<LockSession> backupLockSessionListIterator = backupLockSessions.listIterator(0);
				while (backupLockSessionListIterator.hasNext()) {
					backupLockSessionListIterator.next().invalidate();
				}
				backupLockSessions.clear();
			}
			if (videoManager.isActive() && fromSyncException) {
				// reset client view only when invalidation came from Exception
				videoManager.setPhotoTransformMatrixFromGSS();
				TelestrationManager.getInstance().reset();
			}
			reset(videoManager.getGssSessionState(), videoManager.getLocalParticipant().getParticipantId());
		}
	}

	public List<StateParticipant> getParticipantsWithLock(final PhotoLockType lockType) {
		return StreamSupport.stream(videoManager.getGssSessionState().getPhotoLocks().entrySet())
				.filter(entry -> entry.getValue() == lockType)
				.map(photoLocks -> (StateParticipant) videoManager.getGssSessionState().getStateParticipants().get(photoLocks.getKey()))
				.collect(Collectors.toList());
	}

	/**
	 * Unknown types count as unavailable. A remote telestration lock does not block telestration,
	 * but pan/zoom needs no remote lock of either type.
	 */
	private boolean lockUnavailable(final PhotoLockType lockType) {
        switch (lockType) {
        case PAN_ZOOM:
            return localHasPhotoLock(PhotoLockType.PAN_ZOOM)
                    || remoteHasPhotoLock(PhotoLockType.PAN_ZOOM)
                    || remoteHasPhotoLock(PhotoLockType.TELESTRATION);
        case TELESTRATION:
            return localHasPhotoLock(PhotoLockType.TELESTRATION)
                    || remoteHasPhotoLock(PhotoLockType.PAN_ZOOM);
        default:
            return true;
        }
	}

    /**
     * RELEASING_LOCK and NO_LOCK count as not held.
     */
    private boolean localHasPhotoLock(final PhotoLockType lockType) {
        switch (lockType) {
        case PAN_ZOOM:
            return (mPanZoomLockState == LockState.ACQUIRING_LOCK
                    || mPanZoomLockState == LockState.HAS_LOCK);
        case TELESTRATION:
            return (mTelestrationLockState == LockState.ACQUIRING_LOCK
                    || mTelestrationLockState == LockState.HAS_LOCK);
        default:
            return false;
        }
    }

    private boolean remoteHasPhotoLock(final PhotoLockType lockType) {
        return hasLock(videoManager.getRemoteParticipants(), lockType);
    }

    private boolean hasLock(final List<StateParticipant> stateParticipants, final PhotoLockType lockType) {
        for (final StateParticipant stateParticipant : stateParticipants) {
            if (hasLock(stateParticipant.getParticipantId(), lockType)) {
                return true;
            }
        }
        return false;
    }

    private boolean hasLock(final String participantId, final PhotoLockType lockType) {
        // A participant without an entry never matches, because lockType is compared to the map
        // value by identity.
        return videoManager.getGssSessionState().getPhotoLocks().get(participantId) == lockType;
    }

	/**
	 * successCallback may be null. It also runs when no release was needed, because releaseLock
	 * then returns an already-run Deferred.
	 */
	public void releasePanZoomLock(final Runnable successCallback) {
		releaseLock(videoManager.getLocalParticipant().getParticipantId(), PhotoLockType.PAN_ZOOM)
				.addCallback(context -> {
					Timber.d("pan/zoom lock released");
					if (successCallback != null) {
						successCallback.run();
					}
					return null;
				});
	}

	/**
	 * Compress all telestration sessions into a single series of signals and push them up to Gss.
	 *
	 * @return a Deferred that succeeds if the sessions ran successfully and fails otherwise
	 */
	public Deferred pushTelestrationLockSessions() {
		Timber.d("pushTelestrationLockSessions");
		Deferred deferred;

		// With nothing to push, this returns an already-run Deferred and leaves mPushingChanges
		// false.
		if (mCurrentLockSession == null) {
			return videoManager.runBlock(() -> true);
		}

		// Makes both session getters return null until the push settles.
		mPushingChanges = true;
		List<GssStateCommand> flattenedTelestrationCommands = new ArrayList<>();
		if (mCurrentLockSession instanceof TelestrationLockSession) {
			flattenedTelestrationCommands.addAll(((TelestrationLockSession) mCurrentLockSession).getCommands());
		}
		// Only the leading run of telestration sessions in the queue is merged, and merging stops
		// at the first pan/zoom session. For a queue of [T, T, P, T], the current session's
		// commands plus the first two are sent.
		if (!backupLockSessions.isEmpty()) {
			final ListIterator<LockSession> backupLockSessionListIterator = backupLockSessions.listIterator(0);
			while (backupLockSessionListIterator.hasNext()) {
				final LockSession ls = backupLockSessionListIterator.next();
				if (ls instanceof TelestrationLockSession) {
					flattenedTelestrationCommands.addAll(((TelestrationLockSession) ls).getCommands());
				} else {
					break;
				}
			}
		}

		// Runs acquire, then send, then release. The send Deferred is returned from the callback
		// so the later blocks follow it.
		if (flattenedTelestrationCommands.size() > 0) {
			deferred = acquireLock(videoManager.getLocalParticipant().getParticipantId(),
					PhotoLockType.TELESTRATION);
			deferred.addCallback((Callback<Object>) context -> {
				final Deferred send = videoManager.getTelestrationCommunicator().sendTelestrationMessages(flattenedTelestrationCommands);
				send.addBlocks(context1 -> {
					// release the telestration lock
					return releaseLock(videoManager.getLocalParticipant().getParticipantId(),
							PhotoLockType.TELESTRATION);
				}, e -> {
					releaseLock(videoManager.getLocalParticipant().getParticipantId(),
							PhotoLockType.TELESTRATION);
					throw (Exception) e;
				});
				return send;

			});
		} else {
			deferred = videoManager.runBlock(() -> true);
		}
		// Either way every session is dropped. Only a failure also reloads the view from Gss.
		deferred.addBlocks(o -> {
			invalidateLockSessions(false);
			mPushingChanges = false;
			return true;
		}, e -> {
			invalidateLockSessions(true);
			mPushingChanges = false;
			throw (Exception) e;
		});
		return deferred;
	}

	/**
	 * Outside a push, skipped when the next queued session needs the same type, so back-to-back
	 * sessions of one type keep the lock instead of releasing and re-acquiring it.
	 */
	private boolean isAppropriateToReleaseLock(final PhotoLockType lockType) {
		return localHasPhotoLock(lockType)
				&& isPhotoLockRequired()
				&& (mPushingChanges
				|| backupLockSessions.peek() == null
				|| backupLockSessions.peek().getLockType() != lockType);
	}

	private boolean isAppropriateToAcquireLock(final PhotoLockType lockType) {
		return isPhotoLockRequired() && !localHasPhotoLock(lockType);
	}

	private boolean isPhotoLockRequired() {
		// A missing session state means locks are not required.
		return videoManager.getGssSessionState() != null
				&& videoManager.getGssSessionState().getPhotoLockRequired();
	}

	/**
	 * Pushes new GssStateCommands to Gss requesting a particular lockType
	 * (assuming photo locks are in use by this session)
	 *
	 * @param photoLockRequester the client requesting the lock
	 * @param lockType           the type of lock being requested
	 * @return a Deferred for the acquisition request pushed up to Gss,
	 * or an already run one if it was not required in the first place
	 */
	private Deferred acquireLock(final String photoLockRequester, final PhotoLockType lockType) {
		if (!isAppropriateToAcquireLock(lockType)) {
			return videoManager.runBlock(() -> true);
		}
		Timber.d("acquireLock: " + lockType + "\n pan zoom state: "
				+ mPanZoomLockState + " telestration state: " + mTelestrationLockState);

		// Set before the request so concurrent callers see the lock as held and do not send a
		// second CREATE.
		setLockState(lockType, LockState.ACQUIRING_LOCK);

		final GssStateCommand gssStateCommand = new GssStateCommand(
				"role/params/photo_locks/" + photoLockRequester,
				StateOperation.CREATE, Collections.singletonList(lockType.getLockName()));
		final Deferred updateState = videoManager.updateState(gssStateCommand);
		updateState.addBlocks(o -> {
			Timber.d("we got the lock: " + lockType);
			setLockState(lockType, LockState.HAS_LOCK);
			return null;
		}, e -> {
			Timber.e(e, "ANDRSDK-742 failed to get lock: %s", lockType);
			setLockState(lockType, LockState.NO_LOCK);
			// Rethrown so later error blocks, as in startLockSession and
			// pushTelestrationLockSessions, still see the failure.
			throw (Exception) e;
		});
		return updateState;
	}

	private void setLockState(final PhotoLockType lockType, final LockState lockState) {
		// A null type is ignored; reset passes one when Gss lists no lock for this participant.
		if (lockType == null) {
			return;
		}
		synchronized (mLockSync) {
			switch (lockType) {
			case PAN_ZOOM:
				mPanZoomLockState = lockState;
				break;
			case TELESTRATION:
				mTelestrationLockState = lockState;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Pushes new GssStateCommands to Gss so that this client's lock is released
	 * (assuming photo locks are in use by this session)
	 *
	 * @param photoLockRequester the client releasing the lock
	 * @param lockType           the lock to release
	 * @return a Deferred for the release request pushed up to Gss,
	 * or an already run one if it was not required in the first place
	 */
	private Deferred releaseLock(final String photoLockRequester, final PhotoLockType lockType) {
		if (!isAppropriateToReleaseLock(lockType)) {
			return videoManager.runBlock(() -> true);
		}

		Timber.d("releaseLock\npan zoom lock: " + mPanZoomLockState
				+ " telestration lock: "
				+ mTelestrationLockState);

		// Both types move to RELEASING_LOCK because the DELETE below removes this participant's
		// single photo lock entry, whatever its type.
		switch (mPanZoomLockState) {
		case ACQUIRING_LOCK:
		case HAS_LOCK:
		case RELEASING_LOCK:
			setLockState(PhotoLockType.PAN_ZOOM, LockState.RELEASING_LOCK);
			break;
		default:
		}

		switch (mTelestrationLockState) {
		case ACQUIRING_LOCK:
		case HAS_LOCK:
		case RELEASING_LOCK:
			setLockState(PhotoLockType.TELESTRATION, LockState.RELEASING_LOCK);
			break;
		default:
		}

		final GssStateCommand gssStateCommand = new GssStateCommand(
				"role/params/photo_locks/" + photoLockRequester,
				StateOperation.DELETE, Collections.singletonList(""));
		final Deferred updateState = videoManager.updateState(gssStateCommand);
		updateState.addBlocks(o -> {
			Timber.d("released lock");
			synchronized (mLockSync) {
				// Only types still in RELEASING_LOCK are cleared, so a type acquired again
				// meanwhile keeps its state.
				switch (mPanZoomLockState) {
				case RELEASING_LOCK:
					setLockState(PhotoLockType.PAN_ZOOM, LockState.NO_LOCK);
					break;
				default:
				}

				switch (mTelestrationLockState) {
				case RELEASING_LOCK:
					setLockState(PhotoLockType.TELESTRATION, LockState.NO_LOCK);
					break;
				default:
				}
			}
			return null;
		}, e -> {
			Timber.e(e, "failed to release lock");
			synchronized (mLockSync) {
				switch (mPanZoomLockState) {
				case RELEASING_LOCK:
					setLockState(PhotoLockType.PAN_ZOOM, LockState.NO_LOCK);
					break;
				default:
				}

				switch (mTelestrationLockState) {
				case RELEASING_LOCK:
					setLockState(PhotoLockType.TELESTRATION, LockState.NO_LOCK);
					break;
				default:
				}
			}
			throw (Exception) e;
		});
		return updateState;
	}
}
