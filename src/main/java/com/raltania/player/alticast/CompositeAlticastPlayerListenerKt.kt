package com.raltania.player.alticast

/**
 * Manages a group of AlticastPlayerListeners and dispatches to the group.
 *
 * Calling the methods of this as listener will result in the dispatching to all
 * the listeners of the group.
 */
