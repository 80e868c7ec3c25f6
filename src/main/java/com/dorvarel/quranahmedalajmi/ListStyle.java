/*
 * Holds just the default style's int value, 0.
 */
package com.dorvarel.quranahmedalajmi;

/**
 * The styles a feed list can be shown in.
 */
public final class ListStyle {

    public static final int DEFAULT = 0;

    private ListStyle() {
    }
}
