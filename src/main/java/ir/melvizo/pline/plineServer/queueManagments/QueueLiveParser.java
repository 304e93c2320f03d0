/*
 * Turns the text of an Asterisk queue listing into QueueLiveInfo objects. parse splits the text
 * into one block per queue header, reads the header counters with a single regex, then hands each
 * block to parseMembers. parseMembers picks the member lines, and parseSingleMemberLine turns each
 * one into a QueueLiveMember. extractStatusFromFlags maps the member's flag text to one of
 * offline, ringing, talking, paused, online or unknown. Nothing is shared between calls, so the
 * static methods can be used from any thread.
 */
package ir.melvizo.pline.plineServer.queueManagments;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QueueLiveParser {
    /**
     * Groups: 1 name, 2 call count, 3 strategy, 4 hold seconds, 5 talk seconds, 6 W, 7 C, 8 A, 9
     * SL, 10 optional SL2. Hold and talk times must be whole seconds, because \d+ does not match a
     * decimal point.
     */
    private static final Pattern QUEUE_HEADER_PATTERN = Pattern.compile(
            "^(\\S+)\\s+has\\s+(\\d+)\\s+calls.*?'(\\S+)'\\s+strategy\\s+\\((\\d+)s\\s+holdtime,\\s+(\\d+)s\\s+talktime\\),\\s+W:(\\d+),\\s*C:(\\d+),\\s*A:(\\d+),\\s*SL:([\\d.]+)%(?:,\\s*SL2:([\\d.]+)%)?",
            Pattern.MULTILINE
    );

    private static final Pattern LOCAL_USER_PATTERN = Pattern.compile("queue-user-(\\d+)");
    /**
     * Matched from the start of the text after "has taken", so "3 calls (last was 120 secs ago)"
     * gives 3 and 120.
     */
    private static final Pattern CALLS_TAKEN_PATTERN = Pattern.compile("^(\\d+)\\s+calls(?:\\s+\\(last was (\\d+) secs ago\\))?");
    private static final Pattern LOGIN_TIME_PATTERN = Pattern.compile("\\(login was (\\d+) secs ago\\)");


    public static List<QueueLiveInfo> parse(String asteriskOutput) {
        // If "No queues found" appears anywhere in the text, the result is empty, even when other
        // queue text is present.
        if (asteriskOutput == null || asteriskOutput.trim().isEmpty() ||
                asteriskOutput.contains("No queues found")) {
            return new ArrayList<>();
        }

        List<QueueLiveInfo> queues = new ArrayList<>();
        QueueLiveInfo currentQueue = null;

        // The lookahead keeps each header line at the start of its own block. Only a newline that
        // comes right before a "<name> has <n> calls" line starts a new block.
        String[] queueBlocks = asteriskOutput.split("\n(?=\\S+\\s+has\\s+\\d+\\s+calls)");

        for (String block : queueBlocks) {
            if (block.trim().isEmpty()) continue;

            Matcher queueMatcher = QUEUE_HEADER_PATTERN.matcher(block);
            // Blocks without a header, such as leading banner text, are dropped along with any
            // member lines in them.
            if (queueMatcher.find()) {
                currentQueue = new QueueLiveInfo();
                // Both calls and waiting come from the "has N calls" count in group 2.
                int waitingCount = Integer.parseInt(queueMatcher.group(2));
                currentQueue.setName(queueMatcher.group(1));
                currentQueue.setCalls(waitingCount);
                currentQueue.setWaiting(waitingCount);
                currentQueue.setStrategy(queueMatcher.group(3));
                currentQueue.setHoldTime(Float.parseFloat(queueMatcher.group(4)));
                currentQueue.setTalkTime(Float.parseFloat(queueMatcher.group(5)));
                currentQueue.setCompleted(Integer.parseInt(queueMatcher.group(7)));
                currentQueue.setAbandoned(Integer.parseInt(queueMatcher.group(8)));
                currentQueue.setServiceLevel(Float.parseFloat(queueMatcher.group(9)));

                // SL2 is optional in the header, so a missing value is stored as 0.
                if (queueMatcher.group(10) != null) {
                    currentQueue.setServiceLevel2(Float.parseFloat(queueMatcher.group(10)));
                } else {
                    currentQueue.setServiceLevel2(0.0f);
                }

                List<QueueLiveMember> members = parseMembers(block);
                currentQueue.setMembers(members);

                queues.add(currentQueue);
            }
        }

        return queues;
    }

    /**
     * Member lines count only after a "Members:" line, and scanning stops at the first "Callers:"
     * or "No Callers" line. Within that range, a line must contain "has taken" to be parsed. Lines
     * that fail to parse come back as null and are skipped.
     */
    private static List<QueueLiveMember> parseMembers(String queueBlock) {
        List<QueueLiveMember> members = new ArrayList<>();

        String[] lines = queueBlock.split("\n");
        boolean inMembersSection = false;

        for (String line : lines) {
            String trimmedLine = line.trim();

            if (trimmedLine.startsWith("Members:")) {
                inMembersSection = true;
                continue;
            }

            if (trimmedLine.startsWith("Callers:") || trimmedLine.startsWith("No Callers")) {
                break;
            }

            if (inMembersSection && trimmedLine.contains("has taken")) {
                QueueLiveMember member = parseSingleMemberLine(trimmedLine);
                if (member != null) {
                    members.add(member);
                }
            }
        }

        return members;
    }

    /**
     * Splits the line at "has taken": interface and flags come before it, call statistics after
     * it. Example: "PJSIP/101 (ringinuse disabled) (dynamic) (Not in use) has taken 3 calls (last
     * was 120 secs ago) (login was 3600 secs ago)" gives PJSIP, extension 101, dynamic true,
     * status online, 3 calls, last call 120, login 3600.
     */
    private static QueueLiveMember parseSingleMemberLine(String line) {
        try {
            int hasTakenIndex = line.indexOf("has taken");
            if (hasTakenIndex == -1) return null;

            String beforeTaken = line.substring(0, hasTakenIndex).trim();
            String afterTaken = line.substring(hasTakenIndex + "has taken".length()).trim();

            QueueLiveMember member = new QueueLiveMember();

            // The first token ends at whitespace or "(", so "PJSIP/101(x)" still gives
            // "PJSIP/101".
            String extensionPart = beforeTaken.split("\\s+|\\(")[0].trim();

            if (extensionPart.startsWith("PJSIP/")) {
                member.setTechnology("PJSIP");
                member.setExtension(extensionPart.substring(6));
            } else if (extensionPart.startsWith("SIP/")) {
                member.setTechnology("SIP");
                member.setExtension(extensionPart.substring(4));
            } else if (extensionPart.startsWith("Local/")) {
                member.setTechnology("Local");
                Matcher localMatcher = LOCAL_USER_PATTERN.matcher(extensionPart);
                if (localMatcher.find()) {
                    member.setExtension(localMatcher.group(1));
                } else {
                    member.setExtension(extensionPart);
                }
            } else {
                member.setExtension(extensionPart);
                if (beforeTaken.contains("(Local/")) {
                    member.setTechnology("Local");
                    Matcher localMatcher = LOCAL_USER_PATTERN.matcher(beforeTaken);
                    if (localMatcher.find()) {
                        member.setExtension(localMatcher.group(1));
                    }
                } else if (beforeTaken.contains("(PJSIP/")) {
                    member.setTechnology("PJSIP");
                } else {
                    member.setTechnology("Extension");
                }
            }

            // These checks match substrings, so "paused" anywhere in the flag text, even inside a
            // longer word, marks the member as paused.
            String lowerBeforeTaken = beforeTaken.toLowerCase();
            boolean isDynamic = lowerBeforeTaken.contains("(dynamic)");
            boolean isPaused = lowerBeforeTaken.contains("paused");

            member.setDynamic(isDynamic);
            member.setPaused(isPaused);
            member.setStatus(extractStatusFromFlags(lowerBeforeTaken));

            // No calls yet gives 0 calls taken and -1 for the last call.
            if (afterTaken.startsWith("no calls yet")) {
                member.setCallsTaken(0);
                member.setLastCallSecondsAgo(-1);
            } else {
                Matcher callsMatcher = CALLS_TAKEN_PATTERN.matcher(afterTaken);
                // If this does not match, callsTaken and lastCallSecondsAgo keep the int default
                // of 0.
                if (callsMatcher.find()) {
                    member.setCallsTaken(Integer.parseInt(callsMatcher.group(1)));

                    if (callsMatcher.group(2) != null) {
                        member.setLastCallSecondsAgo(Integer.parseInt(callsMatcher.group(2)));
                    } else {
                        member.setLastCallSecondsAgo(-1);
                    }
                }
            }

            Matcher loginMatcher = LOGIN_TIME_PATTERN.matcher(afterTaken);
            if (loginMatcher.find()) {
                member.setLoginSecondsAgo(Integer.parseInt(loginMatcher.group(1)));
            } else {
                // A missing login time is stored as 0, which cannot be told apart from a login
                // that just happened.
                member.setLoginSecondsAgo(0);
            }

            return member;

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The checks run in order, and the first match wins: offline, ringing, talking, paused,
     * online, unknown. If none match, the result is online.
     */
    private static String extractStatusFromFlags(String flagsText) {
        if (flagsText == null || flagsText.trim().isEmpty()) return "unknown";

        String flags = flagsText.toLowerCase();
        // The ringinuse setting and the "from hint:" text up to ")" are removed first, so words
        // inside them cannot affect the checks below.
        flags = flags.replaceAll("ringinuse\\s+(disabled|enabled)", "");
        flags = flags.replaceAll("from hint:[^\\)]*", "");

        if (flags.contains("unavailable") || flags.contains("invalid") || flags.contains("unreachable")) {
            return "offline";
        }

        if (flags.contains("ringing")) return "ringing";

        if (flags.contains("in use") || flags.contains("busy") ||
                flags.contains("on call") || flags.contains("in call") ||
                flags.contains("onhold")) {
            // "not in use" contains "in use", so it would land in the talking branch without this
            // check. With it, "(not in use)" returns online, or paused for a paused member.
            if (flags.contains("not in use")) {
                return flags.contains("paused") ? "paused" : "online";
            }
            return "talking";
        }

        // A paused member only gets "paused" when no offline, ringing or call state is present.
        // For example, "(paused) (in use)" returns talking, and "(paused) (not in use)" paused.
        if (flags.contains("paused")) return "paused";
        if (flags.contains("not in use") || flags.contains("idle")) return "online";
        if (flags.contains("unknown")) return "unknown";

        return "online";
    }
}
