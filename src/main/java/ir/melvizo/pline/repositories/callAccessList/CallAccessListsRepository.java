/*
 * Fetches the call access list owned by one sip user; an empty Optional means that user has no
 * list.
 */
package ir.melvizo.pline.repositories.callAccessList;

import ir.melvizo.pline.models.callAccessList.TblCallAccessList;
import ir.melvizo.pline.models.sipUsers.TblSipUser;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CallAccessListsRepository extends JpaRepository<TblCallAccessList, Long> {
    Optional<TblCallAccessList> findBySipUser(TblSipUser sipUser);
}
