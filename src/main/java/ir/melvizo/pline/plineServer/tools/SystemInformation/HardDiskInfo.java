/*
 * Carries one file store's space figures as longs, with Lombok generating accessors, equality and
 * toString.
 */
package ir.melvizo.pline.plineServer.tools.SystemInformation;

import lombok.Data;

@Data
public class HardDiskInfo {
    private String fileStore;
    private long totalSpace;
    private long usableSpace;
    private long freeSpace;
    private long percentUsableSpace;
    private long usedSpaceRecordFiles;
}
