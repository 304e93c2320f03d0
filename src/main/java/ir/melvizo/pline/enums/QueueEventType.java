/*
 * The event names Asterisk writes in the fifth field of a queue_log line. fromString maps a name
 * to its constant ignoring case; a name not listed here gives UNKNOWN.
 */
package ir.melvizo.pline.enums;

public enum QueueEventType {
    ABANDON, ADDMEMBER, AGENTCALLBACKLOGIN, AGENTCALLBACKLOGOFF, AGENTDUMP, AGENTLOGIN, AGENTLOGOFF,
    ATTENDEDTRANSFER, BLINDTRANSFER, COMPLETEAGENT, COMPLETECALLER, CONFIGRELOAD, CONNECT, DID,
    ENTERQUEUE, EXITEMPTY, EXITWITHKEY, EXITWITHTIMEOUT, INFO, PAUSE, PAUSEALL, PENALTY, QUEUESTART,
    REMOVEMEMBER, RINGCANCELED, RINGNOANSWER, SYSCOMPAT, TRANSFER, UNPAUSE, UNPAUSEALL, UNKNOWN;

    public static QueueEventType fromString(String name) {
        for (QueueEventType type : values()) {
            if (type.name().equalsIgnoreCase(name == null ? "" : name.trim())) return type;
        }
        return UNKNOWN;
    }
}
