/*
 * Specializes SimpleListViewModel to DroneDetection items and adds nothing.
 */
package ru.ixsatia.uavconfdetector.utils;

import ru.ixsatia.uavconfdetpojo.DroneDetection;

public class LogTableViewModel extends SimpleListViewModel<DroneDetection> {
}
