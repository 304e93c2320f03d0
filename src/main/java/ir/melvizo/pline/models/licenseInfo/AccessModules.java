/*
 * Holds per-module licence limits as ints that are read from and written to JSON: -1 means
 * unlimited, 0 disabled, and a positive value caps how many objects a module may have. The fixed
 * name set gates every check. exceeds first tests membership, then limit maps the name to its
 * field through a switch, and the result is compared with the caller's current count. Factory
 * methods build an all-zero instance or one with starter caps. The three counters also accept a
 * camelCase key on input and have matching extra accessors.
 */
package ir.melvizo.pline.models.licenseInfo;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
public class AccessModules {
  /**
   * This set must list exactly the keys that limit switches on. A name in the set but missing from
   * the switch would get 0 and be disabled. A name missing from the set makes exceeds report true
   * whatever its field holds. Set.of is immutable and throws on a duplicate entry when the class
   * loads.
   */
  private static final Set<String> LICENSE_MODULE_NAMES = Set.of(
      "AMIInterface",
      "APIInterface",
      "ARIIInterface",
      "HA",
      "IVR",
      "Storage_NAS",
      "SystemUsers",
      "announce",
      "callCenterConnections",
      "callMonitoring",
      "callTrack",
      "call_access",
      "callrecordspy",
      "cdrReport",
      "concurrent_calls",
      "fax",
      "featurecodes",
      "followme",
      "hideCallerIdNumbers",
      "hotExtension",
      "inboundCallRoutes",
      "moh",
      "networkInterface",
      "networkRouting",
      "networkVlan",
      "outboundCallRoutes",
      "queue",
      "queueReport",
      "ringgroup",
      "ringing_music",
      "ringnig_music",
      "sip_trunk",
      "sip_users",
      "sounds",
      "systemLogs",
      "timeCondition",
      "voicemail"
  );
  /**
   * Written as "sip_trunk"; reading also accepts "countSipTrunk". Because Jackson fills a freshly
   * constructed object, JSON without this key keeps the initial value of 6.
   */
  @JsonProperty("sip_trunk")
  @JsonAlias("countSipTrunk")
  private int sipTrunk = 6;
  @JsonProperty("concurrent_calls")
  @JsonAlias("concurrentCall")
  private int concurrentCalls = 6;
  @JsonProperty("sip_users")
  @JsonAlias("countSipUser")
  private int sipUsers = 50;
  /**
   * The explicit key keeps the capitalised name so it matches the set entry, rather than whatever
   * Jackson would derive from the Lombok getter.
   */
  @JsonProperty("APIInterface")
  private int APIInterface = -1;
  @JsonProperty("AMIInterface")
  private int AMIInterface = -1;
  @JsonProperty("ARIIInterface")
  private int ARIIInterface = -1;
  /**
   * Unannotated fields take their JSON key from the Lombok getter name, which here is the field
   * name itself and so the set entry.
   */
  private int queue = -1;
  private int ringgroup = -1;
  @JsonProperty("IVR")
  private int IVR = -1;
  private int sounds = -1;
  private int moh = -1;
  private int announce = -1;
  private int timeCondition = -1;
  private int hotExtension = -1;
  private int voicemail = -1;
  private int followme = -1;
  private int call_access = -1;
  @JsonProperty("ringing_music")
  private int ringing_music = -1;
  /**
   * This field is a separate key from ringing_music, with its own value in the set, the switch and
   * both factories.
   */
  private int ringnig_music = -1;
  private int callrecordspy = -1;
  private int callCenterConnections = -1;
  private int fax = -1;
  private int callTrack = -1;
  private int queueReport = -1;
  private int cdrReport = -1;
  private int callMonitoring = -1;
  private int systemLogs = -1;
  @JsonProperty("HA")
  private int HA = -1;
  @JsonProperty("Storage_NAS")
  private int Storage_NAS = -1;
  private int featurecodes = -1;
  private int networkInterface = -1;
  private int networkRouting = -1;
  private int networkVlan = -1;
  @JsonProperty("SystemUsers")
  private int SystemUsers = -1;
  private int inboundCallRoutes = -1;
  private int outboundCallRoutes = -1;
  private int hideCallerIdNumbers = -1;

    @JsonIgnore
    public static Set<String> licenseModuleNames() {
        // Returns the shared set itself, which is immutable, so callers cannot change it.
        return LICENSE_MODULE_NAMES;
    }

    @JsonIgnore
    public static boolean isLicenseModuleName(String module) {
        // The null check is needed because contains(null) on a Set.of set throws
        // NullPointerException.
        return module != null && LICENSE_MODULE_NAMES.contains(module);
    }

    @JsonIgnore
    public static AccessModules disabled() {
        // Every field is zeroed explicitly because the initialisers are -1 or positive. A field
        // added later but left out here would stay enabled in the disabled instance.
        AccessModules modules = new AccessModules();
        modules.sipTrunk = 0;
        modules.concurrentCalls = 0;
        modules.sipUsers = 0;
        modules.APIInterface = 0;
        modules.AMIInterface = 0;
        modules.ARIIInterface = 0;
        modules.queue = 0;
        modules.ringgroup = 0;
        modules.IVR = 0;
        modules.sounds = 0;
        modules.moh = 0;
        modules.announce = 0;
        modules.timeCondition = 0;
        modules.hotExtension = 0;
        modules.voicemail = 0;
        modules.followme = 0;
        modules.call_access = 0;
        modules.ringing_music = 0;
        modules.ringnig_music = 0;
        modules.callrecordspy = 0;
        modules.callCenterConnections = 0;
        modules.fax = 0;
        modules.callTrack = 0;
        modules.queueReport = 0;
        modules.cdrReport = 0;
        modules.callMonitoring = 0;
        modules.systemLogs = 0;
        modules.HA = 0;
        modules.Storage_NAS = 0;
        modules.featurecodes = 0;
        modules.networkInterface = 0;
        modules.networkRouting = 0;
        modules.networkVlan = 0;
        modules.SystemUsers = 0;
        modules.inboundCallRoutes = 0;
        modules.outboundCallRoutes = 0;
        modules.hideCallerIdNumbers = 0;
        return modules;
    }

    /**
     * Development defaults. Numeric counters are starter caps; all other modules keep their field
     * defaults of {@code -1} (unlimited).
     */
    @JsonIgnore
    public static AccessModules developmentDefaults() {
        // These assignments repeat the field initialisers, so the result equals new
        // AccessModules() unless the initialisers change.
        AccessModules modules = new AccessModules();
        modules.sipTrunk = 6;
        modules.concurrentCalls = 6;
        modules.sipUsers = 50;
        return modules;
    }

    /**
     * JsonIgnore keeps the camelCase names out of the output, so only the snake_case keys are
     * written.
     */
    @JsonIgnore
    public int getCountSipTrunk() {
        return sipTrunk;
    }

    @JsonIgnore
    public int getConcurrentCall() {
        return concurrentCalls;
    }

    @JsonIgnore
    public int getCountSipUser() {
        return sipUsers;
    }

    /**
     * This setter writes the same field as the Lombok setSipTrunk, so either name updates the one
     * value.
     */
    public void setCountSipTrunk(int value) {
        sipTrunk = value;
    }

    public void setConcurrentCall(int value) {
        concurrentCalls = value;
    }

    public void setCountSipUser(int value) {
        sipUsers = value;
    }

    /** Maximum allowed for a module: {@code -1} unlimited; {@code 0} disabled; positive counter cap. */
    @JsonIgnore
    public int limit(String module) {
        // A null name throws NullPointerException in the switch, because only exceeds guards
        // against null. Matching is case-sensitive, so on a fresh instance limit("queue") is -1
        // while limit("Queue") falls to the default and yields 0.
        return switch (module) {
            case "sip_trunk" -> sipTrunk;
            case "concurrent_calls" -> concurrentCalls;
            case "sip_users" -> sipUsers;
            case "APIInterface" -> APIInterface;
            case "AMIInterface" -> AMIInterface;
            case "ARIIInterface" -> ARIIInterface;
            case "queue" -> queue;
            case "ringgroup" -> ringgroup;
            case "IVR" -> IVR;
            case "sounds" -> sounds;
            case "moh" -> moh;
            case "announce" -> announce;
            case "timeCondition" -> timeCondition;
            case "hotExtension" -> hotExtension;
            case "voicemail" -> voicemail;
            case "followme" -> followme;
            case "call_access" -> call_access;
            case "ringing_music" -> ringing_music;
            case "ringnig_music" -> ringnig_music;
            case "callrecordspy" -> callrecordspy;
            case "callCenterConnections" -> callCenterConnections;
            case "fax" -> fax;
            case "callTrack" -> callTrack;
            case "queueReport" -> queueReport;
            case "cdrReport" -> cdrReport;
            case "callMonitoring" -> callMonitoring;
            case "systemLogs" -> systemLogs;
            case "HA" -> HA;
            case "Storage_NAS" -> Storage_NAS;
            case "featurecodes" -> featurecodes;
            case "networkInterface" -> networkInterface;
            case "networkRouting" -> networkRouting;
            case "networkVlan" -> networkVlan;
            case "SystemUsers" -> SystemUsers;
            case "inboundCallRoutes" -> inboundCallRoutes;
            case "outboundCallRoutes" -> outboundCallRoutes;
            case "hideCallerIdNumbers" -> hideCallerIdNumbers;
            default -> 0;
        };
    }

    /**
     * Whether {@code currentCount} objects for {@code module} already reach the licence cap; unknown
     * modules always do.
     */
    @JsonIgnore
    public boolean exceeds(String module, long currentCount) {
        // Unknown or null names are rejected here, before limit could throw on null or return its
        // default.
        if (!isLicenseModuleName(module)) {
            return true;
        }
        int maximum = limit(module);
        // A negative maximum never blocks. With sip_users at 50, a count of 49 gives false and 50
        // gives true, so the cap is reached at equality. With a limit of 0, any count of zero or
        // more gives true.
        return maximum >= 0 && currentCount >= maximum;
    }
}
