package ru.ixsatia.uavconfdetpojo.stats;

import java.util.function.Predicate;

import ru.ixsatia.uavconfdetpojo.DroneDetection;

/**
 * A row key of a {@link StatTable}: test tells whether a detection falls into the range, and the
 * ordering sorts the rows.
 */
public interface StatRange extends Predicate<DroneDetection>, Comparable<StatRange> {
}
