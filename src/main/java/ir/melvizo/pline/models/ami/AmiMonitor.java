/*
 * Holds one monitoring record, every value kept as a plain string, and is created through the
 * generated builder.
 */
package ir.melvizo.pline.models.ami;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

/**
 * Package-private constructor leaves the builder as the only way to create instances outside this
 * package.
 */
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
@Data
public class AmiMonitor {
    private String userName;
    private String  ipAddress;
    private String start;
    private String elapsed;
    private String fileDes;
    private String httpCnt;
    private String readCnt;
    private String writeCnt;
}
