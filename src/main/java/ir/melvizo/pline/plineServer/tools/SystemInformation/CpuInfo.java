/*
 * Carries CPU description, usage and core count, both numbers defaulting to zero.
 */
package ir.melvizo.pline.plineServer.tools.SystemInformation;

import lombok.Data;

@Data
public class CpuInfo {
    private String cpuInfo;
    private long cpuUsage = 0;
    private int coreCount = 0;
}
