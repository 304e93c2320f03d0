/*
 * Spring Data JPA repository for TblHttp, adding a JPQL lookup of the enabled row.
 */
package ir.melvizo.pline.repositories;

import ir.melvizo.pline.models.TblHttp;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface HttpRepository extends JpaRepository<TblHttp,Long> {
    @Query("SELECT t FROM tbl_https t WHERE t.enable=true")
    public Optional<TblHttp> getFirstByEnable();
}
