package ru.ixsatia.uavpojo.data;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import lombok.Data;

/**
 * Persisted OSD (flight telemetry) record of a drone, the payload of OsdMsg.
 */
@Data
@Entity
public class OsdRecord {
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    long id;

    String droneId;
    long time;
    double longitude;
    double latitude;
    double height;
    double pitch;
    double roll;
    double yaw;
}
