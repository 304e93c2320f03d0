/*
 * Spring Data JPA repository for TblCallRecordSpy. It looks up the record tied to a given SIP
 * user.
 */
package ir.melvizo.pline.repositories;

import ir.melvizo.pline.models.callRecordSpy.TblCallRecordSpy;
import ir.melvizo.pline.models.sipUsers.TblSipUser;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CallRecordSpysRepository extends JpaRepository<TblCallRecordSpy, Long> {
    /**
     * The result is empty when no record references this user.
     */
    Optional<TblCallRecordSpy> findBySipUser(TblSipUser user);
}
