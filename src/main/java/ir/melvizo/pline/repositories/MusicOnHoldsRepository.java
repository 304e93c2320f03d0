/*
 * Spring Data JPA repository for TblMusicOnHold, with a name lookup and an enable filter.
 */
package ir.melvizo.pline.repositories;

import ir.melvizo.pline.models.TblMusicOnHold;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface MusicOnHoldsRepository extends JpaRepository<TblMusicOnHold, Long> {
    /**
     * Returns the rows whose enable equals the argument, ordered by id.
     */
    @Query("SELECT t FROM tbl_music_on_holds t WHERE t.enable = :enable ORDER BY t.id")
    List<TblMusicOnHold> findAll(@Param("enable") boolean enable);

    /**
     * Exact-match derived query on name.
     */
    Optional<TblMusicOnHold> findByName(String name);
}
