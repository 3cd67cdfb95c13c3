/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package com.raltania.tablo.viewmodel.common.options.show;

public final class ShowOptionsActions {

}
