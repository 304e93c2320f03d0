/*
 * Spring Data JPA repository giving plain CRUD access to TblQueueLog rows keyed by Long ids.
 */
package ir.melvizo.pline.repositories.queue;

import ir.melvizo.pline.models.queues.TblQueueLog;

import org.springframework.data.jpa.repository.JpaRepository;

public interface QueueLogsRepository extends JpaRepository<TblQueueLog,Long> {



}
