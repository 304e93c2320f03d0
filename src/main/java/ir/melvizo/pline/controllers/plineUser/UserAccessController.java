/*
 * Serves per-user menu permissions under /user-access, each stored as a TblUserAccess row pairing
 * a menu id with an action. The logged-in user is read from the session attribute "user" on every
 * request. The check endpoint tests that user against one permission, and on a match records a new
 * unique token in PlineTools and returns it. Reading another user's permissions is allowed to that
 * user or to id 1. Replacing a user's permissions is allowed only to id 1 and happens in one
 * transaction. Failures come back with status 200, as an error flag or an empty array.
 */
package ir.melvizo.pline.controllers.plineUser;

import ir.melvizo.pline.models.plineUser.TblPlineUser;
import ir.melvizo.pline.models.plineUser.TblUserAccess;
import ir.melvizo.pline.plineServer.PlineTools;
import ir.melvizo.pline.plineServer.UserLogger;
import ir.melvizo.pline.plineServer.apiResult.ApiResult;
import ir.melvizo.pline.plineServer.tools.GlobalTools;
import ir.melvizo.pline.repositories.plineUser.PlineUsersRepository;
import ir.melvizo.pline.repositories.plineUser.UserAccessRepository;

import jakarta.servlet.http.HttpSession;

import java.util.ArrayList;
import java.util.List;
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
@RequestMapping("/user-access")
@CrossOrigin(value = "*", maxAge = 3600L)
public class UserAccessController {
    private UserAccessRepository userAccessRepository;
    private UserLogger userLogger;
    private PlineTools plineTools;
    /**
     * Spring injects a proxy for HttpSession that resolves to the current request's session, so
     * one controller instance can serve all users.
     */
    private HttpSession session;
    private PlineUsersRepository plineUsersRepository;

    @Autowired
    public void setPlineUsersRepository(PlineUsersRepository plineUsersRepository) {
        this.plineUsersRepository = plineUsersRepository;
    }

    @Autowired
    public void setUserLogger(UserLogger userLogger) {
        this.userLogger = userLogger;
    }

    @Autowired
    public void setSession(HttpSession session) {
        this.session = session;
    }

    @Autowired
    public void setUserAccessRepository(UserAccessRepository userAccessRepository) {
        this.userAccessRepository = userAccessRepository;
    }

    @Autowired
    public void setPlineTools(PlineTools plineTools) {
        this.plineTools = plineTools;
    }

    /**
     * Grants when at least one stored row matches the session user, menu id and action. No match,
     * or any exception, yields hasError true and mid null.
     */
    @PostMapping("/check")
    public ResponseEntity<?> checkAccess(@RequestBody AccessItem accessItem) {
        ApiResult result = new ApiResult();
        try {
            if (userAccessRepository.findAllByPlineUserAndMenuIdAndAction((TblPlineUser) session.getAttribute("user"),
                    accessItem.getMenuId(), accessItem.getAccess()).isEmpty()) {
                throw new Exception();
            }
            result.setHasError(false);
            // Each granted check issues a fresh unique string, adds it to the shared token
            // collection of PlineTools and returns it as "mid".
            String mid = GlobalTools.uniqueString();
            plineTools.getMenuTokens().add(mid);
            result.addResult("mid", mid);
        } catch (Exception ignored) {
            result.setHasError(true);
            result.addResult("mid", null);
        }
        return ResponseEntity.ok(result);
    }

    @GetMapping("/{id}")
    public ResponseEntity<?> getAllAccess(@PathVariable(value = "id") long id) {
        try {
            // With no user in the session, getId throws, and the catch returns the empty array.
            TblPlineUser loggedInUser = (TblPlineUser) session.getAttribute("user");
            // only the user itself or the admin (id 1) may read the permissions
            if (loggedInUser.getId() != id && loggedInUser.getId() != 1) {
                throw new Exception();
            }
            Optional<TblPlineUser> user = plineUsersRepository.findById(id);
            if (user.isPresent()) {
                List<TblUserAccess> data = userAccessRepository.findAllByPlineUser(user.get());
                List<AccessItem> list = new ArrayList<>();
                // Only menuId and action are copied out, so the reply carries neither the row ids
                // nor the user entity.
                data.forEach(d -> {
                    AccessItem acc = new AccessItem(d.getMenuId(), d.getAction());
                    list.add(acc);
                });
                return ResponseEntity.ok(list);
            } else {
                throw new Exception();
            }

        } catch (Exception ignored) {
            // Forbidden, unknown user and failure all give the same empty JSON array with status
            // 200.
            return ResponseEntity.ok(new Object[0]);
        }
    }

    @PostMapping(value = "/{id}")
    @Transactional
    public ResponseEntity<?> saveAllAccess(@PathVariable(value = "id") long id,
                                           @RequestBody List<AccessItem> items) {
        ApiResult apiResult = new ApiResult();
        try {
            TblPlineUser loggedInUser = (TblPlineUser) session.getAttribute("user");
            // Only the user with id 1 may change permissions, even for their own account.
            if (loggedInUser.getId() != 1) {
                throw new Exception("this menu is only Admin User");
            }
            Optional<TblPlineUser> user = plineUsersRepository.findById(id);
            if (user.isEmpty()) {
                throw new Exception("This User not found");
            }
            // The new set replaces the old one entirely. Menus missing from items lose access, an
            // empty list removes every permission, and repeated items become separate rows.
            List<TblUserAccess> data = userAccessRepository.findAllByPlineUser(user.get());
            List<TblUserAccess> list = new ArrayList<>();
            items.forEach(u -> {
                TblUserAccess userAccess = new TblUserAccess();
                userAccess.setPlineUser(user.get());
                userAccess.setMenuId(u.getMenuId());
                userAccess.setAction(u.getAccess());
                list.add(userAccess);
            });
            // Deleting before saving inside the transaction means a failing saveAll rolls back the
            // delete too, so the old permissions survive.
            userAccessRepository.deleteAll(data);
            userAccessRepository.saveAll(list);
            userLogger.addLog("Permissions of User (" + plineUsersRepository.findById(id).map(TblPlineUser::getFullname).orElse(null) + ") Changed");
        } catch (Exception ex) {
            // The exception is swallowed, so the rollback must be requested explicitly, or the
            // deletes and any partial saves would commit.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            apiResult.setHasError(true);
            userLogger.addLog("Failed to Change Permissions of User (" + plineUsersRepository.findById(id).map(TblPlineUser::getFullname).orElse(null) + ")");
            apiResult.addMessage(ex.getMessage());
        }
        // This recomputes the flag set in the catch from the messages, so the error state rests on
        // the exception message having been added.
        apiResult.setHasError(!apiResult.getMessages().isEmpty());
        return ResponseEntity.ok(apiResult);
    }

}
