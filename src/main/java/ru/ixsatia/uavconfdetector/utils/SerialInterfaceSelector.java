/*
 * Declares an empty class with no fields or methods.
 */
package ru.ixsatia.uavconfdetector.utils;

public class SerialInterfaceSelector {
}
