/*
 * Checks that redraw with an empty Telestration removes an arrow added directly to the manager's
 * model. DaggerHolder is initialised first, then the singleton manager gets arrow a1 from
 * p-remote. After redraw runs, the test waits for any redrawThread before reading the model.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration;

import static org.junit.Assert.assertNull;

import android.graphics.PointF;

import androidx.test.core.app.ApplicationProvider;

import com.renvevex.libballyhooj.gss.models.Telestration;
import com.renvevex.lime.hlsdk.di.DaggerHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TelestrationManagerTest {

    /** A session update that no longer lists any arrow drops the arrow still shown, as it does when other arrows remain. */
    @Test
    public void updateWithNoArrowsRemovesTheLastArrow() throws Exception {
        DaggerHolder.INSTANCE.init(ApplicationProvider.getApplicationContext());
        TelestrationManager manager = TelestrationManager.getInstance();
        manager.getTelestrationModel().newArrow("p-remote", "a1", new PointF(0, 0), new PointF(1, 1), 0, "#FF0000");

        manager.redraw("p-remote", new Telestration(), true);
        Thread redrawThread = manager.redrawThread;
        // A null redrawThread means there is nothing to wait for. Otherwise join waits at most
        // 5000 ms, and the assertion runs after that even if the thread is still going.
        if (redrawThread != null) redrawThread.join(5000);

        assertNull(manager.getTelestrationModel().getArrow("a1"));
    }
}
