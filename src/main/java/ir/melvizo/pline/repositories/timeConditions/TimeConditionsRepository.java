/*
 * Spring Data JPA repository offering only inherited CRUD operations for TblTimeCondition entities
 * keyed by Long.
 */
package ir.melvizo.pline.repositories.timeConditions;

import ir.melvizo.pline.models.timeConditions.TblTimeCondition;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TimeConditionsRepository extends JpaRepository<TblTimeCondition,Long> {
}
