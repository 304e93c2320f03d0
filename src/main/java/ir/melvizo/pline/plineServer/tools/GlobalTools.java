/*
 * Static helpers for a telephony server host that gather version and hardware facts, run shell and
 * process commands, read and write JSON settings files, swap audio folders with rollback, and
 * parse Linux network, time and database settings. Most probing helpers start a child process or
 * read a system file and swallow failures, returning an empty string, an empty list, null or
 * default-filled objects. Process output is read as text and then matched by regex or split into
 * lines. The host serial is worked out once, on the first call, and cached through a holder class.
 */
package ir.melvizo.pline.plineServer.tools;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.management.OperatingSystemMXBean;

import ir.melvizo.pline.models.TblSipParameter;
import ir.melvizo.pline.models.features.FeatureCode;
import ir.melvizo.pline.models.network.TblIPAddress;
import ir.melvizo.pline.plineServer.tools.SystemInformation.CpuInfo;
import ir.melvizo.pline.plineServer.tools.SystemInformation.HardDiskInfo;
import ir.melvizo.pline.plineServer.tools.SystemInformation.memoryInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Array;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.jdbc.core.JdbcTemplate;

@SuppressWarnings("all")
public class GlobalTools {
    /**
     * Prefix of every NAS mount folder; the numeric id of the storage entry is appended to it.
     */
    private static final String NAS_MOUNT_PATH = "/mnt/nas-";
    /**
     * Serial that is returned whenever either hardware probe gives no output.
     */
    private static final String DEFAULT_HOST_UUID = "FREE-FREE-FREE-FREE";
    /**
     * Group 1 holds the version token that follows the word "Asterisk", for example "Asterisk
     * 1.2.3 built" gives "1.2.3".
     */
    private static final Pattern ASTERISK_VERSION_PATTERN = Pattern.compile("Asterisk\\s+([0-9][A-Za-z0-9.+~-]*)", Pattern.CASE_INSENSITIVE);
    private static final Pattern NGINX_VERSION_PATTERN = Pattern.compile("nginx/([0-9][A-Za-z0-9.+~-]*)", Pattern.CASE_INSENSITIVE);

    /**
     * Builds an ordered map (LinkedHashMap keeps insertion order) of component versions. Every
     * value is an empty string when its probe fails. The hostname and linux entries are stored as
     * read, while the others are prefixed with the product name through formatVersion.
     */
    public static Map<String, String> getAboutVersions(Function<String, String> asteriskAmiCommand, boolean asteriskDockerMode, String asteriskContainerName, JdbcTemplate jdbcTemplate) {
        var versions = new LinkedHashMap<String, String>();
        versions.put("hostname", getHostname());
        versions.put("linux", getDebianVersion());
        versions.put("asterisk", formatVersion("Asterisk", getAsteriskVersion(asteriskAmiCommand, asteriskDockerMode, asteriskContainerName)));
        versions.put("java", formatVersion("Java", getJavaVersion()));
        versions.put("postgresql", formatVersion("PostgreSQL", getPostgresVersion(jdbcTemplate)));
        versions.put("nginx", formatVersion("Nginx", getNginxVersion()));
        return versions;
    }

    private static String formatVersion(String product, String version) {
        // A null or blank version gives "" instead of a product name with nothing after it.
        return version == null || version.isBlank() ? "" : product + " " + version;
    }

    private static String getHostname() {
        try {
            // The content is trimmed so the trailing newline in the file does not end up in the
            // result.
            return Files.readString(Path.of("/etc/hostname"), StandardCharsets.UTF_8).trim();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Tries the AMI command first, then the binary in the configured mode, then the binary in the
     * opposite mode. For example, with dockerMode true the order is AMI, then docker exec, then
     * the host binary.
     */
    private static String getAsteriskVersion(Function<String, String> asteriskAmiCommand, boolean dockerMode, String containerName) {
        try {
            // A null command function skips straight to the binary probes, because extractVersion
            // returns "" for null output.
            String amiOutput = asteriskAmiCommand == null ? null : asteriskAmiCommand.apply("core show version");
            var version = extractVersion(ASTERISK_VERSION_PATTERN, amiOutput);
            if (!version.isBlank()) return version;
        } catch (Exception ignored) {
        }
        var version = getAsteriskBinaryVersion(dockerMode, containerName);
        return version.isBlank() ? getAsteriskBinaryVersion(!dockerMode, containerName) : version;
    }

    private static String getAsteriskBinaryVersion(boolean dockerMode, String containerName) {
        Process process = null;
        try {
            var command = new ArrayList<String>();
            if (dockerMode) {
                // Docker mode needs a container name; without one this probe gives up, and the
                // caller then tries the host binary.
                if (containerName == null || containerName.isBlank()) return "";
                command.add("docker");
                command.add("exec");
                command.add(containerName);
            }
            command.add("/usr/sbin/asterisk");
            command.add("-V");
            // stderr is merged into stdout so the version text is captured whichever stream it is
            // written to.
            process = new ProcessBuilder(command)
                    .redirectErrorStream(true)
                    .start();
            // The probe is bounded to 4 seconds, and a hung process is killed so it does not
            // linger.
            if (!process.waitFor(4, java.util.concurrent.TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return "";
            }
            var output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // A non-zero exit code is treated as no version, even when the output holds a match.
            return process.exitValue() == 0 ? extractVersion(ASTERISK_VERSION_PATTERN, output) : "";
        } catch (Exception ignored) {
            if (process != null) process.destroyForcibly();
            return "";
        }
    }

    private static String getPostgresVersion(JdbcTemplate jdbcTemplate) {
        try {
            // Asks the connected server directly, so the result is the database's own version
            // string with no regex applied.
            return jdbcTemplate == null ? "" : jdbcTemplate.queryForObject("SHOW server_version", String.class);
        } catch (Exception ignored) {
            return "";
        }
    }

    private static String getJavaVersion() {
        return Runtime.version().toString();
    }

    private static String getDebianVersion() {
        try {
            // Takes the first PRETTY_NAME line of os-release and strips one leading and one
            // trailing double quote from its value. A file without that key gives "".
            return Files.readAllLines(Path.of("/etc/os-release"), StandardCharsets.UTF_8).stream()
                    .filter(line -> line.startsWith("PRETTY_NAME="))
                    .map(line -> line.substring("PRETTY_NAME=".length()).replaceAll("^\\\"|\\\"$", ""))
                    .findFirst()
                    .orElse("");
        } catch (Exception ignored) {
            return "";
        }
    }

    private static String getNginxVersion() {
        Process process = null;
        try {
            // nginx -v prints its version to stderr, so merging the error stream is needed to see
            // it.
            process = new ProcessBuilder("nginx", "-v")
                    .redirectErrorStream(true)
                    .start();
            if (!process.waitFor(3, java.util.concurrent.TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return "";
            }
            var output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            return process.exitValue() == 0 ? extractVersion(NGINX_VERSION_PATTERN, output) : "";
        } catch (Exception ignored) {
            if (process != null) process.destroyForcibly();
            return "";
        }
    }

    /**
     * Returns capture group 1 of the first match anywhere in the output, for example "nginx/1.2.3"
     * with NGINX_VERSION_PATTERN gives "1.2.3". Null, blank or non-matching output gives "".
     */
    private static String extractVersion(Pattern pattern, String output) {
        if (output == null || output.isBlank()) return "";
        var matcher = pattern.matcher(output);
        return matcher.find() ? matcher.group(1) : "";
    }

    /**
     * Each call builds a new ObjectMapper. Malformed JSON or a type mismatch is thrown to the
     * caller.
     */
    public static <T> T stringToObject(String json, Class<T> valueType) throws Exception {
        var objectMapper = new ObjectMapper();
        return objectMapper.readValue(json, valueType);
    }

    public static String objectToString(Object object) throws JsonProcessingException {
        var objectMapper = new ObjectMapper();
        return objectMapper.writeValueAsString(object);
    }

    /**
     * Reads the JSON array from the working directory; the bytes are decoded with the platform
     * default charset.
     */
    public static TblSipParameter[] getPjSipParameters() throws Exception {
        byte[] buff = Files.readAllBytes(Path.of(getBaseDir() + "/pjsip_parameters.json"));
        String json = new String(buff);
        return new ObjectMapper().readValue(json, TblSipParameter[].class);
    }

    public static Map<String, Object> getSipParameters() throws Exception {
        byte[] buff = Files.readAllBytes(Path.of(getBaseDir() + "/SipParameters.json"));
        String json = new String(buff);
        // Deserialises into a raw HashMap, so nested objects come back as Jackson's default maps
        // and lists.
        return new ObjectMapper().readValue(json, HashMap.class);
    }

    public static FeatureCode[] getFeatures() throws Exception {
        byte[] buff = Files.readAllBytes(Path.of(getBaseDir() + "/features.json"));
        String json = new String(buff);
        return new ObjectMapper().readValue(json, FeatureCode[].class);
    }

    /**
     * Returns the digest as 32 lowercase hex characters, two per byte with zero padding. The input
     * bytes use the platform default charset, and any exception, including a null input, gives
     * null.
     */
    public static String md5(String stringToHash) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(stringToHash.getBytes());
            var digest = messageDigest.digest();
            var sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception ex) {
            return null;
        }
    }

    public static String getRandomString() {
        // Joins a random number in the range 0 to 999998 with the current epoch milliseconds, for
        // example "48213_1700000000000".
        return new Random().nextInt(999999) + "_" + System.currentTimeMillis();
    }

    /**
     * Returns a value from of inclusive to to exclusive, so getRandomNumber(5, 8) gives 5, 6 or 7.
     * When to is not greater than of, nextInt throws IllegalArgumentException.
     */
    public static int getRandomNumber(int of, int to) {
        var r = new Random();
        return r.nextInt(to - of) + of;
    }

    /**
     * Picks length characters uniformly from the symbol set, with repeats allowed; a length of
     * zero or less gives "".
     */
    public static String getRandomString(int length) {
        var symbols = "1234567890ABCDEFGHIJKLMNOPQRSTUVWXYZabcefghijklmnopqrstuvwxyzm!@#$%^&*()_+*/.-=";
        StringBuilder result = new StringBuilder();
        var rnd = new Random(new Date().getTime());
        for (int i = 0; i < length; ++i) {
            var r = rnd.nextInt(symbols.length());
            result.append(symbols.charAt(r));
        }
        return result.toString();
    }

    public static String uniqueString() {
        return UUID.randomUUID().toString();
    }

    /**
     * The base directory is the JVM working directory, so every path built from it depends on
     * where the process was started.
     */
    public static String getBaseDir() {
        var path = System.getProperty("user.dir");
        return path.trim();
    }

    public static void createFolderIfNotExist(String path) {
        var directory = new File(path);
        if (!directory.exists()) directory.mkdirs();
    }

    /**
     * Ensures "<working dir>/tmp" exists and returns it without a trailing slash, so callers can
     * append "/name".
     */
    public static String getTempDir() {
        var path = new File("").getAbsolutePath() + "/tmp/";
        var folder = new File(path);
        if (!folder.isDirectory()) folder.mkdirs();
        if (path.endsWith("/")) return path.substring(0, path.length() - 1);
        return path;
    }

    public static String getErrorPath() {
        var f = new File(getTempDir() + "/pline/errors/");
        if (!f.isDirectory()) f.mkdirs();
        return f.getPath();
    }

    /**
     * Converts a sound file to 8 kHz mono 16-bit PCM WAV with ffmpeg. It returns "" on success, a
     * fixed message when ffmpeg exits non-zero, or the exception message.
     */
    public static String soundToWav(String source, String wav, boolean deleteSource) {
        try {
            String cmd = "/usr/bin/ffmpeg";
            String args = "" +
                    " -i " + source +
                    " -ar 8000 -ac 1 -acodec pcm_s16le " + wav;

            var fileWave = new File(wav);
            // The existing target is removed first so that ffmpeg, which is given no overwrite
            // flag, does not stop to ask about replacing it.
            if (fileWave.exists()) fileWave.delete();
            var rt = Runtime.getRuntime();
            var pr = rt.exec(new String[]{"/bin/sh", "-c", cmd + " " + args});
            if (pr.waitFor() != 0) return "The audio file could not be converted";
            // The source is deleted only after a successful conversion, so a failed run keeps the
            // original.
            if (deleteSource) new File(source).delete();

            return "";
        } catch (Exception ex) {
            return ex.getMessage();
        }
    }

    /**
     * Copies the file and then deletes the source. It returns true when the copy worked and the
     * source is gone afterwards, and false if the copy fails, leaving the source untouched.
     */
    public static boolean moveFileUsingStream(String sourcePath, String destPath) {
        try {
            if (!copyFileUsingStream(sourcePath, destPath)) return false;
            File source = new File(sourcePath);
            return !source.exists() || source.delete();
        } catch (Exception ex) {
            System.err.println(ex.getMessage());
            return false;
        }
    }

    /**
     * Streams the file in 1 KB chunks and overwrites any existing destination. Errors are printed
     * and reported as false, and both streams are closed by try-with-resources.
     */
    public static boolean copyFileUsingStream(String sourcePath, String destPath) {
        try (InputStream is = new FileInputStream(sourcePath);
             OutputStream os = new FileOutputStream(destPath)) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) > 0) os.write(buffer, 0, length);
            return true;
        } catch (Exception ex) {
            System.err.println(ex.getMessage());
            return false;
        }
    }

    /**
     * Replaces a whole directory. Selected uploads (key is the source name, value is the target
     * name) and generated text files (key is the name, value is the content) are first built in a
     * staging folder. The live folder is then swapped out for the staging folder, and it is
     * restored if the swap fails.
     */
    public static void replaceDirectoryFiles(String sourceDirectory, String destinationDirectory,
                                             Map<String, String> files,
                                             Map<String, String> generatedFiles) throws IOException {

        var sourceRoot = Path.of(sourceDirectory).toAbsolutePath().normalize();
        var destinationDirectoryPath = Path.of(destinationDirectory).toAbsolutePath().normalize();
        var destinationParent = destinationDirectoryPath.getParent();
        if (destinationParent == null) throw new IOException("Audio destination must have a parent directory");
        Files.createDirectories(destinationParent);
        String destinationName = destinationDirectoryPath.getFileName().toString();
        // Staging and backup are siblings of the destination, so they sit on the same file system
        // and the moves can be atomic renames.
        var staging = Files.createTempDirectory(destinationParent, "." + destinationName + ".staging-");
        var backup = destinationDirectoryPath.resolveSibling("." + destinationName + ".backup-" + UUID.randomUUID());
        boolean hadDestination = false;
        try {
            setAudioPermissions(staging, true);
            var targetNames = new HashSet<String>();
            for (var file : files.entrySet()) {
                var sourceName = requireSafeFileName(file.getKey());
                var targetName = requireSafeFileName(file.getValue());
                // Target names must be unique across both maps; a repeat aborts before the live
                // folder is touched.
                if (!targetNames.add(targetName)) throw new IOException("Duplicate audio filename in replacement set: " + targetName);
                var sourceFile = sourceRoot.resolve(sourceName).normalize();
                // The normalized path must stay under the source root and be a regular file that
                // is not a symlink, so names such as "../x" or a linked file are rejected.
                if (!sourceFile.startsWith(sourceRoot) || !Files.isRegularFile(sourceFile, LinkOption.NOFOLLOW_LINKS))
                    throw new IOException("Uploaded audio file is missing: " + sourceName);
                var targetFile = staging.resolve(targetName);
                Files.copy(sourceFile, targetFile, StandardCopyOption.REPLACE_EXISTING);
                setAudioPermissions(targetFile, false);
            }
            for (var file : generatedFiles.entrySet()) {
                var targetName = requireSafeFileName(file.getKey());
                if (!targetNames.add(targetName)) throw new IOException("Duplicate generated filename in replacement set: " + targetName);
                var targetFile = staging.resolve(targetName);
                Files.writeString(targetFile, file.getValue(), StandardCharsets.UTF_8);
                setAudioPermissions(targetFile, false);
            }
            // The old folder is moved aside rather than deleted, so it can be put back if
            // installing the new one fails.
            if (Files.exists(destinationDirectoryPath, LinkOption.NOFOLLOW_LINKS)) {
                movePath(destinationDirectoryPath, backup);
                hadDestination = true;
            }
            try {
                movePath(staging, destinationDirectoryPath);
            } catch (IOException ex) {
                // Restores the old folder and clears the flag, so the outer catch does not try to
                // restore it a second time.
                if (hadDestination) {
                    movePath(backup, destinationDirectoryPath);
                    hadDestination = false;
                }
                throw ex;
            }
            if (hadDestination) {
                hadDestination = false;
                try {
                    // The old copy is discarded only after the new folder is in place. A failure
                    // to delete it is ignored, because the replacement has already succeeded.
                    deleteDirectoryTree(backup);
                } catch (IOException ignored) {
                }
            }
        } catch (IOException | RuntimeException ex) {
            // Restores the backup only when nothing sits at the destination, so a successfully
            // installed folder is never overwritten. A restore failure is attached to the original
            // exception as suppressed.
            if (hadDestination && !Files.exists(destinationDirectoryPath, LinkOption.NOFOLLOW_LINKS)) {
                try {
                    movePath(backup, destinationDirectoryPath);
                } catch (IOException restoreFailure) {
                    ex.addSuppressed(restoreFailure);
                }
            }
            throw ex;
        } finally {
            // After a successful swap the staging path no longer exists, so this cleanup only runs
            // after a failure.
            if (Files.exists(staging, LinkOption.NOFOLLOW_LINKS)) {
                try {
                    deleteDirectoryTree(staging);
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Accepts only a single plain path element. It rejects null, blank, ".", "..", any slash or
     * backslash, and any name whose last path element differs from the whole name.
     */
    private static String requireSafeFileName(String fileName) throws IOException {
        if (fileName == null || fileName.isBlank() || fileName.equals(".") || fileName.equals("..") || fileName.contains("/") || fileName.contains("\\") || Path.of(fileName).getFileName().toString().equals(fileName) == false)
            throw new IOException("Invalid audio filename");
        return fileName;
    }

    private static void setAudioPermissions(Path path, boolean directory) throws IOException {
        try {
            // Directories get rwxr-xr-x and files rw-r--r--. File systems without POSIX attributes
            // throw UnsupportedOperationException, which is ignored.
            Files.setPosixFilePermissions(path, PosixFilePermissions.fromString(directory ? "rwxr-xr-x" : "rw-r--r--"));
        } catch (UnsupportedOperationException ignored) {
        }
    }

    /**
     * Gives each requested path a final name. Requested paths already in use keep their name, and
     * each new path takes over, in order, a removed existing name until those run out. For
     * example, existing [a,b,c] and requested [a,x,y] give paths [a,b,c] and files {a:a, x:b,
     * y:c}. With requested [a,x,y,z], z keeps its own name.
     */
    public static AudioFileReplacement mapAudioFileReplacement(String[] existingPaths, String[] requestedPaths) {
        // List.of throws NullPointerException when either array holds a null element.
        var existing = new LinkedHashSet<>(List.of(existingPaths));
        var requested = new LinkedHashSet<>(List.of(requestedPaths));
        var removed = existing.stream().filter(path -> !requested.contains(path)).toList();
        var uploadedFiles = new LinkedHashMap<String, String>();
        var paths = new ArrayList<String>();
        int removedIndex = 0;
        for (var uploadedPath : requestedPaths) {
            var finalPath = uploadedPath;
            if (!existing.contains(uploadedPath) && removedIndex < removed.size()) finalPath = removed.get(removedIndex++);
            uploadedFiles.put(uploadedPath, finalPath);
            paths.add(finalPath);
        }
        return new AudioFileReplacement(paths, uploadedFiles);
    }

    /**
     * paths holds the final names in request order; files maps each requested name to its final
     * name and keeps that order.
     */
    public record AudioFileReplacement(List<String> paths, Map<String, String> files) {
    }

    /**
     * Tries an atomic rename first and falls back to a plain move when the file system cannot do
     * it atomically.
     */
    private static void movePath(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ex) {
            Files.move(source, target);
        }
    }

    private static void deleteDirectoryTree(Path path) throws IOException {
        try (var paths = Files.walk(path)) {
            // Reverse lexical order lists children before their parents, so each directory is
            // already empty when it is deleted.
            for (var current : paths.sorted(Comparator.reverseOrder()).toList())
                Files.deleteIfExists(current);
        }
    }

    /**
     * The serial is computed once; later calls return the cached value.
     */
    public static String getHostUUID() {
        return HostUUIDHolder.VALUE;
    }

    /**
     * Initialization-on-demand holder: the JVM runs loadHostUUID only when VALUE is first read,
     * and class initialization makes that single run thread-safe.
     */
    private static final class HostUUIDHolder {
        private static final String VALUE = loadHostUUID();
    }

    private static String loadHostUUID() {
        // Prefixes non-interactive sudo only when the process runs as the user named in the check;
        // sudo -n fails instead of prompting.
        String sudo = "pline".equals(System.getProperty("user.name")) ? "/usr/bin/sudo -n " : "";
        String r1 = execHostSerialCommand(sudo + "/usr/sbin/blkid");
        String r2 = execHostSerialCommand(sudo + "/usr/sbin/dmidecode | grep -w UUID | sed \"s/^.UUID\\: //g\"");
        // Both probe outputs are needed; if either is blank the fixed default serial is used and a
        // hint is printed.
        if (!r1.isBlank() && !r2.isBlank()) return getHostUUID(r1, r2);
        System.err.println("Host serial unavailable; check hardware ID command availability and service permissions.");
        return DEFAULT_HOST_UUID;
    }

    /**
     * Builds a 12-digit serial in dashed groups of four from the hash of r2+r1+r2. For example, a
     * hash of 1234 gives -1234, formatted as "-00000001234", which becomes "900000001234" and then
     * "9000-0000-1234". A hash of -1234 gives "000000001234", whose first digit is replaced to
     * give "8000-0000-1234".
     */
    static String getHostUUID(String r1, String r2) {
        if (r1 == null || r1.isBlank() || r2 == null || r2.isBlank()) return DEFAULT_HOST_UUID;
        var r = r2 + r1 + r2;
        // %012d pads with zeros to 12 characters, counting the minus sign, and an int has at most
        // 10 digits, so the first character is always "-" or "0".
        String uuid = String.format("%012d", -1 * r.hashCode());
        // A leading minus becomes 9 and a leading zero becomes 8, so the serial always has 12
        // digits and the first digit shows the sign.
        if (uuid.startsWith("-")) uuid = uuid.replace("-", "9");
        else uuid = "8" + uuid.substring(1);
        var serial = new StringBuilder();
        for (int i = 0; i < uuid.length(); ++i) {
            if (i > 0 && i % 4 == 0) serial.append('-');
            serial.append(uuid.charAt(i));
        }
        return serial.toString();
    }

    /**
     * Runs the command through bash with pipefail, so a failure anywhere in a pipeline gives a
     * non-zero exit. It returns the stdout text only when the exit code is 0 and the output is not
     * blank, and "" otherwise.
     */
    static String execHostSerialCommand(String command) {
        Process process = null;
        try {
            process = new ProcessBuilder(
                    "/bin/bash", "-o", "pipefail", "-c", command).start();
            var running = process;
            // Both streams are drained on other threads while waiting, so a full pipe buffer
            // cannot stall the child process.
            var outputFuture = CompletableFuture.supplyAsync(() -> readHostSerialOutput(running.getInputStream()));
            var errorFuture = CompletableFuture.supplyAsync(() -> readHostSerialOutput(running.getErrorStream()));
            if (!process.waitFor(10, java.util.concurrent.TimeUnit.SECONDS)) {
                System.err.println("Host serial command timed out: " + command);
                return "";
            }
            // The readers get 2 more seconds after exit; a timeout falls into the general catch
            // and gives "".
            var output = outputFuture.get(2, java.util.concurrent.TimeUnit.SECONDS);
            errorFuture.get(2, java.util.concurrent.TimeUnit.SECONDS);
            return process.exitValue() == 0 && !output.isBlank() ? output : "";
        } catch (InterruptedException ex) {
            // Restores the interrupt flag so callers further up the stack can still see the
            // interruption.
            Thread.currentThread().interrupt();
            return "";
        } catch (Exception ex) {
            System.err.println("Cannot read host serial: " + ex.getMessage());
            return "";
        } finally {
            // A child still alive after a timeout or error is killed together with its
            // descendants, because killing only bash would leave pipeline members running.
            if (process != null && process.isAlive()) {
                process.descendants().forEach(ProcessHandle::destroyForcibly);
                process.destroyForcibly();
            }
        }
    }

    /**
     * Collects all lines, each ending in a newline, using the platform charset; a read error gives
     * "".
     */
    private static String readHostSerialOutput(InputStream stream) {
        try (var reader = new BufferedReader(new InputStreamReader(stream))) {
            var output = new StringBuilder();
            for (String line; (line = reader.readLine()) != null; ) output.append(line).append('\n');
            return output.toString();
        } catch (IOException ex) {
            System.err.println("Cannot read host serial output: " + ex.getMessage());
            return "";
        }
    }

    public static boolean validateIp(String ipAddress) {
        String numRange = "(\\d{1,2}|(0|1)\\" + "d{2}|2[0-4]\\d|25[0-5])";
        var ipPattern = Pattern.compile(numRange + "\\." + numRange + "\\." + numRange + "\\." + numRange);
        var match = ipPattern.matcher(ipAddress);
        return match.matches();
    }

    /**
     * Joins the command and trimmed parameters with spaces and runs the result through sh -c, so
     * pipes and globs in the parameters work. It returns stdout as newline-ended lines, "" when
     * wantResult is false, or null on exception.
     */
    public static String execLinuxCli(String command, String[] parameters, boolean wantResult) {

        var cmd = new StringBuilder(command.trim());
        for (var parameter : parameters) cmd.append(" ").append(parameter.trim());
        try {

            // parameters may carry credentials, so only the command itself is logged
            System.out.println("Exec: " + command.trim());
            var p = Runtime.getRuntime().exec(new String[]{"/bin/sh", "-c", cmd.toString()});

            // Without wantResult the method returns right after starting the process, without
            // waiting for it or reading its output.
            if (!wantResult) return "";

            BufferedReader buf = new BufferedReader(new InputStreamReader(p.getInputStream()));
            StringBuilder result = new StringBuilder();
            String line = "";
            while ((line = buf.readLine()) != null) result.append(line).append("\n");
            buf.close();
            return result.toString();

        } catch (Exception ex) {
            System.out.println(ex.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Runs the program without a shell, so each list element reaches it as one argument. It reads
     * only stdout and returns it; the exit code is not checked, and an exception gives null.
     */
    private static String execProcess(List<String> command) {
        try {
            // arguments may carry credentials, so only the program itself is logged
            System.out.println("Exec: " + command.get(0));
            var p = new ProcessBuilder(command).start();
            StringBuilder result = new StringBuilder();
            try (BufferedReader buf = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line;
                while ((line = buf.readLine()) != null) result.append(line).append("\n");
            }
            return result.toString();
        } catch (Exception ex) {
            System.out.println(ex.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Drops null and empty strings but keeps whitespace-only ones, and preserves the order of the
     * rest.
     */
    public static String[] removeEmptyElement(String[] originalArray) {
        List<String> nonEmptyList = new ArrayList<>();
        for (String element : originalArray) {
            if (element != null && !element.isEmpty()) {
                nonEmptyList.add(element);
            }
        }
        return nonEmptyList.toArray(new String[0]);
    }

    /**
     * The load is reported as a whole percent. The core count is the number of "model name" lines,
     * and the model text is what follows the colon on the first of those lines.
     */
    public static CpuInfo cpuUsage() {
        var cpuInfo = new CpuInfo();
        var operatingSystemMXBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        cpuInfo.setCpuUsage(Math.round(operatingSystemMXBean.getCpuLoad() * 100));
        // The pipe sits inside the parameter and still works, because execLinuxCli runs the joined
        // string through sh -c.
        var cpuOutput = execLinuxCli("/usr/bin/cat", new String[]{"/proc/cpuinfo | grep 'model name'"}, true);
        var pattern = Pattern.compile("model name(.*)\\n");
        assert cpuOutput != null;
        cpuInfo.setCoreCount(cpuOutput.trim().split("\n").length);
        var matcher = pattern.matcher(cpuOutput);
        if (matcher.find()) {
            var info = matcher.group();
            cpuInfo.setCpuInfo(info.substring(info.indexOf(":") + 1).trim());
        }
        return cpuInfo;
    }

    public static memoryInfo memoryUsage() {
        var info = new memoryInfo();
        var operatingSystemMXBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        long freeMemorySize = operatingSystemMXBean.getFreeMemorySize();
        long freeSwapSpaceSize = operatingSystemMXBean.getFreeSwapSpaceSize();
        long totalSwapSpaceSize = operatingSystemMXBean.getTotalSwapSpaceSize();
        long totalMemorySize = operatingSystemMXBean.getTotalMemorySize();
        // Used percent is (total - free) / total * 100 in float, for example 8 GiB total with 2
        // GiB free gives 75. With no swap, 0/0 is NaN in float and Math.round gives 0.
        info.setPercentPhysicalMemory(Math.round((float) (totalMemorySize - freeMemorySize) / totalMemorySize * 100));
        info.setPercentSwapMemory(Math.round((float) (totalSwapSpaceSize - freeSwapSpaceSize) / totalSwapSpaceSize * 100));
        info.setFreeMemorySize(freeMemorySize);
        info.setFreeSwapSpaceSize(freeSwapSpaceSize);
        info.setTotalSwapSpaceSize(totalSwapSpaceSize);
        info.setTotalPhysicalMemory(totalMemorySize);
        return info;
    }

    public static HardDiskInfo getHardDiskInfo() {
        return getHardDiskInfo("/var/spool/asterisk/monitor");
    }

    /**
     * The space figures are read from the file store of "/", while recordPath is only used for the
     * du measurement of the recordings.
     */
    public static HardDiskInfo getHardDiskInfo(String recordPath) {
        var info = new HardDiskInfo();
        String pathString = "/";
        Path path = Paths.get(pathString);
        try {
            var fileStore = Files.getFileStore(path);
            info.setFileStore(fileStore.name());
            long totalSpace = fileStore.getTotalSpace();
            info.setTotalSpace(totalSpace);
            long usableSpace = fileStore.getUsableSpace();
            info.setUsableSpace(usableSpace);
            long freeSpace = fileStore.getUnallocatedSpace();
            info.setFreeSpace(freeSpace);
            // Stores the usable (free for this user) share of the disk as a truncated percent, not
            // the used share.
            info.setPercentUsableSpace((int) (((float) info.getUsableSpace() / info.getTotalSpace()) * 100));
            // The path is wrapped in single quotes, and each inner quote is written as '\'' so the
            // shell keeps it as part of the path.
            String recordSize = execLinuxCli("/usr/bin/du -s '" + recordPath.replace("'", "'\\''") + "' | awk '{print $1}'", new String[0], true);
            if (recordSize == null) recordSize = "0";
            // du -s reports 1024-byte blocks, hence the multiply. A parse failure or any earlier
            // exception leaves the remaining fields at their defaults.
            info.setUsedSpaceRecordFiles((Long.parseLong(recordSize.trim()) * 1024));
        } catch (Exception ignored) {
        }
        return info;
    }

    /**
     * Returns only the largest whole unit, using truncating 1024-based division, so 1536 bytes
     * gives "1 KB" and 1023 bytes gives "1023 Bytes".
     */
    public static String formatSize(long bytes) {
        long kilobytes = bytes / 1024;
        long megabytes = kilobytes / 1024;
        long gigabytes = megabytes / 1024;
        long terabytes = gigabytes / 1024;
        if (terabytes > 0) return terabytes + " TB";
        if (gigabytes > 0) return gigabytes + " GB";
        if (megabytes > 0) return megabytes + " MB";
        if (kilobytes > 0) return kilobytes + " KB";
        return bytes + " Bytes";
    }

    public static void databaseBackup(String filename, String db, String user, String password) {
        databaseBackup(filename, db, user, password, null);
    }

    /**
     * Calls the bundled script with the mode "backup", then filename, user, password and database,
     * plus the destination as a sixth argument only when it is not blank.
     */
    public static void databaseBackup(String filename, String db, String user, String password, String destination) {
        var parameters = destination == null || destination.trim().isEmpty()
                ? new String[]{"backup", filename, user, password, db}
                : new String[]{"backup", filename, user, password, db, destination};
        var command = new ArrayList<String>();
        command.add(getBaseDir() + "/tools/backup_restore.sh");
        for (var parameter : parameters) command.add(parameter.trim());
        var result = execProcess(command);
        System.out.println(result);
    }

    /**
     * Returns the script's stdout, or null when the process cannot be started.
     */
    public static String databaseRestore(String filename, String db, String user, String password) {
        String result = execProcess(List.of(getBaseDir() + "/tools/backup_restore.sh",
                "restore", filename.trim(), user.trim(), password.trim(), db.trim()));
        System.out.println(result);
        return result;
    }

    public static String getTimeZone() {
        // The Timezone= prefix is stripped and the rest is checked by ZoneId.of. A missing or
        // unparseable value falls back to the JVM default zone.
        var output = execLinuxCli("/usr/bin/timedatectl show | grep Timezone", new String[]{""}, true);
        var timeZone = output == null ? "" : output.trim().replaceFirst("^Timezone=", "");
        if (!timeZone.isBlank()) {
            try {
                return ZoneId.of(timeZone).getId();
            } catch (RuntimeException ignored) {
            }
        }
        return TimeZone.getDefault().toZoneId().getId();
    }

    public static String getNTPServiceStatus() {
        var output = execLinuxCli("/usr/bin/timedatectl show | grep '^NTP='", new String[]{""}, true);
        assert output != null;
        // Returns the value after "NTP=", such as "yes" or "no".
        return output.replaceAll("NTP=", "").trim();
    }

    public static String[] getNTPAddress() {
        // Takes the server list after "NTP=" and splits it on spaces, dropping empty pieces, for
        // example "NTP=a.example b.example" gives [a.example, b.example].
        var output = execLinuxCli("/usr/bin/cat /etc/systemd/timesyncd.conf | grep '^NTP='", new String[]{""}, true);
        if (output == null) return new String[0];
        String result = output.replaceAll("NTP=", "").trim();
        String[] arr = result.split(" ");
        var finalResult = new ArrayList<String>();
        for (String address : arr)
            if (!address.trim().isEmpty()) finalResult.add(address.trim());
        return finalResult.toArray(String[]::new);
    }

    public static String getDate() {
        var date = execLinuxCli("/usr/bin/date", new String[]{"+%F"}, true);
        assert date != null;
        // date +%F prints year-month-day, and the dashes are turned into slashes.
        return date.trim().replaceAll("-", "/");
    }

    public static String getTime() {
        var date = execLinuxCli("/usr/bin/date", new String[]{"+%T"}, true);
        assert date != null;
        return date.trim();
    }

    public static String getWeekDay() {
        var date = execLinuxCli("/usr/bin/date", new String[]{"+%A"}, true);
        assert date != null;
        return date.trim();
    }

    /**
     * Expands comma-separated items and inclusive ranges, for example "1-3, 7" gives [1, 2, 3, 7].
     * Plain items are only trimmed, not parsed, and a reversed range such as "5-3" adds nothing.
     */
    public static List<String> convertRangeToElements(String rangeStr) {
        String[] parts = rangeStr.split(",");
        List<String> list = new ArrayList<>();
        for (var part : parts) {
            if (part.contains("-")) {
                String[] range = part.split("-");
                long start = Long.parseLong(range[0].trim());
                long end = Long.parseLong(range[1].trim());
                for (Long i = start; i <= end; i++) {
                    list.add(String.valueOf(i));
                }
            } else list.add(part.trim());
        }
        return list;
    }

    @Deprecated
    public static void copyOldFile() {
        // Copies the old music-on-hold and sound folders into the base directory and then deletes
        // the source folders; the wildcards expand because execLinuxCli uses a shell.
        var musicOnHoldFolder = new File(getBaseDir() + "/voices-box/music-on-holds/");
        if (!musicOnHoldFolder.exists()) musicOnHoldFolder.mkdirs();
        execLinuxCli("/usr/bin/cp", new String[]{"-rf", "/var/lib/asterisk/class-music-*", getBaseDir() + "/voices-box/music-on-holds/"}, true);
        execLinuxCli("/usr/bin/rm", new String[]{"-r", "/var/lib/asterisk/class-music-*"}, true);
        execLinuxCli("/usr/bin/cp", new String[]{"-rf", "/var/lib/asterisk/moh", getBaseDir() + "/voices-box/music-on-holds/"}, true);
        var soundsFolder = new File(getBaseDir() + "/voices-box/sounds/");
        if (!soundsFolder.exists()) soundsFolder.mkdirs();
        execLinuxCli("/usr/bin/cp", new String[]{"-rf", "/var/lib/asterisk/sounds/sounds-*", getBaseDir() + "/voices-box/sounds/"}, true);
        execLinuxCli("/usr/bin/rm", new String[]{"-r", "/var/lib/asterisk/sounds/sounds-*"}, true);
    }

    /**
     * Resolves the name and tests reachability with a 5-second timeout; a lookup or network error
     * gives false.
     */
    public static boolean isUrlAvailable(String url) {
        try {
            InetAddress address = InetAddress.getByName(url);
            return address.isReachable(5000);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Collects the second space-separated token of each nameserver line; a missing file gives an
     * empty list.
     */
    public static List<String> getDnsServers() {
        List<String> dnsServers = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new FileReader("/etc/resolv.conf"))) {
            String line;
            while ((line = br.readLine()) != null) {
                if (line.startsWith("nameserver")) {
                    String[] parts = line.split(" ");
                    if (parts.length > 1) dnsServers.add(parts[1]);
                }
            }
        } catch (IOException ignore) {
        }
        return dnsServers;
    }

    /**
     * Reads the lease file of the given interface and collects every comma-separated server from
     * domain-name-servers options. Repeats are skipped, ignoring case, and first-seen order is
     * kept; a missing file gives an empty list.
     */
    public static List<String> findDNSFromDhclientLeases(String ifName) {
        String leaseFilePath = "/var/lib/dhcp/dhclient." + ifName + ".leases";
        Pattern pattern = Pattern.compile("option domain-name-servers (.*?);");
        List<String> dns = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new FileReader(leaseFilePath))) {
            String line;
            while ((line = br.readLine()) != null) {
                Matcher matcher = pattern.matcher(line);
                if (matcher.find()) {
                    String dnsServers = matcher.group(1);
                    String[] servers = dnsServers.split(",");
                    for (String server : servers) {
                        if (!server.trim().isEmpty() && dns.stream().noneMatch(x -> x.trim().equalsIgnoreCase(server.trim())))
                            dns.add(server.trim());
                    }
                }
            }
        } catch (IOException ignore) {
        }
        return dns;
    }

    /**
     * Shifts an all-ones int left by the host bits and prints its four bytes, for example 24 gives
     * 0xffffff00, which is 255.255.255.0.
     */
    public static String cidrToSubnetMask(int prefixLength) {
        int mask = 0xffffffff << (32 - prefixLength);
        return String.format("%d.%d.%d.%d", (mask >>> 24) & 0xFF, (mask >> 16) & 0xFF,
                (mask >> 8) & 0xFF, mask & 0xFF);
    }

    /**
     * The new array is created with the runtime component type of arr, so a String[] input gives a
     * String[] rather than an Object[].
     */
    public static <Type> Type[] addElementToArray(Type[] arr, Type x) {
        int n = arr.length;
        var newArr = (Type[]) Array.newInstance(arr.getClass().getComponentType(), n + 1);
        System.arraycopy(arr, 0, newArr, 0, n);
        newArr[n] = x;
        return newArr;
    }

    /**
     * Parses the interfaces file into one entry per allow-hotplug block; lines before the first
     * such block are ignored. Tokens are split on single spaces, so the file must use one space
     * between words.
     */
    public static List<TblIPAddress> parseFileNetwork() throws Exception {
        String filePath = "/etc/network/interfaces";
        var ipAddresses = new ArrayList<TblIPAddress>();
        BufferedReader reader = new BufferedReader(new FileReader(filePath));
        String line;
        int i = -1;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.startsWith("#") || line.isEmpty()) continue;

            if (line.startsWith("allow-hotplug")) {
                String[] item = line.split(" ");
                // An interface already present does not start a new entry, and the lines that
                // follow keep applying to the most recently added entry.
                if (ipAddresses.stream().noneMatch(x -> x.getIfName() != null && x.getIfName().equalsIgnoreCase(item[1]))) {
                    var cur = new TblIPAddress();
                    cur.setEnable(true);
                    ipAddresses.add(cur);
                    // The name is not set here; it comes from the iface line that follows.
                    i = ipAddresses.size() - 1;
                    continue;
                }
            }

            if (i < 0) continue;

            var current = ipAddresses.get(i);

            if (line.startsWith("iface")) {
                String[] item = line.split(" ");
                current.setIfName(item[1]);
                // Expects "iface <name> <family> <method>", so the fourth token decides DHCP.
                current.setDhcp(item[3].equalsIgnoreCase("dhcp"));
            } else if (line.startsWith("address")) {
                String[] item = line.split(" ");
                // The first address becomes the primary one and later ones are appended to the
                // secondary list. This needs getAddress to return a non-null default.
                if (current.getAddress().isEmpty()) current.setAddress(item[1]);
                else {
                    if (current.getSecondaryIPAddress() == null) current.setSecondaryIPAddress(new String[0]);
                    String[] arr = addElementToArray(current.getSecondaryIPAddress(), item[1]);
                    current.setSecondaryIPAddress(arr);
                }
            } else if (line.startsWith("netmask")) {
                String[] item = line.split(" ");
                if (current.getSubnetMask().isEmpty()) current.setSubnetMask(item[1]);
                else {
                    String[] items = current.getSecondaryIPAddress();
                    items[items.length - 1] += "/" + item[1];
                    current.setSecondaryIPAddress(items);
                }
            } else if (line.startsWith("gateway")) {
                String[] item = line.split(" ");
                current.setGateway(item[1]);
            } else if (line.startsWith("dns-nameservers")) {
                String[] item = line.split(" ");
                current.setPrimaryDns(item[1]);
                try {
                    // The second DNS server is optional; a missing token throws
                    // ArrayIndexOutOfBoundsException, which is ignored.
                    current.setSecondaryDns(item[2]);
                } catch (Exception ignore) {
                }
            }
        }
        reader.close();
        return ipAddresses;
    }

    public static String getDatabaseName(String url) {
        if (url == null) url = "jdbc:postgresql://localhost:5432/pline";
        int lastSlashIndex = url.lastIndexOf("/");
        int questionMarkIndex = url.indexOf("?", lastSlashIndex);
        if (questionMarkIndex > 0) {
            return url.substring(lastSlashIndex + 1, questionMarkIndex);
        }
        return url.substring(lastSlashIndex + 1);
    }


    /**
     * Takes the digits between the first colon and first slash after the prefix, for example
     * ".../db:6543/app" gives 6543. Any other shape gives an empty string, which fails to parse
     * and falls back to 5432.
     */
    public static int getPortDatabase(String url) {
        if (url == null) url = "jdbc:postgresql://localhost:5432/pline";
        String port = "";
        String prefix = "jdbc:postgresql://";
        if (url.startsWith(prefix)) {
            String withoutPrefix = url.substring(prefix.length());
            int colonIndex = withoutPrefix.indexOf(":");
            int slashIndex = withoutPrefix.indexOf("/");

            if (colonIndex != -1 && slashIndex != -1 && colonIndex < slashIndex) {
                port = withoutPrefix.substring(colonIndex + 1, slashIndex);
            }
        }

        try {
            return Integer.parseInt(port);
        } catch (Exception ignore) {
            return 5432;
        }
    }

    public static String getHostnameDatabase(String url) {
        if (url == null) url = "jdbc:postgresql://localhost:5432/pline";
        String host = "";
        String prefix = "jdbc:postgresql://";
        if (url.startsWith(prefix)) {
            String withoutPrefix = url.substring(prefix.length());
            int colonIndex = withoutPrefix.indexOf(":");
            int slashIndex = withoutPrefix.indexOf("/");
            if (colonIndex != -1 && colonIndex < slashIndex) {
                host = withoutPrefix.substring(0, colonIndex);
            } else if (slashIndex != -1) {
                host = withoutPrefix.substring(0, slashIndex);
            } else {
                host = withoutPrefix;
            }
        }
        return host;
    }

    /**
     * Runs a query through psql and returns stdout on exit code 0, or null on failure. The
     * password goes in through PGPASSWORD in the child's environment, not on the command line.
     */
    public static String execQueryInPostgres(String host, int port, String username, String password, String database, String query) {
        ProcessBuilder processBuilder = new ProcessBuilder("psql", "-U", username, "-h", host,
                "-p", String.valueOf(port), "-d", database, "-c", query);
        Map<String, String> env = processBuilder.environment();
        env.put("PGPASSWORD", password);
        var output = new StringBuilder();
        var error = new StringBuilder();
        try {
            Process process = processBuilder.start();
            // Each stream has its own reader thread so neither pipe can fill up and stall psql
            // while waitFor blocks.
            Thread outputThread = new Thread(() -> {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null)
                        output.append(line).append(System.lineSeparator());
                } catch (IOException e) {
                    error.append("Error reading output: ").append(e.getMessage()).append(System.lineSeparator());
                }
            });

            Thread errorThread = new Thread(() -> {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null)
                        error.append(line).append(System.lineSeparator());
                } catch (IOException e) {
                    error.append("Error reading error stream: ").append(e.getMessage()).append(System.lineSeparator());
                }
            });

            outputThread.start();
            errorThread.start();
            int exitCode = process.waitFor();
            // Joining the readers before reading the builders ensures all output has been appended
            // and is visible to this thread.
            outputThread.join();
            errorThread.join();

            if (exitCode == 0) {
                return output.toString();
            } else {
                System.out.println("Command execution failed with exit code: " + exitCode + "\n" + error);
                return null;
            }
        } catch (IOException | InterruptedException e) {
            System.out.println("Error executing command: " + e.getMessage());
            return null;
        }
    }

    /**
     * Creates the per-id mount folder if needed and mounts the host:path export there; the mount's
     * output is not checked.
     */
    public static void mountNfs(String host, String path, Long id) {
        var f = new File(NAS_MOUNT_PATH + id);
        if (!f.isDirectory()) f.mkdirs();
        execProcess(List.of("/usr/bin/mount", "-t", "nfs", (host + ":" + path).trim(), "/mnt/nas-" + id + "/"));
    }

    /**
     * Passes credentials as cifs mount options only when a username is given; domain is appended
     * to the option string when set.
     */
    public static void mountSmb(String host, String path, String domain, String username, String password, Long id) {
        var f = new File("/mnt/nas-" + id);
        if (!f.isDirectory()) f.mkdirs();
        String option = "";
        if (username != null && !username.trim().isEmpty())
            option += "username=" + username + ",password=" + password;
        if (domain != null && !domain.trim().isEmpty()) option += ",domain=" + domain;
        var command = new ArrayList<String>();
        command.add("/usr/bin/mount");
        command.add("-t");
        command.add("cifs");
        if (!option.isEmpty()) {
            command.add("-o");
            command.add(option);
        }
        command.add(("//" + host + "/" + path).trim());
        command.add("/mnt/nas-" + id + "/");
        execProcess(command);
    }

    public static void umount(Long id) {
        // A non-existent mount simply makes umount fail; its output is returned by execLinuxCli
        // and ignored here.
        execLinuxCli("/usr/bin/umount", new String[]{"/mnt/nas-" + id + "/"}, true);
    }

    public static boolean checkMount(Long id) {
        var result = execLinuxCli("/usr/bin/mountpoint", new String[]{"/mnt/nas-" + id + "/"}, true);
        // True only when mountpoint's stdout holds the "is a mountpoint" phrase for this exact
        // folder, in any letter case.
        return result != null && result.toLowerCase().contains(("/mnt/nas-" + id + "/ is a mountpoint"));
    }

    public static String getNasPath(Long id) {
        return "/mnt/nas-" + id;
    }
}
