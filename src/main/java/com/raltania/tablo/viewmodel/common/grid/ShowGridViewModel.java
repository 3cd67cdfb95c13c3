/*
 * Empty public class with no fields, methods or behavior of its own.
 */
package com.raltania.tablo.viewmodel.common.grid;

public class ShowGridViewModel {
}
