/*
 * Exposes REST endpoints under /network that read the host's live interface, address and route
 * state through PlineTools, keep address and VLAN settings in two repositories, and regenerate
 * system network files from those settings. Reads merge the ethernet links the system reports with
 * the stored VLANs, so a stored VLAN appears as an interface even before the kernel creates it.
 * Write endpoints first check every submitted item and collect the problems as messages in an
 * ApiResult. They touch the database, the config files and the networking service only when no
 * message was recorded. Address and route updates end by restarting networking.service, so every
 * generated file must be fully written before that call.
 */
package ir.melvizo.pline.controllers;

import ir.melvizo.pline.models.network.NetworkInterfaceIpAddressInfo;
import ir.melvizo.pline.models.network.NetworkInterfacePhyInfo;
import ir.melvizo.pline.models.network.RouteInfo;
import ir.melvizo.pline.models.network.SecondaryIPAddress;
import ir.melvizo.pline.models.network.SetRoute;
import ir.melvizo.pline.models.network.TblIPAddress;
import ir.melvizo.pline.models.network.TblVlanNetwork;
import ir.melvizo.pline.plineServer.LicenseService;
import ir.melvizo.pline.plineServer.PlineTools;
import ir.melvizo.pline.plineServer.UserLogger;
import ir.melvizo.pline.plineServer.apiResult.ApiResult;
import ir.melvizo.pline.plineServer.tools.GlobalTools;
import ir.melvizo.pline.repositories.network.IPAddressRepository;
import ir.melvizo.pline.repositories.network.VlanNetworksRepository;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotEmpty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin(origins = "*", maxAge = 3600)
@RequestMapping("/network")
@Validated
public class NetworkController {

    private PlineTools plineTools;
    private IPAddressRepository ipAddressRepository;
    private VlanNetworksRepository vlanNetworksRepository;
    private UserLogger userLogger;

    /**
     * Each write endpoint asks exceedsLimit with a feature key ("networkRouting",
     * "networkInterface", "networkVlan") and a count before doing any work.
     */
    private LicenseService licenseService;
    @Autowired
    public void setUserLogger(UserLogger userLogger) {
        this.userLogger = userLogger;
    }

    @Autowired
    public void setVlanNetworksRepository(VlanNetworksRepository vlanNetworksRepository) {
        this.vlanNetworksRepository = vlanNetworksRepository;
    }

    @Autowired
    public void setIpAddressRepository(IPAddressRepository ipAddressRepository) {
        this.ipAddressRepository = ipAddressRepository;
    }

    @Autowired
    public void setPlineTools(PlineTools plineTools) {
        this.plineTools = plineTools;
    }

    @Autowired
    public void setLicenseService(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    /**
     * Returns the ethernet links the system reports, plus a placeholder for every stored VLAN
     * whose "ifName.tag" name is not already among them. A placeholder has only its name and the
     * link type "ether", so later link-type filters accept it; all other fields stay unset. For
     * example, a stored VLAN eth0 with tag 10 and no reported eth0.10 adds an entry named eth0.10.
     */
    private List<NetworkInterfacePhyInfo> getLink() {
        NetworkInterfacePhyInfo[] raw = plineTools.getListOfNetwork();
        // A null result is replaced by an empty array, so the method still returns the VLAN
        // placeholders instead of throwing.
        if (raw == null) {
            plineTools.plineLogger("getListOfNetwork() returned null; 'ip -j link show' may have failed");
            raw = new NetworkInterfacePhyInfo[0];
        }
        // Wrapped in an ArrayList because Stream.toList() returns an unmodifiable list, and
        // placeholders are appended below.
        ArrayList<NetworkInterfacePhyInfo> data = new ArrayList<>(
                Arrays.stream(raw)
                        .filter(x -> x.getLink_type() != null && x.getLink_type().equalsIgnoreCase("ether"))
                        .toList());

        vlanNetworksRepository.findAll().forEach(n -> {
            // The case-insensitive match on the full dotted name keeps a VLAN that already exists
            // on the system from also getting a placeholder.
            List<NetworkInterfacePhyInfo> net = data.stream().filter(d -> d.getIfname().equalsIgnoreCase(n.getIfName() + "." + n.getTag())).toList();
            if (net.isEmpty()) {
                NetworkInterfacePhyInfo info = new NetworkInterfacePhyInfo();
                info.setIfname(n.getIfName() + "." + n.getTag());
                info.setLink_type("ether");
                data.add(info);
            }
        });

        return data;
    }

    /**
     * Callers stream the result directly, so a null from the tool becomes an empty array and the
     * method never returns null.
     */
    private RouteInfo[] safeGetRoutes() {
        RouteInfo[] routes = plineTools.getListOfNetworkRoutes();
        if (routes == null) {
            plineTools.plineLogger("getListOfNetworkRoutes() returned null; 'ip -j route show' may have failed");
            return new RouteInfo[0];
        }
        return routes;
    }

    /**
     * Builds one address-info record per link from getLink by copying the link fields across, then
     * attaches the address list from the system's address query. A link with no matching address
     * entry, such as a VLAN placeholder not yet created, is marked DOWN. The rest of the code uses
     * this as the "live interfaces" view.
     */
    private List<NetworkInterfaceIpAddressInfo> getActiveLinuxNetworks() {
        NetworkInterfaceIpAddressInfo[] listIPs = plineTools.getListOfNetworkIpAddress();
        List<NetworkInterfaceIpAddressInfo> list = new ArrayList<>();
        // getLink already returns only "ether" entries, including the placeholders, so this filter
        // passes every entry through.
        getLink()
                .stream().filter(x -> x.getLink_type() != null && x.getLink_type().equalsIgnoreCase("ether")).toList()
                .forEach(n -> {
                    NetworkInterfaceIpAddressInfo net = new NetworkInterfaceIpAddressInfo();
                    net.setIfindex(n.getIfindex());
                    net.setLink(n.getLink());
                    net.setIfname(n.getIfname());
                    net.setFlags(n.getFlags());
                    net.setMtu(n.getMtu());
                    net.setQdisc(n.getQdisc());
                    net.setOperstate(n.getOperstate());
                    net.setLinkmode(n.getLinkmode());
                    net.setGroup(n.getGroup());
                    net.setTxqlen(n.getTxqlen());
                    net.setLink_type(n.getLink_type());
                    net.setAddress(n.getAddress());
                    net.setPrefixlen(n.getPrefixlen());
                    net.setBroadcast(n.getBroadcast());
                    net.setAltnames(n.getAltnames());
                    // The first entry whose name matches case-insensitively wins, and entries with
                    // a null name are skipped.
                    Optional<NetworkInterfaceIpAddressInfo> findNet = Arrays.stream(listIPs).filter(x -> x.getIfname() != null && x.getIfname().equalsIgnoreCase(n.getIfname())).findFirst();
                    // Only addr_info is taken from the address query. The operstate from the link
                    // query is kept unless there is no match, in which case it is forced to DOWN.
                    findNet.ifPresentOrElse(networkInterfaceIpAddressInfo -> net.setAddr_info(networkInterfaceIpAddressInfo.getAddr_info()), () -> net.setOperstate("DOWN"));
                    list.add(net);
                });
        return list;
    }

    /**
     * Lists live interfaces but hides any dotted name that is not a stored VLAN, so VLAN
     * interfaces created outside this API are left out. Example: with eth0 and eth0.20 on the
     * system and only eth0.10 stored, the result is eth0 and the eth0.10 placeholder; eth0.20 is
     * dropped.
     */
    @GetMapping(value = "/interfaces")
    public ResponseEntity<?> listOfNetwork() {

        List<NetworkInterfaceIpAddressInfo> data = getActiveLinuxNetworks();

        List<String> listOfVlan = new ArrayList<>();
        // The names are built the same way as in getLink ("ifName.tag"), so the two lists can be
        // compared by plain string equality.
        vlanNetworksRepository.findAll().forEach(x -> listOfVlan.add(x.getIfName() + "." + x.getTag()));
        List<NetworkInterfaceIpAddressInfo> d = data.stream()
                .filter(x -> !x.getIfname().contains(".") || (x.getIfname().contains(".") && listOfVlan.contains(x.getIfname())))
                .toList();
        return ResponseEntity.ok(d);
    }

    /**
     * Returns the stored address rows. When the table is empty, the rows are derived from the
     * system, saved, and the same list is returned.
     */
    @GetMapping(value = "/address")
    public ResponseEntity<?> listOfNetworkIpAddress() {
        try {
            List<TblIPAddress> existing = ipAddressRepository.findAll();
            if (existing.isEmpty()) {
                // Seeding happens only when the table is empty, so once rows exist this endpoint
                // returns what is stored and does not read the host again.
                List<TblIPAddress> data = syncIpAddressesFromSystem();
                ipAddressRepository.saveAll(data);
                return ResponseEntity.ok(data);
            }
            return ResponseEntity.ok(existing);

        } catch (Exception ex) {
            // Any failure is logged and answered with status 200 and an empty JSON array, not with
            // an error status.
            plineTools.plineLogger(ex.getStackTrace());
            userLogger.addLog("Failed to View Address of Interface");
        }

        return ResponseEntity.ok(new String[]{});
    }

    /**
     * Has two paths. When parsing the interfaces file yields no records, each live link becomes a
     * DHCP record. It is enabled when its state is UP and gets the link's first IPv4 address, the
     * gateway of its first route and the first two system DNS servers. When parsed records exist,
     * they are kept, and only those marked DHCP are refreshed from live state; static records are
     * returned exactly as parsed.
     */
    private List<TblIPAddress> syncIpAddressesFromSystem() throws Exception {
        List<TblIPAddress> data = GlobalTools.parseFileNetwork();
        if (data.isEmpty()) {
            getActiveLinuxNetworks().forEach(l -> {
                TblIPAddress link = new TblIPAddress();
                // A null operstate counts as disabled; the comparison ignores case.
                link.setEnable(l.getOperstate() != null && l.getOperstate().equalsIgnoreCase("UP"));
                // Every seeded record is marked DHCP whatever the system shows, so
                // buildInterfacesFile would later write an "inet dhcp" stanza for it.
                link.setDhcp(true);
                link.setIfName(l.getIfname());
                // A link without addr_info, such as a DOWN placeholder, keeps only its name and
                // flags; gateway and DNS are also skipped for it.
                if (l.getAddr_info() != null) {
                    Arrays.stream(l.getAddr_info()).filter(ip -> ip.getFamily().equalsIgnoreCase("inet")).findFirst().ifPresent(net -> {
                        link.setAddress(net.getLocal());
                        link.setSubnetMask(GlobalTools.cidrToSubnetMask(net.getPrefixlen()));
                    });
                    // safeGetRoutes queries the system again for every link. The first route on
                    // this device, in the system's listing order, supplies the gateway.
                    Arrays.stream(safeGetRoutes()).filter(x -> x.getDev() != null && x.getDev().equalsIgnoreCase(l.getIfname())).findFirst().ifPresent(r -> {
                        link.setGateway(r.getGateway());
                    });

                    // The same system-wide DNS list is copied onto every link that has addresses.
                    List<String> dns = GlobalTools.getDnsServers();
                    if (!dns.isEmpty()) {
                        link.setPrimaryDns(dns.get(0));
                    }
                    if (dns.size() >= 2) {
                        link.setSecondaryDns(dns.get(1));
                    }
                }
                data.add(link);
            });
        } else {
            // toList() collects the DHCP subset first. The updates below still land in data
            // because both lists hold the same objects.
            data.stream().filter(TblIPAddress::isDhcp).toList()
                    .forEach(l -> {

                        // The address query is repeated for each DHCP record rather than shared
                        // across the loop.
                        Arrays.stream(plineTools.getListOfNetworkIpAddress())
                                .filter(x -> x.getIfname() != null && x.getIfname().equalsIgnoreCase(l.getIfName())).findFirst()
                                .ifPresentOrElse(x -> {
                                    if (x.getAddr_info() == null) {
                                        l.setAddress("0.0.0.0");
                                        l.setSubnetMask("0.0.0.0");
                                    } else {
                                        // When addresses exist but none is IPv4, the parsed
                                        // address and mask are left as they were.
                                        Arrays.stream(x.getAddr_info()).filter(ip -> ip.getFamily().equalsIgnoreCase("inet")).findFirst()
                                                .ifPresent(net -> {
                                                    l.setAddress(net.getLocal());
                                                    l.setSubnetMask(GlobalTools.cidrToSubnetMask(net.getPrefixlen()));
                                                });
                                    }
                                }, () -> {
                                    l.setAddress("0.0.0.0");
                                    l.setSubnetMask("0.0.0.0");
                                });

                        Arrays.stream(safeGetRoutes()).filter(x -> x.getDev() != null && x.getDev().equalsIgnoreCase(l.getIfName())).findFirst().ifPresent(r -> {
                            l.setGateway(r.getGateway());
                        });

                        // DNS for DHCP records comes from that interface's DHCP lease. An empty
                        // result keeps the parsed DNS values.
                        List<String> dns = GlobalTools.findDNSFromDhclientLeases(l.getIfName());

                        if (!dns.isEmpty()) {
                            l.setPrimaryDns(dns.get(0));
                        }
                        if (dns.size() >= 2) {
                            l.setSecondaryDns(dns.get(1));
                        }


                    });

        }
        return data;
    }

    /**
     * Returns only routes that have a non-blank gateway and a destination, sorted by device name
     * ignoring case. Directly connected routes without a gateway are therefore not listed.
     */
    @GetMapping(value = "/routes")
    public ResponseEntity<?> listOfNetworkRoutes() {
        ArrayList<SetRoute> list = new ArrayList<>();
        Arrays.stream(safeGetRoutes()).filter(x -> x.getGateway() != null && !x.getGateway().trim().isEmpty())
                .sorted((a, b) -> a.getDev().compareToIgnoreCase(b.getDev()))
                .forEach(x -> {
                    if (x.getDst() == null) {
                        // This return skips only the current route, because it sits inside the
                        // forEach lambda.
                        return;
                    }
                    SetRoute r = new SetRoute();
                    r.setDestNetwork(x.getDst());
                    r.setDevName(x.getDev());
                    r.setGateway(x.getGateway());
                    // A missing metric is reported as 255.
                    r.setMetric(x.getMetric() == null ? 255 : x.getMetric().intValue());
                    list.add(r);
                });
        return ResponseEntity.ok(list);
    }

    /**
     * Replaces the whole route set with a shell script in if-up.d. ifupdown runs such scripts with
     * IFACE set to the interface coming up, so each per-device if-block adds its routes only when
     * that device comes up. The script is written only when no check added a message. A valid list
     * fully replaces the previous script, and an empty list writes a script that holds only the
     * header.
     */
    @PostMapping(value = "/routes")
    public ResponseEntity<?> addOrSetRoutes(@RequestBody List<@Valid SetRoute> routes) {

        ApiResult apiResult = new ApiResult();
        try {

            // The limit is checked against the number of submitted routes, including routes
            // rejected later.
            if(licenseService.exceedsLimit("networkRouting",routes.size()))
            {
                apiResult.addMessage("Network routing license limit exceeded");
                apiResult.setHasError(true);
                return ResponseEntity.ok(apiResult);
            }
            // This uses the raw system list, not getLink, so a stored VLAN whose interface does
            // not exist yet is rejected as not found.
            NetworkInterfacePhyInfo[] listOfDevices = plineTools.getListOfNetwork();
            if (listOfDevices == null) {
                plineTools.plineLogger("getListOfNetwork() returned null in addOrSetRoutes; aborting");
                apiResult.addMessage("Unable to read network interfaces. please try again later");
                apiResult.setHasError(true);
                userLogger.addLog("Failed to Update Network Routes");
                return ResponseEntity.ok(apiResult);
            }

            StringBuilder routeScript = new StringBuilder();
            routeScript.append("#!/bin/sh\n# P-Line Routes\n\n");

            // Build per-device if-up.d dispatch block.
            routes.stream().map(SetRoute::getDevName)
                    .filter(Objects::nonNull)
                    .distinct().toList()
                    .forEach(d -> {
                        // An unknown device adds a message and produces no block. The loop keeps
                        // going so all problems are reported in one response.
                        if (Stream.of(listOfDevices).noneMatch(x -> x.getIfname() != null && x.getIfname().equalsIgnoreCase(d))) {
                            apiResult.addMessage("Interface " + d + " not found");
                            return;
                        }
                        StringBuilder block = new StringBuilder();
                        block.append("if [ \"$IFACE\" = \"").append(d).append("\" ]; then\n");
                        // A one-element array lets the lambda below set a flag, because lambdas
                        // can capture only effectively final locals.
                        boolean[] wroteAny = {false};
                        // Routes are matched to this device ignoring case, and the generated line
                        // always uses the device name d as it appears in the distinct list.
                        routes.stream().filter(r -> d.equalsIgnoreCase(r.getDevName()))
                                .sorted((a, b) -> a.getDevName().compareToIgnoreCase(b.getDevName()))
                                .toList()
                                .forEach(subRoute -> {
                                    // Nulls and blanks are rejected first, so the trim() calls
                                    // that follow cannot throw.
                                    if (subRoute.getDestNetwork() == null || subRoute.getGateway() == null
                                            || subRoute.getDevName() == null
                                            || subRoute.getDestNetwork().isBlank()
                                            || subRoute.getGateway().isBlank()
                                            || subRoute.getDevName().isBlank()) {
                                        apiResult.addMessage("Invalid route " + subRoute.getDestNetwork()
                                                + " via " + subRoute.getGateway() + " device " + d + " metric " + subRoute.getMetric());
                                        return;
                                    }
                                    String gw = subRoute.getGateway().trim();
                                    // Default-route forms in the gateway field are refused; the
                                    // default gateway comes from the interface's address settings.
                                    if (gw.equalsIgnoreCase("default")
                                            || gw.equals("0.0.0.0/0") || gw.equals("0.0.0.0")) {
                                        apiResult.addMessage("It is not possible to edit the default gateway. Please check to change network card " + d + " settings");
                                        return;
                                    }
                                    // The gateway must be a plain IP, while the destination may be
                                    // an IP or IP/prefix, as checked by isValidDestNetwork.
                                    if (!GlobalTools.validateIp(gw)) {
                                        apiResult.addMessage("Gateway '" + gw + "' is not a valid IP for device " + d);
                                        return;
                                    }
                                    if (!isValidDestNetwork(subRoute.getDestNetwork().trim())) {
                                        apiResult.addMessage("Destination network '" + subRoute.getDestNetwork() + "' is not valid for device " + d);
                                        return;
                                    }

                                    int metric = subRoute.getMetric();
                                    block.append("    ip route add ")
                                            .append(subRoute.getDestNetwork().trim())
                                            .append(" via ").append(gw)
                                            .append(" dev ").append(d)
                                            .append(" metric ").append(metric).append("\n");
                                    wroteAny[0] = true;
                                });
                        block.append("fi\n\n");
                        // A device whose routes were all rejected adds no empty if-block. Each
                        // rejection has already added a message, so the script is not written in
                        // that case anyway.
                        if (wroteAny[0]) {
                            routeScript.append(block);
                        }
                    });

            if (apiResult.getMessages().isEmpty()) {
                // The steps run in order: write the script, make it executable (751 is rwx for the
                // owner, r-x for the group, execute-only for others), then restart networking so
                // the hook runs and installs the routes.
                plineTools.writeFileAtomically("/etc/network/if-up.d/pline-route", routeScript.toString());
                plineTools.execLinuxCli("/usr/bin/chmod", new String[]{"751", "/etc/network/if-up.d/pline-route"}, false);
                plineTools.execLinuxCli("/usr/bin/systemctl", new String[]{"restart", "networking.service"}, true);
            }
        } catch (Exception ex) {
            // An exception adds a generic message, so hasError becomes true. The "Updating Network
            // Routes" log line below runs on every path.
            plineTools.plineLogger(ex.getMessage());
            userLogger.addLog("Failed to Update Network Routes");
            apiResult.addMessage("An error occurred. please try again later");
        }
        userLogger.addLog("Updating Network Routes");
        // hasError is derived from the message list, so a single message marks the whole request
        // as failed.
        apiResult.setHasError(!apiResult.getMessages().isEmpty());
        return ResponseEntity.ok(apiResult);
    }

    private boolean isValidDestNetwork(String value) {
        if (value.equalsIgnoreCase("default")) {
            return false;
        }
        if (value.contains("/")) {
            String[] parts = value.split("/", 2);
            if (parts.length != 2) {
                return false;
            }
            try {
                int prefix = Integer.parseInt(parts[1]);
                if (prefix < 0 || prefix > 32) {
                    return false;
                }
            } catch (NumberFormatException e) {
                return false;
            }
            return GlobalTools.validateIp(parts[0]);
        }
        return GlobalTools.validateIp(value);
    }

    /**
     * Checks every submitted interface, then replaces all stored address rows with the submitted
     * list and regenerates the interfaces file and resolv.conf from the database. Interfaces left
     * out of the request lose their stored rows. The rows are saved before the files are built, so
     * a message raised while building the files leaves the database updated but the files
     * unchanged.
     */
    @PostMapping(value = "/address")
    public ResponseEntity<?> setIpAddress(@RequestBody
                                          @NotEmpty(message = "Input Address list cannot be empty.")
                                          List<@Valid TblIPAddress> addresses) {

        ApiResult apiResult = new ApiResult();
        // The limit is checked against the number of submitted rows.
        if(licenseService.exceedsLimit("networkInterface", addresses.size()))
        {
            apiResult.addMessage("Network interface license limit exceeded");
            apiResult.setHasError(true);
            return ResponseEntity.ok(apiResult);
        }
        List<String> vlans = new ArrayList<>();
        // Stored VLAN names in "ifName.tag" form, used both for the checks below and by
        // buildInterfacesFile.
        vlanNetworksRepository.findAll().forEach(v -> vlans.add(v.getIfName() + "." + v.getTag()));

        try {
            // getLink includes VLAN placeholders, so a stored VLAN passes the existence check even
            // if the kernel has not created it yet.
            List<NetworkInterfacePhyInfo> validLinks = getLink();
            addresses.forEach(address -> {
                if (address.getIfName() == null) {
                    apiResult.addMessage("Interface name is required");
                    return;
                }
                boolean linkExists = validLinks.stream().anyMatch(x -> x.getLink_type() != null
                        && x.getLink_type().equalsIgnoreCase("ether")
                        && x.getIfname().equalsIgnoreCase(address.getIfName()));
                if (!linkExists) {
                    apiResult.addMessage("Interface " + address.getIfName() + " not found");
                    return;
                }
                // A dotted name must be a stored VLAN. This rejects VLAN interfaces that the
                // system reports but that were never stored.
                if (address.getIfName().contains(".") && (vlans.isEmpty() || !vlans.contains(address.getIfName()))) {
                    apiResult.addMessage("VLAN interface " + address.getIfName() + " is not defined");
                    return;
                }
                // Format checks apply only to enabled static entries. For them, address and mask
                // are required, while gateway and DNS are optional but must be valid IPs when
                // given. DHCP or disabled entries skip these checks.
                if (!address.isDhcp() && address.isEnable()) {
                    if (!GlobalTools.validateIp(address.getAddress())) {
                        apiResult.addMessage("IP Address is not correct for " + address.getIfName());
                    }
                    if (!GlobalTools.validateIp(address.getSubnetMask())) {
                        apiResult.addMessage("Subnet Mask is not correct for " + address.getIfName());
                    }
                    if (address.getGateway() != null && !address.getGateway().trim().isEmpty()
                            && !GlobalTools.validateIp(address.getGateway())) {
                        apiResult.addMessage("Gateway is not correct for " + address.getIfName());
                    }
                    if (address.getPrimaryDns() != null && !address.getPrimaryDns().trim().isEmpty()
                            && !GlobalTools.validateIp(address.getPrimaryDns())) {
                        apiResult.addMessage("Primary DNS is not correct for " + address.getIfName());
                    }
                    if (address.getSecondaryDns() != null && !address.getSecondaryDns().trim().isEmpty()
                            && !GlobalTools.validateIp(address.getSecondaryDns())) {
                        apiResult.addMessage("Secondary DNS is not correct for " + address.getIfName());
                    }
                }
                List<SecondaryIPAddress> listIps = new ArrayList<>();
                if (address.getSecondaryIPAddress() != null) {
                    for (String secondaryIPAddress : address.getSecondaryIPAddress()) {
                        if (secondaryIPAddress == null || secondaryIPAddress.isBlank()) {
                            continue;
                        }
                        // "/" splits into an empty array and "/24" gives a blank first part; both
                        // cases are reported as invalid entries.
                        String[] sec = secondaryIPAddress.split("/");
                        if (sec.length == 0 || sec[0].isBlank()) {
                            apiResult.addMessage("Secondary IP entry '" + secondaryIPAddress + "' is invalid");
                            continue;
                        }
                        SecondaryIPAddress a = new SecondaryIPAddress();
                        if (GlobalTools.validateIp(sec[0])) {
                            a.setIp(sec[0]);
                            if (sec.length == 2) {
                                if (!GlobalTools.validateIp(sec[1])) {
                                    apiResult.addMessage("Subnet Mask '" + sec[1] + "' is not correct");
                                    continue;
                                }
                                a.setSubnet(sec[1]);
                            } else {
                                a.setSubnet("255.255.255.255");
                            }
                            listIps.add(a);
                        } else {
                            apiResult.addMessage("IP Address '" + sec[0] + "' is not correct");
                        }
                    }
                }
                // Include primary address in duplicate detection.
                if (address.getAddress() != null && !address.getAddress().isBlank()) {
                    SecondaryIPAddress primary = new SecondaryIPAddress();
                    primary.setIp(address.getAddress());
                    primary.setSubnet(address.getSubnetMask());
                    listIps.add(primary);
                }
                // Addresses are grouped by exact string within one interface only, so the same IP
                // used on two interfaces is not reported.
                listIps.stream().collect(Collectors.groupingBy(SecondaryIPAddress::getIp, Collectors.counting()))
                        .forEach((addr, count) -> {
                            if (count > 1) {
                                apiResult.addMessage("IP Address '" + addr + "' is duplicate on " + address.getIfName());
                            }
                        });
            });

            if (apiResult.getMessages().isEmpty()) {
                // The table is cleared and refilled before the files are built, because
                // buildInterfacesFile and buildResolvConfLines read their rows back from the
                // repository.
                ipAddressRepository.deleteAll();
                ipAddressRepository.saveAll(addresses);
                try {

                    String interfacesContent = buildInterfacesFile(vlans, apiResult);
                    List<String> resolveConfLines = buildResolvConfLines();
                    // Messages added while building the files, such as bad secondary entries, stop
                    // the file writes and the restart.
                    if (apiResult.getMessages().isEmpty()) {
                        plineTools.writeFileAtomically("/etc/network/interfaces", interfacesContent);
                        plineTools.writeFileAtomically("/etc/resolv.conf",
                                String.join("\n", resolveConfLines) + (resolveConfLines.isEmpty() ? "" : "\n"));
                        // networking.service is restarted only after both files are written, so it
                        // starts from the new configuration.
                        plineTools.execLinuxCli("/usr/bin/systemctl", new String[]{"restart", "networking.service"}, false);
                    } else {
                        apiResult.setHasError(true);
                    }
                } catch (Exception e) {
                    plineTools.plineLogger(e.getMessage());
                    apiResult.addMessage("An error occurred. please try again later");
                }

            }

        } catch (Exception ex) {
            plineTools.plineLogger(ex.getMessage());
            apiResult.addMessage("An error occurred. please try again later");
            userLogger.addLog("Updated Network Addresses Was Failed");
        }
        // This log line runs on every path, including after the failure line above.
        userLogger.addLog("Updated Network Addresses");
        apiResult.setHasError(!apiResult.getMessages().isEmpty());
        return ResponseEntity.ok(apiResult);
    }

    /**
     * Builds {@code /etc/network/interfaces} body from DB-enabled interfaces.
     */
    private String buildInterfacesFile(List<String> vlans, ApiResult apiResult) {
        // The output always starts with the loopback stanza and the interfaces.d include; one
        // block per enabled row is appended after that.
        StringBuilder defaultData = new StringBuilder();
        defaultData.append("""
                # Management By P-Line VoIP Server
                # This file describes the network interfaces available on your system
                # and how to activate them. For more information, see interfaces(5).

                source /etc/network/interfaces.d/*

                # The loopback network interface
                auto lo
                iface lo inet loopback

                """);

        // Only enabled rows are written, so a disabled interface gets no stanza at all.
        ipAddressRepository.findAll().stream().filter(TblIPAddress::isEnable).toList()
                .forEach(address -> {
                    // A dotted name that is not a stored VLAN is skipped here without a message,
                    // whereas setIpAddress reports it.
                    if (address.getIfName().contains(".") && (vlans.isEmpty() || !vlans.contains(address.getIfName()))) {
                        return;
                    }
                    StringBuilder inet = new StringBuilder();
                    inet.append("##### Device ").append(address.getIfName()).append(" #####\n");
                    inet.append("allow-hotplug ").append(address.getIfName()).append("\n");
                    if (address.isDhcp()) {
                        inet.append("iface ").append(address.getIfName()).append(" inet dhcp\n");
                    } else {
                        inet.append("iface ").append(address.getIfName()).append(" inet static\n");
                        inet.append("        address ").append(address.getAddress()).append("\n");
                        inet.append("        netmask ").append(address.getSubnetMask()).append("\n");
                        if (address.getGateway() != null && !address.getGateway().trim().isEmpty()) {
                            inet.append("        gateway ").append(address.getGateway()).append("\n");
                        }
                        List<String> dnsList = new ArrayList<>();
                        if (address.getPrimaryDns() != null && !address.getPrimaryDns().trim().isEmpty()) {
                            dnsList.add(address.getPrimaryDns().trim());
                        }
                        if (address.getSecondaryDns() != null && !address.getSecondaryDns().trim().isEmpty()) {
                            dnsList.add(address.getSecondaryDns().trim());
                        }
                        if (!dnsList.isEmpty()) {
                            inet.append("        dns-nameservers ").append(String.join(" ", dnsList)).append("\n");
                        }
                    }
                    defaultData.append(inet).append("\n");

                    if (address.getSecondaryIPAddress() == null) {
                        // A null list is replaced with an empty array on the loaded entity so the
                        // loop below can iterate it.
                        address.setSecondaryIPAddress(new String[]{});
                    }
                    Arrays.asList(address.getSecondaryIPAddress()).forEach(secondAddress -> {
                        if (secondAddress == null || secondAddress.isBlank()) {
                            return;
                        }
                        // Each secondary entry becomes its own extra "iface ... inet static"
                        // stanza for the same interface, which ifupdown treats as an additional
                        // address. A bare IP gets the 255.255.255.255 mask, as in setIpAddress's
                        // check; an invalid mask adds "Subnet Mask is not correct" and stops the
                        // file write.
                        String[] sec = secondAddress.split("/");
                        if (sec.length < 1 || !GlobalTools.validateIp(sec[0])) {
                            apiResult.addMessage("IP Address is not correct");
                            return;
                        }
                        String mask = sec.length == 1 ? "255.255.255.255"
                                : sec.length == 2 && GlobalTools.validateIp(sec[1]) ? sec[1] : null;
                        if (mask == null) {
                            apiResult.addMessage("Subnet Mask is not correct");
                            return;
                        }
                        defaultData.append("iface ").append(address.getIfName()).append(" inet static\n");
                        defaultData.append("        address ").append(sec[0]).append("\n");
                        defaultData.append("        netmask ").append(mask).append("\n\n");
                    });

                    defaultData.append("\n");
                });

        return defaultData.toString();
    }

    /**
     * Collects nameserver lines from enabled static rows only, in repository order, with primary
     * before secondary and with no merging of duplicates across interfaces. DHCP rows contribute
     * nothing, so a setup that is entirely DHCP produces an empty list.
     */
    private List<String> buildResolvConfLines() {
        List<String> lines = new ArrayList<>();
        ipAddressRepository.findAll().stream().filter(TblIPAddress::isEnable)
                .filter(a -> !a.isDhcp())
                .forEach(address -> {
                    if (address.getPrimaryDns() != null && !address.getPrimaryDns().trim().isEmpty()) {
                        lines.add("nameserver " + address.getPrimaryDns().trim());
                    }
                    if (address.getSecondaryDns() != null && !address.getSecondaryDns().trim().isEmpty()) {
                        lines.add("nameserver " + address.getSecondaryDns().trim());
                    }
                });
        return lines;
    }



    @GetMapping(value = "/vlan")
    public ResponseEntity<?> listOfVlans() {
        // Sorted by id in ascending order rather than by name.
        List<TblVlanNetwork> data = vlanNetworksRepository.findAll().stream().sorted((a, b) -> a.getId().compareTo(b.getId())).toList();
        return ResponseEntity.ok(data);
    }

    /**
     * An unknown id returns status 200 with an empty TblVlanNetwork instead of a not-found status.
     */
    @GetMapping(value = "/vlan/{id}")
    public ResponseEntity<?> getVlans(@PathVariable("id") long id) {
        Optional<TblVlanNetwork> data = vlanNetworksRepository.findById(id);
        return data.map(ResponseEntity::ok).orElseGet(() -> ResponseEntity.ok(new TblVlanNetwork()));
    }


    /**
     * Checks the license against the number of VLANs already stored, not counting the one being
     * added. An exceeded limit is thrown and caught below, so the caller sees only the generic
     * error message. The parent must be an "ether" entry from getLink, which includes VLAN
     * placeholders.
     */
    @PostMapping(value = "/vlan")
    public ResponseEntity<?> addVlan(@Valid @RequestBody TblVlanNetwork network) {
        ApiResult apiResult = new ApiResult();
        try {

            if(licenseService.exceedsLimit("networkVlan",vlanNetworksRepository.count()))
            {
                throw new Exception("Network VLAN license limit exceeded");
            }
            long data = getLink()
                    .stream().filter(x -> x.getLink_type() != null && x.getLink_type().equalsIgnoreCase("ether") && x.getIfname().equalsIgnoreCase(network.getIfName()))
                    .count();
            if (data > 0) {
                vlanNetworksRepository.save(network);
                userLogger.addLog("Created Vlan (" + network.getIfName() + ")");
            } else {
                apiResult.addMessage("Incorrect network for add VLAN");
            }
        } catch (Exception ex) {
            userLogger.addLog("Failed to Create Vlan (" + network.getIfName() + ")");
            apiResult.addMessage("An error occurred. please try again later");
        }
        apiResult.setHasError(!apiResult.getMessages().isEmpty());

        return ResponseEntity.ok(apiResult);
    }

    /**
     * Uses the same parent check as addVlan but no license check. save() updates the row when the
     * body's id matches an existing one. The log line is written before the save, so it also
     * appears if the save throws.
     */
    @PatchMapping(value = "/vlan")
    public ResponseEntity<?> updateVlan(@Valid @RequestBody TblVlanNetwork network) {
        ApiResult apiResult = new ApiResult();
        try {
            long data = getLink()
                    .stream().filter(x -> x.getLink_type() != null && x.getLink_type().equalsIgnoreCase("ether") && x.getIfname().equalsIgnoreCase(network.getIfName()))
                    .count();
            if (data > 0) {
                userLogger.addLog("Updated Vlan (" + network.getIfName() + ")");
                vlanNetworksRepository.save(network);
            } else {
                // The message text is the same one addVlan uses.
                apiResult.addMessage("Incorrect network for add VLAN");
            }

        } catch (Exception ex) {
            userLogger.addLog("Failed to Update Vlan (" + network.getIfName() + ")");
            apiResult.addMessage("An error occurred. please try again later");
        }

        apiResult.setHasError(!apiResult.getMessages().isEmpty());
        return ResponseEntity.ok(apiResult);
    }

    /**
     * Spring adds the leading slash, so this maps to /network/vlan/{id}.
     */
    @DeleteMapping(value = "vlan/{id}")
    public ResponseEntity<?> deleteVlan(@PathVariable("id") long id) {
        ApiResult apiResult = new ApiResult();
        Optional<TblVlanNetwork> vlanOpt = vlanNetworksRepository.findById(id);
        if (vlanOpt.isEmpty()) {
            apiResult.addMessage("Vlan not found");
            apiResult.setHasError(true);
            return ResponseEntity.ok(apiResult);
        }
        String item = vlanOpt.get().getIfName();
        try {

            TblVlanNetwork vlan = vlanOpt.get();
            // The address row for the VLAN's dotted name is removed first, then the VLAN itself.
            // No config file is regenerated here, so the system changes only on the next address
            // update.
            Optional<TblIPAddress> ipAddr = ipAddressRepository.findByIfName(vlan.getIfName() + "." + vlan.getTag());
            ipAddr.ifPresent(addr -> ipAddressRepository.delete(addr));
            vlanNetworksRepository.delete(vlan);
        } catch (Exception ex) {
            apiResult.addMessage("An error occurred. please try again later");
            userLogger.addLog("Failed to Update Vlan (" + item + ")");
        }
        // This log line is written on both success and failure.
        userLogger.addLog("Update Vlan (" + item + ")");

        apiResult.setHasError(!apiResult.getMessages().isEmpty());
        return ResponseEntity.ok(apiResult);
    }
}
