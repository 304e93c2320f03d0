/*
 * Mutable holder of eight string fields about one call, such as its channels, duration and status;
 * Lombok generates the no-argument constructor, accessors, equals, hashCode and toString.
 */
package ir.melvizo.pline.plineServer.tools.SystemInformation;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor
@EqualsAndHashCode
@ToString

@Getter
@Setter

public class OnlineCall {
    private String sourceChannel;
    private String destinationChannel;
    private String destination;
    private String duration;
    private String status;
    private String callerId;
    private String srcTarget;
    private String dstTarget;
}
