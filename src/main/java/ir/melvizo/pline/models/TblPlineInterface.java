/*
 * One API interface: an outside FastAGI server that a call can be handed to. PlineInterfaceGenerator
 * writes a pline-interface-<id> context for each enabled row that runs Agi(agi://host:port), with
 * /api.pline?<parameters> appended when parameters is not blank.
 */
package ir.melvizo.pline.models;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotEmpty;

import lombok.Data;

@Table
@Data
@Entity(name = "tbl_pline_interfaces")
public class TblPlineInterface {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(unique = true, nullable = false)
    @NotEmpty(message = "Name is Requirement")
    private String name;

    @Column(nullable = false)
    @NotEmpty(message = "Host is Requirement")
    private String host;

    @Column(nullable = false)
    private int port = 4573;

    /**
     * A query string such as a=1&b=2; the generator trims it, so it must not be null.
     */
    @Column(nullable = false, length = 1024)
    private String parameters = "";

    @Column(nullable = false)
    private boolean enable = true;

    @Column(length = 1024)
    private String description = "";
}
