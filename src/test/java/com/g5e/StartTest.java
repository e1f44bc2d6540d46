/*
 * Builds MainActivity through a full start and checks what results. The static main context is
 * set. The engine's first call is start, and onCreateNative with the package name appears later.
 * The window is full screen, has no title and sits on a black background. The splash image is the
 * second window view.
 */
package com.g5e;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import engine.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Starts the app as the launcher does: MainActivity, the engine and the splash. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsFullScreenWithTheEngineAndTheSplash() {
        Engine.heard.clear();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertSame(activity, MainActivity.m_MainContext);
        assertFalse(activity.isFinishing());
        // Checked by position, so start must be the first call the engine hears; onCreateNative
        // only has to appear.
        assertEquals("start", Engine.heard.get(0));
        assertTrue(Engine.heard.contains("onCreateNative [com.g5e]"));
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // The cast holds only while the decor background is a plain ColorDrawable.
        assertEquals(Color.BLACK, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
        assertTrue(((ShadowWindowManagerImpl) shadowOf(activity.getWindowManager())).getViews().get(1) instanceof ImageView);
    }
}
