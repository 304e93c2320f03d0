/*
 * Stores a network route row keyed by the device it leaves through; NetworkRoutesRepository finds
 * and deletes rows by that device name.
 */
package ir.melvizo.pline.models.network;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

@Entity(name = "tbl_routes")
@Table
@Data
public class TblRoute {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column
    private String devName = "";
}
