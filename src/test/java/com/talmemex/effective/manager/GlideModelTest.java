/*
 * Robolectric tests, with native graphics so real pixels are decoded, that check what GlideModel's
 * loaders put into views: pictures from a file, URL, path or target, animated GIFs, error images,
 * circle and rounded crops, bitmap callbacks and the corner-rounding transform. Loads finish
 * asynchronously, so each check polls through await, which idles the main looper until the view's
 * middle pixel or drawable type matches. All tests share the one GlideModel singleton. tearDown
 * resets Glide so that no cache or pending request carries over into the next test.
 */
package com.talmemex.effective.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.talmemex.effective.R;
import com.talmemex.effective.index.ui.MainActivity;
import com.talmemex.effective.utils.LayoutProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GlideModelTest {

    /**
     * The tests rely on red.png being solid red and 8 by 6, and on two.gif having two frames.
     */
    private static final String PNG = new File("src/test/data/red.png").getAbsolutePath();
    private static final String GIF = new File("src/test/data/two.gif").getAbsolutePath();

    private final Context context = RuntimeEnvironment.getApplication();
    private final GlideModel glide = GlideModel.getInstance();
    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        // Glide.tearDown drops the Glide singleton together with its caches and thread pools, so a
        // later test cannot receive a cached result or a stale callback.
        Glide.tearDown();
        server.shutdown();
    }

    /**
     * Polls done for up to ten seconds and idles the main looper every 10 ms, so that Glide's
     * main-thread callbacks, which set the drawables, actually run. The final assert fails the
     * test if the time runs out.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private ImageView view(Context context) {
        ImageView view = new ImageView(context);
        // A laid-out 40 by 30 size gives Glide a target size; an unlaid view reports 0 by 0, and
        // Glide would wait for a size that never comes.
        view.layout(0, 0, 40, 30);
        return view;
    }

    private static Bitmap shown(ImageView view) {
        Drawable drawable = view.getDrawable();
        // Null for drawables that are not bitmaps, such as a GifDrawable, which middle then turns
        // into 0.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    private static int middle(Bitmap bitmap) {
        // 0 stands for no bitmap, so awaiting any colour other than 0 keeps polling until a real
        // picture is shown.
        return bitmap == null ? 0 : bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private void awaitMiddle(ImageView view, int color) throws InterruptedException {
        await(() -> middle(shown(view)) == color);
    }

    @Test
    public void loadImageShowsPictureFromFileAndUrlAtAskedSize() throws Exception {
        ImageView view = view(context);
        glide.loadImage(view, new File(PNG));
        awaitMiddle(view, Color.RED);

        // The server answers with the PNG file's bytes, so the URL load fetches the same red
        // picture over the network.
        server.enqueue(new MockResponse().setBody(new Buffer().write(Files.readAllBytes(new File(PNG).toPath()))));
        ImageView sized = view(context);
        // Asks for 16 by 12, smaller than the 40 by 30 view; the asserts check that the bitmap
        // follows the request and not the view size.
        glide.loadImage(sized, server.url("/a.png").toString(), 16, 12);
        awaitMiddle(sized, Color.RED);
        assertEquals(16, shown(sized).getWidth());
        assertEquals(12, shown(sized).getHeight());

        ImageView target = view(context);
        // Loading through a target instead of a view must also end with the picture shown.
        glide.loadImage(context, new DrawableImageViewTarget(target), PNG, 0);
        awaitMiddle(target, Color.RED);
    }

    @Test
    public void gifSuffixShowsAnimatedGifAndBitmapImageShowsStill() throws Exception {
        ImageView gif = view(context);
        // A path ending in .gif is expected to come out as an animated GifDrawable and not as a
        // bitmap.
        glide.loadImage(gif, GIF);
        await(() -> gif.getDrawable() instanceof GifDrawable);

        ImageView still = view(context);
        glide.loadBitmapImage(still, new File(PNG));
        awaitMiddle(still, Color.RED);

        ImageView gifStill = view(context);
        // Even the bitmap loader is expected to keep a GIF animated, so only non-GIF files become
        // still bitmaps.
        glide.loadBitmapImage(gifStill, GIF);
        await(() -> gifStill.getDrawable() instanceof GifDrawable);
    }

    @Test
    public void nullViewOrModelLeavesViewAndFailedLoadShowsErrorImage() throws Exception {
        ImageView view = view(context);
        Drawable before = new ColorDrawable(Color.GREEN);
        view.setImageDrawable(before);
        // A null model and a null view must both be ignored: after idling, the green drawable set
        // above is still the same object.
        glide.loadImage(view, null);
        glide.loadImage((ImageView) null, PNG);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(before, view.getDrawable());

        // The missing file makes the load fail, and the view should then show ic_default_circle,
        // whose middle pixel is the value awaited.
        glide.loadImage(view, new File("missing.png"), R.mipmap.ic_default_circle);
        awaitMiddle(view, 0xff4285f4);
    }

    @Test
    public void circleImageHasTransparentCorners() throws Exception {
        ImageView view = view(context);
        glide.loadCirImage(view, PNG);
        awaitMiddle(view, Color.RED);
        // Pixel (0,0) lies outside the circle, so its alpha must be 0 while the centre stays red.
        assertEquals(0, Color.alpha(shown(view).getPixel(0, 0)));
    }

    @Test
    public void roundImageClipsViewToRoundedOutline() throws Exception {
        // A real activity gives the view a window and a laid-out size through setContentView,
        // which the outline rect is compared against.
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        ImageView view = new ImageView(activity);
        activity.setContentView(view);
        glide.loadRoundImage(view, PNG, 4);
        awaitMiddle(view, Color.RED);
        assertTrue(view.getOutlineProvider() instanceof LayoutProvider);
        assertTrue(view.getClipToOutline());
        Outline outline = new Outline();
        // Asking the provider again fills a fresh Outline, so its rect and radius can be read
        // back.
        view.getOutlineProvider().getOutline(view, outline);
        Rect rect = new Rect();
        assertTrue(outline.getRect(rect));
        assertEquals(new Rect(0, 0, view.getWidth(), view.getHeight()), rect);
        // The radius must be 4 dp in pixels, for example 8 at density 2, within 0.01.
        assertEquals(4 * activity.getResources().getDisplayMetrics().density, outline.getRadius(), 0.01);

        ImageView empty = view(activity);
        // An empty path must neither install the rounded provider nor set any drawable; BACKGROUND
        // is a view's default provider.
        glide.loadRoundImage(empty, "", 4);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(ViewOutlineProvider.BACKGROUND, empty.getOutlineProvider());
        assertNull(empty.getDrawable());
    }

    @Test
    public void gifImageViewsShowEveryFrame() throws Exception {
        // GifImageView is itself an ImageView, so both views can go through the same drawable
        // checks in the loop.
        pl.droidsonroids.gif.GifImageView gifView = new pl.droidsonroids.gif.GifImageView(context);
        gifView.layout(0, 0, 40, 30);
        glide.loadGifImageToGifImageView(gifView, GIF);
        ImageView view = view(context);
        glide.loadGifImage(view, GIF, 0);
        for (ImageView each : new ImageView[] {gifView, view}) {
            await(() -> each.getDrawable() instanceof GifDrawable);
            // A count of 2 shows that the whole animation was decoded and not just its first
            // frame.
            assertEquals(2, ((GifDrawable) each.getDrawable()).getFrameCount());
        }
    }

    @Test
    public void loadBitmapCallsBackWithBitmapOrFailure() throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        // Stores either the bitmap or the string failed, so the outcomes can be told apart by
        // type.
        GlideModel.BitmapTarget target = new GlideModel.BitmapTarget() {
            @Override
            public void onResourceReady(Bitmap resource) {
                result.set(resource);
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                result.set("failed");
            }
        };
        glide.loadBitmap(context, PNG, target);
        await(() -> result.get() instanceof Bitmap);
        // The bitmap keeps red.png's own size of 8 by 6.
        assertEquals(8, ((Bitmap) result.get()).getWidth());
        assertEquals(6, ((Bitmap) result.get()).getHeight());

        result.set(null);
        // A null context must fail synchronously, since the result is checked without awaiting.
        glide.loadBitmap(null, PNG, target);
        assertEquals("failed", result.get());

        result.set(null);
        glide.loadBitmap(context, "missing.png", target);
        await(() -> "failed".equals(result.get()));

        result.set(null);
        // An activity that is already destroyed must also lead to an immediate failure callback.
        FragmentActivity destroyed = Robolectric.buildActivity(FragmentActivity.class).setup().destroy().get();
        glide.loadBitmap(destroyed, PNG, target);
        assertEquals("failed", result.get());
    }

    @Test
    public void transformRadiusBitmapMakesCornersTransparent() {
        // RGB_565 has no alpha channel, so the transform has to produce a new ARGB_8888 bitmap to
        // hold transparent corners.
        Bitmap source = Bitmap.createBitmap(20, 20, Bitmap.Config.RGB_565);
        source.eraseColor(Color.RED);
        Bitmap round = glide.transformRadiusBitmap(source, 5);
        assertFalse(round == source);
        assertEquals(Bitmap.Config.ARGB_8888, round.getConfig());
        assertEquals(20, round.getWidth());
        assertEquals(20, round.getHeight());
        // Corner (0,0) lies outside the arc of radius 5 and becomes transparent; the centre
        // (10,10) keeps the source red.
        assertEquals(0, Color.alpha(round.getPixel(0, 0)));
        assertEquals(Color.RED, round.getPixel(10, 10));
        // A null source gives null instead of throwing.
        assertNull(glide.transformRadiusBitmap(null, 5));
    }
}
