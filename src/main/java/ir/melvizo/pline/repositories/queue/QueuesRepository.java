/*
 * Lists queues with a given enable flag, sorted by ascending id through a derived query.
 */
package ir.melvizo.pline.repositories.queue;

import ir.melvizo.pline.models.queues.TblQueue;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface QueuesRepository extends JpaRepository<TblQueue,Long> {

    List<TblQueue> findAllByEnableOrderByIdAsc(boolean enable);

    /**
     * Delegates to the sorted query, so callers of this shorter name always get rows in id order.
     */
    default List<TblQueue> findAllByEnable(boolean enable) {
        return findAllByEnableOrderByIdAsc(enable);
    }
}
