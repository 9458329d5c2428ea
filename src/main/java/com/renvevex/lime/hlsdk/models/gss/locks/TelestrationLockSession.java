/*
 * Telestration session that collects drawing commands in its own TelestrationQueue and sends the
 * queue through the telestration communicator right at start and then each second; LockManager
 * also reads getCommands to merge queued sessions into one push.
 */
package com.renvevex.lime.hlsdk.models.gss.locks;

import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.PhotoLockType;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationQueue;

import java.util.List;

public class TelestrationLockSession extends LockSessionBase {

	private final TelestrationQueue telestrationQueue;

	TelestrationLockSession(final HLGssVideoManager videoManager) {
		super(videoManager, 0, 1000, PhotoLockType.TELESTRATION);
		telestrationQueue = new TelestrationQueue();
	}

	@Override
	public List<GssStateCommand> getCommands() {
		return telestrationQueue.getCommandQueue();
	}

	@Override
	public void addChange(final GssStateCommand gssStateCommand, TelestrationQueue.OperationType operationType) {
		// Changes that arrive after the session died are dropped, and adding one leaves isDying as
		// it is.
		if (!isDead) {
			telestrationQueue.addToQueue(gssStateCommand, operationType);
		}
	}

	@Override
	Deferred performUpdate() {
		return videoManager.getTelestrationCommunicator().sendTelestrationMessages(getCommands());
	}
}
