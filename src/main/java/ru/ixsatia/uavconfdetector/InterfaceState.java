/*
 * Three interface states, each paired with a fixed color int returned by getColor.
 */
package ru.ixsatia.uavconfdetector;

public enum InterfaceState {
    NONE(0xFF8190A6), PROBLEM(0xFFFF3086), CONNECTED(0xFF30FF86);

    int color;

    InterfaceState(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
