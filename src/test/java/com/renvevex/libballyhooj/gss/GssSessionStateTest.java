/*
 * A schema 5 session state is built from nested maps by the factory, its role assignments are
 * checked, and then state commands are applied. The commands create an arrow, update one of its
 * points, delete it, and replace the role. Each command goes through apply, which wraps it with
 * fixed metadata. Every listener is a dynamic proxy that appends each call it receives to heard,
 * so the test can assert which notifications were fired without implementing any listener.
 */
package com.renvevex.libballyhooj.gss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renvevex.libballyhooj.gss.models.Arrow;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.libballyhooj.gss.models.StateOperation;
import com.renvevex.libballyhooj.gss.models.state.FlashlightStateChangedListener;
import com.renvevex.libballyhooj.gss.models.state.GssSessionState;
import com.renvevex.libballyhooj.gss.models.state.GssSessionStateChangedListener;
import com.renvevex.libballyhooj.gss.models.state.GssSessionStateFactory;
import com.renvevex.libballyhooj.gss.models.state.GssStateChangedListeners;
import com.renvevex.libballyhooj.gss.models.state.LiveCaptionsStateChangedListener;
import com.renvevex.libballyhooj.gss.models.state.MetaDataStateCommand;
import com.renvevex.libballyhooj.gss.models.state.ZoomingStateChangedListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A schema 5 session state as the server sends it, then telestration and role commands applied to it. */
@RunWith(RobolectricTestRunner.class)
public class GssSessionStateTest {
    /**
     * Each listener call is appended as its method name followed by its arguments in brackets, for
     * example "onRoleModeChanged[false]".
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * One recording proxy is made for each of the four listener interfaces; all of them write into
     * the same heard list.
     */
    private final GssStateChangedListeners listeners = new GssStateChangedListeners(
            recorder(GssSessionStateChangedListener.class), recorder(ZoomingStateChangedListener.class),
            recorder(FlashlightStateChangedListener.class), recorder(LiveCaptionsStateChangedListener.class));

    @Test
    public void theStateMapsRolesAndAppliesCommands() {
        // Role "cooperation" names helper h, receiver r and one observer o; participants and
        // telestration start empty.
        GssSessionState state = GssSessionStateFactory.getInstance().getStateFromMap(map(
                "version", 5,
                "participants", new HashMap<>(),
                "telestration", new HashMap<>(),
                "role", map("name", "cooperation", "params", map("helper", "h", "receiver", "r",
                        "observers", new Object[] {"o"}, "photo_resource", map("use_photo", 0, "use_mode", 0)))));

        assertEquals(5, state.getVersion());
        assertEquals(RoleType.HELPER, state.getLocalRoleType("h"));
        assertEquals(RoleType.RECEIVER, state.getLocalRoleType("r"));
        assertEquals(RoleType.OBSERVER, state.getLocalRoleType("o"));

        // The path addresses arrow a1, and the CREATE parameters are a map keyed by that same id.
        apply(state, "telestration/arrows/a1", StateOperation.CREATE, map("a1", map("owner", "h",
                "start", new Object[] {0.25, 0.5}, "end", new Object[] {0.75, 1.0}, "zindex", 3, "color", "#ff0000")));
        // This UPDATE replaces only the end point, so start keeps x 0.25 while end's x becomes
        // 0.5.
        apply(state, "telestration/arrows/a1/end", StateOperation.UPDATE, new Object[] {0.5, 0.5});
        Arrow arrow = state.getTelestration().getArrow("a1");
        assertEquals("h", arrow.getOwner());
        // Coordinates go in as doubles and are read back as floats; 0.25 and 0.5 convert exactly,
        // so a delta of 0 holds.
        assertEquals(0.25f, arrow.getStart().x, 0f);
        assertEquals(0.5f, arrow.getEnd().x, 0f);
        assertEquals(3, arrow.getZIndex());
        assertEquals("#ff0000", arrow.getColor());

        // DELETE carries an empty array and removes the arrow, and the listener is told its owner
        // h and id a1.
        apply(state, "telestration/arrows/a1", StateOperation.DELETE, new Object[0]);
        assertNull(state.getTelestration().getArrow("a1"));
        assertTrue(heard.contains("onTelestrationDeleted[h, a1]"));

        // Replacing the role with face_to_face and no params makes every participant FACE_TO_FACE,
        // and role mode is reported as false.
        apply(state, "role", StateOperation.UPDATE, map("name", "face_to_face", "params", map()));
        assertEquals(RoleType.FACE_TO_FACE, state.getLocalRoleType("h"));
        assertTrue(heard.contains("onRoleModeChanged[false]"));
    }

    private void apply(GssSessionState state, String path, StateOperation operation, Object parameters) {
        state.applyGssStateCommand(listeners, new MetaDataStateCommand("me", "s1", "h",
                new GssStateCommand(path, operation, parameters), 1));
    }

    /**
     * Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException and a
     * non-String key throws ClassCastException.
     */
    private static HashMap<String, Object> map(Object... keysAndValues) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    private <T> T recorder(Class<T> type) {
        // A method with no arguments is recorded by its name alone.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            heard.add(method.getName() + (args == null ? "" : java.util.Arrays.toString(args)));
            // Boolean methods answer false and all others null, so a listener method returning
            // another primitive type would fail on unboxing.
            return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        }));
    }
}
