/*
 * Serves files from several server folders as HTTP attachments over GET, with each route joining a
 * fixed base folder to names taken from the URL path or query string. The temp-folder and
 * call-record routes run the relative part through staysInside before touching disk, and the
 * backup route accepts only a bare file name. The error, download, backup and record routes answer
 * 404 when no regular file exists. Each response guesses a content type from the file name, with a
 * per-route fallback, and sets a Content-Disposition header naming the file. Backup and
 * call-record base folders come from the injected PlineTools, the others from GlobalTools.
 */
package ir.melvizo.pline.controllers;

import ir.melvizo.pline.plineServer.PlineTools;
import ir.melvizo.pline.plineServer.tools.GlobalTools;

import java.io.File;
import java.net.URLConnection;
import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin(origins = "*",maxAge = 3600)
@RequestMapping(value = "")
public class DownloadControllers {

    /**
     * Injected through the setter below. It supplies the base folders for backups and call
     * recordings, so it must be set before either of those routes runs.
     */
    private PlineTools plineTools;

    @Autowired
    public void setPlineTools(PlineTools plineTools) {
        this.plineTools = plineTools;
    }

    /**
     * Normalizes the path, collapsing "." and "name/.." pairs, and accepts it only when it is not
     * absolute and its first element is not "..". For example "a/../../x" becomes "../x" and is
     * rejected, while "a/./b" becomes "a/b" and is accepted. The test compares whole path
     * elements, so a name like "..x" is not taken as a parent step.
     */
    private static boolean staysInside(String relative) {
        Path p = Path.of(relative).normalize();
        return !p.isAbsolute() && !p.startsWith("..");
    }

    @GetMapping("/tmp/{base}/{path}")
    public ResponseEntity<?> downloadOfTmpFolders(@PathVariable String base,@PathVariable String path) {
        // Checks base and path together, because a ".." in either segment could climb out of the
        // temp folder. For example base ".." with path "x" gives "../x", which yields 400.
        if(!staysInside(base + "/" + path))
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        String filePath = GlobalTools.getTempDir() + "/" + base + "/" + path;
        Resource fileResource = new FileSystemResource(filePath);
        // The guess looks only at the extension. A null guess falls back to
        // application/octet-stream.
        String contentType = URLConnection.guessContentTypeFromName(filePath);
        // The attachment file name is the last segment of the path, as reported by the resource.
        return ResponseEntity.ok()
                .contentType(MediaType.parseMediaType(contentType == null ? "application/octet-stream" : contentType))
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + fileResource.getFilename() + "\"")
                .body(fileResource);
    }

    @GetMapping("/error/{file}")
    public ResponseEntity<?> downloadError(@PathVariable String file) {
        String filePath = GlobalTools.getErrorPath() + "/" + file;
        var f = new File(filePath);
        // Only a regular file is served; a missing path or a directory gives 404.
        if(f.isFile()) {
            Resource fileResource = new FileSystemResource(filePath);
            String contentType = URLConnection.guessContentTypeFromName(filePath);
            return ResponseEntity.ok()
                    .contentType(MediaType.parseMediaType(contentType == null ? "application/octet-stream" : contentType))
                    .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + fileResource.getFilename() + "\"")
                    .body(fileResource);
        }
        return new ResponseEntity<>(HttpStatus.NOT_FOUND);
    }

    @GetMapping("/download/{file}")
    public ResponseEntity<?> downloadFile(@PathVariable String file) {
        String downloadFolder = GlobalTools.getBaseDir() + "/download";
        String filePath = downloadFolder + "/" + file;
        var f = new File(filePath);
        if(f.isFile()) {
            Resource fileResource = new FileSystemResource(filePath);
            String contentType = URLConnection.guessContentTypeFromName(filePath);
            return ResponseEntity.ok()
                    .contentType(MediaType.parseMediaType(contentType == null ? "application/octet-stream" : contentType))
                    .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + fileResource.getFilename() + "\"")
                    .body(fileResource);
        }
        return new ResponseEntity<>(HttpStatus.NOT_FOUND);
    }

    @GetMapping("/download/backup")
    public ResponseEntity<?> downloadBackup(@RequestParam String file) {
        // Path.getFileName keeps only the last element, so "dir/a.zip" yields "a.zip", which
        // differs from the input and gets 400. Null or blank input is rejected as well.
        if(file == null || file.isBlank() || !Path.of(file).getFileName().toString().equals(file))
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        // No separator is added here, so the backup path's own ending decides where the name
        // lands.
        String filePath = plineTools.getBackupPath() + file;
        var f = new File(filePath);
        if(f.isFile()) {
            Resource fileResource = new FileSystemResource(filePath);
            String contentType = URLConnection.guessContentTypeFromName(filePath);
            MediaType mediaType;
            // A backup with an unrecognized extension is labelled application/zip rather than the
            // generic type the other routes use.
            if(contentType == null) mediaType = MediaType.parseMediaType("application/zip");
            else mediaType = MediaType.parseMediaType(contentType);
            return ResponseEntity.ok()
                    .contentType(mediaType)
                    .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + fileResource.getFilename() + "\"")
                    .body(fileResource);
        }
        return new ResponseEntity<>(HttpStatus.NOT_FOUND);
    }

    @GetMapping("/download/record")
    public ResponseEntity<?> downloadCallRecord(@RequestParam String date,String id) {
        try {
            // Maps the query values onto the recording layout: each "-" in date becomes a folder
            // separator and each "-" in id becomes a dot. For example date "a-b-c" with id "12-34"
            // gives "a/b/c/12.34.wav".
            String relativePath = date.replace("-", "/") + "/" + id.replace("-", ".") + ".wav";
            // The check runs after the replacements because the replaced strings are what form the
            // path segments.
            if (!staysInside(relativePath))
                return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
            String filePath = plineTools.getCallRecordPath() + relativePath;
            var f = new File(filePath);
            if (f.isFile()) {
                Resource fileResource = new FileSystemResource(filePath);
                // The type is fixed because the built name always ends in .wav.
                String contentType = "audio/wav";
                MediaType mediaType = MediaType.parseMediaType(contentType);
                return ResponseEntity.ok()
                        .contentType(mediaType)
                        .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + fileResource.getFilename() + "\"")
                        .body(fileResource);
            }
            return new ResponseEntity<>(HttpStatus.NOT_FOUND);
        } catch (Exception ex) {
            // Any exception raised above comes back as a 200 response whose body is the exception
            // message.
            return ResponseEntity.ok(ex.getMessage());
        }
    }
}
