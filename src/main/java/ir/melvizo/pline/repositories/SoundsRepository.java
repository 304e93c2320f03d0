/*
 * Spring Data JPA repository for TblSound, with a lookup by exact name.
 */
package ir.melvizo.pline.repositories;

import ir.melvizo.pline.models.TblSound;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SoundsRepository extends JpaRepository<TblSound, Long> {
    Optional<TblSound> findByName(String name);
}
