// Stand-in for the phone's package manager where Robolectric falls short: a shadow of
// ApplicationPackageManager (registered in robolectric.properties) that adds the signing
// certificates Updater asks for. An archive's signers come from its real JAR signature, every
// entry read and verified with java.util.jar; an unsigned, tampered or partly signed archive gives
// null, as a phone does. The installed Freeze is signed by the build's key (target/stub.jks, made
// by build/prepare.sh), which stands for the maker's signing key on this machine.
package device;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.CodeSigner;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class DevicePackageManager extends ShadowApplicationPackageManager {
    static final int SIGNERS = PackageManager.GET_SIGNING_CERTIFICATES;

    @Implementation @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        // Robolectric keeps what it once read from a path, where a phone reads the archive as it is
        // now (a new download at the same path): it is handed a copy at a new path.
        File copy = null;
        try {
            copy = File.createTempFile("archive", ".apk");
            Files.copy(Path.of(path), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            PackageInfo info = super.getPackageArchiveInfo(copy.getPath(), flags & ~SIGNERS);
            if (info == null || (flags & SIGNERS) == 0) return info;
            List<Certificate> signers = signers(copy.getPath());
            if (signers == null) return null;
            info.signingInfo = signing(signers);
            return info;
        } catch (Exception unverified) {
            return null;
        } finally {
            if (copy != null) copy.delete();
        }
    }

    @Implementation @Override
    protected PackageInfo getPackageInfo(String name, int flags) throws NameNotFoundException {
        PackageInfo info = super.getPackageInfo(name, flags);
        if ((flags & SIGNERS) == 0 || !name.equals(RuntimeEnvironment.getApplication().getPackageName())) return info;
        try {
            KeyStore store = KeyStore.getInstance(new File("target/stub.jks"), "changeit".toCharArray());
            info.signingInfo = signing(List.of(store.getCertificate("stub")));
            return info;
        } catch (Exception missing) { throw new IllegalStateException("The build's key target/stub.jks is missing", missing); }
    }

    /** The first certificate of each signer, the same for every entry outside META-INF; null when one differs. */
    static List<Certificate> signers(String path) throws Exception {
        List<Certificate> signers = null;
        try (JarFile jar = new JarFile(new File(path), true)) {
            for (JarEntry entry : Collections.list(jar.entries())) {
                // Reading an entry to its end checks its digest; a tampered one throws SecurityException.
                try (InputStream in = jar.getInputStream(entry)) { in.transferTo(OutputStream.nullOutputStream()); }
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                List<Certificate> these = new ArrayList<>();
                for (CodeSigner signer : entry.getCodeSigners() == null ? new CodeSigner[0] : entry.getCodeSigners())
                    these.add(signer.getSignerCertPath().getCertificates().get(0));
                if (these.isEmpty() || (signers != null && !signers.equals(these))) return null;
                signers = these;
            }
        }
        return signers;
    }

    static SigningInfo signing(List<Certificate> certificates) throws Exception {
        Signature[] signatures = new Signature[certificates.size()];
        for (int i = 0; i < signatures.length; i++) signatures[i] = new Signature(certificates.get(i).getEncoded());
        // Robolectric's SigningInfo answers getApkContentsSigners with what its shadow is given.
        SigningInfo info = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(signatures);
        return info;
    }
}
