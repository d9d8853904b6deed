package ru.ixsatia.uavconfdetpojo;

/**
 * Событие обнаружения в {@link ru.ixsatia.uavconfdetpojo.msg.DroneDetectionMsg}.
 */
public enum DroneDetectionStatus {
    /** Дрон появился */
    DRONE_IN,
    /** Дрон исчез */
    DRONE_OUT
}
