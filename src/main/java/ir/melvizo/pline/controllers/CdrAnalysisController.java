/*
 * Serves read-only call-detail report endpoints by delegating to CallAnalysisService and returning
 * its lists unchanged. Every endpoint first passes the cdrReport license gate, so no report is
 * computed when that module is off.
 */
package ir.melvizo.pline.controllers;

import ir.melvizo.pline.enums.CallType;
import ir.melvizo.pline.models.cdrAnalysis.DailyCallReport;
import ir.melvizo.pline.models.cdrAnalysis.DailyHourCountReport;
import ir.melvizo.pline.models.cdrAnalysis.InternalDailyCallReport;
import ir.melvizo.pline.plineServer.CallAnalysisService;
import ir.melvizo.pline.plineServer.LicenseService;

import java.time.LocalDate;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
@CrossOrigin(origins = "*", maxAge = 3600)
@RequestMapping(value = "/cdr-analysis")
public class CdrAnalysisController {

    private CallAnalysisService callAnalysisService;
    private LicenseService licenseService;

    @Autowired
    public void setCallAnalysisService(CallAnalysisService callAnalysisService) {
        this.callAnalysisService = callAnalysisService;
    }

    @Autowired
    public void setLicenseService(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    /**
     * The thrown ResponseStatusException makes Spring answer HTTP 403 with this reason. It must
     * run before the service call.
     */
    private void requireCdrReport() {
        if (!licenseService.isModuleEnabled("cdrReport"))
            throw new ResponseStatusException(HttpStatus.FORBIDDEN, "License module is not enabled: cdrReport");
    }

    @GetMapping("/daily")
    public List<DailyCallReport> getDailyReports(@RequestParam(defaultValue = "all") String callDirection) {
        requireCdrReport();
        return callAnalysisService.getDailyCallReports(callDirection);
    }

    @GetMapping("/daily-report")
    public ResponseEntity<List<InternalDailyCallReport>> getDailyReport(
            @RequestParam int number,
            @RequestParam CallType callType
    ) {
        requireCdrReport();
        List<InternalDailyCallReport> report = callAnalysisService.getDailyReport(number, callType);
        return ResponseEntity.ok(report);
    }

    @GetMapping("/hourly")
    public ResponseEntity<List<DailyHourCountReport>> getHourlyReport(
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate date
    ) {
        requireCdrReport();
        List<DailyHourCountReport> report = callAnalysisService.getCallHourReport(date);
        return ResponseEntity.ok(report);
    }

}
