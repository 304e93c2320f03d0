/*
 * JPA entity for one row of the tbl_cdr table, a call detail record. Lombok's @Data generates its
 * accessors, equals, hashCode and toString from every field, including the transient one.
 */
package ir.melvizo.pline.models;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.sql.Timestamp;

import lombok.Data;

import org.hibernate.annotations.ColumnDefault;

/**
 * Composite, non-unique index, so only queries that filter on dst first, optionally followed by
 * src, real_dst and uniqueid in that order, can use it.
 */
@Table(name = "tbl_cdr", indexes = {@Index(name = "dst_src_real_index", columnList = "dst,src,real_dst,uniqueid", unique = false)})
@Entity(name = "tbl_cdr")
@Data
public class TblCdr {
    // allocationSize 1 fetches one sequence value per insert; the column default lets rows
    // inserted outside JPA draw from the same sequence.
    @Id
    @SequenceGenerator(name = "tbl_cdr_id_generator", sequenceName = "tbl_cdr_asterisk_id_seq", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "tbl_cdr_id_generator")
    @ColumnDefault("nextval('tbl_cdr_asterisk_id_seq'::regclass)")
    private Long id;
    @Column(nullable = false, columnDefinition = "timestamp WITH TIME ZONE")
    private Timestamp calldate;
    @Column(nullable = false)
    private String clid;
    @Column(nullable = false)
    private String src;
    @Column(nullable = false)
    private String dst;
    @Column(nullable = false)
    private String dcontext;
    @Column(nullable = false)
    private String channel;
    @Column(nullable = false)
    private String dstchannel;
    @Column(nullable = false)
    private String lastapp;
    @Column(nullable = false)
    private String lastdata;
    // Primitive longs start at 0, so these non-null columns never receive null.
    @Column(nullable = false)
    private long duration;
    @Column(nullable = false)
    private long billsec;
    @Column(nullable = false)
    private String disposition;
    @Column(nullable = false)
    private long amaflags;
    @Column(nullable = false)
    private String accountcode;
    @Column(nullable = false)
    private String uniqueid;
    @Column(nullable = false)
    private String peeraccount;
    @Column(nullable = false)
    private String linkedid;
    @Column(nullable = false)
    private long sequence;
    @Column(nullable = false)
    private String userfield;
    // The SQL default applies only in generated DDL; the Java field starts null, so set it before
    // persisting.
    @Column(nullable = false, columnDefinition = "varchar(255) default ''")
    private String real_dst;
    @Column(nullable = false, columnDefinition = "varchar(255) default ''")
    private String call_on_trunk;
    // The initializer matches the column default, so new entities persist 'n' unless changed.
    @Column(nullable = false, columnDefinition = "varchar(1) default 'n'")
    private String do_record_file = "n";
    @Column
    private String target;
    @Column
    private String direction_call = null;
    @Column
    private String target_name;
    // Not mapped to any column; it lives only on the in-memory object.
    @Transient
    private String record_file;
}
