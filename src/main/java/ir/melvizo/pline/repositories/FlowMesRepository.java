/*
 * Spring Data JPA repository for TblFlowMe. It finds the row linked to a given SIP user.
 */
package ir.melvizo.pline.repositories;

import ir.melvizo.pline.models.TblFlowMe;
import ir.melvizo.pline.models.sipUsers.TblSipUser;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface FlowMesRepository extends JpaRepository<TblFlowMe, Long> {
    Optional<TblFlowMe> findBySipUser(TblSipUser sipUser);
}
