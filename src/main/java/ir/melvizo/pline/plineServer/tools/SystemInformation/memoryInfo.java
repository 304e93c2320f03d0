/*
 * Mutable holder for memory and swap figures; Lombok supplies the no-argument constructor,
 * accessors, equals, hashCode and toString, and the two int percent fields are never derived here
 * from the long sizes.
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

public class memoryInfo {
    private long totalPhysicalMemory;
    private long freeMemorySize;
    private long freeSwapSpaceSize;
    private long totalSwapSpaceSize;
    private int percentPhysicalMemory;
    private int percentSwapMemory;
}
