/*
 * Declares a final class that has no fields or methods of its own.
 */
package com.raltania.tablo.ui.font;

public final class FontManager {
}
