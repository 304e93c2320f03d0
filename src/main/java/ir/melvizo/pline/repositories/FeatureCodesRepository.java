/*
 * Spring Data JPA repository for TblFeatureCode, with exact and case-insensitive code lookups.
 */
package ir.melvizo.pline.repositories;

import ir.melvizo.pline.enums.FeatureCodeSource;
import ir.melvizo.pline.models.features.TblFeatureCode;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface FeatureCodesRepository extends JpaRepository<TblFeatureCode, Long> {
    Optional<TblFeatureCode> findByCode(String code);

    /** Case-insensitive lookup by code. */
    Optional<TblFeatureCode> findByCodeIgnoreCase(String code);

    /** Case-insensitive existence check by code. */
    boolean existsByCodeIgnoreCase(String code);

    /** Case-insensitive existence check excluding a specific row id. */
    boolean existsByCodeIgnoreCaseAndIdNot(String code, Long id);

    /**
     * Derived query on the uniqueId property.
     */
    Optional<TblFeatureCode> findByUniqueId(String uniqueId);

    /**
     * Counts the feature codes whose source equals the given FeatureCodeSource value.
     */
    long countBySource(FeatureCodeSource source);
}
