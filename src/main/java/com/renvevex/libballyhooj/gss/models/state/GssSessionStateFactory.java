/*
 * Builds typed session-state objects and participant records from decoded key/value maps.
 * getStateFromMap first reads the entries every schema uses: version, participants, enabled and
 * disabled features, telestration and role. It then picks the concrete class by the "version"
 * number and reads only the extra keys that version carries: doc sharing from 6, a participant cap
 * from 9, call quality from 10, screen sharing from 12, last shared video from 13, flashlight and
 * zoom from 16, and captions language from 17. The nested parsing is done by static methods of
 * GssSessionStateDeserializer. The factory keeps no state of its own beyond its one shared
 * instance. getStateParticipantFromMap fills a StateParticipant.Builder key by key and uses a
 * default wherever a key is absent.
 */
package com.renvevex.libballyhooj.gss.models.state;

import com.renvevex.libballyhooj.gss.models.CameraType;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.libballyhooj.gss.models.Telestration;

import java.util.List;
import java.util.Map;

import java8.util.Optional;
import java8.util.stream.Collectors;
import java8.util.stream.RefStreams;

import static com.renvevex.libballyhooj.gss.models.state.GssSessionStateDeserializer.deserializeCallQuality;
import static com.renvevex.libballyhooj.gss.models.state.GssSessionStateDeserializer.deserializeDocSharing;
import static com.renvevex.libballyhooj.gss.models.state.GssSessionStateDeserializer.deserializeLastSharedVideo;
import static com.renvevex.libballyhooj.gss.models.state.GssSessionStateDeserializer.deserializeRole;
import static com.renvevex.libballyhooj.gss.models.state.GssSessionStateDeserializer.deserializeScreenSharing;
import static com.renvevex.libballyhooj.gss.models.state.GssSessionStateDeserializer.deserializeStateParticipants;
import static com.renvevex.libballyhooj.gss.models.state.GssSessionStateDeserializer.deserializeTelestration;
import static com.renvevex.libballyhooj.gss.models.state.GssSessionStateDeserializer.deserializeZoomingCapable;

/**
 * A singleton: the constructor is private, so the only instance is the one returned by
 * getInstance.
 */
public final class GssSessionStateFactory {

    /**
     * Created eagerly when the class loads, so getInstance needs no locking and returns the same
     * object on every call.
     */
    private static final GssSessionStateFactory ourInstance = new GssSessionStateFactory();

    public static GssSessionStateFactory getInstance() {
        return ourInstance;
    }

    private GssSessionStateFactory() {
    }

    /**
     * Passes the raw array straight to GssSessionStateDeserializer.getParticipantMap and adds no
     * checks of its own.
     */
    public Map<String,StateParticipant> getParticipantMap( Object[] participants )
    {
        return GssSessionStateDeserializer.getParticipantMap( participants );
    }

    /**
     * Returns a schema-1 state made with its no-argument constructor, without reading any map.
     */
    public GssSessionState getDummyState()
    {
        return new GssSessionStateSchema1();
    }

    /**
     * Preconditions: src must hold an Integer under "version". If it is absent, unboxing throws
     * NullPointerException, and a versions outside 1 to 17 throws IllegalStateException. All casts
     * here are unchecked, so a value of the wrong type fails at runtime with ClassCastException,
     * not at compile time.
     */
    public GssSessionState getStateFromMap( Map<String, Object> src )
    {
        // Boxed so it can be handed to Optional.orElse next to the Object read from the map. It is
        // used only by schemas 9 and later, when "max_participant_number" is missing.
        Integer defaultMaxParticipantNumber = 3;
        // Casting Object to int unboxes an Integer. The version must be read before the role is
        // parsed and before the switch, because both depend on it.
        int schemaVersion = (int)src.get( "version" );
        // Participants arrive as a map of maps and are converted as a whole by the deserializer.
        Map<String, StateParticipant> participants = deserializeStateParticipants( (Map<String,Map<String,Object>>)src.get( "participants" ) );
        // A missing "features" array becomes an empty list, not null. Each element is converted
        // with toString, so an array of "a" and 2 becomes the strings "a" and "2". A null element
        // would throw NullPointerException.
        List<String> enabledFeatures = Optional.ofNullable( (Object[])src.get( "features" ) ).map( RefStreams::of ).orElse( RefStreams.empty() ).map( Object::toString ).collect( Collectors.toList() );
        // Same conversion as the enabled features: a missing "disabled_features" key gives an
        // empty list.
        List<String> disabledFeatures = Optional.ofNullable( (Object[]) src.get( "disabled_features" ) ).map( RefStreams::of ).orElse( RefStreams.empty() ).map( Object::toString ).collect( Collectors.toList() );
        Telestration telestration = deserializeTelestration( (Map<String,Object>)src.get( "telestration" ) );
        // Role parsing takes the schema version, so the same "role" map can be read differently
        // per version.
        Role role = deserializeRole( schemaVersion, (Map<String,Object>)src.get( "role" ) );

        GssSessionState result;
        // Each case declares its locals inside its own braces. That lets cases 6 to 17 reuse names
        // such as docSharing without clashing.
        switch( schemaVersion ) {
            case( 1 ):
            {
                result = new GssSessionStateSchema1( participants, role, telestration, enabledFeatures, disabledFeatures );
                break;
            }
            case( 2 ):
            {
                result = new GssSessionStateSchema2( participants, role, telestration, enabledFeatures, disabledFeatures );
                break;
            }
            case( 3 ):
            {
                result = new GssSessionStateSchema3( participants, role, telestration, enabledFeatures, disabledFeatures );
                break;
            }
            case( 4 ):
            {
                result = new GssSessionStateSchema4( participants, role, telestration, enabledFeatures, disabledFeatures );
                break;
            }
            case( 5 ):
            {
                result = new GssSessionStateSchema5( participants, role, telestration, enabledFeatures, disabledFeatures );
                break;
            }
            case( 6 ):
            {
                // From schema 6 onward the constructor takes a DocSharing first. Like role, it is
                // parsed with the schema version.
                DocSharing docSharing = deserializeDocSharing( schemaVersion, (Map<String,Object>)src.get( "doc_sharing" ) );
                result = new GssSessionStateSchema6( docSharing, participants, role, telestration, enabledFeatures, disabledFeatures );
                break;
            }
            case( 7 ):
            {
                DocSharing docSharing = deserializeDocSharing( schemaVersion, (Map<String,Object>)src.get( "doc_sharing" ) );
                result = new GssSessionStateSchema7( docSharing, participants, role, telestration, enabledFeatures, disabledFeatures );
                break;
            }
            case( 8):
            {
                DocSharing docSharing = deserializeDocSharing( schemaVersion, (Map<String,Object>)src.get( "doc_sharing" ) );
                result = new GssSessionStateSchema8( docSharing, participants, role, telestration, enabledFeatures, disabledFeatures );
                break;
            }
            case( 9 ):
            {
                DocSharing docSharing = deserializeDocSharing( schemaVersion, (Map<String,Object>)src.get( "doc_sharing" ) );
                // When "max_participant_number" is absent, the cap is 3. When it is present, it
                // must be an Integer, or the cast throws.
                int maxParticipantNumber = (int)Optional.ofNullable( src.get( "max_participant_number" ) ).orElse( defaultMaxParticipantNumber );
                result = new GssSessionStateSchema9( docSharing, participants, role, telestration, enabledFeatures, disabledFeatures, maxParticipantNumber );
                break;
            }
            case( 10 ):
            {
                DocSharing docSharing = deserializeDocSharing( schemaVersion, (Map<String,Object>)src.get( "doc_sharing" ) );
                int maxParticipantNumber = (int)Optional.ofNullable( src.get( "max_participant_number" ) ).orElse( defaultMaxParticipantNumber );
                // Call quality is read only from schema 10 onward. Earlier versions ignore any
                // "call_quality" entry in the map.
                HLCallQuality callQuality = deserializeCallQuality( (Map<String,Object>)src.get( "call_quality" ) );
                result = new GssSessionStateSchema10( docSharing, participants, role, telestration, enabledFeatures, disabledFeatures, maxParticipantNumber, callQuality );
                break;
            }
            case( 11 ):
            {
                DocSharing docSharing = deserializeDocSharing( schemaVersion, (Map<String,Object>)src.get( "doc_sharing" ) );
                int maxParticipantNumber = (int)Optional.ofNullable( src.get( "max_participant_number" ) ).orElse( defaultMaxParticipantNumber );
                HLCallQuality callQuality = deserializeCallQuality( (Map<String,Object>)src.get( "call_quality" ) );
                result = new GssSessionStateSchema11( docSharing, participants, role, telestration, enabledFeatures, disabledFeatures, maxParticipantNumber, callQuality );
                break;
            }
            case( 12 ):
            {
                DocSharing docSharing = deserializeDocSharing( schemaVersion, (Map<String,Object>)src.get( "doc_sharing" ) );
                int maxParticipantNumber = (int)Optional.ofNullable( src.get( "max_participant_number" ) ).orElse( defaultMaxParticipantNumber );
                HLCallQuality callQuality = deserializeCallQuality( (Map<String,Object>)src.get( "call_quality" ) );
                // Screen sharing joins the state at schema 12. Schema 13 adds the last shared
                // video on top of it.
                ScreenSharing screenSharing = deserializeScreenSharing( (Map<String,Object>)src.get( "screen_sharing" ) );
                result = new GssSessionStateSchema12( docSharing, participants, role, telestration, enabledFeatures, disabledFeatures, maxParticipantNumber, callQuality, screenSharing );
                break;
            }
            case( 13 ):
            {
                DocSharing docSharing = deserializeDocSharing( schemaVersion, (Map<String,Object>)src.get( "doc_sharing" ) );
                int maxParticipantNumber = (int)Optional.ofNullable( src.get( "max_participant_number" ) ).orElse( defaultMaxParticipantNumber );
                HLCallQuality callQuality = deserializeCallQuality( (Map<String,Object>)src.get( "call_quality" ) );
                ScreenSharing screenSharing = deserializeScreenSharing( (Map<String,Object>)src.get( "screen_sharing" ) );
                LastSharedVideo videoEvent = deserializeLastSharedVideo( (Map<String,Object>)src.get( "last_shared_video" ) );
                result = new GssSessionStateSchema13( docSharing, participants, role, telestration, enabledFeatures, disabledFeatures, maxParticipantNumber, callQuality, screenSharing, videoEvent );
                break;
            }
            // Schema 15 is read the same way as schema 14.
            case( 14 ):
            case( 15 ):
            {
                DocSharing docSharing = deserializeDocSharing( schemaVersion, (Map<String,Object>)src.get( "doc_sharing" ) );
                int maxParticipantNumber = (int)Optional.ofNullable( src.get( "max_participant_number" ) ).orElse( defaultMaxParticipantNumber );
                HLCallQuality callQuality = deserializeCallQuality( (Map<String,Object>)src.get( "call_quality" ) );
                ScreenSharing screenSharing = deserializeScreenSharing( (Map<String,Object>)src.get( "screen_sharing" ) );
                LastSharedVideo videoEvent = deserializeLastSharedVideo( (Map<String,Object>)src.get( "last_shared_video" ) );
                // Both version 14 and version 15 produce a GssSessionStateSchema14 object.
                result = new GssSessionStateSchema14( docSharing, participants, role, telestration, enabledFeatures, disabledFeatures, maxParticipantNumber, callQuality, screenSharing, videoEvent );
                break;
            }
            case( 16 ):
            {
                DocSharing docSharing = deserializeDocSharing( schemaVersion, (Map<String,Object>)src.get( "doc_sharing" ) );
                int maxParticipantNumber = (int)Optional.ofNullable( src.get( "max_participant_number" ) ).orElse( defaultMaxParticipantNumber );
                HLCallQuality callQuality = deserializeCallQuality( (Map<String,Object>)src.get( "call_quality" ) );
                ScreenSharing screenSharing = deserializeScreenSharing( (Map<String,Object>)src.get( "screen_sharing" ) );
                LastSharedVideo videoEvent = deserializeLastSharedVideo( (Map<String,Object>)src.get( "last_shared_video" ) );
                // Flashlight and zoom are copied out of the Role parsed above, not read from
                // separate top-level keys, so they always match what the role reports.
                boolean flashlightOn = role.getFlashlightOn();
                float zoomingValue = role.getZoomingValue();
                result = new GssSessionStateSchema16( docSharing, participants, role, telestration, enabledFeatures, disabledFeatures, maxParticipantNumber, callQuality, screenSharing, videoEvent, flashlightOn, zoomingValue );
                break;
            }
            case( 17 ):
            {
                DocSharing docSharing = deserializeDocSharing( schemaVersion, (Map<String,Object>)src.get( "doc_sharing" ) );
                int maxParticipantNumber = (int)Optional.ofNullable( src.get( "max_participant_number" ) ).orElse( defaultMaxParticipantNumber );
                HLCallQuality callQuality = deserializeCallQuality( (Map<String,Object>)src.get( "call_quality" ) );
                ScreenSharing screenSharing = deserializeScreenSharing( (Map<String,Object>)src.get( "screen_sharing" ) );
                LastSharedVideo videoEvent = deserializeLastSharedVideo( (Map<String,Object>)src.get( "last_shared_video" ) );
                boolean flashlightOn = role.getFlashlightOn();
                float zoomingValue = role.getZoomingValue();
                // No default is applied: a missing "live_captions_language" key passes null to the
                // schema-17 constructor.
                String liveCaptionsLanguage = (String)src.get( "live_captions_language" );
                result = new GssSessionStateSchema17( docSharing, participants, role, telestration, enabledFeatures, disabledFeatures, maxParticipantNumber, callQuality, screenSharing, videoEvent, flashlightOn, zoomingValue, liveCaptionsLanguage );
                break;
            }
            default:
                // Reached for any version below 1 or above 17. Callers get an exception, never a
                // null state.
                throw new IllegalStateException( "Unknown GSS schema version: " + schemaVersion );
        }
        return result;
    }

    /**
     * Reads one participant map. Absent keys fall back to fixed defaults: empty string for text,
     * false for most flags, 0 for numbers. A present value of the wrong type throws
     * ClassCastException, because no conversion is done except for the view window.
     */
    public StateParticipant getStateParticipantFromMap( Map<String, Object> srcStateParticipant )
    {
        StateParticipant.Builder builder = new StateParticipant.Builder();

        // A missing "supported_schemas" array gives an empty list. Each element is cast to
        // Integer, not converted.
        builder.setSupportedSchemas( Optional.ofNullable( (Object[]) srcStateParticipant.get( "supported_schemas" ) ).map( RefStreams::of ).orElse( RefStreams.empty() ).map( x -> (Integer) x ).collect( Collectors.toList() ) );

        // With no "view_window" entry the result is the two-element array {0, 0}. Otherwise the
        // result has the same length as the source, and each entry is taken through
        // Number.floatValue. For example, an array of 1 and 0.5 becomes {1.0f, 0.5f}.
        Object[] viewWindow = (Object[]) srcStateParticipant.get( "view_window" );
        float[] floatViewWindow;
        if( viewWindow == null ) {
            floatViewWindow = new float[]{ 0, 0 };
        }
        else {
            floatViewWindow = new float[viewWindow.length];
        }
        if( viewWindow != null ) {
            for( int i = 0; i < viewWindow.length; ++i ) {
                // Any Number subtype is accepted here. A null or non-numeric element throws.
                floatViewWindow[i] = ((Number) viewWindow[i]).floatValue();
            }
        }
        builder.setViewWindow( floatViewWindow );

        // The raw string, possibly null, goes straight to CameraType.fromString, which decides how
        // missing or unknown values map.
        builder.setCameraType( CameraType.fromString( (String) srcStateParticipant.get( "camera_type" ) ) );
        builder.setSupportedArChannels( Optional.ofNullable( (Object[]) srcStateParticipant.get( "ar_channel" ) ).map( RefStreams::of ).orElse( RefStreams.empty() ).map( x -> (String) x ).collect( Collectors.toList() ) );
        builder.setArCapable( (Boolean) Optional.ofNullable( srcStateParticipant.get( "ar_capable" ) ).orElse( false ) );
        builder.setMicOn( (Boolean) Optional.ofNullable( srcStateParticipant.get( "mic_on" ) ).orElse( false ) );
        builder.setCoHost( (Boolean) Optional.ofNullable( srcStateParticipant.get( "co_host" ) ).orElse( false ) );
        // The key read is "join_at". A present value must be a Double, so a whole number stored as
        // Integer would fail the cast.
        builder.setJoinedAt( (Double) Optional.ofNullable( srcStateParticipant.get( "join_at" ) ).orElse( 0.0d ) );
        builder.setAvatarUrl( (String) Optional.ofNullable( srcStateParticipant.get( "avatar_url" ) ).orElse( "" ) );
        builder.setTitle( (String) Optional.ofNullable( srcStateParticipant.get( "title" ) ).orElse( "" ) );
        builder.setLocation( (String) Optional.ofNullable( srcStateParticipant.get( "location" ) ).orElse( "" ) );
        builder.setUserInitials( (String) Optional.ofNullable( srcStateParticipant.get( "user_initials" ) ).orElse( "" ) );
        builder.setAvatarColor( (String) Optional.ofNullable( srcStateParticipant.get( "avatar_color" ) ).orElse( "" ) );
        builder.setParticipantId( (String) Optional.ofNullable( srcStateParticipant.get( "id" ) ).orElse( "" ) );
        builder.setUserId( (String) Optional.ofNullable( srcStateParticipant.get( "user_id" ) ).orElse( "" ) );
        builder.setName( (String) Optional.ofNullable( srcStateParticipant.get( "name" ) ).orElse( "" ) );
        builder.setDeviceId( (String) Optional.ofNullable( srcStateParticipant.get( "device_id" ) ).orElse( "" ) );
        builder.setStatus( (String) Optional.ofNullable( srcStateParticipant.get( "status" ) ).orElse( "" ) );
        // orElse(null) keeps a missing video profile as null, unlike the other fields, which get a
        // concrete default.
        builder.setVideoProfile( (Integer) Optional.ofNullable( srcStateParticipant.get( "video_profile" ) ).orElse( null ) );
        // Camera state defaults to on when the key is absent, the opposite of the mirror and
        // flashlight flags.
        builder.setCameraOn( (Boolean) Optional.ofNullable( srcStateParticipant.get( "camera_on" ) ).orElse( Boolean.TRUE ) );
        builder.setOpenTokStreamId( (String) Optional.ofNullable( srcStateParticipant.get( "stream_id" ) ).orElse( "" ) );
        builder.setMirrorX( (Boolean) Optional.ofNullable( srcStateParticipant.get( "mirror_x" ) ).orElse( Boolean.FALSE ) );
        builder.setMirrorY( (Boolean) Optional.ofNullable( srcStateParticipant.get( "mirror_y" ) ).orElse( Boolean.FALSE ) );
        // Unboxing cast: the value must be an Integer. A missing key gives 0.
        builder.setVideoEstablishedTime( (int) Optional.ofNullable( srcStateParticipant.get( "video_established_time" ) ).orElse( 0 ) );
        builder.setVideoEffect( (int) Optional.ofNullable( srcStateParticipant.get( "video_effect" ) ).orElse( 0 ) );
        builder.setFlashlightAvailable( (Boolean) Optional.ofNullable( srcStateParticipant.get( "flashlight_available" ) ).orElse( Boolean.FALSE ) );
        builder.setCaptionsEnabled( (Boolean) Optional.ofNullable( srcStateParticipant.get( "captions_enabled" ) ).orElse( Boolean.FALSE ) );
    
        // The setter runs only when the key is present. Otherwise the builder keeps whatever
        // zooming-capable value it already holds.
        Map<String, Object> zoomingCapable = (Map<String,Object>)srcStateParticipant.get( "zooming_capable" );
        if( zoomingCapable != null ) {
            builder.setZoomingCapable( deserializeZoomingCapable( zoomingCapable ) );
        }

        return builder.build();
    }

}
