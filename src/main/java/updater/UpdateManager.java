/*
 * Checks a list of update servers in order for a package that upgrades the running version, then
 * downloads it and installs it into the application directory. update() reads the current version
 * and asks findUpgrade() to parse one server's XML descriptor and pick a package. It then drives
 * UpgradeDownloader and Updater, with the shared progress dialog as listener. A server whose
 * attempt throws is logged and the next one is tried. The first server that answers without error
 * ends the search, whether or not it had an upgrade.
 */
package updater;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.i18n.ResourceManager;
import app.log.LogConfig;
import app.ui.UpdateProgressDialog;
import app.update2.FileException;
import app.update2.UpgradeDownloader;
import app.update2.UpgradeLauncher;
import app.update2.Updater;
import app.upgrade.UpgradeInfo;
import app.upgrade.UpgradeRequest;

import com.elviro.common.OsUtils;
import com.elviro.update.EmoticonIcon;

/**
 * Looks for an upgrade of the installed version in the update descriptor of
 * each server, downloads it (size and checksum checked) and applies it.
 * <p>
 * Descriptor (XML): {@code <update><upgrade source="2.5" version="2.6"
 * size="12345" checksum="..." url="vpn-x_2.5_2.6.jar"/>...</update>};
 * source is the installed version the package upgrades, checksum is
 * Checksums.checksum of the package, url is relative to the descriptor.
 */
public class UpdateManager {
    private static Logger logger = LogConfig.getLogger(UpdateManager.class);

    private static UpdateManager instance = new UpdateManager();

    public static UpdateManager getInstance() {
        return instance;
    }

    private UpdateManager() {
    }

    public void update(URL[] servers, File appDir) throws Exception {
        String current = ResourceManager.getBundleString("about", "versionNumber");
        Exception failure = null;
        // Only an exception moves on to the next server; if every server fails, the last exception
        // is rethrown.
        for (int i = 0; i < servers.length; i++) {
            try {
                UpgradeRequest request = findUpgrade(servers[i], current);
                if (request == null) {
                    logger.info("No upgrade of version " + current + " at " + servers[i]);
                    // A readable descriptor with no matching package ends the whole update, and
                    // later servers are not asked.
                    return;
                }
                EmoticonIcon.getInstance().notifyUpdate(request.upgradeInfo.version);
                UpgradeDownloader downloader = new UpgradeDownloader(request);
                downloader.addListener(UpdateProgressDialog.getInstance());
                downloader.run();
                File file = downloader.getDownloadedFile();
                // A null file means the download gave no usable package; throwing here lets the
                // next server be tried.
                if (file == null) {
                    throw new FileException("The upgrade package was not downloaded or is invalid", new File(request.url.getPath()));
                }
                Updater updater = Updater.create(appDir, file);
                updater.setProgressListener(UpdateProgressDialog.getInstance());
                try {
                    updater.performUpdate(UpgradeLauncher.upgradeFlag);
                    updater.showSuccess(ResourceManager.getBundleString("update", "upgradeSuccessfully"));
                } finally {
                    // The updater is closed and the downloaded package deleted whether or not the
                    // install succeeded.
                    updater.close();
                    file.delete();
                }
                return;
            } catch (Exception ex) {
                logger.warn(servers[i] + ": " + ex, ex);
                failure = ex;
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    private UpgradeRequest findUpgrade(URL descriptor, String current) throws Exception {
        // The stream is closed in the finally block even when parsing fails.
        InputStream in = descriptor.openStream();
        NodeList list;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Rejecting DOCTYPE declarations stops the parser from loading external entities
            // declared in the descriptor.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            list = factory.newDocumentBuilder().parse(in).getElementsByTagName("upgrade");
        } finally {
            in.close();
        }
        UpgradeRequest found = null;
        for (int i = 0; i < list.getLength(); i++) {
            Element e = (Element) list.item(i);
            UpgradeInfo info = new UpgradeInfo();
            info.source = e.getAttribute("source");
            info.version = e.getAttribute("version");
            // A missing or non-numeric size attribute throws NumberFormatException, which update()
            // treats like any other failure for this server.
            info.size = Long.parseLong(e.getAttribute("size"));
            info.checksum = e.getAttribute("checksum");
            // Keeps the highest version among entries whose source equals the installed version
            // and whose version is newer. With 2.5 installed and entries 2.5→2.6, 2.5→2.7 and
            // 2.4→2.6, the result is 2.7.
            if (info.source.equals(current) && OsUtils.compareVersion(info.version, current) > 0
                    && (found == null || OsUtils.compareVersion(info.version, found.upgradeInfo.version) > 0)) {
                // The url attribute is resolved against the descriptor's URL, so a bare file name
                // points into the descriptor's directory.
                found = new UpgradeRequest(info, new URL(descriptor, e.getAttribute("url")));
            }
        }
        // Null when no entry qualifies.
        return found;
    }
}
