/*
 * Robolectric tests of JumpController routing. Links with the app's own scheme are parsed for a
 * type, looked up through JumpConstant's class names and turned into explicit intents with extras,
 * while any other link goes out as a view intent. Activities are started from the App instance, so
 * each test reads the intent Robolectric recorded on that application's shadow instead of checking
 * a launched screen.
 */
package com.talmemex.effective.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.talmemex.effective.App;
import com.talmemex.effective.index.ui.MainActivity;
import com.talmemex.effective.user.ui.BindPhoneActivity;
import com.talmemex.effective.user.ui.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class JumpControllerTest {

    private Intent next() {
        // Returns and removes the oldest recorded start, or null when none is left.
        return shadowOf(App.getInstance()).getNextStartedActivity();
    }

    @Test
    public void appStartsAndLaunchesMainActivity() {
        // Robolectric creates App from the manifest and runs its onCreate, so the singleton and
        // the jump table are ready before the test body runs.
        assertSame(RuntimeEnvironment.getApplication(), App.getInstance());
        assertEquals(LoginActivity.class.getName(), JumpController.getClass("29"));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(main.get().isResumed());
    }

    @Test
    public void jumpLinkStartsMappedActivityWithContentExtras() {
        // The content parameter is JSON whose fields become separate string extras, next to the
        // type itself.
        JumpController.start("lezhuan://jump?type=29&content={\"id\":\"7\",\"from\":\"home\"}");
        Intent intent = next();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("29", intent.getStringExtra("type"));
        assertEquals("7", intent.getStringExtra("id"));
        assertEquals("home", intent.getStringExtra("from"));
        // A mapped jump link must not clear the back stack.
        assertEquals(0, intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Test
    public void jumpLinkUnknownTypeMissingTypeAndRawContent() {
        // An unknown type falls back to MainActivity and, for jump links, adds CLEAR_TOP.
        JumpController.start("lezhuan://jump?type=999", null);
        Intent intent = next();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // With no type at all, nothing is started.
        JumpController.startActivityForUri("lezhuan://jump?content={}");
        assertNull(next());

        // Content that is not JSON is passed whole as a single content extra.
        JumpController.start("lezhuan://jump?type=1&content=plain");
        intent = next();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("plain", intent.getStringExtra("content"));
    }

    @Test
    public void navigationLinkAddsIntentExtraAndNoClearTop() {
        // The navigation host adds intent=navigation and, unlike jump, keeps CLEAR_TOP off even
        // for the fallback.
        JumpController.start("lezhuan://navigation?type=29");
        Intent intent = next();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("navigation", intent.getStringExtra("intent"));

        JumpController.start("lezhuan://navigation?type=999", null);
        intent = next();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("navigation", intent.getStringExtra("intent"));
        assertEquals(0, intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Test
    public void otherLinkGoesOutAsView() {
        // Any other scheme is handed to the system as ACTION_VIEW with the link as its data.
        JumpController.start("https://example.com/a");
        Intent intent = next();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.com/a"), intent.getData());
    }

    @Test
    public void startActivityByClassNameWithPairs() {
        // The strings after the class name are read as key and value pairs; starting from an
        // Application context needs NEW_TASK.
        JumpController.startActivity(JumpConstant.BindPhoneActivity, "id", "7");
        Intent intent = next();
        assertEquals(BindPhoneActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("7", intent.getStringExtra("id"));
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // An odd count of trailing strings leaves a key without a value, and the expected result
        // is no extras at all.
        JumpController.startActivity(JumpConstant.BindPhoneActivity, "id", "7", "from");
        assertNull(next().getExtras());

        // getClassName resolves a link to its target class without starting anything.
        assertEquals(LoginActivity.class.getName(), JumpController.getClassName("lezhuan://jump?type=29"));
    }
}
