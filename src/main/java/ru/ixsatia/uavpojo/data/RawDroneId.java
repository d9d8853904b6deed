/*
 * JPA entity that stores one payload as Base64 text, with an id the persistence provider
 * generates.
 */
package ru.ixsatia.uavpojo.data;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@ToString
@Setter
@EqualsAndHashCode
@Entity
public class RawDroneId {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    long id;

    /**
     * Kept as encoded text; nothing in this class decodes it.
     */
    String dataBase64;
}
