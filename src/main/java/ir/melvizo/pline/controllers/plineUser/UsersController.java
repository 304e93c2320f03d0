/*
 * Serves the /users REST endpoints: login with a signed JWT, password change, listing, reading,
 * creating, updating and deleting accounts, switching an account on or off, per-user
 * customization, and a paged, filtered view of user activity logs. Requests go to
 * PlineUsersRepository, and most writes record a line through UserLogger. Most handlers answer
 * HTTP 200 with an ApiResult whose hasError flag carries the outcome, often set from whether any
 * message was added. Dependencies arrive through the setters, the token lifetime and secret come
 * from configuration, and the log listing relies on two private helpers for sorting and page
 * links.
 */
package ir.melvizo.pline.controllers.plineUser;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import ir.melvizo.pline.models.plineUser.Customize;
import ir.melvizo.pline.models.plineUser.TblPlineUser;
import ir.melvizo.pline.models.plineUser.TblUserLog;
import ir.melvizo.pline.plineServer.LicenseService;
import ir.melvizo.pline.plineServer.UserLogger;
import ir.melvizo.pline.plineServer.apiResult.ApiResult;
import ir.melvizo.pline.plineServer.tools.GlobalTools;
import ir.melvizo.pline.repositories.plineUser.PlineUsersRepository;
import ir.melvizo.pline.repositories.plineUser.UserAccessRepository;
import ir.melvizo.pline.repositories.plineUser.UserLogsRepository;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.validation.Valid;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.crypto.SecretKey;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.util.UriComponentsBuilder;

@RestController
@RequestMapping(path = "/users", produces = "application/json")
@CrossOrigin(value = "*", maxAge = 3600)
public class UsersController {

    /**
     * Token lifetime in seconds; login multiplies it by 1000 for milliseconds, so 3600 gives an
     * expiry 3,600,000 ms after issue.
     */
    @Value("${pline.jwt_expiration_seconds}")
    private Long jwtExpirationSeconds;

    /**
     * Its UTF-8 bytes become the HMAC key in getSigningKey; Keys.hmacShaKeyFor throws
     * WeakKeyException for keys shorter than 32 bytes, so a short value makes every successful
     * login fail.
     */
    @Value("${pline.jwt_secret}")
    private String jwtSecret;

    private PlineUsersRepository plineUsersRepository;
    private UserLogger userLogger;
    private UserLogsRepository userLogsRepository;
    private UserAccessRepository userAccessRepository;
    private LicenseService licenseService;

    @Autowired
    public void setUserAccessRepository(UserAccessRepository userAccessRepository) {
        this.userAccessRepository = userAccessRepository;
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
    public void setPlineUsersRepository(PlineUsersRepository plineUsersRepository) {
        this.plineUsersRepository = plineUsersRepository;
    }

    @Autowired
    public void setLicenseService(LicenseService licenseService) {
        this.licenseService = licenseService;
    }


    /**
     * Builds a fresh key from the configured secret on every call; login calls it once per token.
     */
    private SecretKey getSigningKey() {
        return Keys.hmacShaKeyFor(jwtSecret.getBytes(StandardCharsets.UTF_8));
    }


    /**
     * Checks run in a fixed order: unknown username, wrong password, then disabled account. Each
     * failure returns 200 with hasError set rather than an error status. An unknown name and a
     * wrong password give the same message, so the response does not tell which one failed.
     */
    @PostMapping("/login")
    public ResponseEntity<?> login(HttpServletRequest req, @RequestBody Map<String, String> form) {
        ApiResult result = new ApiResult();

        Optional<TblPlineUser> userOpt = plineUsersRepository.findByUsername(
                form.get("username")
        );

        if(userOpt.isEmpty()){
            result.setHasError(true);
            result.addMessage("username or password is incorrect");

            userLogger.addLog("username or password is incorrect");
            return ResponseEntity.status(HttpStatus.OK).body(result);
        }
        TblPlineUser user = userOpt.get();

        // The stored password is compared with the MD5 of the submitted one, matching how create,
        // update and changePassword store it.
        if (!user.getPassword().equals(GlobalTools.md5(form.get("password")))) {
            result.setHasError(true);
            result.addMessage("username or password is incorrect");

            userLogger.addLog("username or password is incorrect");
            // A failed attempt overwrites the stored token with an empty string, so the user's
            // previous token is no longer the stored one.
            user.setToken("");
            plineUsersRepository.save(user);
            return ResponseEntity.status(HttpStatus.OK).body(result);
        }


        // Reached only with correct credentials, so the inactive message is shown only to someone
        // who knows the password.
        if (!user.isEnable()) {
            result.setHasError(true);
            result.addMessage("Your account is inactive");

            userLogger.addLog("Your account is inactive");
            user.setToken("");
            plineUsersRepository.save(user);
            return ResponseEntity.status(HttpStatus.OK).body(result);
        }

        // Subject is the submitted username and the JWT id is the user's database id. Expiry is
        // now plus seconds times 1000, computed in long arithmetic: 86400 seconds puts it
        // 86,400,000 ms ahead.
        String token = Jwts.builder()
                .subject(form.get("username"))
                .issuedAt(new Date())
                .id(user.getId().toString())
                .expiration(new Date(new Date().getTime() + jwtExpirationSeconds*1000))
                .signWith(getSigningKey(), Jwts.SIG.HS512)
                .compact();

        // The newest token replaces whatever token was stored before.
        user.setToken(token);
        plineUsersRepository.save(user);

        // Success returns a plain map rather than an ApiResult; isAuth and hasError are fixed to
        // true and false here.
        Map<String, Object> resultLogin = new HashMap<>();
        resultLogin.put("token", token);
        resultLogin.put("username", form.get("username"));
        resultLogin.put("fullname", user.getFullname());
        resultLogin.put("uid", user.getId().toString());
        resultLogin.put("isAuth", true);
        resultLogin.put("hasError", false);

        userLogger.addLog("User " + form.get("username") + " logged in");
        return ResponseEntity.ok(resultLogin);
    }

    /**
     * Validation gathers messages instead of returning early, so every missing or mismatched field
     * is reported at once. The user comes from the session attribute "user"; if it is absent, the
     * null dereference is caught and turned into the generic save error.
     */
    @PostMapping("/change-password")
    public ResponseEntity<?> changePassword(HttpSession session, @RequestBody Map<String, String> form) {
        ApiResult apiResult = new ApiResult();

        try {
            String oldPass = form.get("oldPass");
            String newPass = form.get("newPass");
            String repPass = form.get("repPass");

            if (oldPass == null || oldPass.isEmpty())
                apiResult.addMessage("Please enter the old password");

            if (newPass == null || newPass.isEmpty())
                apiResult.addMessage("Please enter the new password");

            if (repPass == null || repPass.isEmpty())
                apiResult.addMessage("Please enter the repeat password");

            // If newPass is null, only the missing-field message applies. Otherwise, for example,
            // newPass "a" with repPass null makes "a".equals(null) false and adds the mismatch
            // message.
            if (newPass != null ? (!newPass.equals(repPass)) : false)
                apiResult.addMessage("New passwords are not the same as repeating them");

            TblPlineUser user = (TblPlineUser) session.getAttribute("user");

            Optional<TblPlineUser> data = plineUsersRepository.findByUsername(user.getUsername());

            if (data.isEmpty()) throw new Exception("user not found");

            // The old password is checked even when earlier messages exist, so it adds to the same
            // list.
            if (!data.get().getPassword().equals(GlobalTools.md5(oldPass)))
                apiResult.addMessage("The old password entered is not correct");

            // The new hash is saved only when no message of any kind was collected.
            if (apiResult.getMessages().isEmpty()) {
                data.get().setPassword(GlobalTools.md5(newPass));
                userLogger.addLog("Change Password For User (" + data.get().getUsername() + ")");
                plineUsersRepository.save(data.get());
            }
        } catch (Exception ex) {
            apiResult.addMessage("An error occurred in the data saving process. Try again");
        }

        // hasError is derived from the message list, which also covers the catch branch.
        apiResult.setHasError(!apiResult.getMessages().isEmpty());
        return ResponseEntity.ok(apiResult);
    }

    /**
     * Sorts by id ascending in memory after loading every user, then masks password and token on
     * each loaded entity before it is serialized.
     */
    @GetMapping
    public ResponseEntity<?> all() {
        List<TblPlineUser> data = plineUsersRepository.findAll().stream()
                .sorted((a, b) -> a.getId().compareTo(b.getId())).toList();
        data.forEach(u -> {
            u.setPassword("*****");
            u.setToken("*****");
        });
        return ResponseEntity.ok(data);
    }

    /**
     * An unknown id yields an empty TblPlineUser with status 200, not 404. A found user has
     * password and token set to null before returning.
     */
    @GetMapping("/{id}")
    public ResponseEntity<?> get(@PathVariable("id") long id) {
        Optional<TblPlineUser> data = plineUsersRepository.findById(id);
        TblPlineUser result = new TblPlineUser();
        if (data.isPresent()) {
            result = data.get();
            result.setPassword(null);
            result.setToken(null);
        }

        return ResponseEntity.ok(result);
    }


    /**
     * The license is checked against the user count before the insert. A duplicate username
     * returns early. Only after both checks is the plain password replaced by its MD5 and the user
     * saved.
     */
    @PostMapping
    public ResponseEntity<?> create(@Valid @RequestBody TblPlineUser user) {
        ApiResult apiResult = new ApiResult();

        try {

            if (licenseService.exceedsLimit("SystemUsers", plineUsersRepository.count())) {
                apiResult.addMessage("System users license limit exceeded");
                apiResult.setHasError(true);
                return ResponseEntity.ok(apiResult);
            }

            Optional<TblPlineUser> data = plineUsersRepository.findByUsername(user.getUsername());

            if (data.isPresent()) {
                apiResult.addMessage("Username is duplicated");
                apiResult.setHasError(true);
                return ResponseEntity.ok(apiResult);
            }
            user.setPassword(GlobalTools.md5(user.getPassword()));
            plineUsersRepository.save(user);
            userLogger.addLog("Created User (" + user.getUsername() + ")");
        } catch (Exception ex) {
            // Any exception, including one from the license check or the lookup, ends here with a
            // log line and a generic message.
            userLogger.addLog("Failed to Created User (" + user.getUsername() + ")");
            apiResult.addMessage("An error occurred. please try again later");
        }

        apiResult.setHasError(!apiResult.getMessages().isEmpty());
        return ResponseEntity.ok(apiResult);
    }


    /**
     * The path id is not bound; the id in the body drives the lookup and save. A null body id
     * fails the comparison below and is caught as the generic error.
     */
    @PatchMapping("/{id}")
    public ResponseEntity<?> update(@RequestBody TblPlineUser user) {
        ApiResult apiResult = new ApiResult();

        try {
            // Id 1 is the one account that may never be disabled through this route.
            if (user.getId() == 1 && (!user.isEnable() )) {

                apiResult.addMessage("The admin user cannot be disabled");
                apiResult.setHasError(true);
                return ResponseEntity.ok(apiResult);
            }

            // A null password means keep the stored hash, but a password made only of whitespace,
            // such as "  ", is rejected.
            if (user.getPassword() != null ? user.getPassword().trim().isEmpty() : false) {

                apiResult.addMessage("Password is required.");
                apiResult.setHasError(true);
                return ResponseEntity.ok(apiResult);
            }

            Optional<TblPlineUser> data = plineUsersRepository.findById(user.getId());

            if (data.isEmpty()) throw new Exception("user not found");

            // Looks up who owns the requested username, defaulting to the edited user's own id
            // when nobody does. For example, user 5 renaming to a name held by user 3 compares 3
            // with 5 and is refused.
            if (!Objects.equals(plineUsersRepository.findByUsername(user.getUsername()).map(TblPlineUser::getId).orElse(user.getId()), user.getId())) {
                apiResult.addMessage("Username is duplicated");
                apiResult.setHasError(true);
                return ResponseEntity.ok(apiResult);
            }

            // A supplied password is hashed; otherwise the existing hash is copied over so saving
            // the body does not lose it.
            if (user.getPassword() != null)
                user.setPassword(GlobalTools.md5(user.getPassword()));
            else
                user.setPassword(data.get().getPassword());

            // The entity built from the request body is saved as sent, with only the password
            // adjusted above.
            plineUsersRepository.save(user);
            userLogger.addLog(" User (" + user.getUsername() + ") Settings Changed");
        } catch (Exception ex) {
            userLogger.addLog("Failed to Save Changes On User (" + user.getUsername() + ")");
            apiResult.addMessage("An error occurred. please try again later");
        }

        apiResult.setHasError(!apiResult.getMessages().isEmpty());
        return ResponseEntity.ok(apiResult);
    }


    /**
     * The username is read before the try block so the final log line can name the user even after
     * the row is gone.
     */
    @DeleteMapping("/{id}")
    public ResponseEntity<?> delete(@PathVariable("id") long id) {
        ApiResult apiResult = new ApiResult();


        var item=plineUsersRepository.findById(id).map(TblPlineUser::getUsername).orElse(null);

        try {

            // Any existing log entry for the user blocks deletion; this check runs before the
            // admin-id check.
            if (userLogsRepository.countByPlineUserId(id) > 0) {

                apiResult.addMessage("Due to the workflow, it is not possible to delete this user");
                apiResult.setHasError(true);
                return ResponseEntity.ok(apiResult);

            }

            if (id == 1) {
                apiResult.addMessage("The admin user cannot be deleted");
                apiResult.setHasError(true);
                return ResponseEntity.ok(apiResult);
            }

            // Access rows are removed before the user lookup, so they are deleted even when no
            // user with this id exists.
            userAccessRepository.deleteByPlineUserId(id);

            Optional<TblPlineUser> data = plineUsersRepository.findById(id);

            if (data.isPresent()) {
                plineUsersRepository.delete(data.get());
                userLogger.addLog("Deleted User (" + data.get().getUsername() + ")");
            } else {
                apiResult.addMessage("User not found");
            }
        } catch (Exception ex) {
            apiResult.addMessage("An error occurred. please try again later");
        }

        // Runs on every path that reaches the end, including failures and not-found, with item
        // null when no user had this id.
        userLogger.addLog("Deleted User (" + item + ")");
        apiResult.setHasError(!apiResult.getMessages().isEmpty());
        return ResponseEntity.ok(apiResult);
    }


    /**
     * Only a session user whose id is 1 may change status. Status 1 enables the account and any
     * other value, such as 0 or 2, disables it.
     */
    @PostMapping("/status/{id}/{status}")
    public ResponseEntity<?> enableOrDisableUser(HttpSession session, @PathVariable("id") long id, @PathVariable("status") int status) {
        ApiResult apiResult = new ApiResult();
        try {

            var curUser = (TblPlineUser) session.getAttribute("user");

            if(curUser==null || !curUser.getId().equals(1L)){
                apiResult.addMessage("You do not have access to change users status");
                apiResult.setHasError(true);
                return ResponseEntity.ok(apiResult);
            }

            Optional<TblPlineUser> item = plineUsersRepository.findById(id);

            // An unknown id changes nothing and still returns a result with no message and no
            // error.
            if (item.isPresent()) {
                item.get().setEnable(status == 1);
                plineUsersRepository.save(item.get());
            }

        } catch (Exception ex) {
            apiResult.addMessage("An error occurred. please try again later");
            // hasError is set directly here, because this method never derives it from the message
            // list.
            apiResult.setHasError(true);
        }
        return ResponseEntity.ok(apiResult);
    }

    /**
     * A missing user yields an empty Customize with status 200 rather than a not-found status.
     */
    @GetMapping("/customize/{id}")
    public ResponseEntity<Customize> getCustomize(@PathVariable long id) {
        return plineUsersRepository.findById(id)
                .map(user -> {
                    Customize customize = new Customize();
                    customize.setLanguage(user.getLanguage());
                    customize.setDarkMode(user.isDarkMode());
                    customize.setDashboardSettings(user.getDashboardSettings());
                    return ResponseEntity.ok(customize);
                })
                .orElseGet(() -> ResponseEntity.ok(new Customize()));
    }

    /**
     * The success path also adds a message, so hasError is set explicitly in each branch instead
     * of being derived from the message list.
     */
    @PostMapping("/customize/{id}")
    public ResponseEntity<?> saveCustomize(@Valid @RequestBody Customize customize, @PathVariable("id") long id) {
        ApiResult result = new ApiResult();

        return plineUsersRepository.findById(id)
                .map(user -> {
                    try {
                        user.setLanguage(customize.getLanguage());
                        user.setDarkMode(customize.isDarkMode());
                        user.setDashboardSettings(customize.getDashboardSettings());
                        plineUsersRepository.save(user);
                        userLogger.addLog("Customization Settings User (" + user.getUsername() + ") Changed");
                        result.addMessage("Customization updated successfully");
                        result.setHasError(false);
                    } catch (Exception e) {
                        result.addMessage("An error occurred. Please try again later");
                        result.setHasError(true);
                        userLogger.addLog("Customization update for user (" + user.getUsername() + ") failed");
                    }
                    return ResponseEntity.ok(result);
                })
                .orElseGet(() -> {
                    result.setHasError(true);
                    result.addMessage("User not found");
                    return ResponseEntity.ok(result);
                });
    }

    /**
     * Refused with 403 unless the license enables the systemLogs module. Returns one page of
     * filtered logs, page metadata, and first/prev/next/last links that repeat the filters and
     * normalized sort.
     */
    @GetMapping("/user-logs")
    public Map<String, Object> indexUserLogs(
            @RequestParam(value = "ofDate", required = false) String ofDate,
            @RequestParam(value = "toDate", required = false) String toDate,
            @RequestParam(value = "username", required = false) String username,
            @RequestParam(value = "message", required = false) String message,
            @RequestParam(value = "ip", required = false) String ip,
            Pageable pageable) {

        if (!licenseService.isModuleEnabled("systemLogs"))
            throw new ResponseStatusException(HttpStatus.FORBIDDEN, "License module is not enabled: systemLogs");

        // The normalized pageable is used for both the query and the links, so links carry the
        // accepted property names and never an empty sort.
        Pageable userLogPageable = normalizeUserLogPageable(pageable);

        Page<TblUserLog> logPage = userLogsRepository.search(username, ofDate, toDate, message, ip, userLogPageable);

        // Password and token are cleared on each log entry's linked user before the page is
        // serialized.
        logPage.forEach(x -> {
            if (x.getPlineUser() != null) {
                x.getPlineUser().setPassword(null);
                x.getPlineUser().setToken(null);
            }
        });

        Map<String, Object> response = new HashMap<>();
        response.put("content", logPage.getContent());
        response.put("page", logPage.getNumber());
        response.put("size", logPage.getSize());
        response.put("totalElements", logPage.getTotalElements());
        response.put("totalPages", logPage.getTotalPages());

        // Filters are carried into every navigation link; buildPageUri skips the ones left null.
        Map<String, Object> queryParam = new HashMap<>();
        queryParam.put("username", username);
        queryParam.put("ofDate", ofDate);
        queryParam.put("toDate", toDate);
        queryParam.put("message", message);
        queryParam.put("ip", ip);


        // first and prev appear only when the current page is not the first.
        if (logPage.hasPrevious()) {
            // Each link starts from a new builder because queryParam adds to the builder it is
            // given, and a shared one would pile up parameters.
            response.put("first", buildPageUri(UriComponentsBuilder.fromUriString("/users/user-logs"), queryParam, userLogPageable.first()));
            response.put("prev", buildPageUri(UriComponentsBuilder.fromUriString("/users/user-logs"), queryParam, userLogPageable.previousOrFirst()));
        }

        if (logPage.hasNext()) {
            response.put("next", buildPageUri(UriComponentsBuilder.fromUriString("/users/user-logs"), queryParam, userLogPageable.next()));
            // Last index is totalPages minus one: 95 rows at size 20 make 5 pages, so the last
            // link points to page 4.
            int lastPage = logPage.getTotalPages() - 1;
            response.put("last", buildPageUri(UriComponentsBuilder.fromUriString("/users/user-logs"), queryParam, userLogPageable.withPage(lastPage)));
        }

        return response;
    }

    // Maps accepted sort keys to entity properties; unknown keys are dropped
    private Pageable normalizeUserLogPageable(Pageable pageable) {
        List<Sort.Order> orders = new ArrayList<>();
        pageable.getSort().forEach(order -> {
            // Several spellings collapse to one entity property, for example "ip_address" becomes
            // "IPAddress"; withProperty keeps the requested direction.
            String property = switch (order.getProperty()) {
                case "createdAt", "created_at" -> "createdAt";
                case "message" -> "message";
                case "IPAddress", "ipaddress", "ip_address" -> "IPAddress";
                case "approve" -> "approve";
                case "plineUser.fullname" -> "plineUser.fullname";
                case "plineUser.username" -> "plineUser.username";
                case "id" -> "id";
                default -> null;
            };
            if (property != null) orders.add(order.withProperty(property));
        });
        // When no requested key survives, for example sort=password,asc, the page is ordered by
        // createdAt descending.
        Sort sort = orders.isEmpty() ? Sort.by(Sort.Direction.DESC, "createdAt") : Sort.by(orders);
        // Page number and size pass through unchanged; only the sort is rebuilt.
        return PageRequest.of(pageable.getPageNumber(), pageable.getPageSize(), sort);
    }

    /**
     * Adds page, size, each sort order and every non-null filter to the given builder, then
     * encodes it. A result looks like
     * /users/user-logs?page=2&size=20&sort=createdAt,DESC&username=ali; the filters follow HashMap
     * order, which is not fixed.
     */
    private String buildPageUri(UriComponentsBuilder uriBuilder, Map<String, Object> params, Pageable pageable) {
        var result = uriBuilder
                .queryParam("page", pageable.getPageNumber())
                .queryParam("size", pageable.getPageSize())
                .queryParam("sort", (Object[]) getSortString(pageable.getSort()));

        params.forEach((k, v) -> {
            if (v != null) {
                result.queryParam(k, v.toString());
            }
        });

        return result.build().encode().toUriString();
    }

    /**
     * Each order becomes "property,DIRECTION", such as "createdAt,DESC", the same form the sort
     * request parameter accepts, so following a link reproduces the ordering.
     */
    private String[] getSortString(Sort sort) {
        return sort.stream()
                .map(order -> order.getProperty() + "," + order.getDirection())
                .toArray(String[]::new);
    }
}
