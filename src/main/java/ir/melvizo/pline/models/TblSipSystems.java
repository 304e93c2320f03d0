/*
 * The SIP system settings in tbl_sip_systems (one row): the [system] section of pjsip.conf, that
 * is the SIP timers, compact headers and the size of the PJSIP thread pool.
 */
package ir.melvizo.pline.models;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

@Entity(name = "tbl_sip_systems")
@Table
@Data
public class TblSipSystems {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Milliseconds.
     */
    @Column
    private int timerT1 = 500;

    @Column
    private int timerB = 32000;

    @Column
    private boolean compactHeaders = false;

    @Column
    private int threadpoolInitialSize = 0;

    @Column
    private int threadpoolAutoIncrement = 5;

    /**
     * Seconds.
     */
    @Column
    private int threadpoolIdleTimeout = 60;

    @Column
    private int threadpoolMaxSize = 50;

    @Column
    private boolean disableTcpSwitch = true;
}
