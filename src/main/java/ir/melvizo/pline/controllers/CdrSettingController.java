/*
 * Manages the stored CDR database connection settings. The row with id 1 is treated as the default
 * connection: it is hidden from the list and cannot be deleted. Passwords are blanked in every
 * read. On update, a blank password means keeping the stored one, so clients can round-trip a
 * record without knowing its password. Add and save reject a duplicate server name or a duplicate
 * hostname, port, database name and table name combination. Both also stamp the server's time zone
 * and require the cdrReport module; reads and delete do not.
 */
package ir.melvizo.pline.controllers;

import ir.melvizo.pline.models.TblCdrSetting;
import ir.melvizo.pline.plineServer.LicenseService;
import ir.melvizo.pline.plineServer.apiResult.ApiResult;
import ir.melvizo.pline.plineServer.tools.GlobalTools;
import ir.melvizo.pline.repositories.cdr.CdrSettingsRepository;

import jakarta.validation.Valid;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
@CrossOrigin(origins = "*", maxAge = 3600)
@RequestMapping("/cdr-setting")
public class CdrSettingController {

    private CdrSettingsRepository cdrSettingsRepository;
    private LicenseService licenseService;

    @Autowired
    public void setCdrSettingsRepository(CdrSettingsRepository cdrSettingsRepository) {
        this.cdrSettingsRepository = cdrSettingsRepository;
    }

    @Autowired
    public void setLicenseService(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    private void requireCdrReport() {
        if (!licenseService.isModuleEnabled("cdrReport"))
            throw new ResponseStatusException(HttpStatus.FORBIDDEN, "License module is not enabled: cdrReport");
    }

    @GetMapping
    public ResponseEntity<?> all() {
        // Returns only ids greater than 1, sorted by id ascending, which leaves out the default
        // connection.
        List<TblCdrSetting> data = cdrSettingsRepository.findAll().stream().filter(x -> x.getId() > 1).sorted(Comparator.comparing(TblCdrSetting::getId)).toList();
        // Blanked on the returned objects so that the list never carries database passwords.
        data.forEach(c -> c.setDbPassword(""));
        return ResponseEntity.ok(data);
    }

    @GetMapping("/{id}")
    public ResponseEntity<?> get(@PathVariable("id") long id) {
        Optional<TblCdrSetting> data = cdrSettingsRepository.findById(id);
        data.ifPresent(cdrSetting -> cdrSetting.setDbPassword(""));

        // An unknown id gives an empty TblCdrSetting rather than a not-found status.
        return ResponseEntity.ok(data.orElse(new TblCdrSetting()));
    }

    @PostMapping("/setting")
    public ResponseEntity<?> add(@Valid @RequestBody TblCdrSetting cdrSetting) {
        requireCdrReport();
        ApiResult result = new ApiResult();
        try {
            // The server name must not be used by any row, including the default one.
            Optional<TblCdrSetting> data = cdrSettingsRepository.findByServerName(cdrSetting.getServerName());
            if (data.isPresent())
                throw new Exception("Duplicate server Name");

            // A new connection needs a non-blank password; a value of only spaces is also rejected
            // because it is trimmed first.
            if (cdrSetting.getDbPassword().trim().isEmpty())
                throw new Exception("Database Password should not be empty.");

            if (cdrSettingsRepository.findByHostnameAndDbNameAndTableNameAndPort(cdrSetting.getHostname(), cdrSetting.getDbName(), cdrSetting.getTableName(), cdrSetting.getPort()).isPresent())
                throw new Exception("Duplicate Database Connection!. Note that the combination of hostname, port number, database name and table name must be unique.");

            // The time zone always comes from GlobalTools, and any value sent by the client is
            // overwritten.
            cdrSetting.setTimezone(GlobalTools.getTimeZone());
            cdrSettingsRepository.save(cdrSetting);

        } catch (Exception ex) {
            // Rule violations are thrown as exceptions, and their messages are returned to the
            // client as the error list.
            result.addMessage(ex.getMessage());
        }
        result.setHasError(!result.getMessages().isEmpty());

        return ResponseEntity.ok(result);
    }

    @PatchMapping("/setting")
    public ResponseEntity<?> save(@Valid @RequestBody TblCdrSetting cdrSetting) {
        requireCdrReport();
        ApiResult result = new ApiResult();
        try {
            // The IdNot lookup excludes the row being edited, so keeping its own name does not
            // count as a duplicate.
            Optional<TblCdrSetting> data = cdrSettingsRepository.findByServerNameAndIdNot(cdrSetting.getServerName(), cdrSetting.getId());
            if (data.isPresent())
                throw new Exception("Duplicate server Name");

            Optional<TblCdrSetting> old = cdrSettingsRepository.findById(cdrSetting.getId());
            // A blank password is taken as unchanged and is replaced by the stored one, matching
            // the blanking done on reads. When no row with this id exists, the blank value is
            // saved as sent.
            if (old.isPresent()) {
                String pass = old.get().getDbPassword();
                if (cdrSetting.getDbPassword().trim().isEmpty())
                    cdrSetting.setDbPassword(pass);
            }


            if (cdrSettingsRepository.findByHostnameAndDbNameAndTableNameAndPortAndIdNot(cdrSetting.getHostname(), cdrSetting.getDbName(), cdrSetting.getTableName(), cdrSetting.getPort(), cdrSetting.getId()).isPresent())
                throw new Exception("Duplicate Database Connection!. Note that the combination of hostname, port number, database name and table name must be unique.");

            cdrSetting.setTimezone(GlobalTools.getTimeZone());
            cdrSettingsRepository.save(cdrSetting);
        } catch (Exception ex) {
            result.addMessage(ex.getMessage());
        }
        result.setHasError(!result.getMessages().isEmpty());

        return ResponseEntity.ok(result);
    }

    @DeleteMapping("/{id}")
    public ResponseEntity<?> delete(@PathVariable("id") long id) {
        ApiResult result = new ApiResult();
        try {
            // Only id 1 is refused; any other id goes straight to deleteById without an existence
            // check.
            if (id == 1)
                throw new Exception("Can not delete default Connection");
            cdrSettingsRepository.deleteById(id);
        } catch (Exception ex) {
            result.addMessage(ex.getMessage());
        }
        result.setHasError(!result.getMessages().isEmpty());

        return ResponseEntity.ok(result);
    }


}
