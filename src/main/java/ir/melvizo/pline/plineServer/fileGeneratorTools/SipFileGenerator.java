/*
 * Writes Asterisk's PJSIP configuration. pjsip.conf holds the [global] and [system] sections from
 * the SIP settings, the shared UDP (and TCP) transports and one transport per SIP profile that has
 * transport parameters (the WebRTC ws/wss ones). pjsip.d/sip-users.conf holds an endpoint, auth and
 * aor per enabled SIP user and pjsip.d/sip-trunks.conf the sections of each enabled trunk, both
 * within the licence limits, each taking the parameters of its SIP profile. pjsip.conf then
 * includes pjsip.d.
 */
package ir.melvizo.pline.plineServer.fileGeneratorTools;

import ir.melvizo.pline.enums.SipTrunkMode;
import ir.melvizo.pline.models.TblSipGlobals;
import ir.melvizo.pline.models.TblSipProfile;
import ir.melvizo.pline.models.TblSipProfileDetails;
import ir.melvizo.pline.models.TblSipSystems;
import ir.melvizo.pline.plineServer.LicenseService;
import ir.melvizo.pline.plineServer.PlineTools;
import ir.melvizo.pline.plineServer.tools.infoFile.InfoConfiguration;
import ir.melvizo.pline.repositories.SipGlobalsRepository;
import ir.melvizo.pline.repositories.SipProfileDetailsRepository;
import ir.melvizo.pline.repositories.SipSystemsRepository;
import ir.melvizo.pline.repositories.SipTrunksRepository;
import ir.melvizo.pline.repositories.SipUsersRepository;
import ir.melvizo.pline.repositories.outboundRoutes.OutboundRouteUsersRepository;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The class keeps only injected collaborators and no state between runs: each run() builds its
 * section lists locally and hands them to PlineTools, so repeated calls write the files afresh
 * from the database each time.
 */
@Component
@Scope("singleton")
public class SipFileGenerator {

    /**
     * Keys the generator sets itself for each user or trunk; a profile parameter with one of these
     * keys is not written.
     */
    private static final Set<String> OWN_KEYS = Set.of("type", "context", "auth", "outbound_auth", "aors", "username", "password", "contact");

    /**
     * Collaborators set once by Spring through the setters below; run() calls each of them, so it
     * relies on all being injected first.
     */
    private PlineTools plineTools;
    private LicenseService licenseService;
    private SipGlobalsRepository sipGlobalsRepository;
    private SipSystemsRepository sipSystemsRepository;
    private SipUsersRepository sipUsersRepository;
    private SipTrunksRepository sipTrunksRepository;
    private SipProfileDetailsRepository sipProfileDetailsRepository;
    private OutboundRouteUsersRepository outboundRouteUsersRepository;

    @Autowired
    public void setPlineTools(PlineTools plineTools) {
        this.plineTools = plineTools;
    }

    @Autowired
    public void setLicenseService(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    @Autowired
    public void setSipGlobalsRepository(SipGlobalsRepository sipGlobalsRepository) {
        this.sipGlobalsRepository = sipGlobalsRepository;
    }

    @Autowired
    public void setSipSystemsRepository(SipSystemsRepository sipSystemsRepository) {
        this.sipSystemsRepository = sipSystemsRepository;
    }

    @Autowired
    public void setSipUsersRepository(SipUsersRepository sipUsersRepository) {
        this.sipUsersRepository = sipUsersRepository;
    }

    @Autowired
    public void setSipTrunksRepository(SipTrunksRepository sipTrunksRepository) {
        this.sipTrunksRepository = sipTrunksRepository;
    }

    @Autowired
    public void setSipProfileDetailsRepository(SipProfileDetailsRepository sipProfileDetailsRepository) {
        this.sipProfileDetailsRepository = sipProfileDetailsRepository;
    }

    @Autowired
    public void setOutboundRouteUsersRepository(OutboundRouteUsersRepository outboundRouteUsersRepository) {
        this.outboundRouteUsersRepository = outboundRouteUsersRepository;
    }

    /**
     * The profile map is built once here and passed to all three generators, so a profile's
     * parameters are read the same way for the pjsip.conf transports, the users and the trunks.
     */
    public void run() {
        // Removes the files of an earlier run, so nothing of a deleted user or trunk is left.
        String path = plineTools.getConfigPath() + "pjsip.d/";
        // The folder is emptied only when it exists, so the first run, before pjsip.d has been
        // created, skips the delete.
        if (new File(path).exists())
            plineTools.deleteAllFileInFolder(path);

        // Parameters of every profile, by profile id, in the order they were added.
        Map<Long, List<TblSipProfileDetails>> details = sipProfileDetailsRepository.findAll().stream()
                .sorted(Comparator.comparing(TblSipProfileDetails::getId))
                .collect(Collectors.groupingBy(d -> d.getSipProfile().getId()));

        generateMain(details);
        generateSipUsers(details);
        generateSipTrunks(details);
        plineTools.includeConfigFile("", "pjsip.conf", "pjsip.d/*.conf");
    }

    private void generateMain(Map<Long, List<TblSipProfileDetails>> details) {
        // Only the first row of each settings table is used; an empty table yields a
        // default-constructed entity, so the global and system sections are still written with
        // whatever its getters return.
        TblSipGlobals g = sipGlobalsRepository.findAll().stream().findFirst().orElseGet(TblSipGlobals::new);
        TblSipSystems s = sipSystemsRepository.findAll().stream().findFirst().orElseGet(TblSipSystems::new);
        List<InfoConfiguration> ics = new ArrayList<>();

        InfoConfiguration global = new InfoConfiguration("global");
        global.setBanner(true);
        global.addElement("type", "global");
        global.addElement("user_agent", g.getUserAgent());
        global.addElement("max_forwards", g.getMaxForwards());
        global.addElement("keep_alive_interval", g.getKeepAliveInterval());
        global.addElement("endpoint_identifier_order", g.getEndpointIdentifierOrder());
        ics.add(global);

        InfoConfiguration system = new InfoConfiguration("system");
        system.addElement("type", "system");
        system.addElement("timer_t1", s.getTimerT1());
        system.addElement("timer_b", s.getTimerB());
        system.addElement("compact_headers", s.isCompactHeaders());
        system.addElement("threadpool_initial_size", s.getThreadpoolInitialSize());
        system.addElement("threadpool_auto_increment", s.getThreadpoolAutoIncrement());
        system.addElement("threadpool_idle_timeout", s.getThreadpoolIdleTimeout());
        system.addElement("threadpool_max_size", s.getThreadpoolMaxSize());
        system.addElement("disable_tcp_switch", s.isDisableTcpSwitch());
        ics.add(system);

        ics.add(transport(g, "transport-udp", "udp", ":" + g.getUdpPort()));
        if (g.isTcpEnable())
            ics.add(transport(g, "transport-tcp", "tcp", ":" + g.getTcpPort()));

        // A WebRTC profile carries protocol ws or wss; such transports listen through Asterisk's
        // HTTP server, so they bind no port of their own.
        details.forEach((profileId, list) -> {
            // A profile gets its own transport only if at least one of its parameters has type
            // transport. Passing null as protocol leaves protocol to the profile's own parameter,
            // and the empty port makes bind the bare bind address.
            if (list.stream().anyMatch(d -> "transport".equals(d.getType()))) {
                // The section name comes from profileTransport, the same name a user endpoint of
                // this profile points at, so the two must stay built by that one method.
                InfoConfiguration t = transport(g, profileTransport(profileId), null, "");
                addProfile(t, list, "transport");
                ics.add(t);
            }
        });
        plineTools.writeInfoFile("", "pjsip.conf", ics);
    }

    private InfoConfiguration transport(TblSipGlobals g, String name, String protocol, String port) {
        InfoConfiguration t = new InfoConfiguration(name);
        t.addElement("type", "transport");
        if (protocol != null)
            t.addElement("protocol", protocol);
        t.addElement("bind", g.getBindAddress() + port);
        // text() turns a null or blank external address into "", so neither external address line
        // is written; otherwise both get the trimmed value.
        if (!text(g.getExternalAddress()).isEmpty()) {
            t.addElement("external_media_address", g.getExternalAddress().trim());
            t.addElement("external_signaling_address", g.getExternalAddress().trim());
        }
        for (String net : text(g.getLocalNet()).split("[,\\s]+"))
            if (!net.isEmpty())
                t.addElement("local_net", net);
        return t;
    }

    private static String profileTransport(Long profileId) {
        return "transport-profile-" + profileId;
    }

    /**
     * Appends the profile's parameters of one section type. A JSON array value such as
     * ["ulaw","alaw"] is written as ulaw,alaw, and allow is preceded by disallow=all so the list is
     * exactly the profile's.
     */
    private void addProfile(InfoConfiguration ic, List<TblSipProfileDetails> details, String type) {
        // OWN_KEYS keeps a profile from overriding what the generator sets: a profile parameter
        // named context or type is dropped, so the endpoint keeps its own context and each section
        // its own type.
        details.stream().filter(d -> type.equals(d.getType()) && !OWN_KEYS.contains(d.getKey())).forEach(d -> {
            String value = text(d.getValue());
            // Only values that start with "[" after trimming are treated as arrays; brackets,
            // quotes and whitespace are stripped, so ["ulaw", "alaw"] becomes ulaw,alaw while a
            // plain value is written trimmed.
            if (value.startsWith("["))
                value = value.replaceAll("[\\[\\]\"\\s]", "");
            // disallow=all is written right before each allow parameter, so a profile with two
            // allow parameters produces two disallow=all lines.
            if ("allow".equals(d.getKey()))
                ic.addElement("disallow", "all");
            ic.addElement(d.getKey(), value);
        });
    }

    private List<TblSipProfileDetails> profileDetails(Map<Long, List<TblSipProfileDetails>> details, TblSipProfile profile) {
        // A missing profile, or a profile without any stored parameters, gives an empty list, so
        // addProfile writes nothing and no profile transport is referenced.
        return profile == null ? List.of() : details.getOrDefault(profile.getId(), List.of());
    }

    /**
     * A user with private outbound routes starts its calls in sip-user-route-<uid>, which
     * OutboundRouteGenerator writes; every other user in internal-route.
     */
    private void generateSipUsers(Map<Long, List<TblSipProfileDetails>> details) {
        // Uids of users attached to an enabled private outbound route; a user on several such
        // routes appears once in the set.
        Set<String> privateRouteUsers = outboundRouteUsersRepository.findAllByEnable(true).stream()
                .filter(r -> r.getOutboundRoute().isPrivateRoute())
                .map(r -> r.getSipUser().getUid())
                .collect(Collectors.toSet());
        List<InfoConfiguration> ics = new ArrayList<>();
        // The licence limit is applied to enabled users in repository order, so with a limit of 10
        // only the first 10 are written; AclGenerator walks the same stream so its ACL names match
        // these endpoints.
        sipUsersRepository.findAllEnable(true).stream()
                .limit(licenseService.generationLimit("sip_users"))
                .forEach(u -> {
                    String uid = u.getUid();
                    List<TblSipProfileDetails> profile = profileDetails(details, u.getSipProfile());
                    // A null or blank password means no auth section is written and the endpoint
                    // gets no auth line.
                    boolean hasPassword = !text(u.getPassword()).isEmpty();

                    // Endpoint, auth and aor all use the uid as section name and differ only in
                    // their type line.
                    InfoConfiguration endpoint = new InfoConfiguration(uid);
                    endpoint.setDescription("SIP User: " + u.getCallerIdName());
                    endpoint.addElement("type", "endpoint");
                    // Profile endpoint parameters come before the generator's own lines, which
                    // follow in a fixed order after them.
                    addProfile(endpoint, profile, "endpoint");
                    endpoint.addElement("context", privateRouteUsers.contains(uid) ? "sip-user-route-" + uid : "internal-route");
                    // A caller id name Alice with number 101 is written as "Alice" <101>.
                    endpoint.addElement("callerid", "\"" + u.getCallerIdName() + "\" <" + u.getCallerIdNumber() + ">");
                    if (hasPassword)
                        endpoint.addElement("auth", uid);
                    endpoint.addElement("aors", uid);
                    // This is the same test generateMain uses to write transport-profile-<id>, so
                    // the referenced transport section exists in pjsip.conf.
                    if (profile.stream().anyMatch(d -> "transport".equals(d.getType())))
                        endpoint.addElement("transport", profileTransport(u.getSipProfile().getId()));
                    // aclName is null for a null or blank acl field, so only users with listed
                    // addresses get an acl line.
                    if (AclGenerator.aclName(u) != null)
                        endpoint.addElement("acl", AclGenerator.aclName(u));
                    // Calls from the user carry its uid, which InternalCall and ExternalCall read.
                    endpoint.addElement("set_var", "pline_uid=" + uid);
                    ics.add(endpoint);

                    // A user without a password registers without authentication.
                    if (hasPassword) {
                        InfoConfiguration auth = new InfoConfiguration(uid);
                        auth.addElement("type", "auth");
                        addProfile(auth, profile, "auth");
                        auth.addElement("username", uid);
                        auth.addElement("password", u.getPassword());
                        ics.add(auth);
                    }

                    // The user aor gets no contact; only the profile's aor parameters are written
                    // here.
                    InfoConfiguration aor = new InfoConfiguration(uid);
                    aor.addElement("type", "aor");
                    addProfile(aor, profile, "aor");
                    ics.add(aor);
                });
        // Only the first section carries the banner; with no users the list is empty and the file
        // is written without sections.
        if (!ics.isEmpty())
            ics.get(0).setBanner(true);
        plineTools.writeInfoFile("pjsip.d", "sip-users.conf", ics);
    }

    /**
     * A NoRegister trunk is reached at its proxy and recognised by its address. A Registrable
     * trunk registers here with its username and password. A Register trunk is registered to its
     * proxy with them and is also recognised by the proxy's address.
     */
    private void generateSipTrunks(Map<Long, List<TblSipProfileDetails>> details) {
        List<InfoConfiguration> ics = new ArrayList<>();
        // Trunks use their own licence limit, sip_trunk, applied in repository order like the
        // users.
        sipTrunksRepository.findAllEnable(true).stream()
                .limit(licenseService.generationLimit("sip_trunk"))
                .forEach(t -> {
                    SipTrunkMode mode = t.getRegisterMode();
                    // A NoRegister trunk with id 7 is named trunk7; the other modes use the trunk
                    // username, so two such trunks with the same username would share section
                    // names.
                    String name = mode == SipTrunkMode.NoRegister ? "trunk" + t.getId() : t.getUsername();
                    // A null proxy becomes "", which the contact, match and registration values
                    // below are built from.
                    String proxy = text(t.getProxy());
                    List<TblSipProfileDetails> profile = profileDetails(details, t.getSipProfile());

                    InfoConfiguration endpoint = new InfoConfiguration(name);
                    endpoint.setDescription("SIP Trunk: " + t.getName());
                    endpoint.addElement("type", "endpoint");
                    // Only a trunk without a profile gets this default codec list; with a profile,
                    // codecs come solely from its allow parameters.
                    if (t.getSipProfile() == null) {
                        endpoint.addElement("disallow", "all");
                        endpoint.addElement("allow", "ulaw,alaw");
                    }
                    addProfile(endpoint, profile, "endpoint");
                    endpoint.addElement("context", "sip-trunk-" + t.getId());
                    endpoint.addElement("aors", name);
                    // Registrable trunks authenticate inbound with auth, Register trunks
                    // authenticate to the proxy with outbound_auth, and NoRegister trunks get
                    // neither.
                    if (mode == SipTrunkMode.Registrable)
                        endpoint.addElement("auth", name);
                    if (mode == SipTrunkMode.Register)
                        endpoint.addElement("outbound_auth", name);
                    if (!text(t.getFromUser()).isEmpty())
                        endpoint.addElement("from_user", t.getFromUser().trim());
                    if (!text(t.getFromDomain()).isEmpty())
                        endpoint.addElement("from_domain", t.getFromDomain().trim());
                    ics.add(endpoint);

                    // Both registering modes write an auth section with the trunk's own username
                    // and password; profile auth parameters come first.
                    if (mode != SipTrunkMode.NoRegister) {
                        InfoConfiguration auth = new InfoConfiguration(name);
                        auth.addElement("type", "auth");
                        addProfile(auth, profile, "auth");
                        auth.addElement("username", t.getUsername());
                        auth.addElement("password", t.getPassword());
                        ics.add(auth);
                    }

                    InfoConfiguration aor = new InfoConfiguration(name);
                    aor.addElement("type", "aor");
                    addProfile(aor, profile, "aor");
                    // NoRegister and Register trunks reach the proxy directly, so proxy
                    // sip.example.org:5070 gives contact sip:sip.example.org:5070; a Registrable
                    // trunk has no contact here.
                    if (mode != SipTrunkMode.Registrable)
                        aor.addElement("contact", "sip:" + proxy);
                    ics.add(aor);

                    // Trunks that are not Registrable are recognised by the proxy host, with any
                    // trailing port removed by the regular expression below.
                    if (mode != SipTrunkMode.Registrable) {
                        InfoConfiguration identify = new InfoConfiguration(name);
                        identify.addElement("type", "identify");
                        identify.addElement("endpoint", name);
                        // "sip.example.org:5070" matches sip.example.org.
                        identify.addElement("match", proxy.replaceFirst(":\\d+$", ""));
                        ics.add(identify);
                    }

                    if (mode == SipTrunkMode.Register) {
                        InfoConfiguration registration = new InfoConfiguration(name);
                        registration.addElement("type", "registration");
                        registration.addElement("outbound_auth", name);
                        registration.addElement("server_uri", "sip:" + proxy);
                        registration.addElement("client_uri", "sip:" + t.getUsername() + "@" + proxy);
                        registration.addElement("contact_user", t.getUsername());
                        ics.add(registration);
                    }
                });
        // As for users, only the first trunk section is marked with the banner.
        if (!ics.isEmpty())
            ics.get(0).setBanner(true);
        plineTools.writeInfoFile("pjsip.d", "sip-trunks.conf", ics);
    }

    /**
     * Null becomes "" and other values are trimmed, so callers can test isEmpty() without a null
     * check.
     */
    private static String text(String value) {
        return value == null ? "" : value.trim();
    }
}
