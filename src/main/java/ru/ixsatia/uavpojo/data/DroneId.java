/*
 * JPA entity holding one drone identification record: position, velocities, yaw, phone and home
 * coordinates, and a CRC validity flag.
 */
package ru.ixsatia.uavpojo.data;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import lombok.Data;

@Data
@Entity
public class DroneId  {
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Id
    long id;

    int version;
    int seqNo;
    int stateInfo;
       
    String serialNo;
    double lon;
    double lat;
    double alt;
    double height;
    double velNorth;
    double velEast;
    double velUp;
    double yaw;
    long phoneGpsTime;
    double phoneLon;
    double phoneLat; 
    double homeLon; 
    double homeLat; 
    int productType;
    
    
    
  
    String uuid;
    boolean crcValid;


    /**
     * Copies only the serial, latitude, longitude and height into a new FlyPoint whose id stays 0.
     */
    public FlyPoint getFlyPoint(){
        return FlyPoint.builder().droneId(serialNo).latitude(lat).longitude(lon).height(height).build();
    }
}
