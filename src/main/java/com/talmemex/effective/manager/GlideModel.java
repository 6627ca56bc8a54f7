/*
 * Wraps Glide to load images into views. Overload chains fill in a missing context from the view
 * and a default placeholder or error resource, then reach one worker method per style: plain or
 * resized, circle-cropped, outline-rounded, GIF-only, bitmap-decoded, and a callback-based bitmap
 * fetch. Several workers take a GIF branch when a String model ends in .gif or .GIF. Every loader
 * catches and logs exceptions raised while building its request. A standalone helper rounds a
 * Bitmap's corners on a canvas, and the only state is the lazily created singleton.
 */
package com.talmemex.effective.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.talmemex.effective.utils.GlideCircleTransform;
import com.talmemex.effective.utils.LayoutProvider;

import pl.droidsonroids.gif.GifImageView;

public class GlideModel {

    /**
     * Volatile, and read and written only under the class lock in getInstance.
     */
    private static volatile GlideModel mInstance = null;
    /**
     * Takes the class lock on every call, so only the first caller creates the instance and all
     * callers get the same one.
     */
    public static GlideModel getInstance(){
        synchronized (GlideModel.class){
            if(mInstance == null){
                mInstance = new GlideModel();
            }
            return mInstance;
        }
    }


    /**
     * A null context here makes the worker use the view's own context, and the default cover ends
     * up as both placeholder and error drawable.
     */
    public void loadImage(ImageView imageView, Object url) {
        loadImage(null,imageView,url,com.talmemex.effective.R.mipmap.ic_default_cover);
    }

    public void loadImage(ImageView imageView, Object url,int errorId) {
        loadImage(null,imageView,url,errorId);
    }

    public void loadImage(Context context, ImageView imageView, Object url) {
        loadImage(context,imageView, url, com.talmemex.effective.R.mipmap.ic_default_cover);
    }

    /**
     * The placeholder is fixed to the default cover on this path; only the error drawable follows
     * the caller.
     */
    public void loadImage(Context context, ImageView imageView, Object url, int errorId) {
        loadImage(context,imageView, url,com.talmemex.effective.R.mipmap.ic_default_cover, errorId);
    }

    /**
     * A null view or null url returns before any request, so the view is left exactly as it was.
     */
    public void loadImage(Context context, ImageView imageView, Object url, int defId, int errorId) {
        if (imageView == null) return;
        if(url == null) return;
        try {
            // Only String models are checked for a GIF extension; a Uri, File or resource id
            // always goes to the general request below.
            if (url instanceof String) {
                String imgUrl = (String) url;
                // The match is on the exact end of the string and only in these two cases: a.gif
                // and a.GIF qualify, a.Gif or a.gif?w=100 do not.
                if ((imgUrl.endsWith(".gif") || imgUrl.endsWith(".GIF"))) {
                    // asGif decodes to an animated GifDrawable. A null context argument falls back
                    // to the view's context, so callers may pass null.
                    Glide.with(context==null?imageView.getContext():context)
                            .asGif()
                            .load(url)
                            .error(errorId)
                            .placeholder(defId)
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .into(imageView);
                    // Returning here keeps the general request below from replacing the GIF load
                    // on the same view.
                    return;
                }
            }
            // DATA caches the fetched source bytes rather than the decoded result, and dontAnimate
            // drops the transition when the image replaces the placeholder.
            Glide.with(context==null?imageView.getContext():context)
                    .load(url)
                    .placeholder(defId)
                    .error(errorId)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .dontAnimate()
                    .into(imageView);
        } catch (RuntimeException e) {
            // Failures while building the request are only logged and nothing is reported to the
            // caller.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as the ImageView worker, but the result goes to a caller-supplied target whose
     * setResource decides how it is shown. Here a null context is passed to Glide as is and not
     * replaced from the target.
     */
    public void loadImage(Context context, ImageViewTarget imageView, Object url, int errorId) {
        if (imageView == null) return;
        if(url == null) return;
        try {
            if (url instanceof String) {
                String imgUrl = (String) url;
                if ((imgUrl.endsWith(".gif") || imgUrl.endsWith(".GIF"))) {
                    Glide.with(context)
                            .asGif()
                            .load(url)
                            .placeholder(com.talmemex.effective.R.mipmap.ic_default_cover)
                            .error(errorId)
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .into(imageView);
                    return;
                }
            }
            Glide.with(context)
                    .load(url)
                    .placeholder(com.talmemex.effective.R.mipmap.ic_default_cover)
                    .error(errorId)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .dontAnimate()
                    .into(imageView);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * width and height go to override, so Glide requests that pixel size instead of the view's
     * measured size; 200, 200 asks for a 200x200 load even on a full-width view.
     */
    public void loadImage(ImageView imageView, Object url, int width, int height) {
        loadImage(null,imageView,url, width,height,com.talmemex.effective.R.mipmap.ic_default_cover);
    }

    public void loadImage(ImageView imageView, Object url, int width, int height, int errorId) {
        loadImage(null,imageView,url, width,height,errorId);
    }

    /**
     * The placeholder is always the default cover; the caller controls only the error drawable and
     * the size.
     */
    public void loadImage(Context context, ImageView imageView, Object url, int width, int height, int errorId) {
        if (imageView == null) return;
        if(url == null) return;
        try {
            if (url instanceof String) {
                String imgUrl = (String) url;
                if ((imgUrl.endsWith(".gif") || imgUrl.endsWith(".GIF"))) {
                    Glide.with(context==null?imageView.getContext():context)
                            .asGif()
                            .load(url)
                            .override(width, height)
                            .placeholder(com.talmemex.effective.R.mipmap.ic_default_cover).error(errorId)
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .into(imageView);
                    return;
                }
            }
            Glide.with(context==null?imageView.getContext():context)
                    .load(url)
                    .placeholder(com.talmemex.effective.R.mipmap.ic_default_cover).error(errorId)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .dontAnimate()
                    .override(width, height)
                    .into(imageView);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Circle overloads default to the circle resource rather than the cover for both placeholder
     * and error.
     */
    public void loadCirImage(ImageView imageView, Object url) {
        loadCirImage(null,imageView,url,com.talmemex.effective.R.mipmap.ic_default_circle);
    }

    public void loadCirImage(ImageView imageView, Object url, int errorId) {
        loadCirImage(null,imageView,url,errorId);
    }

    public void loadCirImage(Context context, ImageView imageView, Object url) {
        loadCirImage(context,imageView,url,com.talmemex.effective.R.mipmap.ic_default_circle);
    }

    /**
     * There is no GIF branch here; every model goes through GlideCircleTransform. Unlike
     * loadImage, a null url is still handed to Glide.
     */
    public void loadCirImage(Context context, ImageView imageView, Object url, int errorId) {
        if (imageView == null) return;
        // Returns early when the view has no context, because the Glide.with fallback below
        // depends on it.
        if(imageView.getContext()==null) return;
        try {
            Glide.with(context==null?imageView.getContext():context)
                    .load(url)
                    .placeholder(com.talmemex.effective.R.mipmap.ic_default_circle).error(errorId)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .dontAnimate()
                    .transform(new GlideCircleTransform())
                    .into(imageView);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves through the three-argument overload to a radius of 5 and the default cover as error
     * drawable.
     */
    public void loadRoundImage(ImageView imageView, String url){
        loadRoundImage(null,imageView,url);
    }

    public void loadRoundImage(ImageView imageView, String url, int radius){
        loadRoundImage(null,imageView,url,radius,com.talmemex.effective.R.mipmap.ic_default_cover);
    }

    public void loadRoundImage(Context context, ImageView imageView, String url){
        // 5 is the radius given to LayoutProvider when the caller passes none.
        loadRoundImage(context,imageView,url,5,com.talmemex.effective.R.mipmap.ic_default_cover);
    }

    public void loadRoundImage(Context context, ImageView imageView, String url, int radius){
        loadRoundImage(context,imageView,url,radius,com.talmemex.effective.R.mipmap.ic_default_cover);
    }

    public void loadRoundImage(ImageView imageView, String url, int radius,int errorId){
        loadRoundImage(null,imageView,url,radius,errorId);
    }

    /**
     * Rounding comes from the view's outline, not the bitmap: the image loads unchanged and the
     * corners come from a LayoutProvider built with roundDp. An empty or null url returns before
     * any outline is set.
     */
    public void loadRoundImage(Context context, ImageView imageView, String url, int roundDp, int errorId) {
        if(imageView == null) return;
        if(imageView.getContext() == null) return;
        if(TextUtils.isEmpty(url)) return;
        // Outline providers exist only from Lollipop; below that, or with roundDp of 0 or less,
        // nothing is set, so a provider set by an earlier call on the same view stays in effect.
        if(roundDp > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            imageView.setOutlineProvider(new LayoutProvider(roundDp));
        }
        try {
            Glide.with(context==null?imageView.getContext():context)
                    .load(url)
                    .placeholder(com.talmemex.effective.R.mipmap.ic_default_cover).error(errorId)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .dontAnimate()
                    .into(imageView);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes 0 as the resource for both placeholder and error.
     */
    public void loadGifImageToGifImageView(GifImageView imageView, String url){
        loadGifImageToGifImageView(imageView,url,0);
    }

    /**
     * Takes its context only from the view and uses errorId as placeholder and error alike.
     */
    public void loadGifImageToGifImageView(GifImageView imageView, String url, int errorId){
        if(imageView == null) return;
        if(imageView.getContext() == null) return;
        if(TextUtils.isEmpty(url)) return;
        try{
            // The GIF branch sets no disk cache strategy, so Glide's default applies; the other
            // branch caches source data.
            if ((url.endsWith(".gif") || url.endsWith(".GIF"))) {
                Glide.with(imageView.getContext())
                        .asGif()
                        .load(url)
                        .placeholder(errorId)
                        .error(errorId)
                        .into(imageView);
                return;
            }
            Glide.with(imageView.getContext())
                    .load(url)
                    .placeholder(errorId)
                    .error(errorId)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(imageView);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always decodes as a GIF whatever the model and sets no placeholder. A null url is passed on
     * to Glide as is.
     */
    public void loadGifImage(ImageView imageView, Object url, int errorId) {
        if (imageView == null) return;
        try {
            Glide.with(imageView.getContext())
                    .asGif()
                    .load(url)
                    .error(errorId)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(imageView);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void loadBitmapImage(ImageView imageView, Object url) {
        loadBitmapImage(null,imageView,url,com.talmemex.effective.R.mipmap.ic_default_cover);
    }

    public void loadBitmapImage(ImageView imageView, Object url, int errorId) {
        loadBitmapImage(null,imageView,url,errorId);
    }

    /**
     * Stills are decoded through asBitmap with fitCenter, while GIFs keep their animation through
     * asGif. The String still-image path sets no placeholder, but the non-String path uses the
     * default cover.
     */
    public void loadBitmapImage(Context context, ImageView imageView, Object url, int errorId) {
        try {
            if (url instanceof String) {
                String imgUrl = (String) url;
                if ((imgUrl.endsWith(".gif") || imgUrl.endsWith(".GIF"))) {
                    Glide.with(context==null?imageView.getContext():context)
                            .asGif()
                            .load(url)
                            .placeholder(com.talmemex.effective.R.mipmap.ic_default_cover)
                            .error(errorId)
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .fitCenter()
                            .listener(new RequestListener<GifDrawable>() {
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                                    // Returning false lets Glide go on to show the error drawable
                                    // on the target.
                                    return false;
                                }
                                @Override
                                public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                                    // The decoded GIF is set on the view directly. The false below
                                    // still lets Glide deliver it to the target as well.
                                    if(resource != null){
                                        imageView.setImageDrawable(resource);
                                    }
                                    return false;
                                }
                            })
                            .into(imageView);
                    return;
                }
                // Non-GIF String: the only path in this method with no placeholder.
                Glide.with(context==null?imageView.getContext():context)
                        .asBitmap()
                        .load(url)
                        .error(errorId)
                        .dontAnimate()
                        .fitCenter()
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .into(new BitmapImageViewTarget(imageView){
                            // The override only calls super, so BitmapImageViewTarget sets the
                            // bitmap on the view unchanged.
                            @Override
                            protected void setResource(Bitmap resource) {
                                super.setResource(resource);
                            }
                        });
                return;
            }
            // Non-String models such as Uri, File or a resource id always go through asBitmap, so
            // an animated source shows as a single still frame.
            Glide.with(context==null?imageView.getContext():context)
                    .asBitmap()
                    .load(url)
                    .placeholder(com.talmemex.effective.R.mipmap.ic_default_cover)
                    .error(errorId)
                    .dontAnimate()
                    .fitCenter()
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(new BitmapImageViewTarget(imageView){
                        @Override
                        protected void setResource(Bitmap resource) {
                            super.setResource(resource);
                        }
                    });
        } catch (RuntimeException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Delivers a decoded Bitmap to a callback instead of a view. A null context, or a request that
     * cannot be built (say, for a destroyed activity), reports failure with a null drawable. A
     * null target makes the call do nothing. SimpleTarget's no-argument constructor asks for the
     * original size, so a 4000x3000 image decodes to the full 12 million pixels.
     */
    public void loadBitmap(Context context, String url, final BitmapTarget target){
        if(context == null){
            if(target != null) target.onLoadFailed(null);
            return;
        }
        if(target == null) return;
        try{
            // No size, placeholder, error or cache strategy is set, so Glide's defaults apply.
            Glide.with(context)
                    .asBitmap()
                    .load(url)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                            if(target != null) target.onResourceReady(bitmap);
                        }
                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            if(target != null) target.onLoadFailed(errorDrawable);
                        }
                    });
        }catch (Throwable e){
            // target is non-null here because of the check above, so the failure is reported to
            // the caller as well as logged.
            e.printStackTrace();
            target.onLoadFailed(null);
        }
    }

    /**
     * Callback for loadBitmap: it gets the decoded bitmap on success, or Glide's error drawable on
     * failure. loadBitmap sets no error resource of its own.
     */
    public interface BitmapTarget{
        void onResourceReady(Bitmap resource);
        void onLoadFailed(Drawable errorDrawable);
    }

    /**
     * Rounds a bitmap's corners. A rounded-rect mask is drawn into a new ARGB_8888 bitmap of the
     * same size, and the source is composited through it with SRC_IN, which keeps source pixels
     * only where the mask has coverage. For a 100x100 bitmap with roundPx 10, the result is
     * 100x100 with transparent 10-pixel-radius corners. The input is neither changed nor recycled,
     * and any failure, including a null bitmap, is logged and the input returned as is.
     */
    public Bitmap transformRadiusBitmap(Bitmap bitmap, int roundPx) {
        try {
            Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
                    .getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            // Under SRC_IN only the mask's coverage matters, so this colour never shows in the
            // output.
            final int color = 0xff424242;
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            final RectF rectF = new RectF(rect);

            paint.setAntiAlias(true);
            // Clears to fully transparent, so everything outside the rounded rect stays
            // see-through.
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);
            canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

            // The transfer mode is set after the mask is drawn, so only the bitmap draw below is
            // composited against the mask.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            // The same rect serves as source and destination, so the image is copied at 1:1 scale.
            canvas.drawBitmap(bitmap, rect, rect, paint);
            return output;
        }catch (Throwable e){
            e.printStackTrace();
            return bitmap;
        }
    }
}
