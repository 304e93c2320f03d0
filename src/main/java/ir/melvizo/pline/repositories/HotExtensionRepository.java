/*
 * Spring Data JPA repository for TblHotExtensions, with case-insensitive number queries.
 */
package ir.melvizo.pline.repositories;

import ir.melvizo.pline.models.TblHotExtensions;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface HotExtensionRepository extends JpaRepository<TblHotExtensions, Long> {

    /** Case-insensitive lookup by number. */
    Optional<TblHotExtensions> findByNumberIgnoreCase(String number);

    /** Case-insensitive existence check excluding a specific row id. */
    boolean existsByNumberIgnoreCaseAndIdNot(String number, Long id);
}
