/*
 * Rebuilds musiconhold.conf with one class per music-on-hold entry from the repository, up to the
 * license's "moh" limit. Each class points at its own folder under the music-on-hold path and
 * plays files in the stored sort order. The file is written even when the list is empty, so it
 * then holds no classes.
 */
package ir.melvizo.pline.plineServer.fileGeneratorTools;

import ir.melvizo.pline.plineServer.LicenseService;
import ir.melvizo.pline.plineServer.PlineTools;
import ir.melvizo.pline.plineServer.tools.infoFile.InfoConfiguration;
import ir.melvizo.pline.repositories.MusicOnHoldsRepository;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class MusicOnHoldGenerator {
    private MusicOnHoldsRepository musicOnHoldsRepository;
    private PlineTools plineTools;
    private LicenseService licenseService;

    @Autowired
    public void setLicenseService(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    @Autowired
    public void setPlineTools(PlineTools plineTools) {
        this.plineTools = plineTools;
    }

    @Autowired
    public void setMusicOnHoldsRepository(MusicOnHoldsRepository musicOnHoldsRepository) {
        this.musicOnHoldsRepository = musicOnHoldsRepository;
    }

    public void run() {
        List<InfoConfiguration> ics = new ArrayList<>();
        musicOnHoldsRepository.findAll(true).stream().limit(licenseService.generationLimit("moh")).forEach(m -> {
            InfoConfiguration ic;

            // Entry id 1 is written as the default class; any other id becomes "moh-<id>", e.g. id
            // 4 gives moh-4 reading class-music-4.
            if (m.getId() == 1)
                ic = new InfoConfiguration("default");
            else
                ic = new InfoConfiguration("moh-" + m.getId());

            ic.addElement("directory", plineTools.getMusicOnHoldPath() + "/class-music-" + m.getId());
            ic.setDescription(m.getDescription());
            ic.addElement("mode", "files");
            // digit is added only for a non-empty key, and the value is trimmed before writing.
            if (!(m.getKey() == null || m.getKey().isEmpty()))
                ic.addElement("digit", m.getKey().trim());

            // A sort value other than these three adds no sort element.
            switch (m.getSort()) {
                case Alphabetical:
                    ic.addElement("sort", "alpha");
                    break;
                case Random:
                    ic.addElement("sort", "random");
                    break;
                case RandomStart:
                    ic.addElement("sort", "randstart");
                    break;
            }
            ics.add(ic);
        });
        if (!ics.isEmpty())
            ics.get(0).setBanner(true);
        plineTools.writeInfoFile("", "musiconhold.conf", ics);
    }
}
