/*
 * Offers only the inherited CRUD and paging operations for TblVlanNetwork.
 */
package ir.melvizo.pline.repositories.network;

import ir.melvizo.pline.models.network.TblVlanNetwork;

import org.springframework.data.jpa.repository.JpaRepository;

public interface VlanNetworksRepository extends JpaRepository<TblVlanNetwork, Long> {
}
