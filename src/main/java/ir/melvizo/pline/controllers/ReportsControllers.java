/*
 * Serves the /reports REST endpoints. These cover call detail record (CDR) listings with links to
 * recorded audio, a CSV export, deletion of records and recordings, and live-call monitoring and
 * hangup built on the text output of PBX core commands. They also provide host usage figures and a
 * per-call tracking timeline. Most CDR and monitoring endpoints first pass a license check through
 * requireModule, which aborts with 403 when the module is off. The /cdr listing stores its
 * normalized filters in the shared params map under the session user's id, and /cdr-export reads
 * them back, so an export reflects the filters of that user's latest /cdr request. getLiveChannels
 * parses channel rows once and feeds the channel list, the online-call grouping and the hangup
 * check.
 */
package ir.melvizo.pline.controllers;

import ir.melvizo.pline.models.TblCdr;
import ir.melvizo.pline.models.network.NetworkSpeed;
import ir.melvizo.pline.models.plineUser.TblPlineUser;
import ir.melvizo.pline.models.sipUsers.TblSipUser;
import ir.melvizo.pline.plineServer.AppSettingsService;
import ir.melvizo.pline.plineServer.LicenseService;
import ir.melvizo.pline.plineServer.PlineTools;
import ir.melvizo.pline.plineServer.UserLogger;
import ir.melvizo.pline.plineServer.apiResult.ApiResult;
import ir.melvizo.pline.plineServer.tools.GlobalTools;
import ir.melvizo.pline.plineServer.tools.Helper;
import ir.melvizo.pline.plineServer.tools.SystemInformation.CallInformation;
import ir.melvizo.pline.plineServer.tools.SystemInformation.ChannelInformation;
import ir.melvizo.pline.plineServer.tools.SystemInformation.OnlineCall;
import ir.melvizo.pline.repositories.SipUsersRepository;
import ir.melvizo.pline.repositories.cdr.CdrRepository;
import ir.melvizo.pline.repositories.plineUser.UserLogsRepository;

import jakarta.servlet.http.HttpSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Cross-origin requests are accepted from any origin, and browsers may cache preflight results for
 * 3600 seconds.
 */
@RestController
@CrossOrigin(origins = "*", maxAge = 3600)
@RequestMapping("/reports")
public class ReportsControllers {

    /**
     * Supplies the deleteCdr and deleteCallRecord settings checked for the account with id 1.
     */
    private AppSettingsService appSettingsService;
    /**
     * Source of CDR pages and rows for listing, export, deletion and call tracking.
     */
    private CdrRepository cdrRepository;
    /**
     * Runs PBX core commands, writes the PBX log, and supplies the call recording base path and
     * network speeds.
     */
    private PlineTools plineTools;
    /**
     * Writes audit entries for exports, deletions and hangups.
     */
    private UserLogger userLogger;
    /**
     * Used to map a caller id to its SIP user's display name.
     */
    private SipUsersRepository sipUsersRepository;
    /**
     * Turns a missing text filter into an empty string before it reaches the repository, e.g.
     * src=null becomes "". Numeric and date filters are passed unchanged, so only text filters get
     * this treatment.
     */
    private static String cdrFilter(String s) {
        return s == null ? "" : s;
    }
    /**
     * Counts unapproved user log entries for /count-changed.
     */
    private UserLogsRepository userLogsRepository;

    @Autowired
    public void setAppSettingsService(AppSettingsService appSettingsService) {
        this.appSettingsService = appSettingsService;
    }

    @Autowired
    public void setUserLogsRepository(UserLogsRepository userLogsRepository) {
        this.userLogsRepository = userLogsRepository;
    }

    @Autowired
    public void setUserLogger(UserLogger userLogger) {
        this.userLogger = userLogger;
    }

    @Autowired
    public void setPlineTools(PlineTools plineTools) {
        this.plineTools = plineTools;
    }

    @Autowired
    public void setCdrRepository(CdrRepository cdrRepository) {
        this.cdrRepository = cdrRepository;
    }

    @Autowired
    public void setSipUsersRepository(SipUsersRepository sipUsersRepository) {
        this.sipUsersRepository = sipUsersRepository;
    }

    /**
     * Decides whether the cdrReport, callMonitoring and callTrack feature modules may be served.
     */
    private LicenseService licenseService;

    @Autowired
    public void setLicenseService(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    /**
     * Throws ResponseStatusException with FORBIDDEN when the module key is not enabled. Called
     * outside a try block, Spring turns this into a 403 response. getCallTracking calls it inside
     * its try, so there it becomes an error ApiResult with status 200.
     */
    private void requireModule(String moduleKey) {
        if (!licenseService.isModuleEnabled(moduleKey)) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN, "License module is not enabled: " + moduleKey);
        }
    }


    /**
     * Looks up a SIP user whose name equals the caller id and returns its caller id name, falling
     * back to the raw caller id when none exists. It is called once per parsed channel row, so
     * each row costs one repository query.
     */
    private String callerIdName(String callerId) {
        Optional<TblSipUser> sipUser = sipUsersRepository.findByName(callerId);
        if (sipUser.isPresent()) {
            return sipUser.get().getCallerIdName();
        }
        return callerId;
    }

    /**
     * Parses "core show channels concise" output, whose fields are separated by "!", into one
     * CallInformation per row of exactly 14 fields; rows of any other length are logged and
     * skipped. Any exception, including a null row list from the command, is logged and ends
     * parsing, returning the rows collected so far. Callers therefore always get a list, possibly
     * empty.
     */
    private List<CallInformation> getLiveChannels() {
        List<CallInformation> callDataList = new ArrayList<>();

        try {
            // اجرای دستور Online برای دریافت لیستی از تماس‌ها
            List<String> rows = plineTools.execCoreCommand("core show channels concise");

            // Counter for synthesized bridge ids, so each channel without a bridge gets its own id
            // and is never grouped with another by onLineCalls.
            int i = 0;
            for (String row : rows) {
                // شکستن هر سطر به ستون‌هایی جدا شده با "!"
                String[] columns = row.split("!");
                CallInformation callData = new CallInformation();
                if (columns.length == 14) {
                    callData.setChannel(columns[0].trim()); // نام کانال
                    callData.setContext(columns[1].trim());
                    callData.setExtension(columns[2].trim());
                    callData.setPriority(columns[3].trim());
                    callData.setState(columns[4].trim());
                    callData.setApplication(columns[5].trim());
                    callData.setData(columns[6].trim());
                    callData.setCallerID(callerIdName(columns[7].trim())); // شناسه تماس گیرنده
                    callData.setAccountCode(columns[8].trim());
                    callData.setPeerAccount(columns[9].trim());
                    callData.setChannelState(columns[10].trim());
                    callData.setDuration(columns[11].trim()); // طول مدت تماس
                    // A blank bridge id becomes "bridge_id_" plus the counter, e.g. the first two
                    // unbridged channels get bridge_id_0 and bridge_id_1. Only rows with a blank
                    // bridge advance the counter.
                    callData.setBridgeID(columns[12].trim().isEmpty() ? "bridge_id_" + (i++) : columns[12].trim());
                    callData.setUniqueId(columns[13].trim());

                    // افزودن داده‌ها به لیست
                    callDataList.add(callData);
                } else {
                    plineTools.plineLogger("Invalid Online columns: length=" + columns.length);
                }
            }

        } catch (Exception ex) {
            plineTools.plineLogger(ex.getMessage());
        }

        return callDataList;
    }


    // The filters of each panel user's last CDR list, by user id, for that user's CSV export.
    Map<Long, Map<String, Object>> params = new ConcurrentHashMap<>();

    /**
     * Writes every CDR matching the session user's stored filters to a new randomly named CSV
     * under the base directory's download folder, then returns its web path. When this user has no
     * stored filters, text filters are empty, dates are null and direction is "all". Any failure
     * is logged, and the path is still placed in the result.
     */
    @GetMapping("/cdr-export")
    public ResponseEntity<?> exportCsv(HttpSession session) {
        requireModule("cdrReport");
        ApiResult result = new ApiResult();
        String name = GlobalTools.getRandomString() + ".csv";

        try {
            // The session attribute "user" must hold a TblPlineUser; its id selects the filters
            // saved by the /cdr endpoint.
            Map<String, Object> params = this.params.getOrDefault(((TblPlineUser) session.getAttribute("user")).getId(), new HashMap<>());
            // mkdirs also creates any missing parent folders; its result is not checked.
            File dir = new File(GlobalTools.getBaseDir() + "/download/");
            if (!dir.exists())
                dir.mkdirs();

            FileOutputStream fos = new FileOutputStream(GlobalTools.getBaseDir() + "/download/" + name);

            // UTF-8 BOM
            fos.write(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF});

            // The writer wraps the stream after the BOM bytes, so the BOM stays first and all
            // following text is UTF-8; autoflush is on for println.
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(fos, StandardCharsets.UTF_8), true);

            // CSV Header
            String[] headers = {
                    "calldate", "clid", "src", "dst", "dcontext", "channel", "dstchannel",
                    "lastapp", "lastdata", "duration", "billsec", "disposition",
                    "amaflags", "accountcode", "uniqueid", "peeraccount", "linkedid",
                    "sequence", "userfield", "real_dst",
                    "call_on_trunk", "target", "target_name", "direction_call"
            };

            StringBuilder header = new StringBuilder();
            for (String h : headers) {
                header.append("\"").append(h).append("\"").append(",");
            }
            // Drops the trailing comma, e.g. "a","b", becomes "a","b".
            writer.println(header.substring(0, header.length() - 1));

            // Filters
            String ofCallDate = params.get("ofCallDate") != null ? params.get("ofCallDate").toString() : null;
            String toCallDate = params.get("toCallDate") != null ? params.get("toCallDate").toString() : null;

            String src = params.get("src") != null ? params.get("src").toString() : null;
            String real_dst = params.get("real_dst") != null ? params.get("real_dst").toString() : null;

            // Numeric filters are re-parsed from their stored form with Long.valueOf, so a stored
            // non-numeric text would throw and abort the export.
            Long start_billSec = params.get("start_billSec") != null ? Long.valueOf(params.get("start_billSec").toString()) : null;
            Long end_billSec = params.get("end_billSec") != null ? Long.valueOf(params.get("end_billSec").toString()) : null;

            Long start_duration = params.get("start_duration") != null ? Long.valueOf(params.get("start_duration").toString()) : null;
            Long end_duration = params.get("end_duration") != null ? Long.valueOf(params.get("end_duration").toString()) : null;

            String disposition = params.get("disposition") != null ? params.get("disposition").toString() : null;
            String target = params.get("target") != null ? params.get("target").toString() : null;
            String target_name = params.get("target_name") != null ? params.get("target_name").toString() : null;

            String call_on_trunk = params.get("call_on_trunk") != null ? params.get("call_on_trunk").toString() : null;
            String do_record_file = params.get("do_record_file") != null ? params.get("do_record_file").toString() : null;

            // A missing direction exports as "all", including "local", which /cdr stores as null.
            String direction_call = params.get("direction_call") != null
                    ? params.get("direction_call").toString()
                    : "all";

            // A single page of Integer.MAX_VALUE rows, newest first, fetches every match at once
            // instead of paging.
            Pageable pageable = PageRequest.of(
                    0,
                    Integer.MAX_VALUE,
                    Sort.by(Sort.Direction.DESC, "calldate")
            );

            Page<TblCdr> cdrPage = cdrRepository.findAllBy(
                    ofCallDate,
                    toCallDate,
                    cdrFilter(src),
                    cdrFilter(real_dst),
                    start_billSec,
                    end_billSec,
                    cdrFilter(disposition),
                    cdrFilter(target),
                    cdrFilter(target_name),
                    start_duration,
                    end_duration,
                    cdrFilter(call_on_trunk),
                    cdrFilter(do_record_file),
                    cdrFilter(direction_call == null ? "all" : direction_call),
                    pageable
            );

            // Only the target and target name are defaulted to empty here; other null cells are
            // emptied while the row is built below.
            cdrPage.forEach(cdr -> {
                String[] rowData = {
                        cdr.getCalldate().toString(),
                        cdr.getClid(),
                        cdr.getSrc(),
                        cdr.getDst(),
                        cdr.getDcontext(),
                        cdr.getChannel(),
                        cdr.getDstchannel(),
                        cdr.getLastapp(),
                        cdr.getLastdata(),
                        String.valueOf(cdr.getDuration()),
                        String.valueOf(cdr.getBillsec()),
                        cdr.getDisposition(),
                        String.valueOf(cdr.getAmaflags()),
                        cdr.getAccountcode(),
                        cdr.getUniqueid(),
                        cdr.getPeeraccount(),
                        cdr.getLinkedid(),
                        String.valueOf(cdr.getSequence()),
                        cdr.getUserfield(),
                        cdr.getReal_dst(),
                        cdr.getCall_on_trunk(),
                        cdr.getTarget() == null ? "" : cdr.getTarget(),
                        cdr.getTarget_name() == null ? "" : cdr.getTarget_name(),
                        cdr.getDirection_call()
                };

                // Each cell is quoted, and any embedded double quote is removed rather than
                // escaped, e.g. a clid of "Ann" <201> is written as "Ann <201>". Null cells become
                // empty quotes.
                StringBuilder row = new StringBuilder();
                for (String cell : rowData) {
                    row.append("\"")
                            .append(cell == null ? "" : cell.replace("\"", ""))
                            .append("\"")
                            .append(",");
                }
                writer.println(row.substring(0, row.length() - 1));
            });

            // Flushing and closing the writer pushes the buffered text into the file before the
            // audit entry records success.
            writer.flush();
            writer.close();
            fos.close();
            userLogger.addLog("Exported CSV of Reports");

        } catch (Exception ex) {
            // Audit and PBX logs record the failure; the response is still 200 with the generated
            // path.
            userLogger.addLog("Failed to Export CSV of Reports");
            plineTools.plineLogger(ex.getMessage());
        }

        result.addResult("path", "/download/" + name);
        return ResponseEntity.ok(result);
    }


    /**
     * Lists CDRs like /cdr but does not save filters for export. For each answered call on the
     * page, it looks for a recording and sets record_file to a download link. Blank dates, as well
     * as missing ones, fall back to today's full day.
     */
    @GetMapping("/records")
    public Map<String, Object> indexRecords(@RequestParam(value = "ofCallDate", required = false) String ofCallDate,
                                            @RequestParam(value = "toCallDate", required = false) String toCallDate,
                                            @RequestParam(value = "src", required = false) String src,
                                            @RequestParam(value = "real_dst", required = false) String real_dst,
                                            @RequestParam(value = "start_billSec", required = false) Long start_billSec,
                                            @RequestParam(value = "end_billSec", required = false) Long end_billSec,
                                            @RequestParam(value = "start_duration", required = false) Long start_duration,
                                            @RequestParam(value = "end_duration", required = false) Long end_duration,
                                            @RequestParam(value = "disposition", required = false) String disposition,
                                            @RequestParam(value = "target", required = false) String target,
                                            @RequestParam(value = "target_name", required = false) String target_name,
                                            @RequestParam(value = "call_on_trunk", required = false) String call_on_trunk,
                                            @RequestParam(value = "do_record_file", required = false) String do_record_file,
                                            @RequestParam(value = "direction_call", required = false, defaultValue = "all") String direction_call,
                                            Pageable pageable) {

        requireModule("cdrReport");

        Pageable finalPageable;

        // A sort from the request is kept. Otherwise the page is sorted by calldate, newest first,
        // keeping the requested page number and size.
        if (pageable.getSort().isSorted()) {
            finalPageable = pageable;
        } else {
            finalPageable = PageRequest.of(
                    pageable.getPageNumber(),
                    pageable.getPageSize(),
                    Sort.by("calldate").descending() // Default
            );
        }


        LocalDate today = LocalDate.now();
        if (ofCallDate != null && !ofCallDate.isBlank()) {
            // Slashes in dates become dashes, so a yyyy/MM/dd value becomes yyyy-MM-dd.
            ofCallDate = ofCallDate.replace("/", "-");
        } else {
            // LocalDate's text form is yyyy-MM-dd, so the default range runs from "<today>
            // 00:00:00" to "<today> 23:59:59" in the server's time zone.
            ofCallDate = today + " 00:00:00";
        }
        if (toCallDate != null && !toCallDate.isBlank()) {
            toCallDate = toCallDate.replace("/", "-");
        } else {
            toCallDate = today + " 23:59:59";
        }

        Page<TblCdr> cdrPage = cdrRepository.findAllBy(ofCallDate, toCallDate, cdrFilter(src), cdrFilter(real_dst), start_billSec, end_billSec, cdrFilter(disposition),
                cdrFilter(target), cdrFilter(target_name), start_duration, end_duration, cdrFilter(call_on_trunk), cdrFilter(do_record_file), cdrFilter(direction_call == null ? "all" : direction_call),
                finalPageable);

        // Recordings are looked up under this base path in yyyy/MM/dd folders named by each call's
        // date.
        String recordBasePath = plineTools.getCallRecordPath();

        cdrPage.forEach(cdr -> {
            // Only answered calls with a date and an existing day folder get a link; all other
            // rows are left unchanged.
            if (!"ANSWERED".equalsIgnoreCase(cdr.getDisposition())) {
                return;
            }

            if (cdr.getCalldate() == null) {
                return;
            }

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
            String formattedDate = formatter.format(cdr.getCalldate());

            File recordDirectory = new File(recordBasePath, formattedDate);
            if (!recordDirectory.exists() || !recordDirectory.isDirectory()) {
                return;
            }

            String uniqueId = cdr.getUniqueid();
            if (uniqueId != null && !uniqueId.isBlank()) {
                File exactRecordFile = new File(recordDirectory, uniqueId + ".wav");
                // A file of 1024 bytes or less counts as having no recording.
                if (exactRecordFile.isFile() && exactRecordFile.length() > 1024) {
                    String dateParam = formattedDate.replace("/", "-");
                    // The link replaces the folder's slashes with dashes, e.g. folder yyyy/MM/dd
                    // and id U give /download/record?date=yyyy-MM-dd&id=U.
                    cdr.setRecord_file("/download/record?date=" + dateParam + "&id=" + uniqueId);
                    return;
                }

                // The linked id's file is tried only when the unique id is non-blank and its own
                // file is missing or too small.
                String linkedId = cdr.getLinkedid();
                if (linkedId != null && !linkedId.isBlank()) {
                    File linkedRecordFile = new File(recordDirectory, linkedId + ".wav");
                    if (linkedRecordFile.isFile() && linkedRecordFile.length() > 1024) {
                        String dateParam = formattedDate.replace("/", "-");
                        cdr.setRecord_file("/download/record?date=" + dateParam + "&id=" + linkedId);
                    }
                }
            }
        });

        // The response mirrors the Page's content and counters as a plain map.
        Map<String, Object> response = new HashMap<>();
        response.put("content", cdrPage.getContent());
        response.put("page", cdrPage.getNumber());
        response.put("size", cdrPage.getSize());
        response.put("totalElements", cdrPage.getTotalElements());
        response.put("totalPages", cdrPage.getTotalPages());

        // queryParam holds the effective filters, including any filled-in default dates, so
        // navigation links repeat the same day range rather than re-defaulting.
        Map<String, Object> queryParam = new HashMap<>();
        queryParam.put("ofCallDate", ofCallDate);
        queryParam.put("toCallDate", toCallDate);
        queryParam.put("src", src);
        queryParam.put("real_dst", real_dst);
        queryParam.put("start_billSec", start_billSec);
        queryParam.put("end_billSec", end_billSec);
        queryParam.put("disposition", disposition);
        queryParam.put("call_on_trunk", call_on_trunk);
        queryParam.put("target", target);
        queryParam.put("target_name", target_name);
        queryParam.put("start_duration", start_duration);
        queryParam.put("end_duration", end_duration);
        queryParam.put("do_record_file", do_record_file);
        queryParam.put("direction_call", direction_call);

        // first/prev appear only when a previous page exists, and next/last only when a next page
        // exists. Pages are zero-based, so last is totalPages minus one, e.g. 5 pages give page 4.
        if (cdrPage.hasPrevious()) {
            response.put("first", Helper.buildPageUri(UriComponentsBuilder.fromUriString("/reports/records"), queryParam, finalPageable.first()));
            response.put("prev", Helper.buildPageUri(UriComponentsBuilder.fromUriString("/reports/records"), queryParam, finalPageable.previousOrFirst()));
        }
        if (cdrPage.hasNext()) {
            response.put("next", Helper.buildPageUri(UriComponentsBuilder.fromUriString("/reports/records"), queryParam, finalPageable.next()));
            int lastPage = cdrPage.getTotalPages() - 1;
            response.put("last", Helper.buildPageUri(UriComponentsBuilder.fromUriString("/reports/records"), queryParam, finalPageable.withPage(lastPage)));
        }

        return response;
    }


    /**
     * Lists CDRs for the given filters and pagination. It also saves the normalized filters under
     * the session user's id for /cdr-export.
     */
    @GetMapping("/cdr")
    public Map<String, Object> index(@RequestParam(value = "ofCallDate", required = false) String ofCallDate,
                                     @RequestParam(value = "toCallDate", required = false) String toCallDate,
                                     @RequestParam(value = "src", required = false) String src,
                                     @RequestParam(value = "real_dst", required = false) String real_dst,
                                     @RequestParam(value = "start_billSec", required = false) Long start_billSec,
                                     @RequestParam(value = "end_billSec", required = false) Long end_billSec,
                                     @RequestParam(value = "start_duration", required = false) Long start_duration,
                                     @RequestParam(value = "end_duration", required = false) Long end_duration,
                                     @RequestParam(value = "disposition", required = false) String disposition,
                                     @RequestParam(value = "target", required = false) String target,
                                     @RequestParam(value = "target_name", required = false) String target_name,
                                     @RequestParam(value = "call_on_trunk", required = false) String call_on_trunk,
                                     @RequestParam(value = "do_record_file", required = false) String do_record_file,
                                     @RequestParam(value = "direction_call", required = false, defaultValue = "all") String direction_call,
                                     Pageable pageable, HttpSession session) {
        requireModule("cdrReport");

        Pageable sortedPageable;

        if (pageable.getSort().isSorted()) {
            sortedPageable = pageable;
        } else {
            sortedPageable = PageRequest.of(
                    pageable.getPageNumber(),
                    pageable.getPageSize(),
                    Sort.by("calldate").descending() // Default
            );
        }


        // A "local" direction is stored and linked as null and queried as "all".
        if ("local".equalsIgnoreCase(direction_call)) direction_call = null;

        LocalDate today = LocalDate.now();
        // Unlike /records, only a missing date gets today's default; a blank one is passed through
        // as is.
        if (ofCallDate != null) {
            ofCallDate = ofCallDate.replace("/", "-");
        } else {
            // Formats today's start of day as yyyy-MM-dd, giving the same default range as
            // /records.
            ofCallDate = (today.atStartOfDay().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")) + " 00:00:00");
        }
        if (toCallDate != null) {
            toCallDate = toCallDate.replace("/", "-");
        } else {
            toCallDate = (today.atStartOfDay().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")) + " 23:59:59");
        }
        Map<String, Object> params = new HashMap<>();
        // Replaces this user's previous filters, so each user id keeps only the latest set.
        this.params.put(((TblPlineUser) session.getAttribute("user")).getId(), params);
        params.put("ofCallDate", ofCallDate);
        params.put("toCallDate", toCallDate);
        params.put("src", src);
        params.put("real_dst", real_dst);
        params.put("start_billSec", start_billSec);
        params.put("end_billSec", end_billSec);
        params.put("start_duration", start_duration);
        params.put("end_duration", end_duration);
        params.put("disposition", disposition);
        params.put("target", target);
        params.put("target_name", target_name);
        params.put("call_on_trunk", call_on_trunk);
        params.put("do_record_file", do_record_file);
        params.put("direction_call", direction_call);

        Page<TblCdr> cdrPage = cdrRepository.findAllBy(ofCallDate, toCallDate, cdrFilter(src), cdrFilter(real_dst), start_billSec, end_billSec,
                cdrFilter(disposition), cdrFilter(target), cdrFilter(target_name), start_duration, end_duration, cdrFilter(call_on_trunk), cdrFilter(do_record_file),
                cdrFilter(direction_call == null ? "all" : direction_call), sortedPageable);

        Map<String, Object> response = new HashMap<>();
        response.put("content", cdrPage.getContent());
        response.put("page", cdrPage.getNumber());
        response.put("size", cdrPage.getSize());
        response.put("totalElements", cdrPage.getTotalElements());
        response.put("totalPages", cdrPage.getTotalPages());

        Map<String, Object> queryParam = new HashMap<>();
        queryParam.put("ofCallDate", ofCallDate);
        queryParam.put("toCallDate", toCallDate);
        queryParam.put("src", src);
        queryParam.put("real_dst", real_dst);
        queryParam.put("start_billSec", start_billSec);
        queryParam.put("end_billSec", end_billSec);
        queryParam.put("disposition", disposition);
        queryParam.put("call_on_trunk", call_on_trunk);
        queryParam.put("target", target);
        queryParam.put("target_name", target_name);
        queryParam.put("start_duration", start_duration);
        queryParam.put("end_duration", end_duration);
        queryParam.put("do_record_file", do_record_file);
        queryParam.put("direction_call", direction_call);

        if (cdrPage.hasPrevious()) {
            response.put("first", Helper.buildPageUri(UriComponentsBuilder.fromUriString("/reports/cdr"), queryParam, pageable.first()));
            response.put("prev", Helper.buildPageUri(UriComponentsBuilder.fromUriString("/reports/cdr"), queryParam, pageable.previousOrFirst()));
        }
        if (cdrPage.hasNext()) {
            response.put("next", Helper.buildPageUri(UriComponentsBuilder.fromUriString("/reports/cdr"), queryParam, pageable.next()));
            int lastPage = cdrPage.getTotalPages() - 1;
            response.put("last", Helper.buildPageUri(UriComponentsBuilder.fromUriString("/reports/cdr"), queryParam, pageable.withPage(lastPage)));
        }

        return response;
    }

    @DeleteMapping("/cdr/{id}")
    public ResponseEntity<?> deleteCdr(HttpSession session, @PathVariable("id") long id) {
        requireModule("cdrReport");
        // The label clid-real_dst is read before the try, so it is null in the audit text when the
        // id is unknown.
        String item = cdrRepository.findById(id).map(cdr -> cdr.getClid() + "-" + cdr.getReal_dst()).orElse(null);
        ApiResult apiResult = new ApiResult();
        try {
            TblPlineUser user = (TblPlineUser) session.getAttribute("user");

            // Only the account with id 1 is gated by the deleteCdr setting; other accounts pass
            // this check.
            if ((user.getId() == 1) && !this.appSettingsService.getAppSettings().isDeleteCdr()) {
                throw new Exception("Access to this process is restricted in the system");
            }

            Optional<TblCdr> data = cdrRepository.findById(id);

            if (data.isPresent()) {
                TblCdr cdr = data.get();
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
                String formattedDate = formatter.format(cdr.getCalldate());
                // The path joins the recording base path, the call date as yyyy/MM/dd and
                // uniqueid.wav by plain string concatenation. Only the unique id is used here,
                // whereas /records also tries the linked id.
                String recordPath = this.plineTools.getCallRecordPath() + formattedDate + "/" + cdr.getUniqueid() + ".wav";

                File file = new File(recordPath);
                if (file.exists()) {
                    // The file is deleted before the row. The delete result is not checked, so the
                    // row is removed even if the file remains.
                    file.delete();
                }
                cdrRepository.deleteById(id);
                apiResult.setHasError(false);
                userLogger.addLog("Call Report (" + item + ") was Deleted");
            } else {
                throw new Exception("An error has occurred. try again");
            }
        } catch (Exception ex) {
            apiResult.addMessage(ex.getMessage());
            userLogger.addLog("Failed to Delete Call Report (" + item + ")");
            apiResult.setHasError(true);
        }

        return ResponseEntity.ok(apiResult);
    }

    /**
     * Deletes only the recording file of a CDR and keeps the row; the account with id 1 needs the
     * deleteCallRecord setting. A missing CDR, a missing file or any exception yields hasError
     * true with a message and status 200.
     */
    @DeleteMapping("/call/{id}")
    public ResponseEntity<?> deleteCallFileRecord(HttpSession session, @PathVariable("id") long id) {

        ApiResult apiResult = new ApiResult();
        String item = cdrRepository.findById(id).map(cdr -> cdr.getClid() + "-" + cdr.getReal_dst()).orElse(null);
        try {
            TblPlineUser user = (TblPlineUser) session.getAttribute("user");

            if ((user.getId() == 1) && !this.appSettingsService.getAppSettings().isDeleteCallRecord()) {
                throw new Exception("Access to this process is restricted in the system");
            }

            Optional<TblCdr> data = cdrRepository.findById(id);

            if (data.isPresent()) {
                TblCdr cdr = data.get();
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
                String formattedDate = formatter.format(cdr.getCalldate());
                String recordPath = this.plineTools.getCallRecordPath() + formattedDate + "/" + cdr.getUniqueid() + ".wav";
                File file = new File(recordPath);
                // A missing file is logged with its full path and reported only as "Call File Not
                // Found".
                if (!file.exists()) {
                    this.plineTools.plineLogger("Call File Not Found: " + recordPath);
                    throw new Exception("Call File Not Found");
                }
                file.delete();
                apiResult.setHasError(false);
                userLogger.addLog("Call Record (" + item + ") was Deleted");
            } else {
                throw new Exception("An error has occurred. try again");
            }
        } catch (Exception ex) {
            apiResult.addMessage(ex.getMessage());
            userLogger.addLog("Failed to Delete Call Record (" + item + ")");
            apiResult.setHasError(true);
        }
        return ResponseEntity.ok(apiResult);
    }

    /**
     * Returns CPU usage as GlobalTools produces it; like /memory and /hard-disk, it has no license
     * check.
     */
    @GetMapping("/cpu")
    public ResponseEntity<?> cpuInfo() {

        return ResponseEntity.ok(GlobalTools.cpuUsage());

    }

    @GetMapping("/memory")
    public ResponseEntity<?> memoryInfo() {
        return ResponseEntity.ok(GlobalTools.memoryUsage());
    }

    @GetMapping("/hard-disk")
    public ResponseEntity<?> hardDisk() {
        // Disk information is requested for the call recording path.
        return ResponseEntity.ok(GlobalTools.getHardDiskInfo(this.plineTools.getCallRecordPath()));
    }

    /**
     * Returns the parsed live channels in the row form built by getLiveChannels.
     */
    @GetMapping("/channels")
    public ResponseEntity<?> channels() {
        requireModule("callMonitoring");
        return ResponseEntity.ok(this.getLiveChannels());
    }

    /**
     * Parses "core show calls uptime seconds" by matching keywords in each lowercased row. A null
     * row list gives defaults: unlimited max calls and zero current calls, processed calls and
     * uptime. Keys whose rows never appear are absent from the result.
     */
    @GetMapping("/call-info")
    public ResponseEntity<?> callInfo() {
        requireModule("callMonitoring");
        List<String> rows = this.plineTools.execCoreCommand("core show calls uptime seconds");

        Map<String, Object> map = new HashMap<>();

        if (rows == null) {
            Map<String, Object> calls = new HashMap<>();
            calls.put("max_call", "unlimited");
            calls.put("cur_call", 0);
            map.put("active_calls", calls);
            map.put("calls_processed", 0);
            map.put("system_uptime", 0);
            return ResponseEntity.ok(map);
        }
        for (String row : rows) {
            // شکستن هر سطر به ستون‌هایی جدا شده با یک فضای خالی
            String[] columns = GlobalTools.removeEmptyElement(row.split(" "));

            if (row.trim().toLowerCase().contains("calls processed")) {
                // The first token of the processed-calls row is taken as the count.
                map.put("calls_processed", columns[0].trim());
            } else if (row.trim().toLowerCase().contains("system uptime")) {
                // The uptime is the row text after the "System uptime:" label; replace is
                // case-sensitive, so a differently cased label stays in the value.
                map.put("system_uptime", row.replace("System uptime:", "").trim());
            } else if (row.trim().toLowerCase().contains("max active call")) {
                Map<String, Object> calls = new HashMap<>();
                // Tokens 0, 2 and 7 of the active-call row give current calls, max calls and
                // capacity. A shorter row throws ArrayIndexOutOfBoundsException, which this method
                // does not catch.
                calls.put("max_call", columns[2].trim());
                calls.put("cur_call", columns[0].trim());
                calls.put("capacity", columns[7].trim());
                map.put("active_calls", calls);
            }
        }

        return ResponseEntity.ok(map);
    }

    /**
     * Parses "pjsip show channelstats" into ChannelInformation, keeping only whitespace-split
     * lines of exactly 13 fields. A 13-field line whose numeric fields fail to parse is silently
     * skipped.
     */
    @GetMapping("/channel-stats")
    public ResponseEntity<?> channelStats(String[] args) {
        requireModule("callMonitoring");
        List<String> input = this.plineTools.execCoreCommand("pjsip show channelstats");
        List<ChannelInformation> channelInfos = new ArrayList<>();
        for (String line : input) {
            String[] parts = line.split("\\s+");
            try {
                if (parts.length == 13) {
                    ChannelInformation channelInfo = new ChannelInformation();
                    channelInfo.setBridgeId(parts[0]);
                    channelInfo.setChannelId(parts[1]);
                    channelInfo.setUpTime(parts[2]);
                    channelInfo.setCodec(parts[3]);
                    channelInfo.setReceiveCount(Integer.parseInt(parts[4]));
                    channelInfo.setReceiveLost(Integer.parseInt(parts[5]));
                    channelInfo.setReceiveLostPct(Double.parseDouble(parts[6]));
                    channelInfo.setReceiveJitter(Double.parseDouble(parts[7]));
                    channelInfo.setTransmitCount(Integer.parseInt(parts[8]));
                    channelInfo.setTransmitLost(Integer.parseInt(parts[9]));
                    channelInfo.setTransmitLostPct(Double.parseDouble(parts[10]));
                    channelInfo.setTransmitJitter(Double.parseDouble(parts[11]));
                    channelInfo.setRtt(Double.parseDouble(parts[12]));
                    channelInfos.add(channelInfo);
                }
            } catch (Exception ignore) {
            }
        }
        return ResponseEntity.ok(channelInfos);
    }

    /**
     * Builds one OnlineCall per bridge by grouping live channels on bridge id and ordering each
     * group by unique id, ignoring case, so index 0 is used as the source. Groups of one or two
     * channels produce a call; larger groups are skipped. An exception in one group is logged, and
     * the remaining groups are still processed.
     */
    @GetMapping("/online-calls")
    public ResponseEntity<?> onLineCalls() {
        requireModule("callMonitoring");
        List<OnlineCall> list = new ArrayList<>();
        List<CallInformation> calls = this.getLiveChannels();
        calls.stream().flatMap(x -> Stream.of(x.getBridgeID())).distinct().toList().forEach(x -> {
            try {
                List<CallInformation> data = calls.stream().filter(b -> b.getBridgeID().equalsIgnoreCase(x)).sorted((a, b) -> a.getUniqueId().compareToIgnoreCase(b.getUniqueId())).toList();
                OnlineCall call = new OnlineCall();
                if (data.size() == 1) {
                    call.setSourceChannel(data.get(0).getChannel());
                    call.setDestinationChannel("");
                    // For extension "s", the destination is the application data up to the first
                    // comma with SIP/ and PJSIP/ removed, e.g. PJSIP/201,30 gives 201. Data
                    // without a comma makes substring throw, and the group is logged and dropped.
                    if (data.get(0).getExtension().equalsIgnoreCase("s")) {
                        String destination = data.get(0).getData();
                        destination = destination.substring(0, destination.indexOf(",")).replace("SIP/", "")
                                .replace("PJSIP/", "");
                        call.setDestination(destination);
                    } else {
                        call.setDestination(data.get(0).getExtension());
                    }
                    call.setStatus(data.get(0).getState());
                    call.setDuration(data.get(0).getDuration());
                    call.setCallerId(data.get(0).getCallerID());
                    call.setSrcTarget(data.get(0).getContext());
                    call.setDstTarget("");
                    list.add(call);
                } else if (data.size() == 2) {
                    call.setSourceChannel(data.get(0).getChannel());
                    call.setDestinationChannel(data.get(1).getChannel());
                    if (data.get(0).getExtension().equalsIgnoreCase("s")) {
                        // With two channels and extension "s", the destination is the second
                        // channel's caller id, already mapped to a display name.
                        call.setDestination(data.get(1).getCallerID());
                    } else {
                        call.setDestination(data.get(0).getExtension());
                    }
                    call.setStatus(data.get(0).getState());
                    call.setDuration(data.get(0).getDuration());
                    call.setCallerId(data.get(0).getCallerID());
                    call.setSrcTarget(data.get(0).getContext());
                    call.setDstTarget(data.get(1).getContext());
                    list.add(call);
                }
            } catch (Exception ex) {
                plineTools.plineLogger(ex.getMessage());
            }
        });
        return ResponseEntity.ok(list);
    }

    /**
     * Hangs up a channel only when its name exactly equals one in the current live list, so only a
     * name the channel listing reports is appended to the hangup command. Otherwise nothing runs,
     * and the response is 200 with an empty body either way.
     */
    @PostMapping("/hangup")
    public ResponseEntity<?> hangupCall(@RequestBody Map<String, String> body) {
        requireModule("callMonitoring");
        String channel = body.get("channel");
        boolean isLiveChannel = channel != null
                && this.getLiveChannels().stream().anyMatch(c -> channel.equals(c.getChannel()));
        if (isLiveChannel) {
            this.plineTools.execCoreCommand("hangup request " + channel);
            this.userLogger.addLog("Hangup Calls in Call Monitoring");
        }
        return ResponseEntity.ok(null);
    }

    /**
     * Any failure reading speeds yields an empty array instead of an error.
     */
    @GetMapping("/network")
    public ResponseEntity<?> networkSpeed() {
        try {
            return ResponseEntity.ok(this.plineTools.getNetworkSpeeds());
        } catch (Exception ignore) {
            return ResponseEntity.ok(new NetworkSpeed[]{});
        }
    }

    /**
     * Reports the number of user log entries not yet approved under "cnt".
     */
    @GetMapping("/count-changed")
    public ResponseEntity<?> countChangedConfig() {
        ApiResult apiResult = new ApiResult();
        try {
            apiResult.addResult("cnt", userLogsRepository.countAllByApprove(false));
            return ResponseEntity.ok(apiResult);
        } catch (Exception ignore) {
            apiResult.addMessage("An error has occurred. try again");
            apiResult.setHasError(!apiResult.isHasError());
            return ResponseEntity.ok(apiResult);
        }
    }

    /**
     * Builds a timeline of one call from all CDRs sharing the given linked id, in sequence order.
     * A QUEUE or DIAL leg that matches the last entry of the same kind is folded into it, summing
     * durations and counts and moving its endTime. A disabled callTrack module or any exception is
     * returned as an error ApiResult with status 200.
     */
    @PostMapping("/call-tracking")
    public ResponseEntity<ApiResult> getCallTracking(@RequestBody Map<String, Object> payload) {
        ApiResult result = new ApiResult();
        try {
            requireModule("callTrack");
            // The payload's "uniqueid" is matched against linkedid; a non-string value throws
            // ClassCastException and ends in the error result.
            String uniqueId = (String) payload.get("uniqueid");
            List<TblCdr> cdrs = cdrRepository.findByLinkedidOrderBySequenceAsc(uniqueId);

            List<Map<String, Object>> logs = new ArrayList<>();
            SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");

            // lastQueue and lastDial each keep the latest entry of their kind for the whole loop.
            // A QUEUE row can therefore merge into an earlier queue entry even when DIAL or other
            // rows came between.
            Map<String, Object> lastQueue = null;
            Map<String, Object> lastDial = null;

            for (TblCdr cdr : cdrs) {

                String app = safe(cdr.getLastapp()).toUpperCase();
                String disp = safe(cdr.getDisposition()).toUpperCase();

                // Rows with neither an application nor a disposition are skipped entirely.
                if (app.isEmpty() && disp.isEmpty())
                    continue;

                String dst = safe(cdr.getDst());
                String realDst = safe(cdr.getReal_dst());
                String target = safe(cdr.getTarget());
                String targetName = safe(cdr.getTarget_name(), "Unknown");

                // Uses billed seconds when positive, else total duration, e.g. billsec 0 and
                // duration 18 give 18.
                long dur = cdr.getBillsec() > 0 ? cdr.getBillsec() : cdr.getDuration();
                String time = df.format(cdr.getCalldate());

                // Agent number taken from the destination text, empty when none is found.
                String agent = extractAgent(dst);

                /* ===================== QUEUE ===================== */
                if ("QUEUE".equals(app)) {

                    // Queue entries have no agent and a fixed WAITING status; a blank disposition
                    // reads NO ANSWER.
                    Map<String, Object> current = new HashMap<>();
                    current.put("app", "QUEUE");
                    current.put("agent", "");
                    current.put("destination", dst);
                    current.put("realDestination", realDst);
                    current.put("target", target);
                    current.put("targetName", targetName);

                    current.put("status", "WAITING");
                    current.put("disposition", disp.isEmpty() ? "NO ANSWER" : disp);

                    current.put("duration", dur);
                    current.put("count", 1);
                    current.put("startTime", time);
                    current.put("endTime", time);

                    // Example: QUEUE rows with the same destination, target and targetName,
                    // durations 5 and 7, at 10:00:01 and 10:00:09, become one entry with duration
                    // 12, count 2, startTime 10:00:01 and endTime 10:00:09.
                    if (lastQueue != null && isSameQueueEvent(lastQueue, current)) {

                        long totalDur = ((Number) lastQueue.get("duration")).longValue() + dur;
                        int totalCount = ((Number) lastQueue.get("count")).intValue() + 1;

                        lastQueue.put("duration", totalDur);
                        lastQueue.put("count", totalCount);
                        lastQueue.put("endTime", time);

                        continue;
                    }

                    logs.add(current);
                    lastQueue = current;
                }

                /* ===================== DIAL ===================== */
                else if ("DIAL".equals(app)) {

                    Map<String, Object> current = new HashMap<>();
                    current.put("app", "DIAL");
                    current.put("agent", agent);
                    current.put("destination", dst);
                    current.put("realDestination", realDst);
                    current.put("target", target);
                    current.put("targetName", targetName);

                    current.put("status", disp.isEmpty() ? "NO ANSWER" : disp);
                    current.put("disposition", disp.isEmpty() ? "NO ANSWER" : disp);

                    current.put("duration", dur);
                    current.put("count", 1);
                    current.put("startTime", time);
                    current.put("endTime", time);

                    // DIAL rows merge only when agent, destination and status all match the last
                    // dial entry, so a change such as ANSWERED after NO ANSWER starts a new entry.
                    if (lastDial != null && isSameDialEvent(lastDial, current)) {

                        long totalDur = ((Number) lastDial.get("duration")).longValue() + dur;
                        int totalCount = ((Number) lastDial.get("count")).intValue() + 1;

                        lastDial.put("duration", totalDur);
                        lastDial.put("count", totalCount);
                        lastDial.put("endTime", time);

                        continue;
                    }

                    logs.add(current);
                    lastDial = current;
                }

                /* ===================== OTHER ===================== */
                else {

                    // Other applications are never merged and get no endTime.
                    Map<String, Object> current = new HashMap<>();
                    current.put("app", app);
                    current.put("agent", agent);
                    current.put("destination", dst);
                    current.put("realDestination", realDst);
                    current.put("target", target);
                    current.put("targetName", targetName);

                    current.put("status", disp.isEmpty() ? "NO ANSWER" : disp);
                    current.put("disposition", disp.isEmpty() ? "NO ANSWER" : disp);

                    current.put("duration", dur);
                    current.put("count", 1);
                    current.put("startTime", time);

                    logs.add(current);
                }
            }

            // The caller is the clid of the first CDR in sequence order, or empty when no CDR
            // matches.
            result.addResult("caller", cdrs.isEmpty() ? "" : cdrs.get(0).getClid());
            result.addResult("logs", logs);
            result.addMessage("Success");

        } catch (Exception e) {
            result.setHasError(true);
            result.addMessage(e.getMessage());
        }

        return ResponseEntity.ok(result);
    }

    /**
     * Queue entries match on trimmed destination, target and targetName; null values compare as
     * empty strings.
     */
    private boolean isSameQueueEvent(Map<String, Object> a, Map<String, Object> b) {

        return safe((String) a.get("destination")).equals(safe((String) b.get("destination"))) &&
                safe((String) a.get("target")).equals(safe((String) b.get("target"))) &&
                safe((String) a.get("targetName")).equals(safe((String) b.get("targetName")));
    }

    /**
     * Dial entries match on trimmed agent, destination and status, with nulls compared as empty
     * strings.
     */
    private boolean isSameDialEvent(Map<String, Object> a, Map<String, Object> b) {

        return safe((String) a.get("agent")).equals(safe((String) b.get("agent"))) &&
                safe((String) a.get("destination")).equals(safe((String) b.get("destination"))) &&
                safe((String) a.get("status")).equals(safe((String) b.get("status")));
    }

    /**
     * Null becomes "" and other text is trimmed, so merge comparisons ignore surrounding spaces.
     */
    private String safe(String v) {
        return v == null ? "" : v.trim();
    }

    /**
     * Null or blank gives the default, e.g. a blank target name gives "Unknown".
     */
    private String safe(String v, String def) {
        return (v == null || v.trim().isEmpty()) ? def : v.trim();
    }

    /**
     * Returns the digits after the first "queue-user-" in the text, e.g. "Local/queue-user-42@ctx"
     * gives "42"; no match or null gives "". The pattern is compiled on every call.
     */
    private String extractAgent(String dst) {
        if (dst == null)
            return "";
        Matcher m = Pattern.compile("queue-user-(\\d+)").matcher(dst);
        return m.find() ? m.group(1) : "";
    }


}
