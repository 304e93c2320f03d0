/*
 * Serves the REST endpoints under /sip-users that list, create, edit, delete, bulk-manage, import
 * and export SIP user records. The full listing also runs a core command for each user to read
 * live contact, availability and round-trip time, and it attaches outbound route names. Create,
 * bulk add and import normalize each UID through DialableNumberConflictService and reject UIDs
 * that conflict with existing dialable numbers; create and bulk add also enforce the SIP user
 * license limit. Create, update, bulk add and bulk edit refuse to set a hide-caller-ID flag unless
 * that module is licensed. Every delete path first refuses users targeted by an inbound route,
 * then deleteSipUser removes the rows that point at the user before the user itself is deleted.
 * Bulk and import handlers gather per-item problems in a StringBuilder, still save the items that
 * passed, and return a link to a timestamped error text file.
 */
package ir.melvizo.pline.controllers;

import ir.melvizo.pline.enums.PlineActions;
import ir.melvizo.pline.enums.SipAvailable;
import ir.melvizo.pline.models.TblSipProfile;
import ir.melvizo.pline.models.TblSipUserGroup;
import ir.melvizo.pline.models.plineUser.TblPlineUser;
import ir.melvizo.pline.models.sipUsers.BulkEditSipUsers;
import ir.melvizo.pline.models.sipUsers.TblSipUser;
import ir.melvizo.pline.plineServer.DialableNumberConflictService;
import ir.melvizo.pline.plineServer.LicenseService;
import ir.melvizo.pline.plineServer.PlineTools;
import ir.melvizo.pline.plineServer.UserLogger;
import ir.melvizo.pline.plineServer.apiResult.ApiResult;
import ir.melvizo.pline.plineServer.tools.GlobalTools;
import ir.melvizo.pline.repositories.CallRecordSpysRepository;
import ir.melvizo.pline.repositories.FlowMesRepository;
import ir.melvizo.pline.repositories.HotExtensionRepository;
import ir.melvizo.pline.repositories.RingingMusicOnHoldsRepository;
import ir.melvizo.pline.repositories.SipProfilesRepository;
import ir.melvizo.pline.repositories.SipUserGroupsRepository;
import ir.melvizo.pline.repositories.SipUsersRepository;
import ir.melvizo.pline.repositories.VoiceMailsRepository;
import ir.melvizo.pline.repositories.callAccessList.CallAccessListMembersRepository;
import ir.melvizo.pline.repositories.callAccessList.CallAccessListsRepository;
import ir.melvizo.pline.repositories.inboundRoutes.InboundRouteActionRepository;
import ir.melvizo.pline.repositories.ivrs.IvrKeyRepository;
import ir.melvizo.pline.repositories.queue.QueueMembersRepository;
import ir.melvizo.pline.repositories.ringGroups.RingGroupUsersRepository;

import jakarta.servlet.http.HttpSession;
import jakarta.validation.Valid;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * CORS accepts requests from any origin, and browsers may cache the preflight answer for 3600
 * seconds.
 */
@RestController
@CrossOrigin(origins = "*", maxAge = 3600L)
@RequestMapping("/sip-users")
public class SipUsersControllers {

    private final SipUsersRepository sipUsersRepository;
    private final SipProfilesRepository profilesRepository;
    /**
     * Same repository type as sipUserGroupsRepository below: bulk add looks groups up through this
     * constructor-injected one, while CSV import uses the setter-injected one.
     */
    private final SipUserGroupsRepository groupsRepository;
    private final PlineTools plineTools;
    private UserLogger userLogger;
    private DialableNumberConflictService dialableNumberConflictService;
    private SipUserGroupsRepository sipUserGroupsRepository;
    private CallAccessListMembersRepository callAccessListMembersRepository;
    private final LicenseService licenseService;
    private RingGroupUsersRepository ringGroupUsersRepository;
    private IvrKeyRepository ivrKeyRepository;
    private QueueMembersRepository queueMembersRepository;
    private HotExtensionRepository hotExtensionRepository;
    private VoiceMailsRepository voiceMailsRepository;
    private FlowMesRepository flowMesRepository;
    private CallAccessListsRepository callAccessListsRepository;
    private CallRecordSpysRepository callRecordSpysRepository;
    private RingingMusicOnHoldsRepository ringingMusicOnHoldsRepository;
    private InboundRouteActionRepository inboundRouteActionRepository;

    /**
     * Setter injection; Spring calls this once after the constructor has run.
     */
    @Autowired
    public void setCallAccessListMembersRepository(CallAccessListMembersRepository callAccessListMembersRepository) {
        this.callAccessListMembersRepository = callAccessListMembersRepository;
    }


    @Autowired
    public void setSipUserGroupsRepository(SipUserGroupsRepository sipUserGroupsRepository) {
        this.sipUserGroupsRepository = sipUserGroupsRepository;
    }

    @Autowired
    public void setUserLogger(UserLogger userLogger) {
        this.userLogger = userLogger;
    }

    @Autowired
    public void setDialableNumberConflictService(DialableNumberConflictService dialableNumberConflictService) {
        this.dialableNumberConflictService = dialableNumberConflictService;
    }

    /**
     * Spring builds the controller through this constructor, so these five dependencies are
     * present before any setter runs.
     */
    public SipUsersControllers(SipUsersRepository sipUsersRepository, SipProfilesRepository profilesRepository,
                               SipUserGroupsRepository groupsRepository,
                               PlineTools plineTools, LicenseService licenseService) {
        this.sipUsersRepository = sipUsersRepository;
        this.profilesRepository = profilesRepository;
        this.groupsRepository = groupsRepository;
        this.plineTools = plineTools;
        this.licenseService = licenseService;
    }

    /**
     * Passes true to the repository's ordered query and returns its rows as stored; unlike getAll,
     * no live core lookup or route enrichment is done.
     */
    @GetMapping("/all-active")
    public ResponseEntity<?> getAllEnable() {
        return ResponseEntity.ok(sipUsersRepository.findAllOrderByUidActiveStatus(true));
    }

    @GetMapping
    public ResponseEntity<?> getAll() {
        // The loop below changes the loaded entities only to enrich this response; nothing in this
        // method calls save.
        var table = sipUsersRepository.findAllOrderByUid();

        //update contact for realtime data
        table.forEach(u -> {
            // Case-insensitive; find() takes the first line containing "contact", a space, then a
            // colon before the line break.
            var patternStr = "contact .*:.*\\n";
            // One core command per user, so this endpoint's cost grows with the number of users. A
            // null result returns from the lambda, so that user also misses the outbound route
            // names filled in further down.
            var live = plineTools.execCoreCommandStringResult("pjsip show aor " + u.getUid());
            if (live == null)
                return;
            Pattern pattern = Pattern.compile(patternStr, Pattern.CASE_INSENSITIVE);

            Matcher matcher = pattern.matcher(live);
            boolean matchFound = matcher.find();
            if (matchFound) {
                var url = matcher.group().replace("contact", "").trim().substring(1).trim();
                var items = url.split("[:@;]");
                // items[2] is the host and items[3] the port. With exactly three parts, reading
                // items[3] throws, and the outer catch sets port 5060 after the IP has already
                // been set.
                if (items.length >= 3 && items[0].equalsIgnoreCase("sip")) {
                    try {
                        // Availability parsing has its own try, so a failure here marks the user
                        // UnAvailable with an empty RTT but still lets the IP and port be filled
                        // in.
                        try {
                            var contactPattern = Pattern.compile("Contact:.* Avail.*\\n", Pattern.CASE_INSENSITIVE);
                            Matcher contactMatcher = contactPattern.matcher(live);
                            if (contactMatcher.find()) {
                                // RTT is the last whitespace-separated token on the matched
                                // "Avail" line.
                                var data = contactMatcher.group().trim().split(" +");
                                u.setAvailable(SipAvailable.Available);
                                u.setRtt(data[data.length - 1]);
                            } else {
                                // Tried only when no "Avail" line exists. If neither pattern
                                // matches, availability and RTT keep the values the entity was
                                // loaded with.
                                contactPattern = Pattern.compile("Contact:.* NonQual.*\\n", Pattern.CASE_INSENSITIVE);
                                contactMatcher = contactPattern.matcher(live);
                                if (contactMatcher.find()) {
                                    u.setAvailable(SipAvailable.NonQuality);
                                    u.setRtt("");
                                }
                            }
                        } catch (Exception ignore) {
                            u.setRtt("");
                            u.setAvailable(SipAvailable.UnAvailable);
                        }
                        u.setIpAddress(items[2]);
                        var port = Integer.parseInt(items[3]);
                        // Only ports 1 to 65535 are kept; 0, negative or larger values report
                        // "5060".
                        if (port > 0 && port < 65536)
                            u.setPort(String.valueOf(port));
                        else
                            u.setPort("5060");
                    } catch (Exception ignore) {
                        // Reached when items[3] is missing or not an integer.
                        u.setPort("5060");
                    }
                } else if (items.length == 2) {
                    u.setIpAddress("0.0.0.0");
                    u.setPort("0");
                }
            }

            // add outbound route to sip user
            try {
                StringBuilder outboundRouteName = new StringBuilder();
                // Each element of the returned array is itself a row array whose second column is
                // the route name; the names are joined with commas.
                Optional<Object[]> result = sipUsersRepository.findAllSipUserOutBoundRoute(u.getId());
                if (result.isPresent()) {
                    List.of(result.get()).forEach(r -> {
                        Object[] route = (Object[]) r;
                        outboundRouteName.append(route[1]).append(",");
                    });
                    String out = outboundRouteName.toString();
                    if (!out.isEmpty()) {
                        // Removes the trailing comma: routes "A" and "B" build "A,B," and end as
                        // "A,B".
                        out = out.substring(0, out.length() - 1);
                    }
                    u.setOutboundRouteNames(out);
                }
            } catch (Exception ex) {
                // A failed route lookup is only logged, and the listing still returns this user.
                plineTools.plineLogger(ex.getLocalizedMessage());
            }
        });

        return ResponseEntity.ok(table);
    }

    @GetMapping("/{id}")
    public ResponseEntity<?> get(@PathVariable(name = "id") Long id) {
        // A missing id answers 200 with a blank TblSipUser instead of an error status; a found
        // record is returned still wrapped in its Optional.
        var data = sipUsersRepository.findById(id);
        if (data.isEmpty())
            return ResponseEntity.ok(new TblSipUser());
        return ResponseEntity.ok(data);
    }

    @PostMapping
    public ResponseEntity<ApiResult> create(@Valid @RequestBody TblSipUser sipUser) {
        var result = new ApiResult();
        // Normalizes first, so the empty check, the conflict check and the saved value all use the
        // same normalized UID.
        sipUser.setUid(dialableNumberConflictService.normalize(sipUser.getUid()));
        if (sipUser.getUid().isEmpty())
            result.addMessage("'UID' cannot be Empty");
        if (sipUser.getCallerIdNumber() == null || sipUser.getCallerIdNumber().trim().isEmpty())
            result.addMessage("'CallerId Number' cannot be Empty");
        if (!sipUser.getUid().isEmpty()) {
            // Passes null as the record id, whereas update passes the record's own id.
            dialableNumberConflictService.validateSipUser(sipUser.getUid(), null).forEach(result::addMessage);
        }

        // The license object supplies only the allowed count for the message. The limit check gets
        // the count before this user is saved.
        final var license = licenseService.checkLicense();
        if (licenseService.exceedsLimit("sip_users", sipUsersRepository.count())) {
            result.addMessage("The number of SIP users for you is " + license.getAccessModules().getCountSipUser()
                    + " users and you are creating more than the set license limit. It is not possible to create this SIP user");
        }
        // Either hide flag needs the hideCallerIdNumbers module; with both flags false the module
        // is not consulted.
        if ((sipUser.isHideCallerIdInboundCalls() || sipUser.isHideCallerIdOutboundCalls())
                && !licenseService.isModuleEnabled("hideCallerIdNumbers")) {
            result.addMessage("Hide caller ID license is not enabled");
        }

        //Save
        if (result.getMessages().isEmpty()) {
            sipUsersRepository.save(sipUser);
            userLogger.addLog("Created SIP User (" + sipUser.getCallerIdName() + ")");
        }

        // The HTTP status is always 200; callers must read hasError and the messages to know
        // whether the save happened.
        result.setHasError(!result.getMessages().isEmpty());
        return ResponseEntity.ok(result);
    }

    @PatchMapping
    public ResponseEntity<ApiResult> update(@Valid @RequestBody TblSipUser sipUser) {
        // Unlike create, update has no empty-UID message and no license count check. The conflict
        // check runs only for a non-empty UID.
        var result = new ApiResult();
        sipUser.setUid(dialableNumberConflictService.normalize(sipUser.getUid()));
        if (!sipUser.getUid().isEmpty()) {
            dialableNumberConflictService.validateSipUser(sipUser.getUid(), sipUser.getId()).forEach(result::addMessage);
        }
        // Validate
        if (sipUser.getCallLimitTime() < 0 || sipUser.getCallLimitTime() > 120)
            result.addMessage("Ring TimeOut value should be between 0 and 120");
        // Requires a non-blank caller ID name.
        if (sipUser.getCallerIdName().trim().isEmpty())
            result.addMessage("'Name' cannot be Empty");
        if ((sipUser.isHideCallerIdInboundCalls() || sipUser.isHideCallerIdOutboundCalls())
                && !licenseService.isModuleEnabled("hideCallerIdNumbers")) {
            result.addMessage("Hide caller ID license is not enabled");
        }

        // The log entry is written before save, so it is recorded even if the save then throws.
        if (result.getMessages().isEmpty()) {
            userLogger.addLog("Updated SIP User (" + sipUser.getCallerIdName() + ")");
            sipUsersRepository.save(sipUser);
        }

        result.setHasError(!result.getMessages().isEmpty());
        return ResponseEntity.ok(result);
    }

    /**
     * Runs as one transaction, so the dependent-row deletions and the user deletion are applied or
     * undone together.
     */
    @DeleteMapping("/{id}")
    @Transactional
    public ResponseEntity<ApiResult> delete(@PathVariable(name = "id") long id) {
        var apiResult = new ApiResult();
        var data = sipUsersRepository.findById(id);
        if (data.isEmpty()) {
            apiResult.setHasError(true);
            apiResult.addMessage("SIP User not found");
            return ResponseEntity.ok(apiResult);
        }

        // The name is read before deletion, because the entity is gone once the log lines below
        // run.
        var item = data.get().getCallerIdName();

        try {
            // Throws IllegalStateException when an inbound route targets this user, before any
            // dependent row is touched.
            deleteSipUser(data.get());
            sipUsersRepository.deleteById(id);
            // Flush forces the pending deletes to execute inside the try, so a foreign-key
            // violation is caught here instead of surfacing at commit after this method has
            // returned.
            sipUsersRepository.flush();
            apiResult.setHasError(false);
            userLogger.addLog("Deleted SIP User (" + item + ")");
        } catch (Exception ex) {
            // The exception is swallowed, so Spring would otherwise commit. Marking the
            // transaction rollback-only undoes the dependent-row deletions already made.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            apiResult.setHasError(true);
            // Exceptions without a message get a generic reference explanation.
            apiResult.addMessage(ex.getMessage() == null
                    ? "It is not possible to delete the SIP User due to having a reference" : ex.getMessage());
            userLogger.addLog("Failed to Delete SIP User (" + item + ")");
        }
        return ResponseEntity.ok(apiResult);
    }


    //////////////////////////BULK ADD
    @GetMapping("/get-profiles-group")
    public ResponseEntity<?> getSipProfilesAndGroups() {
        // Passes true to findAllEnable for both profiles and groups; the map keys "profiles" and
        // "sipGroups" are what the client reads.
        var profiles = profilesRepository.findAllEnable(true);
        var sipGroup = groupsRepository.findAllEnable(true);
        var data = new HashMap<String, Object>();
        data.put("profiles", profiles);
        data.put("sipGroups", sipGroup);

        return ResponseEntity.ok(data);
    }

    @PostMapping("/add-group-sip-users")
    public ResponseEntity<?> addGroupSipUsers(@RequestBody Map<String, String> params) {

        // The license and current count are read once. Each limit check below adds the users
        // already queued in this request.
        final var license = licenseService.checkLicense();
        final long cntSipUsers = sipUsersRepository.count();

        var result = new ApiResult();
        TblSipProfile sipProfile = null;
        TblSipUserGroup sipGroup = null;

        // Expected keys: range, passwordType, sipGroup, sipProfile, hideCallerIdInboundCalls,
        // hideCallerIdOutboundCalls.
        var range = params.getOrDefault("range", null);
        if (range == null)
            result.addMessage("Range is empty");

        var passwordType = params.getOrDefault("passwordType", null);
        if (passwordType == null)
            result.addMessage("password is empty");

        // A missing key looks up id 0. A non-numeric value throws NumberFormatException out of the
        // handler, because it is not caught.
        var sipGroupId = Long.parseLong(params.getOrDefault("sipGroup", "0"));
        var sipGrp = groupsRepository.findById(sipGroupId);
        if (sipGrp.isEmpty())
            result.addMessage("SIP Group not Valid");
        else
            sipGroup = sipGrp.get();

        // Boolean.parseBoolean yields true only for "true", in any letter case; a missing key
        // counts as false.
        final boolean hideInbound = Boolean.parseBoolean(params.getOrDefault("hideCallerIdInboundCalls", "false"));
        final boolean hideOutbound = Boolean.parseBoolean(params.getOrDefault("hideCallerIdOutboundCalls", "false"));
        if ((hideInbound || hideOutbound) && !licenseService.isModuleEnabled("hideCallerIdNumbers")) {
            result.addMessage("Hide caller ID license is not enabled");
        }

        var sipProfileId = Long.parseLong(params.getOrDefault("sipProfile", "0"));
        var sipProf = profilesRepository.findById(sipProfileId);
        if (sipProf.isEmpty())
            result.addMessage("SIP Profile not Valid");
        else
            sipProfile = sipProf.get();

        List<TblSipUser> lstSipUsers = new ArrayList<>();
        // Holds lower-cased UIDs queued in this request, because the conflict service checks only
        // records already saved and would not catch the same number listed twice.
        Set<String> pendingSipUids = new HashSet<>();
        StringBuilder error = new StringBuilder();

        // Users are generated only when the range is present and the group, profile, password and
        // license checks produced no message; otherwise the list stays empty.
        if ((range != null) && (result.getMessages().isEmpty())) {

            var sipUserItems = range.split(",");
            for (var item : sipUserItems) {
                // "1001" gives one part, "1001-1010" two parts; anything with more than one dash
                // falls to the invalid branch.
                var rangeParts = item.split("-");
                if (rangeParts.length == 1) {
                    String requestedUid = dialableNumberConflictService.normalize(rangeParts[0]);
                    // Lower-cased with Locale.ROOT so the comparison does not depend on the server
                    // locale; a repeated UID is reported and skipped.
                    if (pendingSipUids.contains(requestedUid.toLowerCase(Locale.ROOT))) {
                        error.append("SIP User ").append(requestedUid).append(" is duplicated in this request.\n");
                        continue;
                    }

                    List<String> conflicts = dialableNumberConflictService.validateSipUser(requestedUid, null);
                    if (!conflicts.isEmpty()) {
                        // Each conflict message gets its own line, prefixed with the UID.
                        conflicts.forEach(message -> error.append("SIP User ").append(requestedUid).append(": ").append(message).append(".\n"));
                        continue;
                    }

                    var newSipUser = new TblSipUser();
                    newSipUser.setUid(requestedUid);
                    // Inbound and outbound caller ID names and numbers all default to the UID.
                    newSipUser.setCallerIdNumber(newSipUser.getUid());
                    newSipUser.setCallerIdName(newSipUser.getUid());
                    newSipUser.setHideCallerIdInboundCalls(hideInbound);
                    newSipUser.setHideCallerIdOutboundCalls(hideOutbound);
                    newSipUser.setOutboundCallerIdNumber(newSipUser.getUid());
                    newSipUser.setOutboundCallerIdName(newSipUser.getUid());
                    newSipUser.setSipProfile(sipProfile);
                    newSipUser.setSipUserGroup(sipGroup);
                    // "noPassword" gives an empty password, "userName" reuses the UID and "random"
                    // makes a 12-character random string; any other value is used literally as the
                    // password for every generated user.
                    if ("noPassword".equalsIgnoreCase(passwordType))
                        newSipUser.setPassword("");
                    else if ("userName".equalsIgnoreCase(passwordType))
                        newSipUser.setPassword(newSipUser.getUid());
                    else if ("random".equalsIgnoreCase(passwordType))
                        newSipUser.setPassword(GlobalTools.getRandomString(12));
                    else
                        newSipUser.setPassword(passwordType);
                    // The count passed is the saved total plus users already queued, not counting
                    // this one. With 98 saved and 2 queued it passes 100. Users over the limit are
                    // reported and skipped while the loop continues.
                    if (licenseService.exceedsLimit("sip_users", cntSipUsers + lstSipUsers.size())) {
                        error.append("The number of SIP users for you is ")
                                .append(license.getAccessModules().getCountSipUser())
                                .append(" users and you are creating more than the set license limit. It is not possible to create SIP user ")
                                .append(newSipUser.getUid())
                                .append("\n");
                    } else {
                        lstSipUsers.add(newSipUser);
                        pendingSipUids.add(newSipUser.getUid().toLowerCase(Locale.ROOT));
                    }


                } else if (rangeParts.length == 2) {
                    // Non-numeric bounds throw NumberFormatException out of the handler; a
                    // reversed range such as "20-10" is reported and skipped.
                    var min = Long.parseLong(rangeParts[0]);
                    var max = Long.parseLong(rangeParts[1]);
                    if (min > max) {
                        error.append("Range ").append(item).append(" not valid.\n");
                        continue;
                    }

                    for (long i = min; i <= max; i++) {
                        // Zero-pads to the length of the lower bound as typed: "0100-0102" gives
                        // 0100, 0101, 0102, while "8-10" gives 8, 9, 10.
                        var exten = String.format("%0" + rangeParts[0].length() + "d", i);
                        String requestedUid = dialableNumberConflictService.normalize(exten);
                        // Same duplicate, conflict, default and license rules as the single-number
                        // branch above.
                        if (pendingSipUids.contains(requestedUid.toLowerCase(Locale.ROOT))) {
                            error.append("SIP User ").append(requestedUid).append(" is duplicated in this request.\n");
                            continue;
                        }

                        List<String> conflicts = dialableNumberConflictService.validateSipUser(requestedUid, null);
                        if (!conflicts.isEmpty()) {
                            conflicts.forEach(message -> error.append("SIP User ").append(requestedUid).append(": ").append(message).append(".\n"));
                            continue;
                        }

                        var newSipUser = new TblSipUser();
                        newSipUser.setUid(requestedUid);
                        newSipUser.setCallerIdNumber(newSipUser.getUid());
                        newSipUser.setCallerIdName(newSipUser.getUid());
                        newSipUser.setHideCallerIdInboundCalls(hideInbound);
                        newSipUser.setHideCallerIdOutboundCalls(hideOutbound);
                        newSipUser.setOutboundCallerIdNumber(newSipUser.getUid());
                        newSipUser.setOutboundCallerIdName(newSipUser.getUid());
                        newSipUser.setSipProfile(sipProfile);
                        newSipUser.setSipUserGroup(sipGroup);
                        if ("noPassword".equalsIgnoreCase(passwordType))
                            newSipUser.setPassword("");
                        else if ("userName".equalsIgnoreCase(passwordType))
                            newSipUser.setPassword(newSipUser.getUid());
                        else if ("random".equalsIgnoreCase(passwordType))
                            newSipUser.setPassword(GlobalTools.getRandomString(12));
                        else
                            newSipUser.setPassword(passwordType);

                        if (licenseService.exceedsLimit("sip_users", cntSipUsers + lstSipUsers.size())) {
                            error.append("The number of SIP users for you is ")
                                    .append(license.getAccessModules().getCountSipUser())
                                    .append(" users and you are creating more than the set license limit. It is not possible to create SIP user ")
                                    .append(newSipUser.getUid())
                                    .append("\n");
                        } else {
                            lstSipUsers.add(newSipUser);
                            pendingSipUids.add(newSipUser.getUid().toLowerCase(Locale.ROOT));
                        }

                    }
                } else {
                    error.append("This Range not valid\n");
                }
            }
        }
        // One combined error file is written per request; its name carries a yyyyMMddHHmmss
        // timestamp, and the returned link points under /error/.
        if (!error.isEmpty()) {
            userLogger.addLog("Failed to Bulk Create SIP Users (" + range + ")");
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                var w = new PrintWriter(GlobalTools.getErrorPath() + "/sip-user" + dateFormat.format(new Date()) + ".txt");
                w.println("# Add Bulk SIP Users\n");
                w.println(error);
                w.flush();
                w.close();
                // Adding this message makes hasError true, even though the valid users are still
                // saved below.
                result.addMessage("An error occurred while applying the data. Click on the link to download the errors.");
                result.addResult("file", "/error/sip-user" + dateFormat.format(new Date()) + ".txt");
            } catch (Exception ex) {
                result.addMessage("An error occurred while applying the data.");
            }
        }
        // Runs even when errors were recorded, so a request can partly succeed. An empty list
        // saves nothing, yet the success log line is still written.
        sipUsersRepository.saveAll(lstSipUsers);
        userLogger.addLog("Bulk Create SIP Users (" + range + ")");
        result.setHasError(!result.getMessages().isEmpty());
        return ResponseEntity.ok(result);
    }

    /**
     * Finds the user by UID and copies only the fields whose matching "up" flag is set, so
     * unflagged fields keep their stored values. The entity comes back unsaved; null means no user
     * has that UID.
     */
    private TblSipUser applyBulkEdit(String uid, BulkEditSipUsers bulkEdit) {
        var sipUserOptional = sipUsersRepository.findByName(uid);
        if (sipUserOptional.isPresent()) {
            var sipUser = sipUserOptional.get();
            if (bulkEdit.isUpAcl())
                sipUser.setAcl(bulkEdit.getAcl());
            if (bulkEdit.isUpPassword())
                sipUser.setPassword(bulkEdit.getPassword());
            if (bulkEdit.isUpCallerIdNumber())
                sipUser.setCallerIdNumber(bulkEdit.getCallerIdNumber());
            if (bulkEdit.isUpCallerIdName())
                sipUser.setCallerIdName(bulkEdit.getCallerIdName());
            if (bulkEdit.isUpOutboundCallerIdNumber())
                sipUser.setOutboundCallerIdNumber(bulkEdit.getOutboundCallerIdNumber());
            if (bulkEdit.isUpOutboundCallerIdName())
                sipUser.setOutboundCallerIdName(bulkEdit.getOutboundCallerIdName());
            if (bulkEdit.isUpSipProfile())
                sipUser.setSipProfile(bulkEdit.getSipProfile());
            if (bulkEdit.isUpSipUserGroup())
                sipUser.setSipUserGroup(bulkEdit.getSipUserGroup());
            if (bulkEdit.isUpRingTimeOut())
                sipUser.setRingTimeOut(bulkEdit.getRingTimeOut());
            if (bulkEdit.isUpEnable())
                sipUser.setEnable(bulkEdit.isEnable());
            if (bulkEdit.isUpDnd())
                sipUser.setDnd(bulkEdit.isDnd());
            if (bulkEdit.isUpCallWaiting())
                sipUser.setCallWaiting(bulkEdit.isCallWaiting());
            if (bulkEdit.isUpCallLimitTime())
                sipUser.setCallLimitTime(bulkEdit.getCallLimitTime());
            if (bulkEdit.isUpAllowCallBack())
                sipUser.setAllowCallBack(bulkEdit.isAllowCallBack());
            if (bulkEdit.isUpHideCallerIdInboundCalls())
                sipUser.setHideCallerIdInboundCalls(bulkEdit.isHideCallerIdInboundCalls());
            if (bulkEdit.isUpHideCallerIdOutboundCalls())
                sipUser.setHideCallerIdOutboundCalls(bulkEdit.isHideCallerIdOutboundCalls());


            return sipUser;
        }

        return null;
    }

    @PostMapping("/edit-group-sip-users")
    public ResponseEntity<?> editGroupSipUsers(@Valid @RequestBody BulkEditSipUsers params) {
        var result = new ApiResult();

        // The module is checked only when a hide flag is being changed to true; clearing a flag
        // needs no license. On failure nothing is edited.
        if (((params.isUpHideCallerIdInboundCalls() && params.isHideCallerIdInboundCalls())
                || (params.isUpHideCallerIdOutboundCalls() && params.isHideCallerIdOutboundCalls()))
                && !licenseService.isModuleEnabled("hideCallerIdNumbers")) {
            result.addMessage("Hide caller ID license is not enabled");
            result.setHasError(true);
            return ResponseEntity.ok(result);
        }

        StringBuilder error = new StringBuilder();
        List<TblSipUser> lstSipUsers = new ArrayList<>();
        // Uses the same range syntax as bulk add: comma-separated numbers or min-max ranges,
        // zero-padded to the lower bound's length.
        var data = params.getUsersRange().split(",");
        for (var item : data) {
            var rangeParts = item.split("-");
            if (rangeParts.length == 1) {
                // UIDs are looked up exactly as typed; no normalization is applied here, unlike
                // the create paths.
                var su = applyBulkEdit(rangeParts[0], params);
                if (su == null)
                    error.append("The SIP User ").append(rangeParts[0]).append(" Not found.\n");
                else
                    lstSipUsers.add(su);
            } else if (rangeParts.length == 2) {
                // Non-numeric bounds throw NumberFormatException out of the handler.
                var min = Long.parseLong(rangeParts[0]);
                var max = Long.parseLong(rangeParts[1]);
                if (min > max) {
                    error.append("Range ").append(item).append(" not valid.\n");
                    continue;
                }
                for (var i = min; i <= max; i++) {
                    var exten = String.format("%0" + rangeParts[0].length() + "d", i);
                    var su = applyBulkEdit(exten, params);
                    if (su == null)
                        error.append("The SIP User ").append(exten).append(" Not found.\n");
                    else
                        lstSipUsers.add(su);
                }
            } else {
                error.append("This Range not valid: ").append(item).append(".\n");
            }
        }
        if (!error.isEmpty()) {
            userLogger.addLog("Bulk Edit SIP Users Failed");
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                var w = new PrintWriter(GlobalTools.getErrorPath() + "/sip-user" + dateFormat.format(new Date()) + ".txt");
                w.println("# Edit Bulk SIP Users\n");
                w.println(error);
                w.flush();
                w.close();
                result.addMessage("An error occurred while applying the data. Click on the link to download the errors.");
                result.addResult("file", "/error/sip-user" + dateFormat.format(new Date()) + ".txt");
            } catch (Exception ex) {
                result.addMessage("An error occurred while applying the data.");
            }
        }

        // The users that were found are saved even when others in the range were not, and the
        // summary log line is written in both cases.
        sipUsersRepository.saveAll(lstSipUsers);
        userLogger.addLog("Bulk Edit SIP Users (" + params.getUsersRange() + ")");
        result.setHasError(!result.getMessages().isEmpty());
        return ResponseEntity.ok(result);
    }

    @PostMapping("/delete-group-sip-users")
    public ResponseEntity<?> deleteGroupSipUsers(@RequestBody Map<String, String> items) {
        StringBuilder error = new StringBuilder();
        // A missing range becomes one empty item, which is looked up by that empty name.
        var range = items.getOrDefault("range", "");
        var result = new ApiResult();
        List<TblSipUser> lstSipUsers = new ArrayList<>();
        var data = range.split(",");
        for (var item : data) {
            var rangeParts = item.split("-");
            if (rangeParts.length == 1) {
                // Unlike bulk add, these error lines end without a line break, so they follow each
                // other on one line of the file.
                var su = sipUsersRepository.findByName(rangeParts[0]);
                if (su.isEmpty())
                    error.append("The SIP User ").append(rangeParts[0]).append(" Not found.");
                else
                    lstSipUsers.add(su.get());
            } else if (rangeParts.length == 2) {
                var min = Long.parseLong(rangeParts[0]);
                var max = Long.parseLong(rangeParts[1]);
                if (min > max) {
                    error.append("Range ").append(item).append(" not valid.");
                    continue;
                }
                for (var i = min; i <= max; i++) {
                    var exten = String.format("%0" + rangeParts[0].length() + "d", i);
                    var su = sipUsersRepository.findByName(exten);
                    if (su.isEmpty())
                        error.append("The SIP User ").append(exten).append(" Not found.");
                    else
                        lstSipUsers.add(su.get());
                }
            } else {
                error.append("This Range not valid: ").append(item);
            }
        }

        // Every user is checked before any is touched, so one user targeted by an inbound route
        // stops the whole batch before any dependent rows are removed.
        try {
            for (var sipUser : lstSipUsers) {
                ensureSipUserNotUsedByInboundRoute(sipUser);
            }
            for (var sipUser : lstSipUsers) {
                deleteSipUser(sipUser);
            }
            // Users are deleted only after deleteSipUser has removed the rows that reference them.
            sipUsersRepository.deleteAll(lstSipUsers);
            userLogger.addLog("Bulk Delete SIP Users (" + range + ")");
        } catch (Exception ex) {
            userLogger.addLog("Failed to Bulk Delete SIP Users (" + range + ")");
            // Any exception from the checks or deletions is appended to the error file text rather
            // than returned directly.
            error.append("It is not possible to remove some SIP Users due to having a reference.\n\t")
                    .append(ex.getMessage());
        }

        // The error file is written for lookup failures as well as deletion failures, and its
        // presence sets hasError.
        if (!error.isEmpty()) {
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                var w = new PrintWriter(GlobalTools.getErrorPath() + "/sip-user" + dateFormat.format(new Date()) + ".txt");
                w.println("# Delete Bulk SIP Users\n");
                w.println(error);
                w.flush();
                w.close();
                result.addMessage("An error occurred while applying the data. Click on the link to download the errors.");
                result.addResult("file", "/error/sip-user" + dateFormat.format(new Date()) + ".txt");
                userLogger.addLog("Failed to Bulk Delete SIP Users (" + range + ")");
            } catch (Exception ex) {
                result.addMessage("An error occurred while applying the data.");
            }
        }

        result.setHasError(!result.getMessages().isEmpty());
        return ResponseEntity.ok(result);
    }

    //////////////////////////Delete sip users and its relations (start)

    @Autowired
    public void setInboundRouteActionRepository(InboundRouteActionRepository inboundRouteActionRepository) {
        this.inboundRouteActionRepository = inboundRouteActionRepository;
    }

    @Autowired
    public void setCallAccessListsRepository(CallAccessListsRepository callAccessListsRepository) {
        this.callAccessListsRepository = callAccessListsRepository;
    }

    @Autowired
    public void setFlowMesRepository(FlowMesRepository flowMesRepository) {
        this.flowMesRepository = flowMesRepository;
    }

    @Autowired
    public void setCallRecordSpysRepository(CallRecordSpysRepository callRecordSpysRepository) {
        this.callRecordSpysRepository = callRecordSpysRepository;
    }

    @Autowired
    public void setRingingMusicOnHoldsRepository(RingingMusicOnHoldsRepository ringingMusicOnHoldsRepository) {
        this.ringingMusicOnHoldsRepository = ringingMusicOnHoldsRepository;
    }

    @Autowired
    public void setHotExtensionRepository(HotExtensionRepository hotExtensionRepository) {
        this.hotExtensionRepository = hotExtensionRepository;
    }

    @Autowired
    public void setIvrKeyRepository(IvrKeyRepository ivrKeyRepository) {
        this.ivrKeyRepository = ivrKeyRepository;
    }

    @Autowired
    public void setQueueMembersRepository(QueueMembersRepository queueMembersRepository) {
        this.queueMembersRepository = queueMembersRepository;
    }

    @Autowired
    public void setRingGroupUsersRepository(RingGroupUsersRepository ringGroupUsersRepository) {
        this.ringGroupUsersRepository = ringGroupUsersRepository;
    }

    @Autowired
    public void setVoiceMailsRepository(VoiceMailsRepository voiceMailsRepository) {
        this.voiceMailsRepository = voiceMailsRepository;
    }

    /**
     * Each referencing table is loaded in full with findAll and filtered in memory by the user's
     * id, so the cost grows with table sizes rather than with the user's own references. The
     * inbound route guard runs first, so a referenced user throws before anything is deleted.
     */
    private void deleteSipUser(TblSipUser sipUser) {
        ensureSipUserNotUsedByInboundRoute(sipUser);

        ringGroupUsersRepository.findAll().stream().filter(x -> x.getSipUser().getId() == sipUser.getId()).forEach(tbl -> {
            ringGroupUsersRepository.delete(tbl);
        });

        // IVR keys and hot extensions point at a user through an action whose type is SIPUser and
        // whose value equals the user id.
        ivrKeyRepository.findAll().stream().filter(x
                -> x.getAction().getAction() == PlineActions.SIPUser && x.getAction().getValue() == sipUser.getId()).forEach(tbl -> {
            ivrKeyRepository.delete(tbl);
        });

        queueMembersRepository.findAll().stream().filter(x -> x.getSipUser().getId() == sipUser.getId()).forEach(tbl -> {
            queueMembersRepository.delete(tbl);
        });

        hotExtensionRepository.findAll().stream().filter(x
                -> x.getAction().getAction() == PlineActions.SIPUser && x.getAction().getValue() == sipUser.getId()).forEach(tbl -> {
            hotExtensionRepository.delete(tbl);
        });

        voiceMailsRepository.findAll().stream().filter(x -> x.getSipUser().getId() == sipUser.getId()).forEach(tbl -> {
            voiceMailsRepository.delete(tbl);
        });

        flowMesRepository.findAll().stream().filter(x -> x.getSipUser().getId() == sipUser.getId()).forEach(tbl -> {
            flowMesRepository.delete(tbl);
        });

        // Members of the user's call access lists go first, since they point at the lists;
        // toList() collects them before deletion starts.
        callAccessListsRepository.findAll().stream().filter(x -> x.getSipUser().getId() == sipUser.getId()).forEach(tblCallAccessList -> {
            callAccessListMembersRepository.findAll().stream().filter(x -> Objects.equals(x.getCallAccessList().getId(), tblCallAccessList.getId())).toList().forEach(x -> {
                callAccessListMembersRepository.delete(x);
            });
        });

        // The lists themselves are deleted only after their members are gone.
        callAccessListsRepository.findAll().stream().filter(x -> x.getSipUser().getId() == sipUser.getId()).forEach(tbl -> {
            callAccessListsRepository.delete(tbl);
        });

        callRecordSpysRepository.findAll().stream().filter(x -> x.getSipUser().getId() == sipUser.getId()).forEach(tbl -> {
            callRecordSpysRepository.delete(tbl);
        });

        ringingMusicOnHoldsRepository.findAll().stream().filter(x
                -> x.getSipUser().getId() == sipUser.getId()).forEach(tbl -> {
            ringingMusicOnHoldsRepository.delete(tbl);
        });
    }

    /**
     * Throws rather than returning a flag; delete turns this into a rollback with the message, and
     * bulk delete puts it in the error file.
     */
    private void ensureSipUserNotUsedByInboundRoute(TblSipUser sipUser) {
        if (inboundRouteActionRepository.existsByActionAndValue(PlineActions.SIPUser, sipUser.getId())) {
            throw new IllegalStateException("This SIP user is selected by an inbound route. Change that route action before deleting the user.");
        }
    }
    //////////////////////////Delete sip users and its relations (end)

    //import from csv file
    @PostMapping("/import")
    public ResponseEntity<?> uploadCsv(HttpSession session, @RequestParam("file") MultipartFile file) {
        // Row notes collect here and end up in the error file; hasError is set if this text is
        // non-empty.
        StringBuilder error = new StringBuilder();
        var apiResult = new ApiResult();
        var originalFilename = file.getOriginalFilename();

        try {
            // Needs a logged-in session user; without one, getId throws and the outer catch
            // reports a processing error.
            var user = (TblPlineUser) session.getAttribute("user");
            // Each session user gets a separate upload directory under the temp dir.
            var sourcePath = GlobalTools.getTempDir() + "/user-tmp-" + user.getId() + "/";
            File uploadPath = new File(sourcePath);
            if (!uploadPath.isDirectory())
                uploadPath.mkdirs();
            String uniqueName = GlobalTools.uniqueString();
            // The assert runs only when the JVM enables assertions; a null name otherwise throws
            // at substring and lands in the outer catch.
            assert originalFilename != null;
            // A name without a dot makes lastIndexOf return -1, and substring(-1) throws, which is
            // reported as a processing error.
            String fileExtension = originalFilename.substring(originalFilename.lastIndexOf("."));

            if (!fileExtension.equalsIgnoreCase(".csv")) {
                throw new Exception("The file format must be csv");
            }

            // The upload is stored under a unique name that keeps its .csv extension.
            File dstFile = new File(sourcePath + uniqueName + fileExtension);
            file.transferTo(dstFile);
            List<TblSipUser> tblSipUsers = new ArrayList<>();
            Set<String> importedSipUids = new HashSet<>();

            try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(dstFile), StandardCharsets.UTF_8))) {
                String line = "";
                int i = 0;
                while ((line = br.readLine()) != null) {
                    try {
                        if (++i == 1) {
                            continue;
                        }

                        // استفاده از متد کمکی برای parse کردن بهتر CSV
                        String[] values = parseCsvLine(line);

                        // The 15 columns follow the export header order, so a file from the export
                        // endpoint can be imported again.
                        if (values.length != 15) { // تعداد فیلدهای مورد انتظار
                            error.append("Row ").append(i).append(" has wrong number of columns. Expected 15, found ")
                                    .append(values.length).append("\r\n");

                            continue;
                        }

                        TblSipUser sipUser = new TblSipUser();
                        sipUser.setAcl(getSafeString(values[0]));
                        sipUser.setCallWaiting(getSafeBoolean(values[1]));
                        sipUser.setCallerIdName(getSafeString(values[2]));
                        sipUser.setCallerIdNumber(getSafeString(values[3]));
                        sipUser.setDnd(getSafeBoolean(values[4]));
                        sipUser.setEnable(getSafeBoolean(values[5]));
                        sipUser.setOutboundCallerIdName(getSafeString(values[6]));
                        sipUser.setOutboundCallerIdNumber(getSafeString(values[7]));
                        sipUser.setParallels(getSafeString(values[8]));
                        sipUser.setPassword(getSafeString(values[9]));
                        // A blank or non-numeric ring timeout is stored as null.
                        sipUser.setRingTimeOut(getSafeInteger(values[10]));
                        // The UID is normalized the same way as in create, before the duplicate
                        // and conflict checks.
                        sipUser.setUid(dialableNumberConflictService.normalize(getSafeString(values[11])));

                        // پردازش SIP Profile
                        String profileName = getSafeString(values[12]);
                        TblSipProfile sipProfile = null;
                        if (!profileName.isEmpty()) {
                            // The whole profile table is read for every row; names match
                            // case-insensitively with both sides trimmed.
                            sipProfile = profilesRepository.findAll().stream()
                                    .filter(p -> p.getName().trim().equalsIgnoreCase(profileName.trim()))
                                    .findFirst()
                                    .orElse(null);
                        }

                        if (sipProfile != null) {
                            sipUser.setSipProfile(sipProfile);
                        } else {
                            // استفاده از پروفایل پیش‌فرض در صورت یافت نشدن
                            Optional<TblSipProfile> defaultProfile = profilesRepository.findById(1L);
                            if (defaultProfile.isPresent()) {
                                sipUser.setSipProfile(defaultProfile.get());
                                error.append("Row ").append(i).append(": Using default SIP Profile for '")
                                        .append(profileName).append("'\r\n");
                            } else {
                                error.append("Row ").append(i).append(": Cannot find SIP Profile '")
                                        .append(profileName).append("' and no default profile found\r\n");
                                continue;
                            }
                        }

                        // پردازش SIP User Group
                        String groupName = getSafeString(values[13]);
                        TblSipUserGroup sipUserGroup = null;
                        if (!groupName.isEmpty()) {
                            // Group names match case-insensitively; only the requested name is
                            // trimmed, not the stored group name.
                            sipUserGroup = sipUserGroupsRepository.findAll().stream()
                                    .filter(g -> g.getName().equalsIgnoreCase(groupName.trim()))
                                    .findFirst()
                                    .orElse(null);
                        }

                        if (sipUserGroup != null) {
                            sipUser.setSipUserGroup(sipUserGroup);
                        } else {
                            // استفاده از گروه پیش‌فرض در صورت یافت نشدن
                            Optional<TblSipUserGroup> defaultGroup = sipUserGroupsRepository.findById(1L);
                            if (defaultGroup.isPresent()) {
                                sipUser.setSipUserGroup(defaultGroup.get());
                                error.append("Row ").append(i).append(": Using default SIP User Group for '")
                                        .append(groupName).append("'\r\n");
                            } else {
                                error.append("Row ").append(i).append(": Cannot find SIP User Group '")
                                        .append(groupName).append("' and no default group found\r\n");
                                continue;
                            }
                        }

                        sipUser.setAllowCallBack(getSafeBoolean(values[14]));

                        // Validate required fields
                        if (sipUser.getUid() == null || sipUser.getUid().isEmpty()) {
                            error.append("Row ").append(i).append(": UID is empty\r\n");
                            continue;
                        }

                        // Case-insensitive duplicate check within this file; the first occurrence
                        // wins and later ones are reported.
                        String normalizedUid = sipUser.getUid().toLowerCase(Locale.ROOT);
                        if (importedSipUids.contains(normalizedUid)) {
                            error.append("Row ").append(i).append(": SIP User '").append(sipUser.getUid())
                                    .append("' is duplicated in this file\r\n");
                            continue;
                        }

                        List<String> conflicts = dialableNumberConflictService.validateSipUser(sipUser.getUid(), null);
                        if (!conflicts.isEmpty()) {
                            for (String message : conflicts) {
                                error.append("Row ").append(i).append(": SIP User '").append(sipUser.getUid())
                                        .append("' ").append(message).append("\r\n");
                            }
                            continue;
                        }

                        tblSipUsers.add(sipUser);
                        importedSipUids.add(normalizedUid);

                    } catch (Exception ex) {
                        error.append("Row ").append(i).append(": Cannot Parse - ").append(ex.getMessage()).append("\r\n");
                    }
                }

                // Save valid records
                if (!tblSipUsers.isEmpty()) {
                    try {
                        sipUsersRepository.saveAll(tblSipUsers);
                        apiResult.addMessage("Successfully imported " + tblSipUsers.size() + " SIP users");
                        userLogger.addLog("Imported " + tblSipUsers.size() + " SIP Users");
                    } catch (Exception ex) {
                        error.append("Error saving SIP Users: ").append(ex.getMessage()).append("\r\n");
                    }
                }

            } catch (IOException ex) {
                apiResult.addMessage("Error reading CSV file: " + ex.getMessage());
                apiResult.setHasError(true);
            }

        } catch (Exception ex) {
            apiResult.addMessage("Error processing file: " + ex.getMessage());
            apiResult.setHasError(true);
        }

        // Handle errors
        if (!error.isEmpty()) {
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                String errorFileName = "sip-user-import-error-" + dateFormat.format(new Date()) + ".txt";
                var w = new PrintWriter(GlobalTools.getErrorPath() + "/" + errorFileName);
                w.println("# Import Bulk SIP Users - Errors\n");
                w.println("Generated at: " + new Date());
                // Counts CRLF-separated lines in the error text, which includes profile and group
                // fallback notes.
                w.println("Total errors: " + error.toString().split("\r\n").length);
                w.println("==========================================");
                w.println(error);
                w.flush();
                w.close();

                apiResult.addMessage("Some errors occurred while importing the data. Click on the link to download the errors.");
                apiResult.addResult("file", "/error/" + errorFileName);
            } catch (Exception ex) {
                apiResult.addMessage("An error occurred while saving error details.");
            }
        }

        // Keeps an earlier failure flag and also flags any collected note, so imports that used
        // default profiles or groups report hasError.
        apiResult.setHasError(apiResult.isHasError() || !error.isEmpty());
        return ResponseEntity.ok(apiResult);
    }

    // متد کمکی برای parse کردن خطی CSV
    private String[] parseCsvLine(String line) {
        // Splits on commas outside double quotes. Quote characters are not kept, except a doubled
        // quote inside a quoted field, which becomes one quote. Example: a,"b,c","d""e" gives a,
        // b,c and d"e.
        List<String> result = new ArrayList<>();
        StringBuilder currentField = new StringBuilder();
        boolean inQuotes = false;

        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);

            if (c == '"') {
                if (inQuotes && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    // Escaped quote
                    currentField.append('"');
                    i++; // Skip next quote
                } else {
                    inQuotes = !inQuotes;
                }
            } else if (c == ',' && !inQuotes) {
                result.add(currentField.toString());
                currentField.setLength(0);
            } else {
                currentField.append(c);
            }
        }

        // The last field is added after the loop, so a line with n unquoted commas always gives
        // n+1 fields, including empty trailing ones.
        result.add(currentField.toString());
        return result.toArray(new String[0]);
    }

    // متد کمکی برای پردازش رشته‌های امن
    private String getSafeString(String value) {
        // Returns "" for null, empty or a literal pair of quotes, so exported null fields come
        // back as empty strings.
        if (value == null || value.isEmpty() || value.equals("\"\"")) {
            return "";
        }
        // Remove surrounding quotes if exists
        if (value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1);
            // Replace escaped quotes
            value = value.replace("\"\"", "\"");
        }
        return value;
    }

    // متد کمکی برای پردازش boolean
    private boolean getSafeBoolean(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        // "true", "1" and "yes" in any case are true; every other value, including "no" or
        // garbage, is false.
        String cleanValue = getSafeString(value).toLowerCase().trim();
        return "true".equals(cleanValue) || "1".equals(cleanValue) || "yes".equals(cleanValue);
    }

    // متد کمکی برای پردازش integer
    private Integer getSafeInteger(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            String cleanValue = getSafeString(value).trim();
            if (cleanValue.isEmpty()) return null;
            // " 30 " yields 30, while "abc" or "" yields null instead of throwing.
            return Integer.parseInt(cleanValue);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @GetMapping("/export")
    public ResponseEntity<?> downloadCsv(HttpSession session) {
        var apiResult = new ApiResult();
        try {
            StringBuilder csv = new StringBuilder();

            // The column order must match the indexes read by uploadCsv.
            String[] headers = {
                    "acl", "call_waiting", "caller_id_name", "caller_id_number", "dnd", "enable",
                    "outbound_caller_id_name", "outbound_caller_id_number", "parallels", "password",
                    "ring_time_out", "uid", "sip_profile", "sip_user_group", "allow_call_back"
            };

            csv.append(createCsvRow(headers));

            sipUsersRepository.findAll().forEach(s -> {
                // A user without a profile or group throws NullPointerException here, which the
                // catch turns into the export error message.
                String[] row = {
                        s.getAcl(),
                        String.valueOf(s.isCallWaiting()),
                        s.getCallerIdName(),
                        s.getCallerIdNumber(),
                        String.valueOf(s.isDnd()),
                        String.valueOf(s.isEnable()),
                        s.getOutboundCallerIdName(),
                        s.getOutboundCallerIdNumber(),
                        s.getParallels() == null ? "" : s.getParallels(),
                        s.getPassword(),
                        String.valueOf(s.getRingTimeOut()),
                        s.getUid(),
                        s.getSipProfile().getName(),
                        s.getSipUserGroup().getName(),
                        String.valueOf(s.isAllowCallBack())
                };
                csv.append(createCsvRow(row));
            });

            // Requires the session user attribute. The file is written to that user's temp
            // directory, and the link is given under /tmp.
            var user = (TblPlineUser) session.getAttribute("user");
            var sourcePath = GlobalTools.getTempDir() + "/user-tmp-" + user.getId() + "/";
            File uploadPath = new File(sourcePath);
            if (!uploadPath.isDirectory())
                uploadPath.mkdirs();
            String uniqueName = GlobalTools.uniqueString();

            // Written as UTF-8 with no byte order mark; close also flushes the buffer.
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(
                            new FileOutputStream(sourcePath + uniqueName + ".csv"),
                            StandardCharsets.UTF_8
                    )
            );
            writer.write(csv.toString());
            writer.close();
            apiResult.addResult("file", "/tmp/user-tmp-" + user.getId() + "/" + uniqueName + ".csv");
        } catch (Exception ex) {
            apiResult.addMessage("An error occurred while exporting the CSV file");
            ex.printStackTrace();
        }
        apiResult.setHasError(!apiResult.getMessages().isEmpty());
        return ResponseEntity.ok(apiResult);
    }

    // متد کمکی برای ایجاد ردیف CSV
    private String createCsvRow(String[] fields) {
        // Fields are escaped one by one, joined with commas and ended with CRLF.
        return Arrays.stream(fields)
                .map(this::escapeCsvField)
                .collect(Collectors.joining(",")) + "\r\n";
    }

    // متد کمکی برای escape کردن فیلدهای CSV
    private String escapeCsvField(String field) {
        // Null becomes an empty quoted field, which the importer reads back as an empty string.
        if (field == null) {
            return "\"\"";
        }
        // اگر فیلد شامل کامای، quote یا newline است، باید در quote قرار گیرد
        if (field.contains(",") || field.contains("\"") || field.contains("'") || field.contains("\n") || field.contains("\r")) {
            String escaped = field.replace("\"", "\"\"");
            return "\"" + escaped + "\"";
        }
        return field;
    }
}
