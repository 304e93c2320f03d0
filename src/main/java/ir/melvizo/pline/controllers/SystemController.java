/*
 * Exposes host power and clock administration over HTTP. Restart, shutdown and cancelling a
 * pending one all call /usr/sbin/shutdown through PlineTools.execLinuxCli, while the date-time
 * endpoints read clock and NTP state from GlobalTools and change it with timedatectl and
 * systemctl. Setting the date and time is a fixed sequence: validate the body, apply the manual
 * time or enable NTP, write /etc/systemd/timesyncd.conf, copy the host timezone into the database
 * default through JdbcTemplate, then reboot. Each changing endpoint records an entry through
 * UserLogger and answers 200 with an ApiResult whose hasError flag follows whether any message was
 * added.
 */
package ir.melvizo.pline.controllers;

import ir.melvizo.pline.plineServer.PlineTools;
import ir.melvizo.pline.plineServer.UserLogger;
import ir.melvizo.pline.plineServer.apiResult.ApiResult;
import ir.melvizo.pline.plineServer.tools.GlobalTools;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * CrossOrigin with "*" lets a browser page from any origin call these endpoints, and a preflight
 * answer is cached for 3600 seconds.
 */
@RestController
@CrossOrigin(origins = "*", maxAge = 3600)
@RequestMapping("system")
public class SystemController {

    /**
     * All three collaborators are injected through the Autowired setters below rather than through
     * a constructor.
     */
    private PlineTools plineTools;
    private JdbcTemplate jdbcTemplate;
    private UserLogger userLogger;

    @Autowired
    public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @Autowired
    public void setPlineTools(PlineTools plineTools) {
        this.plineTools = plineTools;
    }

    @Autowired
    public void setUserLogger(UserLogger userLogger) {
        this.userLogger = userLogger;
    }


    /**
     * Schedules a reboot. time defaults to "now"; any other value must parse as a long, and
     * message defaults to empty and becomes the third shutdown argument.
     */
    @PostMapping("/reset")
    public ResponseEntity<?> reset(@RequestBody Map<String, String> body) {
        ApiResult result = new ApiResult();

        String time = body.getOrDefault("time", "now");
        // The comparison ignores case, so "NOW" is passed to shutdown exactly as written.
        if (!time.equalsIgnoreCase("now")) {
            try {
                // The round trip through Long strips leading zeros and a plus sign, e.g. "+010"
                // becomes "10", and "-5" passes unchanged; a non-numeric value such as "5m" only
                // adds a message.
                time = String.valueOf(Long.parseLong(time));
            } catch (Exception ignore) {
                result.addMessage("The minute must be a Integer value");
            }
        }

        String msg = body.getOrDefault("message", "");
        // The command runs only when time was valid, but the log entry below is written in both
        // cases.
        if (result.getMessages().isEmpty())
            plineTools.execLinuxCli("/usr/sbin/shutdown", new String[]{"-r", time, msg}, true);

        result.setHasError(!result.getMessages().isEmpty());
        userLogger.addLog("System Restarted Successfully");

        return ResponseEntity.ok(result);
    }


    /**
     * Runs shutdown -c to cancel a pending restart or shutdown; the result of execLinuxCli is not
     * inspected, so the response never reports an error.
     */
    @PostMapping("/cancel-terminate")
    public ResponseEntity<?> cancelTerminate() {
        ApiResult result = new ApiResult();
        plineTools.execLinuxCli("/usr/sbin/shutdown", new String[]{"-c"}, false);
        result.setHasError(false);
        userLogger.addLog("System Restart Operation Terminated");
        return ResponseEntity.ok(result);
    }


    /**
     * Mirrors reset step for step, but passes -h instead of -r to shutdown.
     */
    @PostMapping("/shutdown")
    public ResponseEntity<?> shutdown(@RequestBody Map<String, String> body) {
        ApiResult result = new ApiResult();

        String time = body.getOrDefault("time", "now");
        if (!time.equalsIgnoreCase("now")) {
            try {
                time = String.valueOf(Long.parseLong(time));
            } catch (Exception ignore) {
                result.addMessage("The minute must be a Integer value");
            }
        }

        String msg = body.getOrDefault("message", "");

        if (result.getMessages().isEmpty())
            plineTools.execLinuxCli("/usr/sbin/shutdown", new String[]{"-h", time, msg}, true);

        result.setHasError(!result.getMessages().isEmpty());
        userLogger.addLog("System Shutdown Successfully");

        return ResponseEntity.ok(result);
    }


    /**
     * Read-only snapshot built from GlobalTools calls into a plain map with the keys date, time,
     * timezone, week, ntp and ntpAddress, returned without an ApiResult wrapper.
     */
    @GetMapping("/date-time")
    public ResponseEntity<?> getDateTime() {
        Map<String, Object> map = new HashMap<>();

        map.put("date", GlobalTools.getDate());
        map.put("time", GlobalTools.getTime());
        map.put("timezone", GlobalTools.getTimeZone());
        map.put("week", GlobalTools.getWeekDay());
        map.put("ntp", GlobalTools.getNTPServiceStatus());
        map.put("ntpAddress", GlobalTools.getNTPAddress());

        return ResponseEntity.ok(map);
    }


    /**
     * manual may be a Boolean or any value whose toString is "true" in any case, so "TRUE" selects
     * manual mode, while a missing key, "yes" or 1 selects NTP mode.
     */
    @PostMapping(value = "/date-time")
    public ResponseEntity<?> setDateTime(@RequestBody Map<String, Object> body) {
        ApiResult result = new ApiResult();
        String ntp = "";
        Object manual = body.getOrDefault("manual", false);
        if (Boolean.parseBoolean(manual.toString())) {
            Object timezone = body.get("timezone");
            if (timezone == null)
                result.addMessage("Timezone not Correct");

            Object datetime = body.get("datetime");
            if (datetime == null)
                result.addMessage("DateTime not Correct");

            // This runs for every manual request before the validation check below, so timesyncd
            // is stopped even when the request is then rejected.
            plineTools.execLinuxCli("systemctl", new String[]{"stop", "systemd-timesyncd"}, false);

            if (result.getMessages().isEmpty()) {
                if (datetime == null)
                    datetime = "";

                // NTP is turned off first because timedatectl refuses set-time while automatic
                // synchronisation is on. The timezone is set before set-time so the given
                // wall-clock time is read in the new zone.
                plineTools.execLinuxCli("/usr/bin/timedatectl", new String[]{"set-ntp", "false"}, true);

                if (timezone != null)
                    plineTools.execLinuxCli("/usr/bin/timedatectl", new String[]{"set-timezone", timezone.toString()}, true);

                // Slashes become dashes, so a value shaped YYYY/MM/DD hh:mm:ss is sent as
                // YYYY-MM-DD hh:mm:ss; the single quotes become part of the argument string.
                plineTools.execLinuxCli("/usr/bin/timedatectl", new String[]{"set-time", ("'" + datetime.toString().replace("/", "-") + "'")}, true);
            }

            // In manual mode the written config keeps NTP= commented out, so no server is
            // configured.
            ntp = "#  This file is part of systemd.\n" +
                    "#\n" +
                    "#  systemd is free software; you can redistribute it and/or modify it under the\n" +
                    "#  terms of the GNU Lesser General Public License as published by the Free\n" +
                    "#  Software Foundation; either version 2.1 of the License, or (at your option)\n" +
                    "#  any later version.\n" +
                    "#\n" +
                    "# Entries in this file show the compile time defaults. Local configuration\n" +
                    "# should be created by either modifying this file, or by creating \"drop-ins\" in\n" +
                    "# the timesyncd.conf.d/ subdirectory. The latter is generally recommended.\n" +
                    "# Defaults can be restored by simply deleting this file and all drop-ins.\n" +
                    "#\n" +
                    "# See timesyncd.conf(5) for details.\n" +
                    "\n" +
                    "[Time]\n" +
                    "#NTP=\n" +
                    "#FallbackNTP=0.debian.pool.ntp.org 1.debian.pool.ntp.org 2.debian.pool.ntp.org 3.debian.pool.ntp.org\n" +
                    "#RootDistanceMaxSec=5\n" +
                    "#PollIntervalMinSec=32\n" +
                    "#PollIntervalMaxSec=2048\n" +
                    "#ConnectionRetrySec=30\n" +
                    "#SaveIntervalSec=60\n";
        } else {
            // Synchronisation is switched on before the addresses are checked.
            plineTools.execLinuxCli("/usr/bin/timedatectl", new String[]{"set-ntp", "true"}, true);

            Object addr1 = body.getOrDefault("address1", "");
            Object addr2 = body.getOrDefault("address2", "");
            // The request is rejected only when both addresses are blank. address1 is tested
            // without trimming and address2 after trimming, so address1 " " with an empty address2
            // passes.
            if (addr1.toString().isEmpty() && addr2.toString().trim().isEmpty())
                result.addMessage("Please enter the NTP server address");
            else if (containsLineBreak(addr1) || containsLineBreak(addr2))
                result.addMessage("The NTP server address is not valid");
            else
                ntp = "#  This file is part of systemd.\n" +
                        "#\n" +
                        "#  systemd is free software; you can redistribute it and/or modify it under the\n" +
                        "#  terms of the GNU Lesser General Public License as published by the Free\n" +
                        "#  Software Foundation; either version 2.1 of the License, or (at your option)\n" +
                        "#  any later version.\n" +
                        "#\n" +
                        "# Entries in this file show the compile time defaults. Local configuration\n" +
                        "# should be created by either modifying this file, or by creating \"drop-ins\" in\n" +
                        "# the timesyncd.conf.d/ subdirectory. The latter is generally recommended.\n" +
                        "# Defaults can be restored by simply deleting this file and all drop-ins.\n" +
                        "#\n" +
                        "# See timesyncd.conf(5) for details.\n" +
                        "\n" +
                        "[Time]\n" +
                        "NTP=" + addr1 + " " + addr2 + "\n" +
                        "#FallbackNTP=0.debian.pool.ntp.org 1.debian.pool.ntp.org 2.debian.pool.ntp.org 3.debian.pool.ntp.org\n" +
                        "#RootDistanceMaxSec=5\n" +
                        "#PollIntervalMinSec=32\n" +
                        "#PollIntervalMaxSec=2048\n" +
                        "#ConnectionRetrySec=30\n" +
                        "#SaveIntervalSec=60\n";
        }

        // A rejected request writes no file and asks for no reboot
        if (!result.getMessages().isEmpty()) {
            result.setHasError(true);
            return ResponseEntity.ok(result);
        }

        try {
            // The zone is read back from the host after the manual branch may have changed it, so
            // the database follows the zone that was actually applied.
            String timezone = GlobalTools.getTimeZone();

            // The whole file is replaced with the template chosen above. If opening or writing it
            // throws, the catch turns that into a message, and the message prevents the reboot.
            PrintWriter writer = new PrintWriter("/etc/systemd/timesyncd.conf");
            writer.print(ntp);
            writer.flush();
            writer.close();
            // Only NTP mode restarts timesyncd so it reads the new servers; manual mode leaves it
            // stopped.
            if (!Boolean.parseBoolean(manual.toString()))
                plineTools.execLinuxCli("systemctl", new String[]{"restart", "systemd-timesyncd"}, false);

            // ALTER DATABASE takes no bind parameters: the statement is built with the zone quoted by the server
            jdbcTemplate.execute(jdbcTemplate.queryForObject("SELECT format('ALTER DATABASE %I SET timezone TO %L', current_database(), ?)", String.class, timezone));
        } catch (Exception ignore) {
            userLogger.addLog("System Time Setting Update Failed");
            result.addMessage("An error has occurred. try again");
        }

        // Reboot so the new time settings take effect, only once they were written
        if (result.getMessages().isEmpty())
            plineTools.execLinuxCli("/usr/sbin/shutdown", new String[]{"-r", "now", "Set DateTime"}, true);

        // hasError is true when the file write or the database update failed, since the earlier
        // validation failures have already returned.
        result.setHasError(!result.getMessages().isEmpty());
        userLogger.addLog("System Time Setting Updated Successfully");
        return ResponseEntity.ok(result);
    }

    /**
     * Both \n and \r are refused, so an address cannot add a line of its own to timesyncd.conf;
     * value must be non-null because toString is called on it.
     */
    private static boolean containsLineBreak(Object value) {
        String text = value.toString();
        return text.indexOf('\n') >= 0 || text.indexOf('\r') >= 0;
    }
}
