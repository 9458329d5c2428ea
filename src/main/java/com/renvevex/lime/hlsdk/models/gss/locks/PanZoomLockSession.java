/*
 * Pan/zoom session that keeps only the latest photo transform matrix, starting from the video
 * manager's current one, and pushes it to Gss 100 ms after start and then every 500 ms.
 */
package com.renvevex.lime.hlsdk.models.gss.locks;

import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.PhotoLockType;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationQueue;

import java.util.Collections;
import java.util.List;

public class PanZoomLockSession extends LockSessionBase {
	private float[] matrix;

	PanZoomLockSession(final HLGssVideoManager videoManager) {
		super(videoManager, 100, 500, PhotoLockType.PAN_ZOOM);
		matrix = videoManager.getPhotoTransformationMatrix();
	}

	@Override
	public List<GssStateCommand> getCommands() {
		return Collections.singletonList(
				HLGssVideoManager.INSTANCE.getGssSessionState().buildUpdatePhotoTransformMatrixCommand(matrix));
	}

	@Override
	public void addChange(final GssStateCommand gssStateCommand, TelestrationQueue.OperationType operationType) {
		synchronized (pushLock) {
			if (!isDead) {
				// A new change revives a completing session, so the timer keeps running until
				// changes stop; each matrix replaces the last, so only the newest is sent.
				isDying = false;
				matrix = (float[]) gssStateCommand.getParameters();
			}
		}
	}

	@Override
	Deferred performUpdate() {
		return videoManager.updatePhotoTransformMatrix(matrix);
	}
}
