/*
 * Single-method callback receiving an Exception; usable as a lambda.
 */
package ru.ixsatia.uavconfdetector;

@FunctionalInterface
public interface OnErrorListener {
    void acceptError(Exception e);
}
