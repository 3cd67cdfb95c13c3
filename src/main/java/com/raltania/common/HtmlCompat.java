package com.raltania.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import androidx.appcompat.content.res.AppCompatResources;

/**
 * Compat build of helper methods for parsing HTML-encoded strings.
 */
public final class HtmlCompat {

    private HtmlCompat() {
        // Prevent instantiation.
    }

    /**
     * Parse a raw HTML-encoded string into spannable text.
     *
     * @param html HTML text to parse.
     */
    public static Spanned fromHtml(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // FROM_HTML_MODE_LEGACY on API 24 and above matches the behaviour of the old
            // single-argument parser used below.
            return fromHtml(html, Html.FROM_HTML_MODE_LEGACY, null, null);
        }
        else {
            return Html.fromHtml(html);
        }
    }

    /**
     * Parse a raw HTML-encoded string into spannable text.
     *
     * @param html              HTML text to parse.
     * @param resourceId        Resource ID for image to insert into spannable.
     * @param verticalAlignment Vertical alignment of inserted images.
     */
    public static Spanned fromHtml(Context context, String html, int resourceId, int verticalAlignment) {
        // Every img tag gets the same drawable, whatever its source attribute says.
        Html.ImageGetter imageGetter = new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {

                Drawable d = AppCompatResources.getDrawable(context, resourceId);
                if (d != null) {
                    // Bounds must be set, or the span draws with zero size.
                    d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                }
                return d;
            }
        };

        Spanned result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(
                    html,
                    Html.FROM_HTML_MODE_LEGACY,
                    imageGetter,
                    null);
        }
        else {
            result = Html.fromHtml(html, imageGetter, null);
        }

        // Replace inserted image spans with ones using the requested vertical alignment.
        if (result instanceof SpannableStringBuilder) {
            SpannableStringBuilder ssb = (SpannableStringBuilder) result;
            for (ImageSpan span : result.getSpans(0, result.length(), ImageSpan.class)) {
                int start = ssb.getSpanStart(span);
                int end = ssb.getSpanEnd(span);
                // The new span is added next to the old one without removing it, so both spans
                // cover the same range.
                ssb.setSpan(new ImageSpan(span.getDrawable(), verticalAlignment), start, end, 0);
            }
        }

        return result;
    }

    /**
     * Parse a raw HTML-encoded string into spannable text, optionally bind image and tag handlers for the given input.
     *
     * @param html         HTML text to parse,
     * @param imageGetter  Image getter handler for inserting inline images.
     * @param tagHandler   Tag handler for matching non-standard HTML tags and inserting accordingly.
     */
    public static Spanned fromHtml(String html, Html.ImageGetter imageGetter, Html.TagHandler tagHandler) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY, imageGetter, tagHandler);
        }
        else {
            return Html.fromHtml(html, imageGetter, tagHandler);
        }
    }

    /**
     * Parse a raw HTML-encoded string into spannable text, optionally bind image and tag handlers for the given input.
     *
     * @param html         HTML text to parse,
     * @param flags        Flags for parsing raw HTML string.
     * @param imageGetter Image getter handler for inserting inline images.
     * @param tagHandler  Tag handler for matching non-standard HTML tags and inserting accordingly.
     */
    public static Spanned fromHtml(
            String html,
            int flags,
            Html.ImageGetter imageGetter,
            Html.TagHandler tagHandler) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, flags, imageGetter, tagHandler);
        }
        else {
            // Before API 24 the flags have no equivalent and are ignored.
            return Html.fromHtml(html, imageGetter, tagHandler);
        }
    }
}
