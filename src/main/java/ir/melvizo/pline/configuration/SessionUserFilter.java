/*
 * Puts the logged-in panel user where the controllers and UserLogger read it. A request whose
 * "Authorization: Bearer <token>" header carries the token that login stored on a TblPlineUser
 * gets that user as HTTP session attribute "user". Any other request passes through unchanged.
 */
package ir.melvizo.pline.configuration;

import ir.melvizo.pline.repositories.plineUser.PlineUsersRepository;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

@Component
public class SessionUserFilter extends OncePerRequestFilter {
    private PlineUsersRepository plineUsersRepository;

    @Autowired
    public void setPlineUsersRepository(PlineUsersRepository plineUsersRepository) {
        this.plineUsersRepository = plineUsersRepository;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        String authHeader = request.getHeader("Authorization");
        if (authHeader != null && authHeader.startsWith("Bearer ")) {
            String token = authHeader.substring(7).trim();
            // A failed login leaves "" as a user's token, so an empty token matches nobody.
            if (!token.isEmpty()) {
                plineUsersRepository.findByToken(token)
                        .ifPresent(user -> request.getSession().setAttribute("user", user));
            }
        }
        chain.doFilter(request, response);
    }
}
