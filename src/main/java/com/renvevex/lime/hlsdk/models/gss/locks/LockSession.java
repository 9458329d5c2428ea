/*
 * Contract for a unit of work that holds one photo lock type while it batches state commands;
 * LockManager starts it once that lock is acquired, then ends or invalidates it.
 */
package com.renvevex.lime.hlsdk.models.gss.locks;

import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.PhotoLockType;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationQueue;

import java.util.List;

/**
 * A LockSession is created for any operation requiring a GSS lock
 */
public interface LockSession {
	void addChange(final GssStateCommand gssStateCommand, final TelestrationQueue.OperationType operationType);

	void startUpdating();

	void invalidate();

	void complete();

	List<GssStateCommand> getCommands();

	PhotoLockType getLockType();

	boolean isDead();
}
