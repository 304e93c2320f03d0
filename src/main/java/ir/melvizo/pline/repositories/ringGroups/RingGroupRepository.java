/*
 * Lists ring groups by their enable flag, ordered by ascending id through a derived query method.
 */
package ir.melvizo.pline.repositories.ringGroups;

import ir.melvizo.pline.models.ringGroups.TblRingGroup;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface RingGroupRepository extends JpaRepository<TblRingGroup,Long> {

    List<TblRingGroup> findAllByEnableOrderByIdAsc(boolean enable);

    /**
     * Delegates to the derived query, so every caller of this name receives rows sorted by id.
     */
    default List<TblRingGroup> findAllByEnable(boolean enable){
        return findAllByEnableOrderByIdAsc(enable);
    }
}
