package com.talmemex.effective.utils;

import com.bumptech.glide.load.resource.bitmap.CircleCrop;

/**
 * Crops the loaded picture to a circle, leaving the corners transparent.
 */
public class GlideCircleTransform extends CircleCrop {
}
