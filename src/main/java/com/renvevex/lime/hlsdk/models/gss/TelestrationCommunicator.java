/*
 * Relays AR telestration drawings (curves, arrows and push pins) between session participants over
 * direct GSS streams, and writes the resulting drawables into GSS state. A sender opens one pipe
 * per drawable uid. It keeps the output end in relayingOutputStreams and hands the input end to
 * sendDirectStream. On the receiving side, gssStreamMessage routes each incoming stream by purpose
 * to a handler, which reads fixed-size big-endian frames on a pool thread. When the local video is
 * not frozen, the handler builds the drawable here and creates it in GSS; when it is frozen, the
 * handler converts the points to world points or a pose and relays them back to the sender on a
 * second pipe. Participant-to-stream ids are kept in relayingStreams, set after joinDirectStream
 * succeeds, and cleared together with every pipe when the session ends.
 */
package com.renvevex.lime.hlsdk.models.gss;

import android.graphics.PointF;

import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.deferred.Errback;
import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB;
import com.renvevex.libballyhooj.gss.TelestrationCommandGenerator;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.PhotoLockType;
import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.libballyhooj.gss.models.WorldPoint;
import com.renvevex.libballyhooj.utils.Utils;
import com.renvevex.lime.hlsdk.models.gss.events.PhotoLockDeniedEvent;
import com.renvevex.lime.hlsdk.models.gss.locks.LockSession;
import com.renvevex.lime.hlsdk.models.renderer.telestration.ARTelestration;
import com.renvevex.lime.hlsdk.models.renderer.telestration.ARTelestrationDrawableArrow;
import com.renvevex.lime.hlsdk.models.renderer.telestration.ARTelestrationDrawableCurve;
import com.renvevex.lime.hlsdk.models.renderer.telestration.ARTelestrationDrawablePushPin;
import com.renvevex.lime.hlsdk.models.renderer.telestration.ControlPoint;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationModelAR;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * Implements the session-ended callback so that every pipe, incoming stream and participant stream
 * mapping is dropped when the session ends.
 */
public class TelestrationCommunicator implements OnGssSessionEndedListener {
    // purposes
    private static final String RELAYING_AR_CURVE_IMAGE_POINTS = "ar_curve_image_points";
    private static final String RELAYING_AR_CURVE_WORLD_POINTS = "ar_curve_world_points";
    private static final String RELAYING_AR_ARROW_IMAGE_POINTS = "ar_arrow_image_points";
    private static final String RELAYING_AR_ARROW_WORLD_POINTS = "ar_arrow_world_points";
    private static final String RELAYING_AR_PUSH_PIN_IMAGE_POINTS = "ar_push_pin_image_points";
    private static final String RELAYING_AR_PUSH_PIN_POSE = "ar_push_pin_pose";

    /**
     * Supplies the local participant, the role, the frozen state, the lock manager, and the GSS
     * client and token used for every direct-stream call.
     */
    private final HLGssVideoManager videoManager;

    // key: participantId, value: streamId
    private Map<String, String> relayingStreams;
    // key: telestration uid, value: Output Stream
    private Map<String, Closeable> relayingOutputStreams;
    /**
     * Runs one blocking read loop per incoming relayed stream. The constructor explains how it is
     * sized.
     */
    private ExecutorService relayingExecutorService;
    // key: telestration uid, value: Input Stream
    private Map<String, Closeable> relayingInputStreams;

    /**
     * Starts with empty maps. Streams are requested by prepareRelayingStreams or
     * prepareRelayingStream, or joined when a remote participant requests one.
     */
    public TelestrationCommunicator(HLGssVideoManager videoManager) {
        this.videoManager = videoManager;
        this.relayingStreams = new HashMap<>();
        this.relayingOutputStreams = new HashMap<>();
        this.relayingInputStreams = new HashMap<>();
        // Each incoming stream's blocking read loop runs on its own worker thread for the whole
        // life of that stream, so streams arriving meanwhile are read at the same time. Idle
        // threads end after 30 seconds.
        this.relayingExecutorService = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 30, TimeUnit.SECONDS, new SynchronousQueue<>());
    }

    //region Interactions with Session

    @Override
    public void onSessionEnded() {
        // Closes every open pipe and incoming stream and forgets all participant stream ids, so a
        // later session starts from empty maps.
        clearAllRelayingStreams();
    }

    // Telestration messages
    public Deferred sendTelestrationMessages(List<GssStateCommand> commands) {
        // The joined text is used only for the debug log.
        StringBuilder builder = new StringBuilder();
        for (GssStateCommand gssStateCommand : commands) {
            builder.append(gssStateCommand.toString()).append("\n");
        }
        Timber.d(">>andrsdk-342 sendTelestrationMessages: %s", builder);
        Deferred deferred;
        // Several commands go out as one batch whose result is given per command. A single command
        // uses updateState. An empty list never reaches GSS and resolves straight to true.
        if (commands.size() > 1) {
            deferred = videoManager.updateBatchState(commands);
            // Reads the batch result as an Object[] of Booleans in the same order as commands, so
            // index i maps back to commands.get(i). For example, with three commands and results
            // [true, false, true], only the second command is rolled back. The results are passed
            // on unchanged.
            deferred.addCallback(results -> {
                List<GssStateCommand> failedCommands = new ArrayList<>(commands.size());
                Object[] objects = (Object[]) results;
                for (int i = 0; i < objects.length; i++) {
                    Boolean aBoolean = (Boolean) objects[i];
                    if (aBoolean.equals(false)) {
                        failedCommands.add(commands.get(i));
                    }
                }
                if (!failedCommands.isEmpty()) {
                    Timber.e("andr-1708 failed command");
                    rollbackTelestration(failedCommands);
                }

                return results;
            });
        } else if (commands.size() == 1) {
            deferred = videoManager.updateState(commands.get(0));
        } else {
            deferred = new Deferred();
            deferred.resolve(true);
        }
        // An INVALID_STATE_CHANGE error code is reported as a denied telestration photo lock. For
        // any error, every command in the list is rolled back, not only the ones that failed, and
        // the chain continues with false.
        deferred.addErrback(throwable -> {
            Timber.e(throwable, "andrsdk-342 error sending telestration messages: %s", commands.size());
            if (commands.get(0) != null) {
                Timber.e("andrsdk-342 could not send telestration message\n%s", commands.get(0).toString());
            }
            if (BallyhooExceptionDB.getErrorCode(throwable) == BallyhooExceptionDB.INVALID_STATE_CHANGE.getCode()) {
                EventBus.getDefault().post(new PhotoLockDeniedEvent(videoManager.getLocalParticipant(), PhotoLockType.TELESTRATION));
            }
            rollbackTelestration(commands);
            return false;
        });
        return deferred;
    }

    /**
     * Relay AR Curve Telestration from Helper to Expert
     */
    public void relayARCurveImagePoints(String curveUid, String telestrationColor) {
        String participantId = videoManager.getReceiverId();
        relayARTelestration(participantId, curveUid, telestrationColor, RELAYING_AR_CURVE_IMAGE_POINTS);
    }

    /**
     * Relay AR Arrow Telestration from Helper to Expert
     */
    public void relayARArrowImagePoints(String arrowUid, String telestrationColor) {
        String participantId = videoManager.getReceiverId();
        relayARTelestration(participantId, arrowUid, telestrationColor, RELAYING_AR_ARROW_IMAGE_POINTS);
    }

    /**
     * Relay AR Push Pin Telestration from Helper to Expert
     */
    public void relayARPushPinImagePoints(String pushPinUid, String telestrationColor) {
        String participantId = videoManager.getReceiverId();
        relayARTelestration(participantId, pushPinUid, telestrationColor, RELAYING_AR_PUSH_PIN_IMAGE_POINTS);
    }

    /**
     * Relay AR drawable Telestration
     */
    public void relayARTelestration(String participantId, String uid, String telestrationColor, String type) {
        PipedOutputStream relayingStream = new PipedOutputStream();
        PipedInputStream inputStream = null;
        try {
            inputStream = new PipedInputStream(relayingStream);

            // Keep the output stream until receive the corresponding telestration from Expert
            setRelayingStream(relayingOutputStreams, uid, relayingStream);

            // The uid in metadata[0] is what the receiving handler keys its input stream and its
            // drawable on, and metadata[1] carries the color. 60000 is passed as the byteCount
            // argument.
            sendRelayingStream(participantId, type, new Object[]{uid, telestrationColor}, inputStream, 60000);
        } catch (IOException e) {
            Timber.e(e, "andrsdk-342 Cannot create a relaying pipeline");
            Utils.closeQuietly(inputStream);
            Utils.closeQuietly(relayingStream);
        }
    }

    /**
     * Send ARCurve image normalized point of Helper's Touch Screen
     */
    public void sendImagePoints(String telestrationUid, PointF imagePoint) {
        // Points are dropped silently when there is no pipe for the uid, for example before
        // relayARTelestration has run or after finishRelayingOutputStream has removed it.
        if (imagePoint == null) {
            return;
        }
        OutputStream outputStream = (OutputStream) getRelayingStream(relayingOutputStreams, telestrationUid);
        if (outputStream == null) { // telestration UID has not been added to connection info yet
            return;
        }
        // The frame layout matches processImagePoints: x then y as big-endian 32-bit floats, 8
        // bytes in all. For the point (0.5, 0.25) the bytes are 3F 00 00 00 3E 80 00 00.
        final ByteBuffer bb = ByteBuffer.allocate(8);
        bb.order(ByteOrder.BIG_ENDIAN);

        try {
            bb.putFloat(imagePoint.x);
            bb.putFloat(imagePoint.y);
            // putFloat has moved the position to 8. Rewinding makes remaining() report the full 8
            // bytes to write.
            bb.position(0);

            outputStream.write(bb.array(), bb.arrayOffset(), bb.remaining());
            // Flushing a PipedOutputStream wakes a reader that is waiting on the input end.
            outputStream.flush();

            Timber.d("andrsdk-342 send image points: %s", imagePoint.toString());
        } catch (IOException e) {
            Timber.e(e, "Cannot write the image points");
        }
    }

    /**
     * Send 3D point of AR curve from Helper to Expert
     */
    public void sendWorldPoint(String telestrationUid, WorldPoint worldPoint) {
        if (worldPoint == null) {
            return;
        }
        // Same lookup as sendImagePoints: with no pipe for the uid, the point is dropped.
        OutputStream outputStream = (OutputStream) getRelayingStream(relayingOutputStreams, telestrationUid);
        if (outputStream == null) { // telestration UID has not been added to connection info yet
            return;
        }
        // Three big-endian floats x, y, z, 12 bytes in all. This is the frame size
        // processWorldPoints reads.
        final ByteBuffer bb = ByteBuffer.allocate(12);
        bb.order(ByteOrder.BIG_ENDIAN);

        try {
            bb.putFloat(worldPoint.x);
            bb.putFloat(worldPoint.y);
            bb.putFloat(worldPoint.z);
            bb.position(0);

            outputStream.write(bb.array(), bb.arrayOffset(), bb.remaining());
            outputStream.flush();
        } catch (IOException e) {
            Timber.e(e, "Cannot write the image points");
        }
    }

    /**
     * Decodes a stream of 8-byte image point frames on a pool thread. It calls onPayload once per
     * frame and onCompletion once at the end. When metadata or the stream is missing, it returns
     * at once and runs neither callback.
     */
    private void processImagePoints(String streamId, Object[] metadata, InputStream inputStream, ImagePointPayloadBlock onPayload, Runnable onCompletion) {
        if (metadata == null || metadata.length == 0) return;
        if (inputStream == null) return;
        final String relayingId = (String) metadata[0];

        relayingExecutorService.execute(() -> {
            // Registered under the uid so that clearAllRelayingStreams can close it. An older
            // stream with the same uid is closed here.
            setRelayingStream(relayingInputStreams, relayingId, inputStream);
            final ByteBuffer bb = ByteBuffer.allocate(8);
            bb.order(ByteOrder.BIG_ENDIAN);

            int read;

            try {
                // A read may return fewer bytes than asked, so each read fills from the current
                // position and a frame is decoded only once all 8 bytes are in. For example, reads
                // of 5 then 3 bytes give position 5, then 8; one point is emitted and the buffer
                // rewinds. The loop ends when read returns -1 at end of stream.
                while ((read = inputStream.read(bb.array(), bb.arrayOffset() + bb.position(), bb.remaining())) >= 0) {
                    bb.position(bb.position() + read);
                    if (!bb.hasRemaining()) {
                        // Rewinds so the two getFloat calls read x then y from the start. They
                        // leave the position at 8, which is why a second rewind comes before the
                        // next read.
                        bb.position(0);
                        if (onPayload != null) {
                            onPayload.onImagePoint(new PointF(bb.getFloat(), bb.getFloat()));
                        }
                        bb.position(0);
                    }
                }
            } catch (IOException e) {
                Timber.d(e, "error when reading relaying stream");
            } finally {
                Utils.closeQuietly(inputStream);
                if (onCompletion != null) {
                    onCompletion.run();
                }
            }
        });
    }

    /**
     * Same loop as processImagePoints, but with 12-byte frames decoded as x, y, z. Read errors are
     * logged at error level here.
     */
    private void processWorldPoints(String streamId, Object[] metadata, InputStream inputStream, WorldPointPayloadBlock onPayload, Runnable onCompletion) {
        if (metadata == null || metadata.length == 0) return;
        if (inputStream == null) return;
        final String relayingId = (String) metadata[0];

        relayingExecutorService.execute(() -> {
            setRelayingStream(relayingInputStreams, relayingId, inputStream);
            final ByteBuffer bb = ByteBuffer.allocate(12);
            bb.order(ByteOrder.BIG_ENDIAN);

            int read;

            try {
                while ((read = inputStream.read(bb.array(), bb.arrayOffset() + bb.position(), bb.remaining())) >= 0) {
                    bb.position(bb.position() + read);
                    if (!bb.hasRemaining()) {
                        bb.position(0);
                        if (onPayload != null) {
                            onPayload.onWorldPoint(new WorldPoint(bb.getFloat(), bb.getFloat(), bb.getFloat()));
                        }
                        bb.position(0);
                    }
                }
            } catch (IOException e) {
                Timber.e(e, "error when reading relaying stream");
            } finally {
                Utils.closeQuietly(inputStream);
                if (onCompletion != null) {
                    onCompletion.run();
                }
            }
        });
    }

    /**
     * Sends one create command built from the drawable's type, uid and hex color. If it fails,
     * rollbackTelestration removes the drawable again.
     */
    private void createARTelestrationInGss(ARTelestration telestration) {
        if (telestration == null) return;
        sendTelestrationMessages(Collections.singletonList(TelestrationCommandGenerator.INSTANCE.createTelestration(telestration.getDrawableType(), telestration.getUid(), telestration.getHexColor())));
    }

    /**
     * Wraps one world point as a one-element list of [x, y, z] doubles and sends it as an append
     * command. A failed append resets that uid through rollbackTelestration.
     */
    private void updateARCurveInGss(ARTelestrationDrawableCurve arCurve, WorldPoint worldPoint) {
        if (arCurve == null || worldPoint == null) return;
        List<List<Double>> outerList = new ArrayList<>();
        List<Double> point = Arrays.asList((double) worldPoint.x, (double) worldPoint.y, (double) worldPoint.z);
        outerList.add(new ArrayList<>(point));
        sendTelestrationMessages(Collections.singletonList(TelestrationCommandGenerator.INSTANCE.appendWorldPoints(arCurve.getDrawableType(), arCurve.getUid(), outerList)));
    }

    /**
     * Handles incoming curve image points. It needs the uid in metadata[0]; the color is optional.
     * The stream is read only when it belongs to a known participant.
     */
    private void processARCurveImagePoints(String streamId, Object[] metadata, InputStream inputStream) {
        if (metadata == null || metadata.length <= 0) return;
        final String curveUid = (String) metadata[0];
        // The color defaults to a red hex value when the sender sent only the uid.
        final String hexColor = metadata.length >= 2 ? (String) metadata[1] : "#FF0000";
        // The stream id must already be mapped to a participant by joinRelayingStream. Otherwise
        // the stream is not read at all.
        final String participantId = getParticipantIdForStream(streamId);
        if (participantId == null) {
            Timber.d("Cannot find a participant for a stream");
            return;
        }

        // Not frozen: the curve is built here and created in GSS. Frozen: each point is converted
        // to a world point and relayed back to the sending participant instead.
        final boolean local = !videoManager.isFrozen();

        // Relay AR Curve to other participant
        if (!local) {
            // The reverse pipe is opened before reading starts, so sendWorldPoint finds an output
            // stream under curveUid from the first point on.
            relayARTelestration(participantId, curveUid, hexColor, RELAYING_AR_CURVE_WORLD_POINTS);
        }

        final TelestrationModelAR telestrationModel = TelestrationManager.getInstance().getTelestrationModelAR();
        // Holds the curve created on the first point. It is shared by the payload and completion
        // lambdas, which both run on the same pool thread.
        AtomicReference<ARTelestrationDrawableCurve> telestrationCurveAtomicReference = new AtomicReference<>();

        processImagePoints(streamId, metadata, inputStream, imagePoint -> {
            ARTelestrationDrawableCurve arCurve = telestrationCurveAtomicReference.get();
            // The curve is created lazily on the first decoded point, so a stream that ends
            // without any data creates no curve.
            if (arCurve == null) {
                if (local) {
                    arCurve = telestrationModel.newRemoteARCurve(videoManager.getLocalParticipant().getParticipantId(), curveUid, 0, hexColor, videoManager.getLockManager().getTelestrationLockSession());
                    telestrationCurveAtomicReference.set(arCurve);
                    createARTelestrationInGss(arCurve);
                } else {
                    // In the frozen case the curve is constructed directly, with a null uid, and
                    // no create command is sent for it. It is used to convert points to world
                    // points.
                    arCurve = new ARTelestrationDrawableCurve(HLGssVideoManager.INSTANCE.getLocalParticipant().getParticipantId(), null, 1, hexColor);
                    telestrationCurveAtomicReference.set(arCurve);
                }
                arCurve.setupForLocalCamera(telestrationModel.getARCamera());
                telestrationModel.beginDrawingARTelestration(arCurve);
            }

            // When conversion gives no world point, that image point is skipped.
            final WorldPoint worldPoint = arCurve.convertNormalizedImagePoint(imagePoint);
            if (worldPoint != null) {
                Timber.d("ARCurve Image Point (" + imagePoint.x + ", " + imagePoint.y + ") -> (" +
                        worldPoint.x + ", " + worldPoint.y + ", " + worldPoint.z + ")");
                if (local) {
                    // Expert need to update drawable to GSS
                    arCurve.addControlPoint(new ControlPoint(worldPoint));
                } else {
                    // Helper need to send world point to Expert
                    sendWorldPoint(curveUid, worldPoint);
                }
            }
        }, () -> {
            // Marks the drawing complete and completes the lock session if the curve has one. It
            // then closes the pipe under curveUid, which in the frozen case ends the relayed world
            // point stream.
            ARTelestrationDrawableCurve arCurve = telestrationCurveAtomicReference.get();
            // Expert need to finish drawing curve
            if (arCurve != null) {
                arCurve.setDrawingCompleted(true);
                LockSession lockSession = arCurve.getLockSession();
                if (lockSession != null) {
                    lockSession.complete();
                }
            }

            // Close output stream
            telestrationModel.updateARCameraCurrentFrameLock();
            finishRelayingOutputStream(curveUid);
        });
    }

    /**
     * Receives world points relayed for a curve uid and adds them to the model's curve. When the
     * model has no curve for the uid, it creates one and registers it in GSS. It needs both the
     * uid and the color in metadata.
     */
    private void processARCurveWorldPoints(String streamId, Object[] metadata, InputStream inputStream) {
        if (metadata == null || metadata.length <= 1) return;
        final String curveUid = (String) metadata[0];
        final String telestrationColor = (String) metadata[1];

        AtomicReference<ARTelestrationDrawableCurve> telestrationCurveAtomicReference = new AtomicReference<>();

        final TelestrationModelAR telestrationModel = TelestrationManager.getInstance().getTelestrationModelAR();
        processWorldPoints(streamId, metadata, inputStream, tempWorldPoint -> {

            if (tempWorldPoint == null) {
                return;
            }
            // Looked up on every point, so a curve the model holds for this uid is preferred over
            // the cached reference.
            if (telestrationModel.getARCurve(curveUid) != null) {
                telestrationCurveAtomicReference.set(telestrationModel.getARCurve(curveUid));
            }

            ARTelestrationDrawableCurve arCurve = telestrationCurveAtomicReference.get();

            if (arCurve == null) {
                // Created with a null lock session and true as the last argument, then announced
                // to GSS at once with a create command.
                arCurve = telestrationModel.newARCurve(videoManager.getLocalParticipant().getParticipantId(), curveUid, 0, telestrationColor, null, true);
                telestrationCurveAtomicReference.set(arCurve);
                createARTelestrationInGss(arCurve);
            }

            arCurve.addWorldPointFromReceiver(tempWorldPoint);
            Timber.d("ARCurve World Point: " + tempWorldPoint.x + ", " + tempWorldPoint.y + ", " + tempWorldPoint.z);
        }, () -> {
            ARTelestrationDrawableCurve arCurve = telestrationCurveAtomicReference.get();
            if (arCurve != null) {
                arCurve.setDrawingCompleted(true);
            }
            telestrationModel.updateARCameraCurrentFrameLock();
        });
    }

    /**
     * Needs both vertices and indices. They are sent as two commands, so sendTelestrationMessages
     * takes the batch path and can roll back either one on its own. The arrow's monitor is held
     * while both commands are built and sent.
     */
    private void updateARArrowInGss(ARTelestrationDrawableArrow arArrow) {
        if (arArrow == null) return;
        if (arArrow.isEmptyVertexIndices() || arArrow.isEmptyVertices()) return;
        Double[] doubles = arArrow.getVerticesForGSS();
        Integer[] ints = arArrow.getVertexIndicesForGSS();

        if (doubles == null || ints == null) return;
        synchronized (arArrow) {
            sendTelestrationMessages(Arrays.asList(TelestrationCommandGenerator.INSTANCE.updateSurfaceVertices(arArrow.getDrawableType(), arArrow.getUid(), doubles), TelestrationCommandGenerator.INSTANCE.updateSurfaceVertexIndices(arArrow.getDrawableType(), arArrow.getUid(), ints)));
        }
    }

    /**
     * Handles incoming arrow image points the same way as curves. The difference is that the arrow
     * decides through processNormalizedImagePoint when its geometry is ready to send, and relays
     * whole vertex sets instead of single points.
     */
    private void processARArrowImagePoints(String streamId, Object[] metadata, InputStream inputStream) {
        if (metadata == null || metadata.length <= 1) return;
        final String arrowUid = (String) metadata[0];
        final String telestrationColor = (String) metadata[1];
        final String participantId = getParticipantIdForStream(streamId);
        if (participantId == null) {
            Timber.d("Cannot find a participant for a stream");
            return;
        }

        // Not frozen: the arrow is built here and its vertices are sent to GSS. Frozen: its
        // vertices are relayed back as world points.
        final boolean local = !videoManager.isFrozen();

        if (!local) {
            relayARTelestration(participantId, arrowUid, telestrationColor, RELAYING_AR_ARROW_WORLD_POINTS);
        }

        final TelestrationModelAR telestrationModel = TelestrationManager.getInstance().getTelestrationModelAR();
        AtomicReference<ARTelestrationDrawableArrow> telestrationArrowAtomicReference = new AtomicReference<>();

        processImagePoints(streamId, metadata, inputStream, imagePoint -> {
            Timber.d("ARArrow Image Point (" + imagePoint.x + ", " + imagePoint.y + ")");

            ARTelestrationDrawableArrow arArrow = telestrationArrowAtomicReference.get();
            if (arArrow == null) {
                if (local) {
                    arArrow = telestrationModel.newRemoteARArrow(videoManager.getLocalParticipant().getParticipantId(), arrowUid, 0, telestrationColor, videoManager.getLockManager().getTelestrationLockSession());
                    telestrationArrowAtomicReference.set(arArrow);
                    createARTelestrationInGss(arArrow);
                } else {
                    // Constructed directly with the sending participant's id and a null lock
                    // session, and not created in GSS.
                    arArrow = new ARTelestrationDrawableArrow(participantId, arrowUid, 0, telestrationColor, null);
                    telestrationArrowAtomicReference.set(arArrow);
                }
                arArrow.setupForLocalCamera(telestrationModel.getARCamera());
                telestrationModel.beginDrawingARTelestration(arArrow);
            }

            Timber.d("Process Point: %s", imagePoint);
            // processNormalizedImagePoint reports whether the arrow's geometry should be sent.
            // Only then is an update sent to GSS or relayed.
            boolean isSendPoint = arArrow.processNormalizedImagePoint(imagePoint);
            if (isSendPoint) {
                if (local) {
                    updateARArrowInGss(arArrow);
                } else {
                    FloatBuffer vertices = arArrow.getVertices(ByteOrder.BIG_ENDIAN);
                    if (vertices == null) {
                        return;
                    }
                    // Vertices are read as four floats each (x, y, z, w), so 28 floats give
                    // vertexCount 7, and any other count is not relayed. For a 28-float buffer, 7
                    // world points of 12 bytes are sent, 84 bytes in all, and the w values are
                    // dropped.
                    int vertexCount = vertices.remaining() / 4;
                    if (vertexCount != 7) {
                        Timber.d("arrow vertex count is not correct");
                        return;
                    }

                    for (int i = 0; i < vertexCount; i++) {
                        WorldPoint worldPoint = new WorldPoint(vertices.get(), vertices.get(), vertices.get());
                        // skip the w component
                        vertices.get();
                        // The receiving processARArrowWorldPoints rebuilds the arrow from these
                        // seven points in the same order.
                        sendWorldPoint(arrowUid, worldPoint);
                    }
                }
            }
        }, () -> {
            // Same completion as for curves: mark the arrow complete, complete its lock session if
            // any, and close the pipe under arrowUid.
            ARTelestrationDrawableArrow arArrow = telestrationArrowAtomicReference.get();
            if (arArrow != null) {
                arArrow.setDrawingCompleted(true);
                LockSession lockSession = arArrow.getLockSession();
                if (lockSession != null) {
                    lockSession.complete();
                }
            }

            telestrationModel.updateARCameraCurrentFrameLock();
            finishRelayingOutputStream(arrowUid);
        });
    }

    /**
     * Collects relayed arrow vertices in groups of seven world points. Each full group replaces
     * the arrow's vertices and pushes an update to GSS.
     */
    private void processARArrowWorldPoints(String streamId, Object[] metadata, InputStream inputStream) {
        if (metadata == null || metadata.length < 2) {
            return;
        }
        final String arrowUid = (String) metadata[0];
        final String telestrationColor = (String) metadata[1];

        final AtomicReference<ARTelestrationDrawableArrow> telestrationArrowAtomicReference = new AtomicReference<>();

        final TelestrationModelAR telestrationModel = TelestrationManager.getInstance().getTelestrationModelAR();

        // 7 * 16 bytes hold 28 floats, that is 7 vertices of 4 floats each. The buffer is reused
        // for every update of this stream.
        final FloatBuffer vertices = ByteBuffer.allocate(7 * 16).asFloatBuffer();

        processWorldPoints(streamId, metadata, inputStream, worldPoint -> {
            // Looked up before the null check so the cached reference follows the model's arrow
            // for this uid.
            if (telestrationModel.getARArrow(arrowUid) != null) {
                telestrationArrowAtomicReference.set(telestrationModel.getARArrow(arrowUid));
            }

            if (worldPoint == null) {
                return;
            }

            vertices.put(worldPoint.x);
            vertices.put(worldPoint.y);
            vertices.put(worldPoint.z);
            // w is set to 1 for every vertex, restoring the component the sender dropped.
            vertices.put(1f);

            Timber.d("ARArrow World Point: " + worldPoint.x + ", " + worldPoint.y + ", " + worldPoint.z);
            // Every 7th point fills the buffer and triggers an update. For example, points 1 to 6
            // are only buffered, point 7 sets all vertices, and points 8 to 14 form the next
            // update. The arrow is created on the first full set, not on the first point.
            if (!vertices.hasRemaining()) {
                ARTelestrationDrawableArrow arArrow = telestrationArrowAtomicReference.get();
                if (arArrow == null) {
                    arArrow = telestrationModel.newARArrow(videoManager.getLocalParticipant().getParticipantId(), arrowUid, 0, telestrationColor, null, true);
                    telestrationArrowAtomicReference.set(arArrow);
                    createARTelestrationInGss(arArrow);
                }

                // Update Arrow vertices and send to GSS
                vertices.position(0);
                arArrow.setVertices(vertices);
                // Rewound so the next seven points refill the buffer from vertex 0 instead of
                // running past its end.
                vertices.position(0);
                // Runs for each full set. When the arrow was new, its create command has already
                // been sent just above.
                arArrow.sendUpdateToGSS();

                Timber.d("Arrow Updated");
            }
        }, () -> {
            // Marks the arrow complete. There is no pipe to close on this side.
            ARTelestrationDrawableArrow arrow = telestrationArrowAtomicReference.get();
            if (arrow != null) {
                arrow.setDrawingCompleted(true);
            }
            telestrationModel.updateARCameraCurrentFrameLock();
            Timber.d("AR Arrow Completed");
        });
    }

    /**
     * Sends the pin's pose as one update command. It is skipped when the pin reports no pose.
     */
    private void updateARPushPinInGss(ARTelestrationDrawablePushPin arPushPin) {
        if (arPushPin == null) return;
        Double[] pose = arPushPin.getPoseForGss();
        if (pose == null) return;
        sendTelestrationMessages(Collections.singletonList(TelestrationCommandGenerator.INSTANCE.updatePose(arPushPin.getDrawableType(), arPushPin.getUid(), pose)));
    }

    /**
     * Handles incoming push pin image points. Each point may update the pin's model matrix. That
     * change is sent to GSS when not frozen, or written back as a raw matrix when frozen.
     */
    private void processARPushPinImagePoints(String streamId, Object[] metadata, InputStream inputStream) {
        if (metadata == null || metadata.length <= 1) return;
        final String pushPinUid = (String) metadata[0];
        final String telestrationColor = (String) metadata[1];
        final String participantId = getParticipantIdForStream(streamId);
        if (participantId == null) {
            Timber.d("Cannot find a participant for a stream");
            return;
        }

        final boolean local = !videoManager.isFrozen();

        if (!local) {
            // The reverse stream uses the pose purpose, so the far side decodes 64-byte matrices,
            // not world points.
            relayARTelestration(participantId, pushPinUid, telestrationColor, RELAYING_AR_PUSH_PIN_POSE);
        }

        final TelestrationModelAR telestrationModel = TelestrationManager.getInstance().getTelestrationModelAR();
        AtomicReference<ARTelestrationDrawablePushPin> telestrationArPushPinAtomicReference = new AtomicReference<>();

        processImagePoints(streamId, metadata, inputStream, imagePoint -> {
            Timber.d("ARPushPin Image Point (" + imagePoint.x + ", " + imagePoint.y + ")");

            ARTelestrationDrawablePushPin arPushPin = telestrationArPushPinAtomicReference.get();
            if (arPushPin == null) {
                if (local) {
                    arPushPin = telestrationModel.newRemoteARPushPin(videoManager.getLocalParticipant().getParticipantId(), pushPinUid, 0, telestrationColor, videoManager.getLockManager().getTelestrationLockSession());
                    telestrationArPushPinAtomicReference.set(arPushPin);
                    createARTelestrationInGss(arPushPin);
                } else {
                    // Constructed directly with the sending participant's id and a null lock
                    // session, and not created in GSS.
                    arPushPin = new ARTelestrationDrawablePushPin(participantId, pushPinUid, 0, telestrationColor, null);
                    telestrationArPushPinAtomicReference.set(arPushPin);
                }
                arPushPin.setupForLocalCamera(telestrationModel.getARCamera());
                telestrationModel.beginDrawingARTelestration(arPushPin);
            }

            // Only a changed model matrix is sent to GSS or relayed.
            boolean modelMatrixUpdated = arPushPin.processNormalizedImagePoint(imagePoint);
            if (modelMatrixUpdated) {
                if (local) {
                    updateARPushPinInGss(arPushPin);
                } else {
                    // The matrix bytes are written as returned, and processMatrix on the receiving
                    // side reads them in 64-byte blocks of 16 big-endian floats. The pipe is
                    // looked up directly here; when none exists for pushPinUid, the matrix is
                    // dropped.
                    ByteBuffer outBuf = arPushPin.getModelMatrix(ByteOrder.BIG_ENDIAN);
                    OutputStream outputStream = (OutputStream) getRelayingStream(relayingOutputStreams, pushPinUid);
                    if (outputStream == null) return;
                    try {
                        outputStream.write(outBuf.array(), outBuf.arrayOffset(), outBuf.remaining());
                        outputStream.flush();
                        Timber.d("Send a Push Pin Model Matrix");
                    } catch (IOException e) {
                        Timber.e(e, "Cannot write the push pin matrix");
                    }
                }
            }
        }, () -> {
            // Marks the pin complete, completes its lock session if any, and closes the pipe under
            // pushPinUid.
            ARTelestrationDrawablePushPin pushPin = telestrationArPushPinAtomicReference.get();
            if (pushPin != null) {
                pushPin.setDrawingCompleted(true);
                LockSession lockSession = pushPin.getLockSession();
                if (lockSession != null) {
                    lockSession.complete();
                }
            }
            telestrationModel.updateARCameraCurrentFrameLock();
            finishRelayingOutputStream(pushPinUid);
        });
    }

    /**
     * Receives relayed push pin matrices for a uid. It needs both the uid and the color in
     * metadata.
     */
    private void processARPushPinPose(String streamId, Object[] metadata, InputStream inputStream) {
        if (metadata == null || metadata.length <= 1) {
            return;
        }
        final String pushPinUid = (String) metadata[0];
        final String telestrationColor = (String) metadata[1];

        final AtomicReference<ARTelestrationDrawablePushPin> telestrationArPushPinAtomicReference = new AtomicReference<>();

        final TelestrationModelAR telestrationModel = TelestrationManager.getInstance().getTelestrationModelAR();

        // Each matrix replaces the pin's model matrix and pushes an update to GSS. The pin is
        // created and announced on the first matrix when the model has none for the uid.
        processMatrix(streamId, metadata, inputStream, modelMatrix -> {
            if (telestrationModel.getARPushPin(pushPinUid) != null) {
                telestrationArPushPinAtomicReference.set(telestrationModel.getARPushPin(pushPinUid));
            }

            if (modelMatrix == null) {
                return;
            }

            ARTelestrationDrawablePushPin arPushPin = telestrationArPushPinAtomicReference.get();
            if (arPushPin == null) {
                arPushPin = telestrationModel.newARPushPin(videoManager.getLocalParticipant().getParticipantId(), pushPinUid, 0, telestrationColor, null, true);
                telestrationArPushPinAtomicReference.set(arPushPin);
                createARTelestrationInGss(arPushPin);
            }

            arPushPin.setModelMatrix(modelMatrix);
            arPushPin.sendUpdateToGSS();

            Timber.d("Receive ARPushPin Pose: %s", Arrays.toString(modelMatrix));
        }, () -> {
            ARTelestrationDrawablePushPin arPushPin = telestrationArPushPinAtomicReference.get();
            if (arPushPin != null) {
                arPushPin.setDrawingCompleted(true);
            }
            telestrationModel.updateARCameraCurrentFrameLock();
            Timber.d("ARPushPin Completed");
        });
    }

    /**
     * Same loop as processImagePoints, but with 64-byte frames. Each frame is decoded in stream
     * order into a new float[16], so the callback may keep the array.
     */
    private void processMatrix(String streamId, Object[] metadata, InputStream inputStream, MatrixPayloadBlock onPayload, Runnable onCompletion) {
        if (metadata == null || metadata.length == 0) return;
        if (inputStream == null) return;
        final String relayingId = (String) metadata[0];

        relayingExecutorService.execute(() -> {
            setRelayingStream(relayingInputStreams, relayingId, inputStream);
            final ByteBuffer bb = ByteBuffer.allocate(64);
            bb.order(ByteOrder.BIG_ENDIAN);

            int read;
            try {
                while ((read = inputStream.read(bb.array(), bb.arrayOffset() + bb.position(), bb.remaining())) >= 0) {
                    bb.position(bb.position() + read);
                    if (!bb.hasRemaining()) {
                        bb.position(0);

                        float[] modelMatrix = new float[16];

                        for (int i = 0; i < 16; i++) {
                            modelMatrix[i] = bb.getFloat();
                        }
                        if (onPayload != null) {
                            onPayload.onMatrix(modelMatrix);
                        }
                        bb.position(0);
                    }
                }
            } catch (IOException e) {
                Timber.e(e, "error when reading relaying stream");
            } finally {
                Utils.closeQuietly(inputStream);
                if (onCompletion != null) {
                    onCompletion.run();
                }
            }
        });
    }
    //endregion

    //region Listener
    public boolean gssStreamClosed(String sessionId, String participantId, String requestingParticipantId, String streamId) {
        // Not Relay Participants
        if (requestingParticipantId.equals(videoManager.getLocalParticipant().getParticipantId())) {
            // Local GSS Close Stream
            return false;
        }

        // A stream closed by this participant is not handled, and the method returns false. For a
        // remote close, it leaves the stream and drops the participant's mapping. Only when this
        // device has the receiver role and the participant's status is still "active" (ignoring
        // case) does it request a fresh stream. The method then returns true.
        videoManager.mGssClient.leaveDirectStream(videoManager.mParticipantToken, streamId);

        removeParticipantStream(requestingParticipantId);

        RoleType localRole = videoManager.getLocalRoleType().getValue();

        if (localRole == RoleType.RECEIVER) {
            StateParticipant participant = videoManager.getParticipantFromId(requestingParticipantId);
            if (participant != null
                    && participant.getStatus() != null
                    && participant.getStatus().equalsIgnoreCase("active")) {
                // forceUpdate false is enough here, because the mapping was just removed.
                prepareRelayingStream(requestingParticipantId, false);
            }
        }
        return true;
    }

    public boolean gssStreamRequested(String sessionId, String participantId, String requestingParticipantId, String streamId) {
        participantId = requestingParticipantId; // We only care about the participant requesting the stream
        // Joining stores streamId for the requesting participant, replacing and leaving any stream
        // it had before. The method returns true without waiting for the join.
        joinRelayingStream(streamId, participantId);
        return true;
    }

    /**
     * Routes an incoming stream to its handler by purpose. Each handler hands its read loop to the
     * pool and returns, so this call does not wait for data. The return value is the AR
     * telestration enabled flag for every purpose, including unknown ones, which are only logged.
     */
    public boolean gssStreamMessage(String streamId, String purpose, Integer subchunkIndex, Object[] metadata, InputStream stream) {
        if (purpose.equals(RELAYING_AR_CURVE_IMAGE_POINTS)) {
            processARCurveImagePoints(streamId, metadata, stream);
        } else if (purpose.equals(RELAYING_AR_CURVE_WORLD_POINTS)) {
            processARCurveWorldPoints(streamId, metadata, stream);
        } else if (purpose.equals(RELAYING_AR_ARROW_IMAGE_POINTS)) {
            processARArrowImagePoints(streamId, metadata, stream);
        } else if (purpose.equals(RELAYING_AR_ARROW_WORLD_POINTS)) {
            processARArrowWorldPoints(streamId, metadata, stream);
        } else if (purpose.equals(RELAYING_AR_PUSH_PIN_IMAGE_POINTS)) {
            processARPushPinImagePoints(streamId, metadata, stream);
        } else if (purpose.equals(RELAYING_AR_PUSH_PIN_POSE)) {
            processARPushPinPose(streamId, metadata, stream);
        } else {
            Timber.w("Unknown relaying purpose: %s", purpose);
        }

        return videoManager.isArTelestrationEnabled();
    }
    //endregion

    //region Stream Relaying
    void prepareRelayingStreams() {
        // Only the receiver role opens streams, and only when AR telestration is available. Each
        // remote participant without a mapping gets a requested stream; participants already
        // mapped are skipped.
        if (videoManager.getLocalRoleType().getValue() != RoleType.RECEIVER) return;
        if (!videoManager.isArTelestrationAvailable()) return;
        for (StateParticipant participant : videoManager.getRemoteParticipants()) {
            String participantId = participant.getParticipantId();
            doPrepareRelayingStream(participantId, false);
        }
    }

    /**
     * Single-participant form with the same role and availability checks. forceUpdate true
     * requests a new stream even when one is mapped, and joinRelayingStream then leaves the old
     * one.
     */
    void prepareRelayingStream(String participantId, boolean forceUpdate) {
        if (videoManager.getLocalRoleType().getValue() != RoleType.RECEIVER) return;
        if (!videoManager.isArTelestrationAvailable()) return;
        doPrepareRelayingStream(participantId, forceUpdate);
    }

    private void doPrepareRelayingStream(String participantId, boolean forceUpdate) {
        // On success, the returned stream id is joined. Errors are only logged, and the mapping
        // stays as it was.
        if (getStreamIdForParticipant(participantId) == null || forceUpdate) {
            videoManager.mGssClient.requestDirectStream(videoManager.mParticipantToken, participantId)
                    .addBlocks(streamId -> joinRelayingStream((String) streamId, participantId), new Errback() {
                        @Override
                        public Object eb(Throwable throwable) throws Exception {
                            Timber.e(throwable, "andrsdk-341 error joining relaying stream");
                            return throwable;
                        }
                    });
        }
    }

    private Deferred joinRelayingStream(String streamId, String participantId) {
        Deferred deferred = videoManager.mGssClient.joinDirectStream(videoManager.mParticipantToken, streamId);
        // On success, any stream already mapped to the participant is left before the new id
        // replaces it. On failure the mapping is unchanged, and the chain continues with false.
        deferred.addBlocks(o -> {
            String existingStreamId = getStreamIdForParticipant(participantId);
            if (existingStreamId != null) {
                videoManager.mGssClient.leaveDirectStream(videoManager.mParticipantToken, existingStreamId);
            }
            setParticipantStream(participantId, streamId);
            return 0;
        }, throwable -> {
            Timber.e(throwable, "andrsdk-341 Cannot join a relaying stream");
            return false;
        });
        return deferred;
    }

    /**
     * Looks up the participant's current stream id in relayingStreams and sends the data over it,
     * together with the purpose and metadata the receiver dispatches on.
     */
    private Deferred sendRelayingStream(String participantId, String purpose, Object[] metadata, InputStream stream, Integer byteCount) {
        String streamId = getStreamIdForParticipant(participantId);
        return videoManager.mGssClient.sendDirectStream(streamId, purpose, metadata, stream, byteCount);
    }

    /**
     * Replacing an entry closes the previous stream for the same id first, so each map holds at
     * most one open stream per uid.
     */
    private void setRelayingStream(Map<String, Closeable> streamsMap, String relayingId, Closeable stream) {
        synchronized (streamsMap) {
            Closeable currentStream = streamsMap.get(relayingId);
            if (currentStream != null) {
                Utils.closeQuietly(currentStream);
            }
            streamsMap.put(relayingId, stream);
        }
    }

    /**
     * Locks the same map as every writer, so it never reads while a put, remove or clear is in
     * progress.
     */
    private Closeable getRelayingStream(Map<String, Closeable> streamsMap, String relayingId) {
        synchronized (streamsMap) {
            return streamsMap.get(relayingId);
        }
    }

    /**
     * Removes the entry without closing the stream; the caller closes it, as
     * finishRelayingOutputStream does.
     */
    private Closeable removeRelayingStream(Map<String, Closeable> streamsMap, String relayingId) {
        synchronized (streamsMap) {
            Closeable closeable = streamsMap.get(relayingId);
            streamsMap.remove(relayingId);
            return closeable;
        }
    }

    /**
     * Closes incoming streams first, then output pipes, and then forgets the participant stream
     * ids. Each map is handled under its own lock.
     */
    void clearAllRelayingStreams() {
        clearRelayingStreams(relayingInputStreams);
        clearRelayingStreams(relayingOutputStreams);
        synchronized (relayingStreams) {
            relayingStreams.clear();
        }
    }

    /**
     * The map is closed and emptied under its own lock, so a concurrent setRelayingStream waits
     * until the clear has finished.
     */
    private void clearRelayingStreams(Map<String, Closeable> streamsMap) {
        synchronized (streamsMap) {
            Collection<Closeable> streams = streamsMap.values();
            for (Closeable closeable : streams) {
                Utils.closeQuietly(closeable);
            }
            streamsMap.clear();
        }
    }

    /**
     * Returns null when the participant has no stream, which is what makes doPrepareRelayingStream
     * send a request.
     */
    private String getStreamIdForParticipant(String participantId) {
        synchronized (relayingStreams) {
            return relayingStreams.get(participantId);
        }
    }

    /**
     * Reverse lookup by a linear scan. It returns the first participant mapped to the stream, or
     * null when there is none.
     */
    private String getParticipantIdForStream(String streamId) {
        synchronized (relayingStreams) {
            for (Map.Entry<String, String> entry : relayingStreams.entrySet()) {
                if (entry.getValue() != null && entry.getValue().equals(streamId)) {
                    return entry.getKey();
                }
            }
            return null;
        }
    }

    private String removeParticipantStream(String participantId) {
        synchronized (relayingStreams) {
            return relayingStreams.remove(participantId);
        }
    }

    /**
     * Returns the stream id the participant had before, or null.
     */
    private String setParticipantStream(String participantId, String streamId) {
        synchronized (relayingStreams) {
            return relayingStreams.put(participantId, streamId);
        }
    }

    /**
     * Closing the output end lets the reader of the paired input stream reach end of stream once
     * it has read the buffered bytes.
     */
    public void finishRelayingOutputStream(String telestationUid) {
        Closeable stream = removeRelayingStream(relayingOutputStreams, telestationUid);
        if (stream != null) {
            Utils.closeQuietly(stream);
        }
    }

    /**
     * Undoes failed commands for each drawable uid. A failed create removes the drawable. Failed
     * appends and updates reset their uids in one call.
     */
    private void rollbackTelestration(List<GssStateCommand> commands) {
        Set<String> uids = new HashSet<>();
        for (GssStateCommand c : commands) {
            // get ar drawable uid
            String[] split = c.getPath().split("/");
            // The uid is the last path segment; for example, the path a/b/xyz gives xyz.
            String uid = split[split.length - 1];
            switch (c.getStateOperation()) {
                case CREATE:
                    // The view is refreshed only when a drawable was actually removed.
                    if (TelestrationManager.getInstance().removeDrawable(uid) != null) {
                        TelestrationManager.getInstance().triggerUpdate();
                    }
                    break;
                // Uids are collected in a set, so several failed commands for the same drawable
                // reset it once. Any other operation is ignored.
                case APPEND:
                case UPDATE:
                    uids.add(uid);
                    break;
            }
        }

        // Called even when the set is empty, for example when every command was a create.
        TelestrationManager.getInstance().reset(uids);
    }
    //endregion

    //region Payload Blocks
    private interface ImagePointPayloadBlock {
        /**
         * Called once per decoded 8-byte frame on the reader's pool thread.
         */
        void onImagePoint(PointF imagePoint);
    }

    private interface WorldPointPayloadBlock {
        /**
         * Called once per decoded 12-byte frame on the reader's pool thread.
         */
        void onWorldPoint(WorldPoint worldPoint);
    }

    private interface MatrixPayloadBlock {
        /**
         * Called once per decoded 64-byte frame, each time with a new 16-element array.
         */
        void onMatrix(float[] modelMatrix);
    }
    //endregion
}
