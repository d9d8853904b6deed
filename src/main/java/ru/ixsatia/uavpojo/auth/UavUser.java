/*
 * JPA entity for a user account with a generated id, a login and a byte-array hash; Lombok
 * generates the accessors.
 */
package ru.ixsatia.uavpojo.auth;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import lombok.Data;

@Entity
@Data
public class UavUser  {
   @GeneratedValue(strategy = GenerationType.AUTO)
   @Id 
   private Long id;
   private String login;
   private byte[] hash;


}
