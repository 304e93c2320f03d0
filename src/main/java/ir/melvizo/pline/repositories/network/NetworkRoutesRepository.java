/*
 * Finds and deletes TblRoute rows by device name.
 */
package ir.melvizo.pline.repositories.network;

import ir.melvizo.pline.models.network.TblRoute;

import jakarta.transaction.Transactional;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface NetworkRoutesRepository extends JpaRepository<TblRoute, Long> {
    Optional<TblRoute> findByDevName(String devName);

    /**
     * Derived delete that loads each row whose devName is not in the list and removes it, so it
     * needs an active transaction.
     */
    void deleteByDevNameNotIn(List<String> ifNames);

    /**
     * Unlike the derived delete above, this runs a single bulk statement in its own transaction.
     * #{#entityName} resolves to the entity's JPQL name.
     */
    @Modifying
    @Transactional
    @Query("DELETE FROM #{#entityName} t WHERE t.devName = :devName")
    void deleteByDevName(@Param("devName") String devName);

}
