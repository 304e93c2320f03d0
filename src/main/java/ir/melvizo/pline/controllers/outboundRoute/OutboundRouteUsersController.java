/*
 * Manages the SIP users allowed on an outbound route, and expands a user selection into a list of
 * matching users. The replace endpoint deletes all stored user rows of the route and saves the
 * submitted list in one transaction, which is marked rollback-only when an exception is caught.
 * The validation endpoint reads a type and a value. For "range", the value is split on commas into
 * single names or from-to pairs. For "group", the value is parsed as a group number. Each match
 * becomes a ValidationUser with uid, id and caller-id name.
 */
package ir.melvizo.pline.controllers.outboundRoute;

import ir.melvizo.pline.models.outbounRoutes.TblOutboundRouteUser;
import ir.melvizo.pline.models.outbounRoutes.ValidationUser;
import ir.melvizo.pline.models.sipUsers.TblSipUser;
import ir.melvizo.pline.plineServer.UserLogger;
import ir.melvizo.pline.plineServer.apiResult.ApiResult;
import ir.melvizo.pline.repositories.SipUsersRepository;
import ir.melvizo.pline.repositories.outboundRoutes.OutboundRouteRepository;
import ir.melvizo.pline.repositories.outboundRoutes.OutboundRouteUsersRepository;

import jakarta.validation.Valid;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin(origins = "*", maxAge = 3600)
@RequestMapping("/outbound-route-users")
public class OutboundRouteUsersController {
    private final OutboundRouteUsersRepository outboundRouteUsersRepository;
    private final SipUsersRepository sipUsersRepository;
    private UserLogger userLogger;
    private OutboundRouteRepository outboundRouteRepository;

    @Autowired
    public void setUserLogger(UserLogger userLogger) {
        this.userLogger = userLogger;
    }

    /**
     * Both repositories that must exist for this controller come through the constructor; the
     * logger and route repository use setters.
     */
    public OutboundRouteUsersController(OutboundRouteUsersRepository outboundRouteUsersRepository, SipUsersRepository sipUsersRepository) {
        this.outboundRouteUsersRepository = outboundRouteUsersRepository;
        this.sipUsersRepository = sipUsersRepository;
    }

    @GetMapping("/{id}")
    public ResponseEntity<?> index(
            @PathVariable("id") Long id
    ) {
        return ResponseEntity.ok(outboundRouteUsersRepository.findAllByOutboundRouteId(id));
    }

    @PostMapping("/{id}")
    @Transactional
    public ResponseEntity<?> create(@PathVariable("id") Long id, @Valid @RequestBody List<TblOutboundRouteUser> users) {
        var apiResult = new ApiResult();
        try {
            // Deletes every stored user row of the route before saving, so the submitted list
            // becomes the full set; the rows are saved as sent, with no route set on them here.
            List<TblOutboundRouteUser> items = outboundRouteUsersRepository.findAllByOutboundRouteId(id);
            if (!items.isEmpty()) {
                outboundRouteUsersRepository.deleteAll(items);
            }
            outboundRouteUsersRepository.saveAll(users);
            // The route is read only for this log line, after the save. If the id has no route,
            // get throws, and the catch rolls back the delete and save.
            userLogger.addLog("Updated Users of Outbound Route (" + outboundRouteRepository.findById(id).get().getName() + ")");
            apiResult.setHasError(false);
        } catch (Exception ex) {
            // Explicit rollback is needed because the exception is caught and the response is
            // still built normally.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            apiResult.setHasError(true);
            apiResult.addMessage("These items are not valid. Error in updating.");
            apiResult.addMessage(ex.getMessage());
        }
        return ResponseEntity.ok(apiResult);
    }

    @PostMapping("validation-users")
    public ResponseEntity<?> validationUsers(
            @RequestBody Map<String, String> param
    ) {
        String type = param.get("type");
        // A missing value becomes an empty string, so the split and parse below always receive a
        // string.
        String value = param.getOrDefault("value", "");
        List<ValidationUser> data = new ArrayList<>();
        // Any type other than range or group leaves the list empty, and the empty list is
        // returned.
        if (type.equals("range")) {
            // Example: value 101,200-205 gives items 101 and 200-205; the first is looked up as
            // one name and the second as a range from 200 to 205.
            String[] items = value.split(",");
            for (String item : items) {
                String[] uid = item.split("-");
                // Items with more than one dash match neither branch and are skipped without a
                // message.
                if (uid.length == 1) {
                    // An unknown single name adds nothing instead of an error.
                    Optional<TblSipUser> u = sipUsersRepository.findByName(uid[0]);
                    if (u.isPresent()) {
                        ValidationUser v = new ValidationUser();
                        v.setUid(u.get().getUid());
                        v.setId(u.get().getId());
                        v.setCallerIdName(u.get().getCallerIdName());
                        data.add(v);
                    }
                } else if (uid.length == 2) {
                    // Both ends are passed as strings; the repository query decides how the range
                    // is compared and which users fall inside it.
                    sipUsersRepository.findByRange(uid[0], uid[1])
                            .forEach(x -> {
                                ValidationUser v = new ValidationUser();
                                v.setUid(x.getUid());
                                v.setId(x.getId());
                                v.setCallerIdName(x.getCallerIdName());
                                data.add(v);
                            });
                }
            }
        } else if (type.equals("group")) {
            // The value must be an integer group number; a non-numeric value makes parseInt throw,
            // and this method does not catch it.
            sipUsersRepository.findBySipUserGroup(Integer.parseInt(value))
                    .forEach(x -> {
                        ValidationUser v = new ValidationUser();
                        v.setUid(x.getUid());
                        v.setId(x.getId());
                        v.setCallerIdName(x.getCallerIdName());
                        data.add(v);
                    });
        }

        return ResponseEntity.ok(data);
    }

    @Autowired
    public void setOutboundRouteRepository(OutboundRouteRepository outboundRouteRepository) {
        this.outboundRouteRepository = outboundRouteRepository;
    }
}
