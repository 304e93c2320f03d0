/*
 * Looks up and prunes TblIPAddress rows by interface name.
 */
package ir.melvizo.pline.repositories.network;

import ir.melvizo.pline.models.network.TblIPAddress;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface IPAddressRepository extends JpaRepository<TblIPAddress, Long> {

    /**
     * Throws rather than picking one when several rows share the name.
     */
    Optional<TblIPAddress> findByIfName(String ifName);

    void deleteByIfNameNotIn(List<String> ifNames);
}
