/*
 * Accepts a single file upload and stores it in the shared temp directory under a random name that
 * keeps the original extension.
 */
package ir.melvizo.pline.controllers;

import ir.melvizo.pline.plineServer.apiResult.ApiResult;
import ir.melvizo.pline.plineServer.tools.GlobalTools;

import jakarta.servlet.http.HttpSession;

import java.io.File;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@CrossOrigin(value = "*", maxAge = 3600L)
@RequestMapping("/")
public class PlineController {



    /**
     * The stored name is not added to the ApiResult, so the caller only learns whether the
     * transfer threw.
     */
    @PostMapping("/upload")
    public ResponseEntity<?> fileUpload(HttpSession session, @RequestParam("file") MultipartFile file) {
        ApiResult apiResult = new ApiResult();
        String originalFilename = file.getOriginalFilename();
        try {

            String sourcePath = GlobalTools.getTempDir() + "/";
            GlobalTools.createFolderIfNotExist(sourcePath);
            String uniqueName = GlobalTools.uniqueString();

            assert originalFilename != null;
            // Only the part from the last dot is kept: "a.tar.gz" gives ".gz", and a name without
            // a dot is stored with no extension.
            String fileExtension = originalFilename.contains(".") ? originalFilename.substring(originalFilename.lastIndexOf(".")) : "";

            file.transferTo(new File(sourcePath + uniqueName + fileExtension));

        } catch (Exception e) {
            // Any failure, including one from transferTo, comes back as the exception message
            // inside a 200 response.
            apiResult.setHasError(true);
            apiResult.addMessage(e.getMessage());
        }
        return ResponseEntity.ok(apiResult);

    }

}
