/*
 * Persists audit entries for the current HTTP request. Each addLog call stores the message, the
 * session's user, the client IP and the current time in a new row marked unapproved. It runs in
 * its own transaction and catches any exception, logging the stack trace through PlineTools, so a
 * logging failure does not reach the caller.
 */
package ir.melvizo.pline.plineServer;

import ir.melvizo.pline.models.plineUser.TblPlineUser;
import ir.melvizo.pline.models.plineUser.TblUserLog;
import ir.melvizo.pline.repositories.plineUser.UserLogsRepository;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.time.LocalDateTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UserLogger {
    private UserLogsRepository userLogsRepository;
    private HttpSession session;
    private PlineTools plineTools;
    private HttpServletRequest request;

    @Autowired
    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }

    @Autowired
    public void setPlineTools(PlineTools plineTools) {
        this.plineTools = plineTools;
    }

    @Autowired
    public void setSession(HttpSession session) {
        this.session = session;
    }

    @Autowired
    public void setUserLogsRepository(UserLogsRepository userLogsRepository) {
        this.userLogsRepository = userLogsRepository;
    }

    // Its own transaction, so an entry stays when the caller's transaction is rolled back.
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void addLog(String message) {
        try {
            TblPlineUser user = null;
            // For loopback addresses the X-Real-IP header replaces the address; the result is null
            // when that header is absent.
            String ip = request.getRemoteAddr();
            if (ip.startsWith("127.") || ip.startsWith("127.0.0.1") || ip.startsWith("::1") || ip.startsWith("0:0:0:0:0:0:0:1") || ip.startsWith("localhost")) {
                ip = request.getHeader("X-Real-IP");
            }
            try {
                // A missing attribute gives null and a failing lookup leaves user null, so the
                // entry is stored without a user.
                user = (TblPlineUser) session.getAttribute("user");
            } catch (Exception ignored) {
            }

            TblUserLog userLog = new TblUserLog();
            userLog.setPlineUser(user);
            userLog.setMessage(message);
            userLog.setIPAddress(ip);
            userLog.setCreatedAt(LocalDateTime.now());
            // Every new entry starts unapproved.
            userLog.setApprove(false);
            userLogsRepository.save(userLog);
        } catch (Exception ex) {
            plineTools.plineLogger(ex.getStackTrace());
        }
    }

}
