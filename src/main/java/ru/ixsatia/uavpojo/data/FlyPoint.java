/*
 * JPA entity for one drone position, keyed by the drone's serial string; Lombok adds a builder and
 * no-argument and all-argument constructors.
 */
package ru.ixsatia.uavpojo.data;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Entity
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class FlyPoint {
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    long id;
    String droneId;
    double longitude;
    double latitude;
    double height;
}
