/*
 * Client for a remote session service, built on the base Client: each public request method wraps
 * its arguments in a named Request, sends it with doRemoteMethod, and attaches a callback that
 * turns the Response into a model object or a raw value, most with a logging errback. Private
 * remote* handlers take calls that the server starts, deserialize their arguments and pass them to
 * the GssClientDelegate. Direct streams run over separate relaying connections:
 * requestDirectStream stores a RelayingStreamConfig by stream id, joinDirectStream opens that
 * stream's RclMiddleMan and records a message token, sendDirectStream sends through it, and
 * leaveDirectStream or a remote close tears both down. A timer pings every relaying connection
 * every 30 seconds until stop cancels it.
 */
package com.renvevex.libballyhooj.gss;

import com.renvevex.libballyhooj.comm.Client;
import com.renvevex.libballyhooj.comm.ConnectionConfiguration;
import com.renvevex.libballyhooj.comm.Constants;
import com.renvevex.libballyhooj.comm.Deserializer;
import com.renvevex.libballyhooj.comm.RclMiddleMan;
import com.renvevex.libballyhooj.comm.TransmissionProgress;
import com.renvevex.libballyhooj.comm.models.Request;
import com.renvevex.libballyhooj.comm.models.Response;
import com.renvevex.libballyhooj.deferred.Callback;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.gss.models.Chat;
import com.renvevex.libballyhooj.gss.models.ChatMessage;
import com.renvevex.libballyhooj.gss.models.GssSessionReadyInfo;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.Organizer;
import com.renvevex.libballyhooj.gss.models.ReceptionUser;
import com.renvevex.libballyhooj.gss.models.RejectedReason;
import com.renvevex.libballyhooj.gss.models.RelayingStreamConfig;
import com.renvevex.libballyhooj.gss.models.state.GssSessionState;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;

import java8.util.function.Function;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import timber.log.Timber;

public class GssClient extends Client implements GssClientInterface {
  /**
   * Ping settings: each ping waits up to 10 seconds, is sent with request priority 15, and repeats
   * every 30 * 1000 = 30000 ms, the first one 30 seconds after construction because the delay
   * equals the period.
   */
  public static final int RELAYING_PING_TIMEOUT_IN_SECONDS = 10;
  public static final int RELAYING_PING_PRIORITY = 15;
  public static final long RELAYING_PING_PERIOD_IN_MILLISECONDS = 30 * 1000;
  /**
   * Outgoing pings use this method name, and RelayingCallBack checks for the same name to answer
   * incoming pings itself instead of passing them to processRequest.
   */
  public static final String RELAYING_PING_METHOD_NAME = "conn_pong";

  public static final boolean DIRECT_STREAM_USE_MAIN_CONNECTION = false;
  /**
   * Method name for the messages that sendDirectStream sends; on the receiving side
   * remoteDirectStreamMessage reads their arguments in the order targetId, priority, args.
   */
  public static final String DIRECT_STREAM_METHOD_NAME = "direct_stream_message";

  /**
   * Must be set before the client connects or receives calls, since the event listeners and the
   * forwarding handlers dereference it with no null check.
   */
  private GssClientDelegate mGssClientDelegate;

  /**
   * One relaying connection per stream id, created lazily by getRelayingConnection; every access
   * synchronizes on this map itself.
   */
  private final Map<String, RclMiddleMan> relayingConnections = new HashMap<>();
  /**
   * Stream configs keyed by the same ids, filled by requestDirectStream and
   * remoteDirectStreamRequest; guarded by its own monitor, and none of these methods takes one
   * map's lock while holding the other's.
   */
  private final Map<String, RelayingStreamConfig> relayingConfigs = new HashMap<>();
  /**
   * A java.util.Timer runs its tasks on one background thread; once cancelled in stop it cannot be
   * scheduled again, so a stopped client sends no more pings.
   */
  private final Timer relayingPingTimer = new Timer();

  public GssClient(final ConnectionConfiguration connConfig) {
    super(connConfig);

    // Scheduling in the constructor starts the ping cycle as soon as the object exists, before any
    // stream is open; with no relaying connections sendRelayingPings just walks an empty snapshot.
    relayingPingTimer.schedule(new TimerTask() {
      @Override public void run() {
        sendRelayingPings();
      }
    }, RELAYING_PING_PERIOD_IN_MILLISECONDS, RELAYING_PING_PERIOD_IN_MILLISECONDS);
  }

  @Override
  public void setGssClientDelegate(final GssClientDelegate gssClientDelegate) {
    mGssClientDelegate = gssClientDelegate;
  }

  /**
   * Closes every relaying connection and forgets all stream configs, then cancels the ping timer,
   * and only then stops the base client.
   */
  @Override public void stop() {
    synchronized (relayingConnections) {
      for (RclMiddleMan connection : relayingConnections.values()) {
        closeRcl(connection);
      }
      // Clearing after the loop, still under the lock, avoids changing the map while its values
      // view is being iterated, which would throw ConcurrentModificationException.
      relayingConnections.clear();
    }

    synchronized (relayingConfigs) {
      relayingConfigs.clear();
    }

    relayingPingTimer.cancel();

    super.stop();
  }

  /**
   * Same stream cleanup as stop, but the ping timer and the main connection keep running, so new
   * streams can be opened afterwards.
   */
  @Override public void closeAllStreams() {
    synchronized (relayingConnections) {
      for (RclMiddleMan connection : relayingConnections.values()) {
        closeRcl(connection);
      }
      relayingConnections.clear();
    }

    synchronized (relayingConfigs) {
      relayingConfigs.clear();
    }
  }

  /**
   * Resolves with the access info deserialized from the response map; a response that is not a
   * HashMap raises ClassCastException inside the callback.
   */
  @Override
  public Deferred authenticate(String sessionId, final String name, final String code) {
    Deferred d = doRemoteMethod(new Request("authenticate", new Object[] {sessionId, name, code}),
        300);
    d.addBlocks(new Callback() {
      @Override public Object cb(Object o) throws Exception {
        Response r = (Response) o;
        //noinspection unchecked
        return Deserializer.deserializeGssAccessInfo(
            (HashMap<String, Object>) r.getResponse());
      }
    }, getDefaultErrback("Error authenticating"));
    return d;
  }

  /**
   * The nine arguments reach the server in exactly this order, so their positions must match the
   * server's join signature; the deferred resolves with the deserialized join response.
   */
  @Override
  public Deferred join(String sessionId, String token, Integer[] flags, String displayName,
      Map<String, Object> wowza, String notes, String organizerId, String jobId,
      String micOn) {
    //noinspection unchecked
    Deferred d = doRemoteMethod(
        new Request("join",
            new Object[] {sessionId, token, flags, displayName, wowza, notes, organizerId, jobId,
                micOn}),
        300);
    d.addBlocks(new Callback() {
      @Override public Object cb(Object o) throws Exception {
        Response r = (Response) o;
        //noinspection unchecked
        return Deserializer.deserializeGssSessionJoinResponse(
            (HashMap<String, Object>) r.getResponse());
      }
    }, getDefaultErrback("Error joining GssSession"));
    return d;
  }

  /**
   * Waits only 5 where most calls here pass 300, and resolves with the raw response value.
   */
  @Override public Deferred leave(String serverId) {
    Deferred d = doRemoteMethod(new Request("leave", new Object[] {serverId}), 5);
    d.addBlocks(new Callback() {
      @Override public Object cb(Object o) throws Exception {
        Response r = (Response) o;
        Timber.d("Successfully left GssSession");
        return r.getResponse();
      }
    }, getDefaultErrback("Error leaving GssSession"));
    return d;
  }

  @Override public Deferred info(String targetId) {
    //noinspection unchecked
    Deferred gssInfoListDeferred =
        doRemoteMethod(new Request("info", new Object[] {targetId}), 300);

    gssInfoListDeferred.addBlocks(new Callback() {
      @Override public Object cb(Object o) throws Exception {
        Response r = (Response) o;
        HashMap<String, Object> gssInfo = (HashMap<String, Object>) r.getResponse();
        return Deserializer.deserializeGssInfo(gssInfo);
      }
    }, getDefaultErrback("Error getting GSS info"));

    return gssInfoListDeferred;
  }

  /**
   * The command goes out as path, the operation's getStateOperation() value and parameters, and
   * the raw response is passed through unchanged.
   */
  @Override public Deferred updateState(String sessionId, GssStateCommand command) {
    return doRemoteMethod(new Request("update_state",
        new Object[] {sessionId, command.getPath(), command.getStateOperation().getStateOperation(),
            command.getParameters()}), 300)
        .addBlocks(new Callback() {
          @Override public Object cb(Object o) throws Exception {
            Response r = (Response) o;
            return r.getResponse();
          }
        }, getDefaultErrback("Error updating state"));
  }

  @Override public Deferred updateBatchState(String sessionId, List<GssStateCommand> batch) {
    // Each command becomes a three-element array [path, operation.toString(), parameters]; two
    // commands give {{p1, op1, params1}, {p2, op2, params2}} once the list is turned into an array
    // for the request.
    List<Object> batchList = StreamSupport.stream(batch).map(new Function<GssStateCommand, Object>() {
      @Override public Object[] apply(GssStateCommand gssCommand) {
        return new Object[] {
            gssCommand.getPath(), gssCommand.getStateOperation().toString(), gssCommand.getParameters()
        };
      }
    }).collect(Collectors.toList());

    return doRemoteMethod(
        new Request("update_batch_state", new Object[] {sessionId, batchList.toArray()}),
        300).addBlocks(new Callback() {
      @Override public Object cb(Object o) throws Exception {
        Response r = (Response) o;
        return r.getResponse();
      }
    }, getDefaultErrback("Error updating batch state"));
  }

  @Override public Deferred getState(String sessionId) {
    return doRemoteMethod(new Request("get_state", new Object[] {sessionId}), 300)
        .addBlocks(new Callback() {
      @Override public Object cb(Object o) throws Exception {
        Response r = (Response) o;
        return r.getResponse();
      }
    }, getDefaultErrback("Error getting state"));
  }

  @Override public Deferred sendVideoStreamId(final String sessionId, final String streamId) {
    return doRemoteMethod(new Request("set_video_stream_id", new Object[] { sessionId, streamId }),
        300).addBlocks(new Callback() {
      @Override public Object cb(Object o) throws Exception {
        Response r = (Response) o;
        Timber.d("Successfully set video stream id");
        return r.getResponse();
      }
    }, getDefaultErrback("Failed to set video stream id"));
  }

  /**
   * Whatever the server answers, the value passed down the chain is null.
   */
  @Override public Deferred sendCommand(String sessionId, String commandName, Object[] args) {
    return doRemoteMethod(new Request("send_command", new Object[] {sessionId, commandName, args}),
        300).addBlocks(new Callback() {
      @Override public Object cb(Object o) throws Exception {
        // TODO: Care about the response?
        return null;
      }
    }, getDefaultErrback("Error sending command"));
  }

  /**
   * Same shape as sendCommand but names cast_command, and it also resolves with null.
   */
  @Override public Deferred castCommand(String sessionId, String commandName, Object[] args) {
    return doRemoteMethod(new Request("cast_command", new Object[] {sessionId, commandName, args}),
        300).addBlocks(new Callback() {
      @Override public Object cb(Object o) throws Exception {
        // TODO: Care about the response?
        return null;
      }
    }, getDefaultErrback("Error casting command"));
  }

  /**
   * First step of an outgoing direct stream: the server answers with a map holding stream_id and
   * stream_token, which are stored with targetId as a RelayingStreamConfig under stream_id, and
   * the deferred resolves with that id for use in joinDirectStream.
   */
  @Override public Deferred requestDirectStream(String sessionId, String targetId) {
    //noinspection unchecked
    Deferred d = doRemoteMethod(
        new Request("request_direct_stream", new Object[] {sessionId, targetId}), 300);
    d.addBlocks(new Callback() {
      @Override public String cb(Object o) throws Exception {
        Response r = (Response) o;
        //noinspection unchecked
        HashMap<String, String> responseMap = (HashMap<String, String>) r.getResponse();
        String streamId = responseMap.get("stream_id");

        RelayingStreamConfig streamConfig =
            new RelayingStreamConfig(streamId, responseMap.get("stream_token"), targetId);

        // Storing the config here is what lets joinDirectStream, sendDirectStream and the ping
        // timer find it later by the same id.
        synchronized (relayingConfigs) {
          relayingConfigs.put(streamId, streamConfig);
        }

        return streamId;
      }
    }, getDefaultErrback("Error requesting direct stream"));
    return d;
  }

  /**
   * Second step: opens or reuses the relaying connection for streamId and sends join_direct_stream
   * over that connection rather than the main one, passing the stored stream id and connection
   * token.
   */
  @Override public Deferred joinDirectStream(String sessionId, final String streamId) {
    final RclMiddleMan connection = getRelayingConnection(streamId, true);
    if (connection == null) {
      return raiseError(new Exception("No relaying connection"));
    }

    final RelayingStreamConfig streamConfig;
    synchronized (relayingConfigs) {
      streamConfig = relayingConfigs.get(streamId);
    }

    // A missing config means no stream was registered under this id, so the connection just
    // obtained is closed and removed again rather than left in the map.
    if (streamConfig == null) {
      closeRelayingConnection(streamId);
      return raiseError(new Exception("No relaying config"));
    }

    Deferred d = mRemoteCommand.build(connection, new Request("join_direct_stream",
        new Object[] { sessionId, streamConfig.streamId, streamConfig.connToken }),
        300, null);
    d.addBlocks(new Callback() {
      @Override public String cb(Object o) throws Exception {
        Response r = (Response) o;

        // msgToken lives on the shared config object, so setting it here is seen by
        // sendDirectStream, the ping timer and remoteDirectStreamMessage; until this runs they
        // send whatever msgToken the config was built with.
        streamConfig.msgToken = (String) r.getResponse();

        return streamConfig.streamId;
      }
    }, e -> {
      // On failure the stream's connection and config are both dropped, and the error is returned
      // so it keeps propagating to the caller.
      closeRelayingStream(streamId);
      return e;
    });
    return d;
  }

  /**
   * Sends leave_direct_stream on the main connection, not the relaying one, then tears down the
   * local stream state whether the server call succeeds or fails; with no config it fails at once
   * and sends nothing.
   */
  @Override public Deferred leaveDirectStream(String sessionId, String streamId) {
    final RelayingStreamConfig streamConfig;
    synchronized (relayingConfigs) {
      streamConfig = relayingConfigs.get(streamId);
    }

    if (streamConfig == null) {
      return raiseError(new Exception("No relaying config"));
    }

    Deferred d = doRemoteMethod(new Request("leave_direct_stream",
        new Object[] { sessionId, streamConfig.streamId, streamConfig.connToken }), 300);
    d.addBlocks(new Callback() {
      @Override public Object cb(Object o) throws Exception {
        Response r = (Response) o;
        closeRelayingStream(streamId);
        return r.getResponse();
      }
    }, e -> {
      closeRelayingStream(streamId);
      return e;
    });
    return d;
  }

  /**
   * Closes and removes the connection first, then removes the config, each under its own lock.
   */
  private void closeRelayingStream(String streamId) {
    closeRelayingConnection(streamId);

    synchronized (relayingConfigs) {
      relayingConfigs.remove(streamId);
    }
  }

  /**
   * Needs a prior successful joinDirectStream for streamId, since the relay header carries the
   * msgToken set there. The arguments travel as {targetId, 1, args}, where 1 lands in the
   * receiver's priority parameter, and imageStream is the single payload that the receiver reads
   * as getPayloads()[0].
   */
  @Override public Deferred sendDirectStream(String streamId, String targetId, Object[] args,
      InputStream imageStream, Integer timeoutSeconds) {
    final RclMiddleMan connection = getRelayingConnection(streamId, true);
    if (connection == null) {
      return raiseError(new Exception("No connection for relaying"));
    }

    final RelayingStreamConfig streamConfig;
    synchronized (relayingConfigs) {
      streamConfig = relayingConfigs.get(streamId);
    }

    if (streamConfig == null) {
      closeRelayingConnection(streamId);
      return raiseError(new Exception("No relaying config"));
    }

    Request req = new Request(DIRECT_STREAM_METHOD_NAME,
        new Object[] { targetId, 1, args },
        new InputStream[] { imageStream });
    // The relay header carries the stream's message token, and stream-id names the stream; on the
    // receiving side remoteDirectStreamMessage reads stream-id to look up its own config.
    req.addHeader("relay", streamConfig.msgToken);
    req.addHeader("stream-id", streamConfig.streamId);

    // timeoutSeconds is passed through unchanged, and no callback or errback is attached, so the
    // caller gets the raw Response.
    return mRemoteCommand.build(connection, req, timeoutSeconds, null);
  }

  @Override public Deferred uploadResource(String sessionId, String FileName, String FileType,
      InputStream DataStream) {
    return doRemoteMethod(
        new Request("upload_resource", new Object[] {sessionId, FileName, FileType},
            new InputStream[] { DataStream }),
        300).addBlocks(new Callback() {
      @Override public Object cb(Object o) throws Exception {
        Response r = (Response) o;
        return r.getResponse();
      }
    }, getDefaultErrback("Error uploading resource"));
  }

  /**
   * Passes longestSideSize and resourceId as one-element arrays beside the single data stream, and
   * hands progress to doRemoteMethod for transfer updates.
   */
  @Override public Deferred uploadResourceWithId(String sessionId, String resourceId,
      InputStream dataStream, Integer longestSideSize, TransmissionProgress progress) {
    return doRemoteMethod(
        new Request(Constants.Requests.UPLOAD_RESOURCE_WITH_ID, new Object[] { sessionId, resourceId },
                new InputStream[] { dataStream }, new Integer[] { longestSideSize },
                new String[] {resourceId}), 300, progress)
        .addBlocks(new Callback() {
      @Override public Object cb(Object o) throws Exception {
        Response r = (Response) o;
        return r.getResponse();
      }
    }, getDefaultErrback("error uploading resource with id"));
  }

  /**
   * Each element of the returned array is a map that is deserialized into a resource, in order; an
   * empty array gives an empty list, and a response that is not an array throws ClassCastException
   * in the callback.
   */
  @Override public Deferred getResources(String sessionId) {
    return doRemoteMethod(new Request("get_resources", new Object[] {sessionId}), 300)
        .addBlocks(new Callback() {
          @Override public Object cb(Object o) throws Exception {
            Response r = (Response) o;
            Object[] responseList = (Object[]) r.getResponse();
            List<Object> resources = new ArrayList<>(responseList.length);
            for (Object resourceMap : responseList) {
              resources.add(Deserializer.deserializeResource((Map<String, Object>) resourceMap));
            }
            return resources;
          }
        }, getDefaultErrback("Error listing resources"));
  }

  /**
   * Resolves with the first payload stream when the response carries payloads, otherwise with
   * true; here the error message string goes to doRemoteMethod instead of a separate errback.
   */
  @Override public Deferred getResource(String sessionId, String resourceId, TransmissionProgress progress) {

    return doRemoteMethod(new Request("get_resource", new Object[] {sessionId, resourceId}), 300,
        "Error getting resouce", progress)
        .addCallback(new Callback<Response>() {
          @Override public Object cb(Response response) throws Exception {
            if (response.hasPayloads()) {
              return response.getPayloads()[0];
            } else {
              return true;
            }
          }
        });
  }

  @Override
  public Deferred generateResourceId(
      String sessionId, String type, String fileName, Integer index) {
    Deferred d =
        doRemoteMethod(
            new Request(
                "generate_resource_id",
                new Object[] {sessionId, type, fileName, index}));
    d.addBlocks(
        new Callback<Response<String>>() {
          @Override
          public String cb(Response<String> response) throws Exception {
            return response.getResponse();
          }
        },
        getDefaultErrback("ANDRSDK-742 Error generating resource id"));
    return d;
  }

  @Override public Deferred checkPendingCall(String sessionId) {
    //noinspection unchecked
    Deferred d = doRemoteMethod(new Request("check_pending_call", new Object[] {sessionId}));
    d.addBlocks(new Callback<Response<Boolean>>() {
      @Override public Boolean cb(Response<Boolean> r) throws Exception {
        return r.getResponse();
      }
    }, getDefaultErrback("Error checking pending call"));
    return d;
  }

  @Override public Deferred receptionJoin(String sessionId, String holderId, String profile) {
    Deferred d = doRemoteMethod(
        new Request("reception_join",
            new Object[]{sessionId, holderId, profile}));
    d.addBlocks(new Callback<Response<Boolean>>() {
      @Override public Boolean cb(Response<Boolean> r) throws Exception {
        return r.getResponse();
      }
    }, getDefaultErrback("Error requesting reception"));
    return d;
  }

  @Override public Deferred receptionAccept(String guestId, String holderId) {
    //noinspection unchecked
    Deferred d = doRemoteMethod(new Request("reception_accept", new Object[] {guestId, holderId}));
    d.addBlocks(new Callback<Response<Boolean>>() {
      @Override public Boolean cb(Response<Boolean> r) throws Exception {
        return r.getResponse();
      }
    }, getDefaultErrback("Error accepting reception"));
    return d;
  }

  @Override public Deferred receptionReject(String guestId, String holderId) {
    Deferred d = doRemoteMethod(
        new Request("reception_reject",  new Object[]{guestId, holderId}));
    d.addBlocks(new Callback<Response<Boolean>>() {
      @Override public Boolean cb(Response<Boolean> r) throws Exception {
        return r.getResponse();
      }
    }, getDefaultErrback("Error rejecting reception"));
    return d;
  }

  /**
   * Builds a ReceptionUser array the same length as the raw list and deserializes each map at its
   * own index; zero users give an empty array.
   */
  @Override public Deferred receptionList(String sessionId) {
    Deferred d = doRemoteMethod(
        new Request("reception_list",  new Object[]{sessionId}));
    d.addBlocks(new Callback<Response<Object[]>>() {
      @Override public ReceptionUser[] cb(Response<Object[]> r) throws Exception {
        Object[] rawUsers = r.getResponse();
        ReceptionUser[] users = new ReceptionUser[rawUsers.length];
        for(int i=0; i< rawUsers.length; i++)
        {
          users[i] = Deserializer.deserializeReceptionUser((Map<String,
              Object>)rawUsers[i]);
        }

        return users;
      }
    }, getDefaultErrback("Error getting reception list"));
    return d;
  }

  @Override public Deferred documentEnter(String sessionId, Integer documentId) {
    Deferred d = doRemoteMethod(
        new Request("document_enter",  new Object[]{sessionId, documentId}));
    d.addBlocks(new Callback<Response<String>>() {
      @Override public String cb(Response r) throws Exception {
        return (String) r.getResponse();
      }
    }, getDefaultErrback("Error entering doc share mode"));
    return d;
  }

  @Override
  public Deferred documentUploadPage(
      String resourceId, String contentType, Integer pageNumber, InputStream imageStream) {
    Deferred d = doRemoteMethod(
        new Request("document_upload_page",
            new Object[]{resourceId, contentType, pageNumber}, new InputStream[]{imageStream}));
    d.addBlocks(new Callback<Response<String>>() {
      @Override public String cb(Response r) throws Exception {
        return (String) r.getResponse();
      }
    }, getDefaultErrback("Error uploading document page"));
    return d;
  }

  @Override
  public Deferred documentSetMarkupMode(String sessionId, String resourceId, Integer pageNumber) {
    Deferred d = doRemoteMethod(
        new Request("document_set_markup_mode",  new Object[] {sessionId, resourceId, pageNumber}));
    d.addBlocks(new Callback<Response<Boolean>>() {
      @Override public Boolean cb(Response r) throws Exception {
        return (Boolean) r.getResponse();
      }
    }, getDefaultErrback("Error entering markup mode"));
    return d;
  }

  @Override
  public Deferred documentSetNavigationMode(String sessionId, String newPage) {
    Deferred d = doRemoteMethod(
        new Request("document_set_navigation_mode",  new Object[] {sessionId, newPage}));
    d.addBlocks(new Callback<Response<Boolean>>() {
      @Override public Boolean cb(Response r) throws Exception {
        return (Boolean) r.getResponse();
      }
    }, getDefaultErrback("Error entering navigation mode"));
    return d;
  }

  @Override public Deferred documentPageReady(String sessionId, String resource, Integer page) {
    Deferred d = doRemoteMethod(
        new Request("document_page_ready", new Object[] {sessionId, resource, page}));
    d.addBlocks(new Callback<Response<Boolean>>() {
      @Override public Boolean cb(Response r) throws Exception {
        return (Boolean) r.getResponse();
      }
    }, getDefaultErrback("Error setting page ready"));
    return d;
  }

  @Override public Deferred documentExit(String guestSessionId, String currentPage) {
    Deferred d = doRemoteMethod(new Request("document_exit", new Object[] { guestSessionId, currentPage }));
    d.addBlocks(new Callback<Response<Boolean>>() {
      @Override public Boolean cb(Response r) throws Exception {
        return (Boolean) r.getResponse();
      }
    }, getDefaultErrback("Error exiting document"));
    return d;
  }

  @Override public Deferred telestrationUndo(String sessionId) {
    Deferred d =
        doRemoteMethod(
            new Request("telestration_undo", new Object[] { sessionId }));
    d.addBlocks(new Callback<Response<Boolean>>() {
      @Override
      public Object cb(Response<Boolean>  r) throws Exception {
        return r.getResponse();
      }
    }, getDefaultErrback("Error undoing telestration"));
    return d;
  }

  @Override public Deferred telestrationClearAll(String sessionId) {
    Deferred d = doRemoteMethod(
        new Request("telestration_clear_all", new Object[] {sessionId}));
    d.addBlocks(new Callback<Response<Boolean>>() {
      @Override
      public Object cb(Response<Boolean>  r) throws Exception {
        return r.getResponse();
      }
    }, getDefaultErrback("Error clearing all telestrations"));
    return d;
  }

  /**
   * A null from deserializeOrganizer becomes a thrown NullPointerException, so the callback fails
   * rather than resolving with null.
   */
  @Override public Deferred getRecordingSettings(String sessionId) {
    Deferred d = doRemoteMethod(
        new Request("get_recording_settings", new Object[]{sessionId}));
    d.addBlocks(new Callback<Response>() {
      @Override
      public Object cb(Response r) throws Exception {
        Map<String, Object> rawInfo = (Map<String, Object>) r.getResponse();
        Organizer organizerInfo = Deserializer.deserializeOrganizer(rawInfo);
        if (organizerInfo != null) {
          return organizerInfo;
        } else {
          throw new NullPointerException("Organizer is null");
        }
      }
    }, getDefaultErrback("Error getting recording settings"));
    return d;
  }

  /**
   * The response is deserialized and null-checked the same way as in getRecordingSettings.
   */
  @Override public Deferred setRecordingSettings(String targetId, Boolean recordingEnabled) {
    Deferred d = doRemoteMethod(
        new Request("set_recording_settings", new Object [] {targetId, recordingEnabled}));
    d.addBlocks(new Callback<Response>() {
      @Override
      public Object cb(Response r) throws Exception {
        Map<String, Object> rawInfo = (Map<String, Object>) r.getResponse();
        Organizer organizerInfo = Deserializer.deserializeOrganizer(rawInfo);
        if (organizerInfo != null) {
          return organizerInfo;
        } else {
          throw new NullPointerException("Organizer is null");
        }
      }
    }, getDefaultErrback("Error setting recording settings"));
    return d;
  }

  @Override public Deferred getSessionHostId(String targetId) {
    Deferred d = doRemoteMethod(
        new Request("get_session_host_id", new Object[]{targetId}));
    d.addBlocks(new Callback<Response>() {
      @Override
      public Object cb(Response r) throws Exception {
        return (String)r.getResponse();
      }
    }, getDefaultErrback("Error in get_session_host_id"));
    return d;
  }

  @Override public Deferred getSessionOrganizerId(String targetId) {
    Deferred d = doRemoteMethod(
        new Request("get_session_organizer_id", new Object[]{targetId}));
    d.addBlocks(new Callback<Response<String>>() {
      @Override
      public String cb(Response<String> r) throws Exception {
        return r.getResponse();
      }
    }, getDefaultErrback("Error getting organizer id"));
    return d;
  }

  @Override public Deferred getChats(String sessionId) {
    Deferred d = doRemoteMethod(
        new Request("get_chats", new Object[]{sessionId}), 300);
    d.addBlocks(new Callback<Response>() {
      @Override
      public Object cb(Response r) throws Exception {
        Object[] rawInfoList = (Object[]) r.getResponse();
        // A null response throws, while an empty array gives an empty list, so a session with no
        // chats reaches the caller as an empty list.
        if (rawInfoList != null) {
          if (rawInfoList.length > 0) {
            List<Chat> chatList = new ArrayList<Chat>(rawInfoList.length);
            for (Object rawInfo : rawInfoList) {
              Map<String, Object> rawargs = (Map<String, Object>) rawInfo;
              Chat chat = Deserializer.deserializeChat(rawargs);
              chatList.add(chat);
            }
            return chatList;
          } else {
            return new ArrayList<Chat>();
          }
        } else {
          throw new Exception("received null list");
        }
      }
    }, getDefaultErrback("Error in get_chats"));
    return d;
  }

  /**
   * participants is sent as an array, and the response map becomes a Chat.
   */
  @Override public Deferred createChat(String sessionId, final List<String> participants,
      String chatName) {
    Deferred d = doRemoteMethod(new Request("create_chat",
        new Object[] {sessionId, participants.toArray(), chatName}), 300);
    d.addBlocks(new Callback<Response>() {
      @Override public Object cb(Response r) throws Exception {
        Map<String, Object> rawInfo = (Map<String, Object>) r.getResponse();
        return Deserializer.deserializeChat(rawInfo);
      }
    }, getDefaultErrback("Error in create_chat"));
    return d;
  }

  @Override public Deferred sendChat(String sessionId, final String targetId, final String message) {
    Deferred d = doRemoteMethod(
        new Request("send_chat", new Object[] {sessionId, targetId, message}));
    d.addBlocks(new Callback<Response<Map<String, Object>>>() {
      @Override
      public ChatMessage cb(Response<Map<String, Object>> r) throws Exception {
        Map<String, Object> rawInfo = r.getResponse();
        return Deserializer.deserializeChatMessages(rawInfo);
      }
    }, getDefaultErrback("Error in send chat"));
    return d;
  }

  @Override public Deferred participantMute(String sessionId, String targetId) {
    Deferred d = doRemoteMethod(
        new Request("participant_mute", new Object[]{sessionId, targetId}));
    d.addBlocks(new Callback<Response<?>>() {
      @Override
      public Object cb(Response<?> r) throws Exception {
        return r.getResponse();
      }
    }, getDefaultErrback("Error muting participant"));
    return d;
  }

  @Override
  public Deferred participantSetCoHost(String sessionId, String targetId, Boolean isCoHost) {
    Deferred d = doRemoteMethod(
        new Request("participant_set_co_host",
            new Object[]{sessionId, targetId, isCoHost}));
    d.addBlocks(new Callback<Response<?>>() {
      @Override
      public Object cb(Response<?> r) throws Exception {
        return r.getResponse();
      }
    }, getDefaultErrback("Error setting co-host"));
    return d;
  }

  @Override
  public Deferred participantSetHost(String sessionId, String targetId) {
    Deferred d = doRemoteMethod(
        new Request("participant_set_host", new Object[]{sessionId, targetId}));
    d.addBlocks(new Callback<Response<?>>() {
      @Override
      public Object cb(Response<?> r) throws Exception {
        return r.getResponse();
      }
    }, getDefaultErrback("Error setting host"));
    return d;
  }

  @Override
  public Deferred participantRemove(String sessionId, String targetId) {
    Deferred d = doRemoteMethod(
        new Request("participant_remove", new Object[]{sessionId, targetId}));
    d.addBlocks(new Callback<Response<?>>() {
      @Override
      public Object cb(Response<?> r) throws Exception {
        return r.getResponse();
      }
    }, getDefaultErrback("Error removing participant"));
    return d;
  }

  @Override
  public Deferred participantEndCall(String sessionId) {
    Deferred d = doRemoteMethod(new Request("participant_end_call", new Object[]{sessionId}));
    d.addBlocks(new Callback<Response<?>>() {
      @Override
      public Object cb(Response<?> r) throws Exception {
        return r.getResponse();
      }
    }, getDefaultErrback("Error ending call"));
    return d;
  }

  @Override
  public Deferred deleteResource(String sessionId, String resourceId) {
    Deferred d =
        doRemoteMethod(
            new Request("delete_resource", new Object[]{sessionId, resourceId}));
    d.addBlocks(
        new Callback<Response<String>>() {
          @Override
          public String cb(Response<String> response) throws Exception {
            return response.getResponse();
          }
        },
        getDefaultErrback("Error deleting resource"));
    return d;
  }

  @Override
  public Deferred documentUpdatePageWithId(
      String resourceId, String sessionId, String contentType, Integer pageNumber) {
    Deferred d =
        doRemoteMethod(
            new Request(
                "document_update_page_with_id",
                new Object[] {resourceId, sessionId, contentType, pageNumber}));
    // Only a callback is attached here, with no errback, as in the screen sharing, screenshot and
    // captions calls below.
    d.addCallback(
        new Callback<Response<String>>() {
          @Override
          public String cb(Response response) throws Exception {
            return (String) response.getResponse();
          }
        });
    return d;
  }

  @Override public Deferred screenSharingStart(String sessionId) {

    Deferred d = doRemoteMethod(new Request("screen_sharing_start",
        new Object[]{sessionId}));
    d.addCallback(
        new Callback<Response<String>>() {
          @Override
          public String cb(Response response) throws Exception {
            return (String) response.getResponse();
          }
        });
    return d;
  }

  @Override public Deferred screenSharingStop(String targetId) {

    Deferred d = doRemoteMethod(new Request("screen_sharing_stop",
        new Object[]{targetId}));
    d.addCallback(
        new Callback<Response<String>>() {
          @Override
          public String cb(Response response) throws Exception {
            return (String) response.getResponse();
          }
        });
    return d;
  }

  @Override
  public Deferred backToLastLiveSource(String targetId) {
    Deferred d = doRemoteMethod(new Request("back_to_last_shared_video",
        new Object[]{targetId}));
    d.addCallback(
        new Callback<Response>() {
          @Override
          public Object cb(Response response) throws Exception {
            return response.getResponse();
          }
        });
    return d;
  }

  @Override
  public Deferred screenshotRequest(String sessionId) {
    Deferred d = doRemoteMethod(new Request("screenshot_request",
        new Object[]{sessionId}));
    d.addCallback(
        new Callback<Response>() {
          @Override
          public Object cb(Response response) throws Exception {
            return response.getResponse();
          }
        });
    return d;
  }

  @Override
  public Deferred screenshotCapture(String sessionId, String screenshotId, String imageBase64,
      String imageUrl) {
    Deferred d = doRemoteMethod(new Request("screenshot_capture",
        new Object[] { sessionId, screenshotId, imageBase64, imageUrl }));
    d.addCallback(
        new Callback<Response>() {
          @Override
          public Object cb(Response response) throws Exception {
            return response.getResponse();
          }
        });
    return d;
  }

  @Override public Deferred screenshotCancel(String sessionId, String screenshotId) {
    Deferred d = doRemoteMethod(new Request("screenshot_cancel",
        new Object[] { sessionId, screenshotId }));
    d.addCallback(
        new Callback<Response>() {
          @Override
          public Object cb(Response response) throws Exception {
            return response.getResponse();
          }
        });
    return d;
  }

  @Override public Deferred captionsSetLanguage(String sessionId, String code) {
    Deferred d = doRemoteMethod(new Request("captions_set_language",
        new Object[] { sessionId, code }));
    d.addCallback(
        new Callback<Response>() {
          @Override
          public Object cb(Response response) throws Exception {
            return response.getResponse();
          }
        });
    return d;
  }

  @Override public Deferred captionsGetSupportedLanguages(String sessionId) {
    Deferred d = doRemoteMethod(new Request("captions_get_supported_languages",
        new Object[] { sessionId }));
    d.addCallback(
        new Callback<Response<Object[]>>() {
          @Override
          public List<String> cb(Response response) throws Exception {
            // The response array is read three times; each element is cast to String, so a
            // non-string code throws ClassCastException, and an empty array gives an empty list.
            List<String> languageCodes = new ArrayList<>(((Object[]) response.getResponse()).length);
            for (int i = 0; i < ((Object[]) response.getResponse()).length; i++) {
              languageCodes.add((String) ((Object[]) response.getResponse())[i]);
            }
            return languageCodes;
          }
        });
    return d;
  }

  /******************************************************************************
   * RCL Callbacks
   *****************************************************************************/
  private boolean remoteSessionAlertMessage(Request request, String targetId,
      String participantId, String message, Integer severity) {
    // The private remote* handlers below are not called anywhere in this class; each takes the
    // incoming Request first, then the call's arguments in order, and returns a result, most often
    // the delegate's boolean.
    Timber.d("session alert message received");
    return mGssClientDelegate.gssSessionAlertMessage(targetId, participantId, message, severity);
  }

  private boolean remoteStateChanged(Request request, String targetId,
      String participantId, String component, String path, String stateOperation,
      Object parameters, String sourceParticipantId, Integer version) {
    Timber.d("State has changed");
    // Single changes are deserialized with the flag set to true, whereas batch entries carry that
    // flag as their fourth element.
    GssStateCommand stateCommand = Deserializer
        .deserializeGssStateCommand(path, stateOperation, parameters, true);
    return mGssClientDelegate.gssClientStateChanged(targetId, participantId, component,
        stateCommand, version);
  }

  private boolean remoteStateBatchChanged(Request request, String targetId,
      String participantId, String component, Object[] batch, String sourceParticipantId,
      Integer version) {
    Timber.d("State had a batch change");
    ArrayList<GssStateCommand> commands = new ArrayList<>();
    // Each batch entry must be an array of at least four elements: path, operation, parameters and
    // a Boolean flag; a shorter entry throws ArrayIndexOutOfBoundsException and the whole batch is
    // lost.
    for (Object o : batch) {
      Object[] commandData = (Object[]) o;
      GssStateCommand command = Deserializer.deserializeGssStateCommand(
          (String) commandData[0],
          (String) commandData[1],
          commandData[2],
          (Boolean) commandData[3]
      );
      commands.add(command);
    }
    return mGssClientDelegate.gssClientStateBatchChanged(targetId, participantId, component,
        commands,
        sourceParticipantId, version);
  }

  private Object remoteSessionCommand(Request request, String targetId, String participantId,
      String sourceId, String commandName,
      HashMap<String, Object> params) {
    Timber.d("Incoming session command");
    return mGssClientDelegate
        .gssClientSessionCommand(targetId, participantId, sourceId, commandName, params);
  }

  /**
   * Answers true to a conn_pong that reaches this client's own handlers; on relaying connections
   * RelayingCallBack answers pings before they get here.
   */
  private boolean remoteConnPong(Request request) {
    Timber.d("remoteConnPong");
    return true;
  }

  private boolean remoteSessionChat(Request request, String targetId, String participantId,
      String sourceId, String chatId) {
    Timber.d("Received session chat");
    return mGssClientDelegate.gssClientSessionChat(targetId, participantId, sourceId, chatId);
  }

  private boolean remoteStateRefreshed(Request request, String targetId, String participantId,
      HashMap<String, Object> sessionState, Integer version) {
    Timber.d("We have been requested to refresh session state");
    GssSessionState state = Deserializer.deserializeGssSessionState(sessionState);
    return mGssClientDelegate.gssStateRefreshed(targetId, participantId, state, version);
  }

  private boolean remoteReceptionRequested(
        Request request, String sessionId, String participantId, Map<String, Object> user) {
    ReceptionUser guest = Deserializer.deserializeReceptionUser(user);
    return mGssClientDelegate.gssReceptionRequested(sessionId, participantId, guest);
  }

  private boolean remoteReceptionCancelled(
        Request request, String sessionId, String userId, String guestId) {
    return mGssClientDelegate.gssReceptionCancelled(sessionId, userId, guestId);
  }

  private boolean remoteResourceUpdated(
      Request request, String sessionId, String targetId, String resourceId,
      String guestSessionId, String uri) {
    Timber.d("remoteResourceUpdated userId = [%s], sessionId = [%s], resourceId = [%s], participantId = [%s], operation = [%s]", sessionId, targetId, resourceId, guestSessionId, uri);
    return true;
  }

  private boolean remoteSessionReady(
      Request request,
      String hash,
      String salt,
      String host,
      String session,
      String token,
      Integer timeout,
      Map<String, Object> state,
      String hostname,
      Integer locked,
      Boolean recordingEnabled,
      Integer mduDelaySeconds) {
    // Only the state map is deserialized; it is bundled with session, token, timeout and
    // mduDelaySeconds into one GssSessionReadyInfo, while hash, salt, host, hostname and locked
    // are passed on as received.
    GssSessionState sessionState = Deserializer.deserializeGssSessionState(state);
    GssSessionReadyInfo sessionReadyInfo =
        new GssSessionReadyInfo(session, token, timeout, sessionState, mduDelaySeconds);

    return mGssClientDelegate.gssSessionReady(
        hash, salt, host, sessionReadyInfo, hostname, locked);
  }

  private boolean remoteSessionVideoEnded(
      Request request, String targetId, String participantId, String sessionServerId) {
    return mGssClientDelegate.gssSessionVideoEnded(targetId, participantId, sessionServerId);
  }

  private boolean remoteParticipantRejected(
      Request request,
      String targetId,
      String participantId,
      String sessionServerId,
      Integer reason,
      String notes,
      String profile) {
    RejectedReason rejectedReason = RejectedReason.fromId(reason);
    return mGssClientDelegate.gssParticipantRejected(
        targetId, participantId, sessionServerId, rejectedReason, notes, profile);
  }

  /**
   * Incoming side of a direct stream: the config is built from hosterId, streamId and sourceId and
   * stored under hosterId, the same id the delegate receives, so later joinDirectStream,
   * sendDirectStream and leaveDirectStream calls for this stream must pass hosterId as their
   * streamId.
   */
  private boolean remoteDirectStreamRequest(
      Request request, String targetId, String participantId, String sourceId, String hosterId,
      String streamId) {
    RelayingStreamConfig streamConfig = new RelayingStreamConfig(hosterId, streamId, sourceId);

    synchronized (relayingConfigs) {
      relayingConfigs.put(hosterId, streamConfig);
    }

    return mGssClientDelegate.gssStreamRequested(targetId, participantId, sourceId, hosterId);
  }

  private boolean remoteChatMessageReceived(
      Request request, String targetId, String participantId, String chatId,
      Map<String, Object> messageInfo) {
    ChatMessage message = Deserializer.deserializeChatMessages(messageInfo);
    return mGssClientDelegate.gssChatMessageReceived(targetId, participantId, chatId, message);
  }

  private boolean remoteDirectStreamClosed(
      Request request, String targetId, String participantId, String streamId, String reason) {
    // Local stream state is dropped before the delegate is told, so when the delegate runs there
    // is no longer a config or connection for the stream.
    closeRelayingStream(streamId);

    return mGssClientDelegate.gssStreamClosed(targetId, participantId, streamId, reason);
  }

  /**
   * The stream-id header names the config, and the delegate is called only when a payload is
   * attached; otherwise the answer is false. Example: stream-id s1 with a payload, the delegate
   * returns true and a config exists for s1, so a Response(true) with relay set to s1's msgToken
   * is returned; with no config for s1 the bare true is returned.
   */
  private Object remoteDirectStreamMessage(
      Request request, String targetId, Integer priority, Object[] args) {
    String hostId = (String) request.getHeader("stream-id");

    boolean hasResponse;

    if (request.hasPayloads()) {
      hasResponse = mGssClientDelegate.gssStreamMessage(
          hostId, targetId, priority, args, request.getPayloads()[0]);
    } else {
      hasResponse = false;
    }

    final RelayingStreamConfig hostedStreamConfig;
    synchronized (relayingConfigs) {
      hostedStreamConfig = relayingConfigs.get(hostId);
    }

    if (hostedStreamConfig != null) {
      // Wrapping the result in a Response makes room for the relay header with this stream's
      // message token, which a bare Boolean cannot carry.
      Response responseToRelay = new Response<>(hasResponse);
      responseToRelay.addHeader("relay", hostedStreamConfig.msgToken);
      return responseToRelay;
    }

    return hasResponse;
  }

  private boolean remoteGssHostChanged(
      Request request, String targetId, String participantId, String sessionServerId) {
    return mGssClientDelegate.gssHostChanged(targetId, participantId, sessionServerId);
  }

  private boolean remoteParticipantMuted(
      Request request, String targetId, String participantId, String sessionServerId,
      String mutedBy) {
    return mGssClientDelegate.gssParticipantMuted(targetId, participantId, sessionServerId,
        mutedBy);
  }

  private boolean remoteScreenshotCanceled(
      Request request, String targetId, String participantId, String screenshotId, String resourceHash) {
    return mGssClientDelegate.gssScreenshotCanceled(targetId, participantId, screenshotId, resourceHash);
  }

  private boolean remoteScreenshotCaptured(
      Request request, String targetId, String participantId, String screenshotId, String resourceHash,
          String contentType, String url) {
    return mGssClientDelegate.gssScreenshotCaptured(targetId, participantId, screenshotId, resourceHash,
        contentType, url);
  }

  private boolean remoteScreenshotRequested(
      Request request, String targetId, String participantId, String screenshotId, String sourceId,
      Boolean fullScreen) {
    // A null fullScreen counts as false.
    return mGssClientDelegate.gssScreenshotRequested(targetId, participantId, screenshotId, sourceId,
        fullScreen != null && fullScreen);
  }

  private boolean remoteChatCreated(Request request, String sessionId, String participantId, Map<String, Object> chatInfo) {
    Chat chat = Deserializer.deserializeChat(chatInfo);
    return mGssClientDelegate.gssChatCreated(sessionId, participantId, chat);
  }

  private boolean remoteChatRemoved(Request request, String sessionId, String participantId, String chatId) {
    return mGssClientDelegate
            .gssChatRemoved(sessionId, participantId, chatId);
  }

  private boolean remoteChatUsersAdded(Request request, String sessionId, String participantId,
      String chatId, Object[] addedParticipants) {
    // Arrays.copyOf into String[] throws ArrayStoreException if any id is not a String, and
    // NullPointerException if the array itself is null.
    return mGssClientDelegate.gssChatUsersAdded(sessionId, participantId, chatId,
        Arrays.copyOf(addedParticipants, addedParticipants.length, String[].class));
  }

  private boolean remoteChatUsersRemoved(Request request, String sessionId, String participantId,
      String chatId, Object[] removedParticipants) {
    return mGssClientDelegate.gssChatUsersRemoved(sessionId, participantId, chatId,
        Arrays.copyOf(removedParticipants, removedParticipants.length, String[].class));
  }

  /******************************************************************************
   * Event Listeners
   *****************************************************************************/
  @Override public void onConnectingToServer() {
    // Each listener lets the base client handle the event first, then informs the delegate.
    super.onConnectingToServer();
    mGssClientDelegate.onGssClientConnecting();
  }

  @Override public void onConnectedToServer() {
    super.onConnectedToServer();
    mGssClientDelegate.onGssClientConnected();
  }

  @Override public void onProtocolError(String message) {
    super.onProtocolError(message);
    mGssClientDelegate.onGssClientProtocolError(message);
  }

  /**
   * Returns the existing connection for streamId, or with forceCreate builds one bound to a
   * RelayingCallBack for that id and to the base client's connectionConfiguration. The lookup and
   * the insert share one lock, so two threads asking for the same id get the same connection.
   */
  private RclMiddleMan getRelayingConnection(String streamId, boolean forceCreate) {
    synchronized (relayingConnections) {
      RclMiddleMan connection = relayingConnections.get(streamId);

      if (connection == null && forceCreate) {
        connection = new RclMiddleMan(new RelayingCallBack(this, streamId), connectionConfiguration);

        relayingConnections.put(streamId, connection);
      }

      return connection;
    }
  }

  /**
   * Closing happens before removal, both under the lock; if no connection exists for the id,
   * closeRcl receives null.
   */
  private void closeRelayingConnection(String streamId) {
    synchronized (relayingConnections) {
      closeRcl(relayingConnections.get(streamId));

      relayingConnections.remove(streamId);
    }
  }

  /**
   * Copies both maps under their locks and sends outside them, so network calls never hold a lock
   * and streams opened or closed meanwhile do not disturb the loop. Only ids with a connection get
   * pinged; an id with a connection but no config gets a failed deferred from sendRelayingPing,
   * which is only logged.
   */
  private void sendRelayingPings() {
    final Map<String, RclMiddleMan> localConnections;
    synchronized (relayingConnections) {
      localConnections = new HashMap<>(relayingConnections);
    }

    final Map<String, RelayingStreamConfig> localConfigs;
    synchronized (relayingConfigs) {
      localConfigs = new HashMap<>(relayingConfigs);
    }

    for (String streamId : localConnections.keySet()) {
      RclMiddleMan connection = localConnections.get(streamId);
      RelayingStreamConfig streamConfig = localConfigs.get(streamId);
      Timber.d("Sending a relaying ping: %s", streamId);
      Deferred d = sendRelayingPing(connection, streamConfig, RELAYING_PING_PRIORITY,
          RELAYING_PING_TIMEOUT_IN_SECONDS);
      d.addBlocks(new Callback<Object>() {
        @Override public Object cb(Object o) throws Exception {
          Timber.d("The relaying ping completed: %s", streamId);
          return o;
        }
      }, e -> {
        // The errback logs the failure and returns true in place of the error.
        Timber.w(e, "The relaying ping failed: %s", streamId);
        return true;
      });
    }
  }

  /**
   * Fails at once with an error deferred when the connection or the config is missing; otherwise
   * sends an empty conn_pong over the relaying connection, with the same relay and stream-id
   * headers as direct stream messages and the given priority and timeout.
   */
  private Deferred sendRelayingPing(
      RclMiddleMan connection, RelayingStreamConfig streamConfig, int priority,
      int durationInSeconds) {
    if (connection == null) {
      return raiseError(new Exception("No connection for relaying"));
    }

    if (streamConfig == null) {
      return raiseError(new Exception("No relaying config"));
    }

    Request request = new Request(RELAYING_PING_METHOD_NAME,
        new Object[] {},
        new InputStream[] {});
    request.addHeader("relay", streamConfig.msgToken);
    request.addHeader("stream-id", streamConfig.streamId);
    request.setPriority(priority);

    return mRemoteCommand.build(connection, request, durationInSeconds, null);
  }

  private boolean remoteGssOrganizerChanged(
      Request request, String targetId, String participantId, String sessionServerId) {
    return true;
  }

  /**
   * Request handler for one relaying connection, bound to a single stream id; it answers pings
   * itself and hands every other request to the owning GssClient.
   */
  private static class RelayingCallBack implements RclMiddleMan.RequestCallback {
    private final GssClient gssClient;
    private final String streamId;
    /**
     * True until the first successful connection, then false from then on; canConnect reports it.
     */
    private boolean allowConnect;

    public RelayingCallBack(GssClient gssClient, String streamId) {
      this.gssClient = gssClient;
      this.streamId = streamId;

      allowConnect = true;
    }

    @Override public void processRequest(Request req, BlockingQueue<Object> RespChan) {
      // Pings are answered here: with a config for this stream the reply is Response(true)
      // carrying the stream's msgToken in the relay header, otherwise a plain false.
      if (req.getMethod() != null && req.getMethod().equals(RELAYING_PING_METHOD_NAME)) {
        Timber.d("Received a relaying ping: %s", streamId);
        try {
          final RelayingStreamConfig hostedStreamConfig;
          synchronized (gssClient.relayingConfigs) {
            hostedStreamConfig = gssClient.relayingConfigs.get(streamId);
          }

          if (hostedStreamConfig != null) {
            Response responseToRelay = new Response<>(true);
            responseToRelay.addHeader("relay", hostedStreamConfig.msgToken);
            // BlockingQueue.put can throw InterruptedException; the catch below then tries to put
            // the exception itself, so the waiting side still gets a reply.
            RespChan.put(responseToRelay);
          } else {
            RespChan.put(false);
          }
        } catch (Exception e) {
          Timber.d("Cannot send the response for a relaying ping: %s", streamId);

          try {
            RespChan.put(e);
          } catch (Exception ex) {
            Timber.w(ex);
          }
        }
      } else {
        // Every request other than a ping goes to the owning client's processRequest.
        gssClient.processRequest(req, RespChan);
      }
    }

    @Override public void onConnectingToServer() {
      Timber.d("Connecting Relaying RCL");
    }

    @Override public void onConnectedToServer() {
      Timber.d("Relaying RCL Connected ");
      allowConnect = false;
    }

    @Override public void onProtocolError(String error) {
      Timber.e("Relaying Protocol Error: %s", error);
    }

    @Override public boolean canConnect() {
      return allowConnect;
    }
  }
}
