/*
 * Spring Data JPA repository for TblVoiceMail. It finds the mailbox linked to a given SIP user.
 */
package ir.melvizo.pline.repositories;

import ir.melvizo.pline.models.TblVoiceMail;
import ir.melvizo.pline.models.sipUsers.TblSipUser;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface VoiceMailsRepository extends JpaRepository<TblVoiceMail, Long> {
    Optional<TblVoiceMail> findBySipUser(TblSipUser sipUser);
}
