/*
 * Contract for receivers of DroneDetection lists, with separate methods for setting versus adding
 * detections.
 */
package ru.ixsatia.uavconfdetector;

import java.util.List;

import ru.ixsatia.uavconfdetpojo.DroneDetection;

public interface DetectionConsumer {
    void setDetections(List<DroneDetection> detections);

    void addDetections(List<DroneDetection> detections);
}
