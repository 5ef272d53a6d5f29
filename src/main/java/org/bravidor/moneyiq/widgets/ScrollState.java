/*
 * Lists the three scroll states: stopped, moving up, moving down.
 */
package org.bravidor.moneyiq.widgets;

public enum ScrollState {
    STOP,
    UP,
    DOWN
}
