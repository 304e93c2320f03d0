/*
 * Holds one HTTP server configuration row: a plain listener and a TLS listener with their
 * addresses and ports, session limits and timeouts, a switch for static content, a redirect
 * setting and a free-text description. Every column except the description is non-nullable and
 * starts with a default, so a freshly built instance can be saved without setting anything.
 */
package ir.melvizo.pline.models;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

@Entity(name = "tbl_https")
@Table
@Data
public class TblHttp {
  /**
   * The id is a primitive long, so an unsaved instance reads 0 rather than null.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private long id;

  @Column(nullable = false)
  private boolean enabled = false;

  @Column(nullable = false,name = "enable_status")
  private boolean enableStatus = false;

  @Column(nullable = false)
  private String servername = "P-Line";

  @Column(nullable = false,name = "bind_addr")
  private String bindAddr = "0.0.0.0";

  /**
   * With the defaults, both listeners bind to all interfaces, the plain one on 3033 and the TLS
   * one on 3034, so their ports differ.
   */
  @Column(nullable = false,name = "bind_port")
  private int bindPort = 3033;

  @Column(nullable = false)
  private String prefix = "";

  @Column(nullable = false,name = "sessionlimit")
  private int sessionLimit = 100;

  @Column(nullable = false,name = "session_inactivity")
  private int sessionInactivity = 30000;

  @Column(nullable = false,name = "session_keep_alive")
  private int sessionKeepAlive = 15000;

  @Column(nullable = false,name = "enable_static")
  private boolean enableStatic = false;

  @Column(nullable = false,name = "tls_enable")
  private boolean tlsEnable = false;

  @Column(nullable = false,name = "tls_bind_addr")
  private String tlsBindAddr = "0.0.0.0";

  @Column(nullable = false,name = "tls_bind_port")
  private int tlsBindPort = 3034;

  /**
   * The certificate and key paths default to empty strings.
   */
  @Column(nullable = false,name = "tls_cert_file")
  private String tlsCertFile = "";

  @Column(nullable = false,name = "tls_private_key")
  private String tlsPrivateKey = "";

  /**
   * The default value holds two paths separated by a space.
   */
  @Column(nullable = false)
  private String redirect = "/ /static/config/index.html";

  @Column(nullable = false)
  private boolean enable = true;

  /**
   * This is the only nullable column, capped at 1024 characters.
   */
  @Column(name = "description", length = 1024)
  private String description = "";
}
