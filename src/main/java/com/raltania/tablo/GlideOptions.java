package com.raltania.tablo;

import com.bumptech.glide.request.RequestOptions;

/**
 * The app's request options type, which GlideRequests wraps plain RequestOptions in; it adds no
 * options of its own.
 */
public final class GlideOptions extends RequestOptions implements Cloneable {
}
