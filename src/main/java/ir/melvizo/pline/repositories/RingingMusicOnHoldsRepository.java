/*
 * Spring Data JPA repository for TblRingingMusicOnHold. It looks rows up by their SIP user.
 */
package ir.melvizo.pline.repositories;

import ir.melvizo.pline.models.ringingMusicOnHold.TblRingingMusicOnHold;
import ir.melvizo.pline.models.sipUsers.TblSipUser;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface RingingMusicOnHoldsRepository extends JpaRepository<TblRingingMusicOnHold, Long> {
    Optional<TblRingingMusicOnHold> findBySipUser(TblSipUser sipUser);
}
