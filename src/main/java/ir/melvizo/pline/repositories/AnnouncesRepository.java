/*
 * Spring Data JPA repository for TblAnnounces, with a lookup of an announce by its name.
 */
package ir.melvizo.pline.repositories;

import ir.melvizo.pline.models.TblAnnounces;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AnnouncesRepository extends JpaRepository<TblAnnounces, Long> {
    Optional<TblAnnounces> findByName(String name);
}
