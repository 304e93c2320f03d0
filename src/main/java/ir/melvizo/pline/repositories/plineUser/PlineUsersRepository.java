/*
 * Looks up a TblPlineUser by username or by token; each lookup returns empty when no row matches.
 */
package ir.melvizo.pline.repositories.plineUser;

import ir.melvizo.pline.models.plineUser.TblPlineUser;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PlineUsersRepository extends JpaRepository<TblPlineUser, Long> {
    Optional<TblPlineUser> findByUsername(String username);
    Optional<TblPlineUser> findByToken(String token);
}
