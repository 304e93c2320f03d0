/*
 * Regenerates several server configuration files and a database replication helper script from
 * stored state each time run() is called. run() always takes the same order: module loading,
 * call-detail-record backends, the HA settings file with its shell script, and then the WebRTC RTP
 * profile. Each step either builds InfoConfiguration sections and hands them to PlineTools for
 * writing, or writes its file directly with PrintWriter. Inputs come from the CDR settings
 * repository, a ha-config.conf properties file and a saved webrtc.json under the base directory.
 * The only state kept between calls is a flag that limits the CDR files to one write per instance.
 */
package ir.melvizo.pline.plineServer.fileGeneratorTools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import ir.melvizo.pline.enums.AssignMark;
import ir.melvizo.pline.enums.HaType;
import ir.melvizo.pline.models.HaModel;
import ir.melvizo.pline.models.TblCdrSetting;
import ir.melvizo.pline.plineServer.PlineTools;
import ir.melvizo.pline.plineServer.tools.GlobalTools;
import ir.melvizo.pline.plineServer.tools.infoFile.InfoConfiguration;
import ir.melvizo.pline.repositories.cdr.CdrSettingsRepository;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Spring-managed singleton, so the cdrWritten flag is shared by every caller of run() in the
 * application context. Dependencies arrive through the two setter methods, which must have run
 * before run() is called.
 */
@Component
@Scope("singleton")
public class PlineSettingsGenerator {
    /**
     * Resolved once, when the class loads, from GlobalTools.getBaseDir(). Whether this file exists
     * is what tells rtp() to build fresh sections or only to clear an earlier profile.
     */
    private static final Path WEBRTC_STATE = Path.of(GlobalTools.getBaseDir(), "nginx-management", "webrtc.json");

    /**
     * Shared parser for webrtc.json. rtp() only reads through readTree, so one instance serves
     * every call.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Injected through setCdrSettingsRepository and used only by cdrSetting().
     */
    private CdrSettingsRepository cdrSettingsRepository;
    /**
     * Injected through setPlineTools. Config path lookup, writeInfoFile, includeConfigFile and
     * plineLogger all go through it, so it must be set before run().
     */
    private PlineTools plineTools;
    @Autowired
    public void setPlineTools(PlineTools plineTools) {
        this.plineTools = plineTools;
    }

    /**
     * Set to true on the first cdrSetting() call and never reset. The CDR files are therefore
     * produced once per instance, and later run() calls skip them even if the repository has
     * changed.
     */
    private boolean cdrWritten = false;

    @Autowired
    public void setCdrSettingsRepository(CdrSettingsRepository cdrSettingsRepository) {
        this.cdrSettingsRepository = cdrSettingsRepository;
    }

    /**
     * The steps share no try block. An exception escaping modulesSetting() or cdrSetting(), for
     * example from the repository, ends the run before setHA() and rtp(). Those two catch most of
     * their own failures.
     */
    public void run() {
        modulesSetting();
        cdrSetting();
        setHA();
        rtp();
    }

    /**
     * Three cases. If the settings file is present, full sections are built. If it is absent but
     * an earlier rtp-webrtc.conf exists, an empty list is written over the old profile. If neither
     * exists, nothing is touched.
     */
    private void rtp() {
        // Sections are collected in output order: general first, then ice_host_candidates if at
        // least one candidate is valid.
        List<InfoConfiguration> configurations = new ArrayList<>();
        boolean hasSavedSettings = WEBRTC_STATE.toFile().isFile();
        // Only checked for existence, to tell whether an earlier run left a profile behind that
        // must now be cleared.
        File generatedConfig = new File(plineTools.getConfigPath() + "rtp-webrtc.conf");
        if (!hasSavedSettings && !generatedConfig.isFile()) {
            // Nothing saved and nothing generated before: leave the RTP configuration untouched.
            return;
        }
        // Parsing and section building share one try. A malformed file, or any error while
        // building, aborts before anything is written.
        if (hasSavedSettings) {
            try {
                // The path() lookups below return a missing node rather than null for absent keys,
                // so each lookup falls through to its default instead of throwing.
                JsonNode settings = objectMapper.readTree(WEBRTC_STATE.toFile());
                InfoConfiguration general = new InfoConfiguration("general");
                // The banner and description apply to the general section only; the candidates
                // section gets neither.
                general.setBanner(true);
                general.setDescription("Managed by Acme CTI WebRTC settings.");
                // Only a JSON number within int range is used. An absent key, or a quoted value
                // such as "12000", gives the default 10000.
                general.addElement("rtpstart", settings.path("rtpStart").canConvertToInt() ? settings.path("rtpStart").asInt() : 10_000, AssignMark.Equal);
                // Same rule as rtpstart, with a default of 20000.
                general.addElement("rtpend", settings.path("rtpEnd").canConvertToInt() ? settings.path("rtpEnd").asInt() : 20_000, AssignMark.Equal);
                // A missing iceEnabled defaults to true, so ICE support stays on unless the file
                // turns it off explicitly.
                general.addElement("icesupport", settings.path("iceEnabled").asBoolean(true), AssignMark.Equal);
                JsonNode candidates = settings.path("iceHostCandidates");
                // A present but empty array counts as no candidates, which still allows stunaddr
                // to be written.
                boolean hasCandidates = candidates.isArray() && !candidates.isEmpty();
                // A missing stunHost, or one made only of spaces, ends up as an empty string after
                // trim and skips the STUN entry.
                String stunHost = settings.path("stunHost").asText("").trim();
                // Example: stunHost "stun.example.org" with no candidates gives stun.example.org
                // plus a port. If the array has any entries, stunaddr is left out even when every
                // entry later fails validation.
                if (!stunHost.isEmpty() && !hasCandidates) {
                    // stunaddr is only written when no ICE host candidates are configured.
                    int stunPort = settings.path("stunPort").canConvertToInt() ? settings.path("stunPort").asInt() : 3478;
                    general.addElement("stunaddr", stunHost + ":" + stunPort, AssignMark.Equal);
                }
                // general is added even when it holds only the three always-present keys.
                configurations.add(general);
                if (hasCandidates) {
                    InfoConfiguration iceHostCandidates = new InfoConfiguration("ice_host_candidates");
                    // One flag applies to every candidate. When it is true, each advertised
                    // address gets ",include_local_address" appended.
                    boolean includeLocalAddress = settings.path("includeLocalIceCandidates").asBoolean(false);
                    candidates.forEach(candidate -> {
                        // Non-string array entries are dropped without a log line, unlike
                        // malformed strings, which are logged below.
                        if (!candidate.isTextual()) {
                            return;
                        }
                        String[] addresses = candidate.asText().split("=>", -1);
                        if (addresses.length != 2 || addresses[0].isBlank() || addresses[1].isBlank()) {
                            plineTools.plineLogger("Ignoring invalid saved WebRTC ICE host candidate: " + candidate.asText());
                            return;
                        }
                        String advertisedAddress = addresses[1].trim()
                                + (includeLocalAddress ? ",include_local_address" : "");
                        // The local address becomes the key and the advertised address the value,
                        // using the same PriorityOperator mark as the module entries.
                        iceHostCandidates.addElement(addresses[0].trim(), advertisedAddress, AssignMark.PriorityOperator);
                    });
                    // An array whose entries all failed validation adds no section, which leaves
                    // only general in the file.
                    if (!iceHostCandidates.getElements().isEmpty()) {
                        configurations.add(iceHostCandidates);
                    }
                }
            } catch (Exception ex) {
                // Logged, and the method returns before any write, so an existing rtp-webrtc.conf
                // and the rtp.conf include keep their previous content.
                plineTools.plineLogger("Could not read saved WebRTC RTP settings: " + ex.getMessage());
                return;
            }
        }
        // Written even when empty, so a previously generated profile is replaced.
        if (!plineTools.writeInfoFile("", "rtp-webrtc.conf", configurations)) {
            plineTools.plineLogger("Could not write WebRTC RTP settings");
            return;
        }

        // Reached only after a successful write. It runs on every such call, including the one
        // that writes an empty profile.
        plineTools.includeConfigFile("", "rtp.conf", "rtp-webrtc.conf");
    }

    /**
     * Builds modules.conf as one banner section: autoload=yes, then a block of noload entries,
     * then a block of load entries, in the order they are added.
     */
    private void modulesSetting() {
        InfoConfiguration modules = new InfoConfiguration("modules");
        // The two-argument addElement relies on InfoConfiguration's default mark, unlike the
        // explicit PriorityOperator on the module lines.
        modules.addElement("autoload", "yes");
        modules.setBanner(true);
        // A label line, carried in the key with an empty value and AssignMark.Empty rather than
        // being a real setting.
        modules.addElement(";**** No Load Modules ****", "", AssignMark.Empty);
        modules.addElement("noload", "chan_sip.so",AssignMark.PriorityOperator);
        modules.addElement("noload", "res_config_ldap.so",AssignMark.PriorityOperator);
        modules.addElement("noload", "cdr_radius.so",AssignMark.PriorityOperator);
        modules.addElement("noload", "pbx_lua.so",AssignMark.PriorityOperator);
        modules.addElement("noload", "pbx_ael.so",AssignMark.PriorityOperator);
        modules.addElement("noload", "chan_oss.so",AssignMark.PriorityOperator);
        modules.addElement("noload", "chan_console.so",AssignMark.PriorityOperator);
        modules.addElement("noload", "app_url.so",AssignMark.PriorityOperator);
        modules.addElement("noload", "app_adsiprog.so",AssignMark.PriorityOperator);
        modules.addElement("noload", "app_dahdiras.so",AssignMark.PriorityOperator);
        modules.addElement("noload", "app_getcpeid.so",AssignMark.PriorityOperator);
        modules.addElement("noload", "app_ices.so",AssignMark.PriorityOperator);
        modules.addElement("noload", "app_image.so",AssignMark.PriorityOperator);
        modules.addElement("noload", "app_macro.so",AssignMark.PriorityOperator);
        modules.addElement("noload", "app_nbscat.so",AssignMark.PriorityOperator);
        modules.addElement("noload", "app_url.so",AssignMark.PriorityOperator);
        modules.addElement("noload", "res_adsi.so",AssignMark.PriorityOperator);
        modules.addElement("noload", "res_monitor.so",AssignMark.PriorityOperator);
        modules.addElement("noload", "res_pjsip_config_wizard.so",AssignMark.PriorityOperator);
        modules.addElement("noload", "res_phoneprov.so",AssignMark.PriorityOperator);
        modules.addElement("noload", "chan_iax2.so",AssignMark.PriorityOperator);

        // The leading newline is part of the label key, so it separates the load block from the
        // noload block when the key is written as it stands.
        modules.addElement("\n;**** Load Modules ****", "", AssignMark.Empty);
        // cdr_pgsql.so pairs by name with the cdr_pgsql.conf that cdrSetting() writes, followed by
        // the res_ari_* family.
        modules.addElement("load", "cdr_pgsql.so",AssignMark.PriorityOperator);
        modules.addElement("load", "res_ari.so",AssignMark.PriorityOperator);
        modules.addElement("load", "res_ari_applications.so",AssignMark.PriorityOperator);
        modules.addElement("load", "res_ari_asterisk.so",AssignMark.PriorityOperator);
        modules.addElement("load", "res_ari_bridges.so",AssignMark.PriorityOperator);
        modules.addElement("load", "res_ari_channels.so",AssignMark.PriorityOperator);
        modules.addElement("load", "res_ari_device_states.so",AssignMark.PriorityOperator);
        modules.addElement("load", "res_ari_endpoints.so",AssignMark.PriorityOperator);
        modules.addElement("load", "res_ari_events.so",AssignMark.PriorityOperator);
        modules.addElement("load", "res_ari_mailboxes.so",AssignMark.PriorityOperator);
        modules.addElement("load", "res_ari_playbacks.so",AssignMark.PriorityOperator);
        modules.addElement("load", "res_ari_recordings.so",AssignMark.PriorityOperator);
        modules.addElement("load", "res_ari_sounds.so",AssignMark.PriorityOperator);

        modules.addElement("load", "res_pjsip_messaging.so",AssignMark.PriorityOperator);
        modules.addElement("load", "chan_skinny.so",AssignMark.PriorityOperator);
         // The boolean returned by writeInfoFile is ignored here, so a failed write is not logged
         // by this method.
         plineTools.writeInfoFile("", "modules.conf", modules);
    }


    /**
     * Writes cdr.conf, cdr_pgsql.conf and cdr_mysql.conf from the enabled repository rows, and
     * only on the first call per instance.
     */
    private void cdrSetting() {
        if(!cdrWritten){
          // The flag is set before any work. A failure later in this method still counts as the
          // single run and is not retried by the next run().
          cdrWritten = true;
            // Keeps only enabled rows and sorts them by id. The section named global therefore
            // comes first, and the cdr-N sections follow in id order.
            List<TblCdrSetting> cdrSettings = cdrSettingsRepository.findAll().stream().filter(TblCdrSetting::isEnable).sorted(Comparator.comparing(TblCdrSetting::getId)).toList();
            ArrayList<InfoConfiguration> ics = new ArrayList<>();
            InfoConfiguration general = new InfoConfiguration("general");
            // cdr.conf always opens with a banner general section containing enable=yes, whatever
            // the rows hold.
            general.addElement("enable", "yes");
            general.setBanner(true);
            ics.add(general);
            String[] files = new String[]{"cdr_mysql.conf", "cdr_pgsql.conf"};
            for (String file : files) {
                // Both backend files are removed here and rewritten below, so they stay on disk
                // after shutdown.
                File f = new File(plineTools.getConfigPath() + file);
                f.delete();
            }
            // Backend sections are split by type so that each goes to its own file with its own
            // banner.
            List<InfoConfiguration> mysql = new ArrayList<>();
            List<InfoConfiguration> postgresql = new ArrayList<>();
            // With no enabled rows, cdr.conf gains a second section, also named general, holding
            // the options below. Both backend files are then written from empty lists.
            if (cdrSettings.isEmpty()) {
                InfoConfiguration csv = new InfoConfiguration("general");
                csv.addElement("usegmtime", "yes");
                csv.addElement("loguniqueid", "yes");
                csv.addElement("loguserfield", "yes");
                csv.addElement("accountlogs", "yes");
                csv.addElement("newcdrcolumns", "no");

                ics.add(csv);
            } else {
                cdrSettings.forEach(cdr -> {
                    // Example: id 1, or any id of 1 or less, maps to context global; id 3 maps to
                    // cdr-3.
                    String context = "global";
                    if (cdr.getId() > 1) {
                        context = "cdr-" + (cdr.getId());
                    }
                    // The section name depends only on the id, so the same row lands in the same
                    // section on every run.
                    InfoConfiguration cdrInfo = new InfoConfiguration(context);
                    // Rows of any other database type add nothing. A null type makes the enum
                    // switch throw NullPointerException, which leaves this method with the flag
                    // already set.
                    switch (cdr.getDbType()) {
                        // PostgreSQL rows store time zone and character set under the timezone and
                        // encoding keys.
                        case Postgresql:
                            cdrInfo.addElement("hostname", cdr.getHostname());
                            cdrInfo.addElement("port", cdr.getPort());
                            cdrInfo.addElement("dbname", cdr.getDbName());
                            cdrInfo.addElement("table", cdr.getTableName());
                            cdrInfo.addElement("password", cdr.getDbPassword());
                            cdrInfo.addElement("user", cdr.getDbUser());
                            cdrInfo.addElement("timezone", cdr.getTimezone());
                            cdrInfo.addElement("encoding", cdr.getEncoding());
                            cdrInfo.setDescription(cdr.getDescription());
                            postgresql.add(cdrInfo);
                            break;
                        // MySQL rows express the same settings as cdrzone and charset, and always
                        // add a fixed sock path and compat=no.
                        case Mysql:
                            cdrInfo.addElement("hostname", cdr.getHostname());
                            cdrInfo.addElement("dbname", cdr.getDbName());
                            cdrInfo.addElement("table", cdr.getTableName());
                            cdrInfo.addElement("password", cdr.getDbPassword());
                            cdrInfo.addElement("user", cdr.getDbUser());
                            cdrInfo.addElement("port", cdr.getPort());
                            cdrInfo.addElement("sock", "/tmp/mysql.sock");
                            cdrInfo.addElement("cdrzone", cdr.getTimezone());
                            cdrInfo.addElement("charset", cdr.getEncoding());
                            cdrInfo.addElement("compat", "no");
                            cdrInfo.setDescription(cdr.getDescription());
                            mysql.add(cdrInfo);
                            break;
                        default:
                            break;
                    }
                });
            }

            // Only the first section of each backend file gets the banner, so it appears once, at
            // the top.
            if(!postgresql.isEmpty()) {
                postgresql.get(0).setBanner(true);
            }
            // writeInfoFile is called even with an empty list, so each backend file is regenerated
            // whether or not it has rows.
            plineTools.writeInfoFile("", "cdr_pgsql.conf", postgresql);
            if(!mysql.isEmpty()) {
                mysql.get(0).setBanner(true);
            }
            plineTools.writeInfoFile("", "cdr_mysql.conf", mysql);
            // cdr.conf is written last, after both backend files.
            plineTools.writeInfoFile("", "cdr.conf", ics);
        }
    }

    /**
     * Loads ha-config.conf into an HaModel and rewrites that file from the model if loading fails
     * at any step. It then always rewrites tools/ha.sh and hands it over.
     */
    private void setHA() {
        // Starts from HaModel's own defaults. Fields are overwritten one at a time below, so a
        // failure partway through leaves a mix of loaded and default values.
        HaModel haModel = new HaModel();

        try {
            Properties properties = new Properties();
            // A missing file throws FileNotFoundException here. That sends control to the catch,
            // which creates the file from the model's defaults.
            try (InputStream input = new FileInputStream(GlobalTools.getBaseDir() + "/ha-config.conf")) {
                properties.load(input);
            }
            haModel.setSubscriber(properties.getProperty("subscriber"));
            haModel.setPublisher(properties.getProperty("publisher"));
            // A missing ha-type key makes getProperty return null, and this call then throws,
            // taking the rewrite path. Any value other than publisher, in any letter case, means
            // SUBSCRIBER.
            if (properties.getProperty("ha-type").equalsIgnoreCase("publisher")) {
                haModel.setHaType(HaType.PUBLISHER);
            } else {
                haModel.setHaType(HaType.SUBSCRIBER);
            }
            // A missing or non-numeric port throws NumberFormatException, which also leads to the
            // rewrite path.
            haModel.setPort(Integer.parseInt(properties.getProperty("port")));
            haModel.setUsername(properties.getProperty("username"));
            haModel.setPassword(properties.getProperty("password"));
            // Only the exact lowercase text yes enables HA; values such as Yes or true read as
            // disabled.
            haModel.setEnable(Objects.equals(properties.getProperty("enable"), "yes"));

        } catch (Exception ex) {
            // No usable HA config: write one from the model's current values
            StringBuilder config = new StringBuilder();
            // Example: a file with subscriber and publisher set but no ha-type is rewritten
            // keeping those two values and HaModel defaults for the rest. Any getter that returns
            // null is written as the text null by StringBuilder.
            config.append("subscriber=").append(haModel.getSubscriber());
            config.append("\n");
            config.append("publisher=").append(haModel.getPublisher());
            config.append("\n");
            // A null ha type also writes subscriber, matching how loading treats any value other
            // than publisher.
            if (haModel.getHaType() == HaType.PUBLISHER) {
                config.append("ha-type=").append("publisher");
            } else {
                config.append("ha-type=").append("subscriber");
            }
            config.append("\n");
            config.append("port=").append(haModel.getPort());
            config.append("\n");
            config.append("username=").append(haModel.getUsername());
            config.append("\n");
            config.append("password=").append(haModel.getPassword());
            config.append("\n");
            // Writes yes or no, the same spelling the load step compares against, so the rewritten
            // file reads back with the same flag.
            config.append("enable=").append((haModel.isEnable() ? "yes" : "no"));
            config.append("\n");
            // Write failures are swallowed, so an unwritable base directory leaves no file and no
            // log line.
            try {
                PrintWriter writer = new PrintWriter(GlobalTools.getBaseDir() + "/ha-config.conf");
                writer.print(config);
                writer.flush();
                writer.close();
            } catch (Exception ignored) {
            }
        }
        // The script's main first makes sure the PostgreSQL service is running, makes DB_USER a
        // superuser through sudo -u postgres, and finds postgresql.conf with SHOW config_file. For
        // pub, sub and remove it backs up postgresql.conf and pg_hba.conf to a timestamped /tmp
        // directory and installs an ERR trap that restores them. All steps log to a timestamped
        // file under /var/log/postgresql. Any exception while writing or handing over the script
        // is swallowed here.
        try{
            // Bash script that sets up or removes PostgreSQL logical replication between a
            // publisher and a subscriber host. It takes key=value arguments pub, sub, db, user,
            // pass and action, and db defaults to pline. action=fix needs only pass and moves
            // every owned sequence past its column's maximum. pub creates the publication
            // pub_from_pub for all tables. sub truncates local tables, copies the schema with
            // pg_dump, creates sub_from_pub and polls up to 600 seconds for the initial sync. In
            // this text block, doubled backslashes reach the file as single ones.
            final String haScript = """
                    #!/bin/bash
                    # ======================================================
                    # PostgreSQL HA Logical Replication Script v17.3 (Stable)
                    # Jordan Example
                    # ======================================================
                    
                    set -euo pipefail
                    IFS=$'\\n\\t'
                    
                    # Conditional colors
                    if [ -t 1 ]; then
                    RED=$'\033[0;31m'
                    YELLOW=$'\033[1;33m'
                    GREEN=$'\033[0;32m'
                    NC=$'\033[0m'
                    BLUE=$'\033[0;34m'
                    else
                        RED=''; GREEN=''; YELLOW=''; BLUE=''; NC=''
                    fi
                    
                    echo "======================================================"
                    echo "PostgreSQL HA Logical Replication Script v17.3"
                    echo "======================================================"
                    
                    SCRIPT_NAME=$(basename "$0")
                    TIMESTAMP=$(date +%Y%m%d-%H%M%S)
                    LOG_DIR="/var/log/postgresql"
                    LOG_FILE="${LOG_DIR}/ha-rep-${TIMESTAMP}.log"
                    BACKUP_DIR="/tmp/pg-ha-backup-${TIMESTAMP}"
                    CONFIG_FILE=""
                    HBA_FILE=""
                    SERVICE_NAME="postgresql"
                    
                    PUB_IP=""
                    SUB_IP=""
                    DB_NAME="pline"
                    DB_USER=""
                    DB_PASS=""
                    ACTION=""
                    
                    PUBLICATION_NAME="pub_from_pub"
                    SUBSCRIPTION_NAME="sub_from_pub"
                    
                    log_info()  { echo -e "${GREEN}[INFO]${NC} $1" | tee -a "$LOG_FILE"; }
                    log_ok()    { echo -e "${GREEN}[OK]${NC}   $1" | tee -a "$LOG_FILE"; }
                    log_err()   { echo -e "${RED}[ERROR]${NC} $1" | tee -a "$LOG_FILE" >&2; }
                    log_warn()  { echo -e "${YELLOW}[WARN]${NC} $1" | tee -a "$LOG_FILE"; }
                    log_step()  { echo -e "${BLUE}----->${NC} $1" | tee -a "$LOG_FILE"; }
                    setup_logging() {
                        mkdir -p "$LOG_DIR" "$BACKUP_DIR" 2>/dev/null || true
                        touch "$LOG_FILE"
                        log_info "Log file: $LOG_FILE"
                    }
                    
                    cleanup() {
                        unset PGPASSWORD
                        log_info "Cleanup done."
                    }
                    
                    parse_args() {
                        for arg in "$@"; do
                            case $arg in
                                pub=*)   PUB_IP="${arg#pub=}" ;;
                                sub=*)   SUB_IP="${arg#sub=}" ;;
                                db=*)    DB_NAME="${arg#db=}" ;;
                                user=*)  DB_USER="${arg#user=}" ;;
                                pass=*)  DB_PASS="${arg#pass=}" ;;
                                action=*) ACTION="${arg#action=}" ;;
                                *) log_err "Unknown argument: $arg"; exit 1 ;;
                            esac
                        done
                    
                        if [[ "$ACTION" == "fix" ]]; then
                            [[ -z "$DB_NAME" ]] && DB_NAME="pline"
                            [[ -z "$DB_USER" ]] && DB_USER="root"
                            if [[ -z "$DB_PASS" ]]; then
                                log_err "For fix action, provide pass="
                                exit 1
                            fi
                            export PGPASSWORD="$DB_PASS"
                            log_info "Fix action - DB: $DB_NAME, User: $DB_USER"
                            return 0
                        fi
                    
                        local missing=0
                        [[ -z "$PUB_IP" ]] && { log_err "Missing pub=IP"; missing=1; }
                        [[ -z "$SUB_IP" ]] && { log_err "Missing sub=IP"; missing=1; }
                        [[ -z "$DB_NAME" ]] && { log_err "Missing db=NAME"; missing=1; }
                        [[ -z "$DB_USER" ]] && { log_err "Missing user=USER"; missing=1; }
                        [[ -z "$DB_PASS" ]] && { log_err "Missing pass=PASSWORD"; missing=1; }
                        [[ -z "$ACTION" ]] && { log_err "Missing action=ACTION"; missing=1; }
                    
                        if [[ $missing -eq 1 ]]; then
                            echo "Valid actions: pub, sub, remove, status, test, fix"
                            exit 1
                        fi
                    
                        export PGPASSWORD="$DB_PASS"
                        log_info "Publisher: $PUB_IP | Subscriber: $SUB_IP | DB: $DB_NAME | Action: $ACTION"
                    }
                    
                    run_sql() {
                        local sql="$1"
                        local desc="$2"
                        local ignore_err="${3:-false}"
                        local result
                        result=$(psql -X -A -t -d "$DB_NAME" -c "$sql" 2>&1)
                        local exit_code=$?
                        if [[ $exit_code -eq 0 ]] && [[ "$result" != *"ERROR"* ]]; then
                            echo "$result"
                            return 0
                        else
                            if [[ "$ignore_err" == "true" ]]; then
                                log_warn "$desc ignored: $result"
                                return 0
                            else
                                log_err "$desc: $result"
                                return 1
                            fi
                        fi
                    }
                    
                    run_sql_remote() {
                        local host="$1"
                        local sql="$2"
                        local desc="$3"
                        local ignore_err="${4:-false}"
                        local result
                        result=$(psql -h "$host" -U "$DB_USER" -d "$DB_NAME" -X -A -t -c "$sql" 2>&1)
                        local exit_code=$?
                        if [[ $exit_code -eq 0 ]] && [[ "$result" != *"ERROR"* ]]; then
                            echo "$result"
                            return 0
                        else
                            if [[ "$ignore_err" == "true" ]]; then
                                log_warn "$desc on $host ignored: $result"
                                return 0
                            else
                                log_err "$desc on $host: $result"
                                return 1
                            fi
                        fi
                    }
                    
                    ensure_superuser() {
                        echo -e "${GREEN}[INFO]${NC} Ensuring user '$DB_USER' is SUPERUSER..."
                        USER_EXISTS=$(sudo -u postgres psql -tAc "SELECT 1 FROM pg_roles WHERE rolname='$DB_USER';" 2>/dev/null)
                        if [[ -z "$USER_EXISTS" ]]; then
                            sudo -u postgres psql -c "CREATE USER \\"$DB_USER\\" WITH PASSWORD '$DB_PASS' SUPERUSER;"
                        else
                            IS_SUPER=$(sudo -u postgres psql -tAc "SELECT rolsuper FROM pg_roles WHERE rolname='$DB_USER';" | xargs)
                            if [[ "$IS_SUPER" != "t" ]]; then
                                sudo -u postgres psql -c "ALTER ROLE \\"$DB_USER\\" WITH SUPERUSER;"
                            fi
                        fi
                        FINAL=$(sudo -u postgres psql -tAc "SELECT rolsuper FROM pg_roles WHERE rolname='$DB_USER';" | xargs)
                        if [[ "$FINAL" != "t" ]]; then
                            log_err "User $DB_USER is not SUPERUSER"
                            exit 1
                        fi
                        log_ok "User $DB_USER is SUPERUSER"
                    }
                    
                    ensure_postgres_running() {
                        log_step "Checking PostgreSQL service"
                        if ! systemctl is-active --quiet "$SERVICE_NAME"; then
                            systemctl start "$SERVICE_NAME"
                            sleep 5
                        fi
                        log_ok "PostgreSQL is running"
                    }
                    
                    detect_config() {
                        log_step "Detecting PostgreSQL configuration"
                        CONFIG_FILE=$(psql -t -c "SHOW config_file;" | xargs)
                        if [[ -z "$CONFIG_FILE" || ! -f "$CONFIG_FILE" ]]; then
                            log_err "Cannot find config file"
                            exit 1
                        fi
                        CONFIG_DIR=$(dirname "$CONFIG_FILE")
                        HBA_FILE="$CONFIG_DIR/pg_hba.conf"
                        log_info "Config: $CONFIG_FILE"
                        log_ok "Configuration detected"
                    }
                    
                    backup_config() {
                        log_step "Backing up configuration"
                        cp "$CONFIG_FILE" "$BACKUP_DIR/postgresql.conf" 2>/dev/null || true
                        cp "$HBA_FILE" "$BACKUP_DIR/pg_hba.conf" 2>/dev/null || true
                        log_ok "Backup saved to $BACKUP_DIR"
                    }
                    
                    restore_config() {
                        log_step "Restoring configuration"
                        cp "$BACKUP_DIR/postgresql.conf" "$CONFIG_FILE" 2>/dev/null || true
                        cp "$BACKUP_DIR/pg_hba.conf" "$HBA_FILE" 2>/dev/null || true
                        systemctl reload "$SERVICE_NAME" 2>/dev/null || true
                        log_ok "Configuration restored"
                    }
                    
                    configure_postgresql() {
                        local mode="$1"
                        log_step "Configuring PostgreSQL ($mode mode)"
                        if [[ "$mode" == "set" ]]; then
                            sed -i "s/^#*listen_addresses.*/listen_addresses = '*'/g" "$CONFIG_FILE"
                            sed -i "s/^#*wal_level.*/wal_level = logical/" "$CONFIG_FILE"
                            sed -i "s/^#*max_wal_senders.*/max_wal_senders = 20/" "$CONFIG_FILE"
                            sed -i "s/^#*max_replication_slots.*/max_replication_slots = 20/" "$CONFIG_FILE"
                            sed -i "s/^#*max_worker_processes.*/max_worker_processes = 20/" "$CONFIG_FILE"
                            log_ok "Replication parameters set"
                        else
                            sed -i "s/^listen_addresses = '\\*'/ #listen_addresses = 'localhost'/" "$CONFIG_FILE"
                            log_warn "Replication parameters reverted"
                        fi
                        systemctl restart "$SERVICE_NAME"
                        sleep 5
                        log_ok "PostgreSQL restarted"
                    }
                    
                    update_pg_hba() {
                        local action="$1"
                        local ip="$2"
                        if [[ "$action" == "add" ]]; then
                            sed -i "/${ip}\\/32/d" "$HBA_FILE"
                            echo "host replication ${DB_USER} ${ip}/32 md5" >> "$HBA_FILE"
                            echo "host ${DB_NAME} ${DB_USER} ${ip}/32 md5" >> "$HBA_FILE"
                            log_ok "Added HBA for $ip"
                        else
                            sed -i "/${ip}\\/32/d" "$HBA_FILE" 2>/dev/null || true
                            log_ok "Removed HBA for $ip"
                        fi
                        run_sql "SELECT pg_reload_conf();" "Reload HBA" "true" >/dev/null 2>&1
                    }
                    
                    reset_sequences() {
                        log_step "Resetting all sequences to max ID values"
                        psql -U "$DB_USER" -d "$DB_NAME" -c '
                        DO $$
                        DECLARE
                            seq RECORD;
                            max_id bigint;
                            seq_val bigint;
                        BEGIN
                            FOR seq IN
                                SELECT
                                    s.relname AS seq_name,
                                    a.attrelid::regclass::text AS table_name,
                                    a.attname AS column_name
                                FROM pg_class s
                                JOIN pg_depend d ON d.objid = s.oid AND d.deptype = '"'a'"'
                                JOIN pg_attribute a ON a.attrelid = d.refobjid AND a.attnum = d.refobjsubid
                                WHERE s.relkind = '"'S'"'
                            LOOP
                                BEGIN
                                    EXECUTE format('"'"'SELECT COALESCE(max(%I), 0) FROM %s'"'"', seq.column_name, seq.table_name) INTO max_id;
                                    EXECUTE format('"'"'SELECT last_value FROM %s'"'"', seq.seq_name) INTO seq_val;
                                    IF max_id >= seq_val THEN
                                        EXECUTE format('"'"'SELECT setval(%L, %s)'"'"', seq.seq_name, max_id + 1);
                                        RAISE NOTICE '"'Sequence % updated from % to %'"', seq.seq_name, seq_val, max_id + 1;
                                    END IF;
                                EXCEPTION
                                    WHEN OTHERS THEN
                                        RAISE NOTICE '"'Error on %: %'"', seq.seq_name, SQLERRM;
                                END;
                            END LOOP;
                        END;
                        $$;' 2>&1 | tee -a "$LOG_FILE"
                        log_ok "Sequence reset completed"
                    }
                    
                    sync_full_schema() {
                        log_step "Syncing schema from publisher $PUB_IP (all schemas)"
                        if ! command -v pg_dump &> /dev/null; then
                            log_err "pg_dump not found"
                            exit 1
                        fi
                        if pg_dump -h "$PUB_IP" -U "$DB_USER" -d "$DB_NAME" \
                            --schema-only --clean --if-exists --no-owner --no-privileges \
                            --no-publications --no-subscriptions \
                            2>/tmp/pg_dump_error.log | psql -U "$DB_USER" -d "$DB_NAME" 2>&1 | tee -a "$LOG_FILE"; then
                            log_ok "Schema synced"
                        else
                            log_err "Schema sync failed. Check /tmp/pg_dump_error.log"
                            return 1
                        fi
                    }
                    
                    test_connection() {
                        log_step "Testing connection to publisher $PUB_IP"
                        if run_sql_remote "$PUB_IP" "SELECT 1;" "Test" >/dev/null; then
                            log_ok "Connected to publisher"
                            return 0
                        else
                            log_err "Cannot connect to publisher"
                            return 1
                        fi
                    }
                    
                    cleanup_local_replication_objects() {
                        log_info "Cleaning local replication objects"
                        psql -U "$DB_USER" -d "$DB_NAME" -c "SELECT pg_terminate_backend(pid) FROM pg_stat_replication;" 2>&1 | tee -a "$LOG_FILE" || true
                        psql -U "$DB_USER" -d "$DB_NAME" -c "SELECT pg_terminate_backend(pid) FROM pg_stat_activity WHERE backend_type LIKE '%logical%';" 2>&1 | tee -a "$LOG_FILE" || true
                        sleep 2
                    
                        sub_exists=$(psql -U "$DB_USER" -d "$DB_NAME" -tAc "SELECT 1 FROM pg_subscription WHERE subname='$SUBSCRIPTION_NAME';" 2>/dev/null | xargs)
                        if [[ "$sub_exists" == "1" ]]; then
                            psql -U "$DB_USER" -d "$DB_NAME" -c "ALTER SUBSCRIPTION $SUBSCRIPTION_NAME DISABLE;" 2>&1 | tee -a "$LOG_FILE" || true
                            psql -U "$DB_USER" -d "$DB_NAME" -c "ALTER SUBSCRIPTION $SUBSCRIPTION_NAME SET (slot_name = NONE);" 2>&1 | tee -a "$LOG_FILE" || true
                            psql -U "$DB_USER" -d "$DB_NAME" -c "DROP SUBSCRIPTION $SUBSCRIPTION_NAME;" 2>&1 | tee -a "$LOG_FILE" || true
                        fi
                    
                        psql -U "$DB_USER" -d "$DB_NAME" -c "DROP PUBLICATION IF EXISTS $PUBLICATION_NAME;" 2>&1 | tee -a "$LOG_FILE" || true
                    
                        slots=$(psql -U "$DB_USER" -d "$DB_NAME" -tAc "SELECT slot_name FROM pg_replication_slots WHERE slot_type='logical' AND active_pid IS NOT NULL;" 2>/dev/null)
                        for slot in $slots; do
                            pid=$(psql -U "$DB_USER" -d "$DB_NAME" -tAc "SELECT active_pid FROM pg_replication_slots WHERE slot_name='$slot';" 2>/dev/null | xargs)
                            if [[ -n "$pid" && "$pid" != "0" ]]; then
                                psql -U "$DB_USER" -d "$DB_NAME" -c "SELECT pg_terminate_backend($pid);" 2>&1 | tee -a "$LOG_FILE" || true
                                sleep 1
                            fi
                        done
                        psql -U "$DB_USER" -d "$DB_NAME" -c "SELECT pg_drop_replication_slot(slot_name) FROM pg_replication_slots WHERE slot_type='logical';" 2>&1 | tee -a "$LOG_FILE" || true
                    
                        sed -i "/${SUB_IP}\\/32/d" "$HBA_FILE" 2>/dev/null || true
                        sed -i "/${PUB_IP}\\/32/d" "$HBA_FILE" 2>/dev/null || true
                        psql -U "$DB_USER" -d "$DB_NAME" -c "SELECT pg_reload_conf();" 2>&1 | tee -a "$LOG_FILE" || true
                        log_ok "Local cleanup done"
                    }
                    
                    truncate_all_tables() {
                        log_step "Truncating all tables in all user schemas"
                        schemas=$(psql -U "$DB_USER" -d "$DB_NAME" -tAc "SELECT schema_name FROM information_schema.schemata WHERE schema_name NOT IN ('pg_catalog', 'information_schema');" 2>/dev/null)
                        if [[ -z "$schemas" ]]; then
                            log_warn "No user schemas found"
                            return 0
                        fi
                        psql -U "$DB_USER" -d "$DB_NAME" -c "SET session_replication_role = 'replica';" 2>&1 | tee -a "$LOG_FILE" || true
                        for schema in $schemas; do
                            tables=$(psql -U "$DB_USER" -d "$DB_NAME" -tAc "SELECT tablename FROM pg_tables WHERE schemaname = '$schema';" 2>/dev/null)
                            for tbl in $tables; do
                                psql -U "$DB_USER" -d "$DB_NAME" -c "TRUNCATE TABLE \\"$schema\\".\\"$tbl\\" CASCADE;" 2>&1 | tee -a "$LOG_FILE" || true
                            done
                        done
                        psql -U "$DB_USER" -d "$DB_NAME" -c "SET session_replication_role = 'origin';" 2>&1 | tee -a "$LOG_FILE" || true
                        log_ok "All tables truncated"
                    }
                    
                    find_cti_service() {
                        systemctl list-unit-files | grep -i "cti\\.service" | awk '{print $1}' | head -1
                    }
                    
                    restart_cti_fully() {
                        local cti_svc=$(find_cti_service)
                        if [[ -z "$cti_svc" ]]; then
                            log_warn "CTI service not found"
                            return 0
                        fi
                        log_info "Restarting $cti_svc"
                        systemctl restart "$cti_svc" 2>/dev/null || true
                        sleep 3
                        if systemctl is-active --quiet "$cti_svc"; then
                            log_ok "CTI restarted"
                        else
                            log_err "CTI restart failed"
                        fi
                    }
                    
                    setup_publisher() {
                        log_step "Setting up Publisher"
                        cleanup_local_replication_objects
                        backup_config
                        configure_postgresql "set"
                        update_pg_hba "add" "$SUB_IP"
                        run_sql "CREATE PUBLICATION $PUBLICATION_NAME FOR ALL TABLES;" "Create publication" || {
                            log_err "Failed to create publication"
                            restore_config
                            exit 1
                        }
                        reset_sequences
                        log_ok "Publisher ready"
                        restart_cti_fully
                    }
                    
                    setup_subscriber() {
                        log_step "Setting up Subscriber"
                        cleanup_local_replication_objects
                        truncate_all_tables
                        test_connection || exit 1
                        sync_full_schema || exit 1
                        backup_config
                        configure_postgresql "set"
                        update_pg_hba "add" "$PUB_IP"
                        psql -h "$PUB_IP" -U "$DB_USER" -d "$DB_NAME" -c "SELECT pg_drop_replication_slot('$SUBSCRIPTION_NAME');" 2>/dev/null || true
                        conn_string="host=$PUB_IP port=5432 dbname=$DB_NAME user=$DB_USER password=$DB_PASS"
                        log_info "Creating subscription"
                        if ! run_sql "CREATE SUBSCRIPTION $SUBSCRIPTION_NAME CONNECTION '$conn_string' PUBLICATION $PUBLICATION_NAME WITH (copy_data = true, enabled = true, create_slot = true);" "Create subscription" "true" >/dev/null 2>&1; then
                            log_warn "Retry with create_slot=false"
                            if ! run_sql "CREATE SUBSCRIPTION $SUBSCRIPTION_NAME CONNECTION '$conn_string' PUBLICATION $PUBLICATION_NAME WITH (copy_data = true, enabled = true, create_slot = false);" "Create subscription (no slot)" "true" >/dev/null 2>&1; then
                                log_err "Failed to create subscription"
                                restore_config
                                exit 1
                            fi
                        fi
                        log_ok "Subscription created, waiting for initial sync"
                        max_wait=600; waited=0
                        while [[ $waited -lt $max_wait ]]; do
                            sync_count=$(psql -U "$DB_USER" -d "$DB_NAME" -tAc "SELECT count(*) FROM pg_subscription_rel WHERE srsubstate NOT IN ('r');" 2>/dev/null | xargs)
                            [[ -z "$sync_count" ]] && sync_count=0
                            if [[ "$sync_count" -eq 0 ]]; then
                                log_ok "Initial sync completed"
                                break
                            fi
                            sleep 5
                            waited=$((waited+5))
                            if [[ $((waited % 30)) -eq 0 ]]; then
                                log_info "Still syncing: $sync_count tables left (${waited}s)"
                            fi
                        done
                        psql -U "$DB_USER" -d "$DB_NAME" -c "ALTER SUBSCRIPTION $SUBSCRIPTION_NAME ENABLE;" 2>&1 | tee -a "$LOG_FILE" || true
                        reset_sequences
                        log_ok "Subscriber ready"
                        restart_cti_fully
                    }
                    
                    show_status() {
                        log_step "Replication Status"
                        echo ""
                        echo "Subscriptions:"
                        run_sql "SELECT subname, subenabled FROM pg_subscription;" "Subscriptions" "true" | sed 's/^/  /' || echo "  None"
                        echo ""
                        echo "Statistics:"
                        run_sql "SELECT subname, received_lsn, latest_end_lsn FROM pg_stat_subscription;" "Stats" "true" | head -3 | sed 's/^/  /' || echo "  None"
                        echo ""
                        echo "Publications:"
                        run_sql "SELECT pubname, puballtables FROM pg_publication;" "Publications" "true" | sed 's/^/  /' || echo "  None"
                    }
                    
                    remove_replication() {
                        log_step "Removing replication objects locally"
                        cleanup_local_replication_objects
                        restore_config
                        systemctl restart "$SERVICE_NAME"
                        sleep 5
                        if pg_isready -q; then
                            log_ok "PostgreSQL restarted"
                        else
                            log_err "PostgreSQL restart failed"
                            exit 1
                        fi
                        reset_sequences
                        log_info "Removal complete"
                        restart_cti_fully
                    }
                    
                    action_fix() {
                        log_step "Manual sequence fix"
                        reset_sequences
                        log_ok "Fix done"
                    }
                    
                    main() {
                        parse_args "$@"
                        setup_logging
                    
                        if [[ "$ACTION" == "fix" ]]; then
                            ensure_postgres_running
                            ensure_superuser
                            detect_config
                            if action_fix; then
                                echo "=== Script Completed ==="
                            else
                                echo "=== Script Failed ==="
                                exit 1
                            fi
                            cleanup
                            exit 0
                        fi
                    
                        ensure_postgres_running
                        ensure_superuser
                        detect_config
                    
                        if [[ "$ACTION" == "pub" || "$ACTION" == "sub" || "$ACTION" == "remove" ]]; then
                            backup_config
                            trap 'log_err "Script failed"; restore_config; cleanup; echo "=== Script Failed ==="; exit 1' ERR
                        else
                            trap 'cleanup' EXIT
                        fi
                    
                        case "$ACTION" in
                            pub)   if setup_publisher; then echo "=== Script Completed ==="; else echo "=== Script Failed ==="; exit 1; fi ;;
                            sub)   if setup_subscriber; then echo "=== Script Completed ==="; else echo "=== Script Failed ==="; exit 1; fi ;;
                            status) show_status ;;
                            remove) if remove_replication; then echo "=== Script Completed ==="; else echo "=== Script Failed ==="; exit 1; fi ;;
                            test)  if test_connection; then echo "=== Script Completed ==="; else echo "=== Script Failed ==="; exit 1; fi ;;
                            *)     log_err "Invalid action"; echo "=== Script Failed ==="; exit 1 ;;
                        esac
                        cleanup
                    }
                    
                    main "$@"
                    """;
            // Overwrites tools/ha.sh under the base directory on every call. The PrintWriter
            // constructor throws if the file cannot be created, and the catch below hides that.
            PrintWriter out = new PrintWriter(GlobalTools.getBaseDir() + "/tools/ha.sh");
            out.print(haScript);
            out.flush();
            out.close();
            // Makes the script executable, then runs it.
            plineTools.execLinuxCli("/usr/bin/chmod",new String[]{"+x", GlobalTools.getBaseDir() + "/tools/ha.sh"},true);
            // With an empty argument list, the script's parse_args finds pub, sub, user, pass and
            // action empty and takes its missing-argument branch, which exits with status 1.
            plineTools.execLinuxCli(GlobalTools.getBaseDir() + "/tools/ha.sh",new String[]{},true);
        }catch (Exception ex){

        }

        // Logged on every call, whatever happened in the steps above.
        plineTools.plineLogger("result");
    }


}
