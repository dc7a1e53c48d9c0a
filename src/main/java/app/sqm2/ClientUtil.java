package app.sqm2;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.PowerManager;
import android.util.Base64;

import app.config.ApplicationPrefs;
import app.config.CmPolicyParser;
import app.config.Config;
import app.demeter.RecordUtils;
import app.device.state.CopyableFile;
import app.device.state.DeviceInfoUtil;
import app.device.state.Logger2;
import app.device.state.PrefixFilter;
import app.device.state.StringUtils;
import app.handlers.DeviceEventHandler;
import app.provision.ProvisionUtil;
import app.resources2.StringResIds;
import app.scan.BandwidthDelta;
import app.scan.BandwidthSample;
import app.util.AppHelpers;
import app.validation.api.ErrorInfo;
import app.validation.rule.RuleBase;
import connection.policy.CMPolicyManager;
import connection.policy.GlobalPolicyLoader.NetworkRule;

import io.reactivex.internal.operators.observable.ObservableScalarXMap;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.MaybeObserver;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.internal.disposables.EmptyDisposable;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.internal.util.AtomicThrowable;
import io.reactivex.internal.util.ExceptionHelper;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Holds only static members, so its fields act as process-wide settings shared by every caller.
 */
public class ClientUtil {
    /** Lock object for writes to the device event log. */
    private static final class DeviceEventLog {
    }

    /** PEM text checks for certificate paths. */
    private static final class PemUtil {
        /** True when the value holds PEM certificate text itself rather than a file path. */
        static boolean isEmbedded(String value) {
            return value != null && value.contains("-----BEGIN CERTIFICATE-----");
        }
    }

    /**
     * Base64 of the encoded public key from the last successful generateRsaKeyPair call; null
     * until then.
     */
    public static String publicKey;
    /**
     * Read by getResponseSubString, which throws NullPointerException if this has not been
     * assigned first.
     */
    public static Context appContext;
    /**
     * Context whose private LOG directory holds the device event log; writeDeviceEventLog
     * dereferences it outside its try block, so it must be set before any event is logged.
     */
    public static Context logContext;
    /**
     * Formats the timestamp of each device event line; if it is null, the resulting exception is
     * caught and logged and that line is not written.
     */
    public static SimpleDateFormat logDateFormat;
    public static Typeface typeface;
    /**
     * Receives errors passed to reportError; when null, errors go to the current thread's uncaught
     * exception handler instead.
     */
    public static volatile Consumer<? super Throwable> errorHandler;
    /**
     * When set, applyRunnableHook replaces each scheduled Runnable with this function's result.
     */
    public static volatile Function<? super Runnable, ? extends Runnable> scheduleRunnableHandler;
    /**
     * Scheduler handlers take the supplier of a default scheduler and return the scheduler to use;
     * applySchedulerHandler applies one and rejects a null result.
     */
    public static volatile Function<? super Callable<Scheduler>, ? extends Scheduler> singleSchedulerHandler;
    public static volatile Function<? super Callable<Scheduler>, ? extends Scheduler> computationSchedulerHandler;
    public static volatile Function<? super Callable<Scheduler>, ? extends Scheduler> ioSchedulerHandler;
    public static volatile Function<? super Callable<Scheduler>, ? extends Scheduler> newThreadSchedulerHandler;
    public static volatile Function<? super Scheduler, ? extends Scheduler> singleSchedulerWrapper;
    public static volatile Function<? super Scheduler, ? extends Scheduler> computationSchedulerWrapper;
    public static volatile Function<? super Scheduler, ? extends Scheduler> ioSchedulerWrapper;
    /**
     * Assembly hooks map a newly built reactive type to the instance callers receive; a null hook
     * leaves the value unchanged.
     */
    public static volatile Function<? super Flowable, ? extends Flowable> flowableAssemblyHook;
    public static volatile Function<? super Observable, ? extends Observable> observableAssemblyHook;
    public static volatile Function<? super Maybe, ? extends Maybe> maybeAssemblyHook;
    public static volatile Function<? super Single, ? extends Single> singleAssemblyHook;
    public static volatile Function<? super Completable, ? extends Completable> completableAssemblyHook;
    /**
     * Subscribe hooks take a source and its observer and return the observer to subscribe with.
     */
    public static volatile BiFunction<? super Maybe, ? super MaybeObserver, ? extends MaybeObserver> maybeSubscribeHook;
    public static volatile BiFunction<? super Observable, ? super Observer, ? extends Observer> observableSubscribeHook;

    /**
     * Adds one file, or every file below a directory, to an open zip stream, and returns false
     * only when an exception escapes. Kept paths match as case-insensitive substrings of the
     * absolute path. Skipped extensions are compared with endsWith against the lower-cased file
     * name but are not lower-cased themselves, so they only match when given in lower case. A
     * skipped file still returns true.
     */
    public static boolean addFileToZip(File file, ZipOutputStream zipStream, String[] skippedExtensions, String[] keptPaths) {
        byte[] buffer = new byte[4096];

        try {
            if (file.isFile()) {
                String lowerPath = file.getAbsolutePath().toLowerCase();
                boolean keep = false;
                int count;
                String[] patterns;
                if (keptPaths != null) {
                    patterns = keptPaths;
                    count = keptPaths.length;

                    for (int index = 0; index < count; index++) {
                        if (lowerPath.contains(patterns[index].toLowerCase())) {
                            keep = true;
                            break;
                        }
                    }
                }

                // a file on a kept path is added even when its extension is skipped
                if (!keep) {
                    String lowerName = file.getName().toLowerCase();
                    boolean skip = false;
                    if (skippedExtensions != null) {
                        patterns = skippedExtensions;
                        count = skippedExtensions.length;

                        for (int index = 0; index < count; index++) {
                            if (lowerName.endsWith(patterns[index])) {
                                skip = true;
                                break;
                            }
                        }
                    }

                    if (skip) {
                        return true;
                    }
                }

                FileInputStream input = new FileInputStream(file.getAbsolutePath());
                String entryName = file.getAbsolutePath();
                // Dropping the first character strips the leading separator so entry names are
                // relative: /data/app/log.txt becomes data/app/log.txt.
                entryName = entryName.substring(1, entryName.length());
                zipStream.putNextEntry(new ZipEntry(entryName));

                int read;
                // Copies in chunks of up to 4096 bytes until read reports the end of the stream.
                while ((read = input.read(buffer)) > 0) {
                    zipStream.write(buffer, 0, read);
                }

                input.close();
                zipStream.closeEntry();
            } else if (file.isDirectory()) {
                // file.list() returns null when the directory cannot be read; the resulting
                // NullPointerException is caught below and makes this call return false. The
                // children's own results are ignored, so a failure deeper in the tree does not
                // change this level's true.
                String[] childNames = file.list();
                int childCount = childNames.length;

                for (int index = 0; index < childCount; index++) {
                    String childName = childNames[index];
                    addFileToZip(new File(file.getAbsoluteFile() + "/" + childName), zipStream, skippedExtensions, keptPaths);
                }
            }

            return true;
        } catch (Exception e) {
            Logger2.error("OM.ZipUtil", AppHelpers.appendExceptionMessage(e, AppHelpers.wrapStringBuilder("addFileToZip failed ")));
            return false;
        }
    }

    /**
     * Casts to RuleBase, so any other ErrorInfo implementation throws ClassCastException; a null
     * errorMessage throws NullPointerException.
     */
    public static boolean hasNonEmptyBody(ErrorInfo info) {
        return !((RuleBase)info).errorMessage.isEmpty();
    }

    public static boolean hasStatusCode(ErrorInfo info) {
        // -1 is the value meaning no error resource is recorded.
        return ((RuleBase)info).errorRes != -1;
    }

    /**
     * Reports true only on API 23 and above, when the app is not exempt from battery optimizations
     * and the device is in deep or light idle. An exempt app is reported as not dozing even while
     * the device is idle. Below API 23 the result is always false.
     */
    public static boolean isInDozeMode(Context context) {
        boolean dozing = false;
        if (Build.VERSION.SDK_INT >= 23) {
            PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            if (powerManager.isIgnoringBatteryOptimizations(context.getPackageName())) {
                Logger2.info("Acme.DozeUtil", "DOZE: Ignoring battery optimizations");
            } else if (powerManager.isDeviceIdleMode()) {
                Logger2.info("Acme.DozeUtil", "DOZE: In deep idle mode");
                dozing = true;
            } else {
                boolean lightIdle = false;
                if (Build.VERSION.SDK_INT >= 24) {
                    try {
                        // isLightDeviceIdleMode is reached through reflection; if the lookup or
                        // the call fails, the exception is logged and light idle is taken as
                        // false.
                        Object result = powerManager.getClass().getMethod("isLightDeviceIdleMode").invoke(powerManager);
                        lightIdle = (Boolean)result;
                    } catch (Exception e) {
                        Logger2.error("Acme.DozeUtil", AppHelpers.appendExceptionString(e, AppHelpers.wrapStringBuilder("Exception trying to get light idle mode: ")));
                    }
                }

                if (lightIdle) {
                    Logger2.info("Acme.DozeUtil", "DOZE: In light idle mode");
                    dozing = true;
                } else {
                    Logger2.info("Acme.DozeUtil", "DOZE: Not in idle mode");
                }
            }
        }

        return dozing;
    }

    /**
     * Generates a fresh 1024-bit RSA pair on each call and stores the Base64 of the X.509-encoded
     * public key in publicKey. A missing RSA provider is logged and leaves publicKey unchanged.
     */
    public static void generateRsaKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            KeyPair keyPair = generator.generateKeyPair();
            PrivateKey privateKey = keyPair.getPrivate();
            PublicKey generatedPublicKey = keyPair.getPublic();
            byte[] privateBytes = privateKey.getEncoded();
            byte[] publicBytes = generatedPublicKey.getEncoded();
            Base64.encodeToString(privateBytes, 0);
            publicKey = Base64.encodeToString(publicBytes, 0);
        } catch (NoSuchAlgorithmException e) {
            Logger2.error("", AppHelpers.wrapStringBuilder("NoSuchAlgorithmException: ").append(e.getMessage()).toString());
        }

    }

    /**
     * Scans the manufacturer rules of the network policy against the device's Build values and SDK
     * level. The first rule whose name equals the manufacturer, ignoring case, decides as soon as
     * it either sets excludeAll or lists the device model; rules without a model match are skipped
     * and the scan continues. No parser yields an empty list and so false, and a parser with a
     * null list also gives false.
     */
    public static boolean matchesProbePolicy() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        int sdkVersion = DeviceInfoUtil.getAndroidSdkVersion();
        CmPolicyParser policyParser = CMPolicyManager.getInstance().networkPolicy.policyReader;
        List<NetworkRule> rules;
        if (policyParser != null) {
            rules = policyParser.manufacturers;
        } else {
            rules = new ArrayList<>();
        }

        if (rules == null) {
            return false;
        }

        RecordUtils.logInfo("ThemisUtil", "Probe policy : ", rules.toString());
        for (NetworkRule rule : rules) {
            if (!rule.name.equalsIgnoreCase(manufacturer)) {
                continue;
            }

            if (rule.excludeAll) {
                return true;
            }

            List<NetworkRule.DeviceModel> models = rule.models;
            if (models == null) {
                continue;
            }

            NetworkRule.DeviceModel matchedModel = null;
            for (NetworkRule.DeviceModel deviceModel : models) {
                if (deviceModel.name.equalsIgnoreCase(model)) {
                    matchedModel = deviceModel;
                    break;
                }
            }

            if (matchedModel == null) {
                continue;
            }

            // a bound of 0 means the range is open on that side
            int minSdk = matchedModel.minSdkVersion;
            int maxSdk = matchedModel.maxSdkVersion;
            if (minSdk == 0 && maxSdk == 0) {
                return true;
            }
            // With min 26 and max 0, a device on SDK 28 matches; with min 0 and max 25 it does
            // not; with 24 and 29 both ends are inclusive, so 24 and 29 each match.
            if (minSdk != 0 && maxSdk != 0) {
                return sdkVersion >= minSdk && sdkVersion <= maxSdk;
            }
            if (minSdk != 0) {
                return sdkVersion >= minSdk;
            }
            return sdkVersion <= maxSdk;
        }

        return false;
    }

    /**
     * Unpacks every entry of the archive under destDir, creating directories as needed, and
     * returns false when any exception occurs; entries written before the failure stay on disk.
     * The archive is closed in finally on both paths.
     */
    public static boolean extractZip(String zipPath, String destDir) {
        ZipFile zipFile = null;

        try {
            File destination = new File(destDir);
            if (!destination.exists()) {
                destination.mkdirs();
            }

            zipFile = new ZipFile(zipPath);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();

            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                // Each entry name is resolved and checked before anything is written, so a name
                // that would land outside destDir throws and aborts the whole extraction.
                File entryFile = resolveZipEntry(destDir, name);
                // Names ending in a slash are directory entries. Files get their parent
                // directories created first, because an archive need not list directories before
                // the files inside them.
                if (name.endsWith("/")) {
                    entryFile.mkdirs();
                } else {
                    File parentDir = entryFile.getParentFile();
                    if (parentDir != null) {
                        parentDir.mkdirs();
                    }

                    InputStream input = zipFile.getInputStream(entry);
                    OutputStream output = new BufferedOutputStream(new FileOutputStream(entryFile));
                    byte[] buffer = new byte[1024];

                    while (true) {
                        int read = input.read(buffer);
                        if (read < 0) {
                            break;
                        }

                        output.write(buffer, 0, read);
                    }

                    input.close();
                    output.close();
                }
            }
        } catch (Exception e) {
            Logger2.error("OM.ZipUtil", String.format("", e.getMessage()));
            return false;
        } finally {
            closeZipFile(zipFile);
        }

        return true;
    }

    /**
     * Canonicalises both paths so that .. segments and symbolic links are resolved before
     * comparing. The base gets a trailing separator so a sibling such as /data/outside is not
     * taken as inside /data/out. With destDir /data/out, the name ../x resolves to /data/x and
     * throws, while a/b resolves to /data/out/a/b and is returned. A name resolving to destDir
     * itself is allowed.
     */
    private static File resolveZipEntry(String destDir, String name) throws IOException {
        File base = new File(destDir).getCanonicalFile();
        File target = new File(destDir + "/" + name).getCanonicalFile();
        String basePath = base.getPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        if (!target.equals(base) && !target.getPath().startsWith(basePath)) {
            throw new IOException("Zip entry outside target directory: " + name);
        }
        return target;
    }

    /**
     * Decodes a Base64 PKCS#8 private key, then decrypts Base64 ciphertext with RSA and PKCS#1
     * v1.5 padding; mode 2 is Cipher.DECRYPT_MODE. The plaintext bytes become a String in the
     * platform default charset, and every failure propagates as one of the declared exceptions.
     */
    public static String decryptRsa(String privateKeyBase64, String cipherText) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        byte[] keyBytes = Base64.decode(privateKeyBase64.getBytes(), 0);
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
        RSAPrivateKey privateKey = (RSAPrivateKey) keyFactory.generatePrivate(keySpec);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(2, privateKey);
        byte[] plainBytes = cipher.doFinal(Base64.decode(cipherText, 0));
        return new String(plainBytes);
    }

    /**
     * Returns names, not paths, of the entries accepted by the PrefixFilter built with Partner,
     * plus any dependent names the handler returns for them. When the directory cannot be listed,
     * the result is an empty list and the handler is not consulted. The list is mutable, so
     * callers can add to it.
     */
    public static List<String> listPartnerFiles(File dir, DeviceEventHandler handler) {
        String[] names = dir.list(new PrefixFilter("Partner"));
        List<String> files = new LinkedList<>();
        if (names != null) {
            files = new LinkedList<>(Arrays.asList(names));
            if (handler != null) {
                List<String> dependentFiles = handler.getDependentPartnerFiles(dir.getPath(), files);
                files.addAll(dependentFiles);
            }
        }

        return files;
    }

    /**
     * Returns the last backslash-separated segment of path when its first segment is the folder
     * for the category and, for connection and application, its second segment is the expected
     * network or geoLocation; otherwise it returns null. For connection\wifi\f.sqm with category
     * connection and network wifi the result is f.sqm, while network mobile gives null.
     */
    public static String getSqmFileName(String path, String category, String network) {
        String fileName = null;

        try {
            // The pattern matches one literal backslash.
            String[] parts = path.split("\\\\");
            String folderName = null;
            if (!StringUtils.isNullOrEmpty(category)) {
                if (category.equalsIgnoreCase("client")) {
                    folderName = "client";
                } else if (category.equalsIgnoreCase("connection")) {
                    folderName = "connection";
                } else if (category.equalsIgnoreCase("application")) {
                    // The application category maps to the sqmlist folder; every other folder name
                    // equals its category.
                    folderName = "sqmlist";
                } else if (category.equalsIgnoreCase("useracceptance")) {
                    folderName = "useracceptance";
                } else if (category.equalsIgnoreCase("connectionQuality")) {
                    folderName = "connectionQuality";
                } else if (category.equalsIgnoreCase("diag")) {
                    folderName = "diag";
                }
            }

            String networkName;
            if (!StringUtils.isNullOrEmpty(category) && !StringUtils.isNullOrEmpty(network)) {
                if (category.equalsIgnoreCase("connection")) {
                    if (network.equalsIgnoreCase("wifi")) {
                        networkName = "wifi";
                    } else if (network.equalsIgnoreCase("mobile")) {
                        networkName = "mobile";
                    } else {
                        networkName = null;
                    }
                } else if (category.equalsIgnoreCase("application")) {
                    networkName = null;
                } else {
                    networkName = null;
                    if (category.equalsIgnoreCase("useracceptance")) {
                        networkName = null;
                    }
                }
            } else {
                networkName = null;
            }

            // folderName is null for an unknown category, and networkName is null except for
            // connection with wifi or mobile. When the checks below dereference a null one, the
            // NullPointerException is caught and logged and null is returned.
            boolean checkNetwork = false;
            if (!StringUtils.isNullOrEmpty(parts[0])) {
                if (!folderName.equalsIgnoreCase(parts[0])) {
                    return null;
                }

                // String.contains here tests whether category is a substring of each literal;
                // among the categories that pass the folder check, only connection and application
                // written in lower case match.
                if ("connection".contains(category) || "device".contains(category) || "application".contains(category)) {
                    checkNetwork = true;
                }
            }

            // A geoLocation second segment passes whatever the network is.
            if (checkNetwork && !StringUtils.isNullOrEmpty(parts[1]) && !networkName.equalsIgnoreCase(parts[1]) && !parts[1].equalsIgnoreCase("geoLocation")) {
                return null;
            }

            if (!StringUtils.isNullOrEmpty(path)) {
                fileName = path.substring(path.lastIndexOf('\\') + 1);
            }
        } catch (NullPointerException e) {
            Logger2.error("SqmFilterUtil", e.getMessage());
        }

        return fileName;
    }

    /**
     * Returns true when at least one entry of bssids, after StringUtils.stripBssid and after
     * dropping null or empty results, equals some entry of knownBssids ignoring case. Known
     * entries are compared as given, without stripping. Null collections give false, and neither
     * input is modified because the matching prunes a private copy.
     */
    public static boolean hasCommonBssid(Collection<String> bssids, Collection<String> knownBssids) {
        if (bssids != null && knownBssids != null) {
            boolean found = false;
            ArrayList stripped = new ArrayList();
            Iterator iterator = bssids.iterator();

            while(iterator.hasNext()) {
                String bssid = (String)iterator.next();
                String strippedBssid = StringUtils.stripBssid(bssid);
                if (!StringUtils.isNullOrEmpty(strippedBssid)) {
                    stripped.add(strippedBssid);
                }
            }

            iterator = stripped.iterator();

            while(iterator.hasNext()) {
                String candidate = (String)iterator.next();
                Iterator knownIterator = knownBssids.iterator();

                boolean matched;
                if (candidate == null) {
                    nullSearch: {
                        do {
                            if (!knownIterator.hasNext()) {
                                matched = false;
                                break nullSearch;
                            }
                        } while(knownIterator.next() != null);

                        matched = true;
                    }
                } else {
                    boolean equal = false;
                    do {
                        if (!knownIterator.hasNext()) {
                            matched = false;
                            break;
                        }

                        String known = (String)knownIterator.next();
                        equal = candidate.equalsIgnoreCase(known);
                    } while(!equal);

                    matched = equal;
                }

                // Unmatched candidates are removed through the iterator, so the list left over
                // holds exactly the stripped values found among the known ones.
                if (!matched) {
                    iterator.remove();
                }
            }

            if (stripped.size() > 0) {
                found = true;
            }

            return found;
        } else {
            return false;
        }
    }

    /**
     * True when RuleBase reports an error resource through isErrorResAvailable or carries a
     * non-empty errorMessage; the cast carries the same ClassCastException precondition as
     * hasNonEmptyBody.
     */
    public static boolean hasErrorOrBody(ErrorInfo info) {
        RuleBase ri = (RuleBase) info;
        return ri.isErrorResAvailable() || hasNonEmptyBody(ri);
    }

    /**
     * Chooses the source for the bundle OmConfig directory. With no usable upgraded profile (none
     * present, or the default bundle in use) and a bundle directory holding only dummy.txt, files
     * from appOmConfigDir are copied over the existing OmConfig content; if appOmConfigDir is
     * missing, nothing changes. In every other case OmConfig is deleted and refilled from
     * bundleConfigDir.
     */
    public static void migrateOmConfig(Context cxt, Config config, CopyableFile bundleConfigDir,
                                       CopyableFile appOmConfigDir) {
        ApplicationPrefs prefs = ApplicationPrefs.getInstance(cxt);
        boolean upgradedAvailable = ProvisionUtil.isNonEmptyProfilePresent(cxt);
        upgradedAvailable = upgradedAvailable && !prefs.isDefaultBundle();
        // Both conditions are required: a present profile on a non-default bundle makes
        // upgradedAvailable true and forces the delete-and-copy path whatever bundleConfigDir
        // holds.
        boolean copyPreviousFiles = !upgradedAvailable && hasOnlyDummyFile(bundleConfigDir);
        CopyableFile omConfigDir = new CopyableFile(config.makeConfigPath(Config.ConfigRoot.Bundle, Config.ConfigKind.OmConfig, ""));
        if (copyPreviousFiles) {
            if (appOmConfigDir.exists()) {
                String[] previousFileNames = appOmConfigDir.list();
                if (previousFileNames != null) {
                    copyFilesTo(appOmConfigDir, omConfigDir, Arrays.asList(previousFileNames));
                }
                // upgradedAvailable is reused here only to choose the log message below.
                upgradedAvailable=true;
            }
            else{
                upgradedAvailable=false;
            }
            if (upgradedAvailable) {
                Logger2.info("OM.OMConfigMigrator", "Copied all pre 210 bundled files.");
            } else {
                Logger2.info("OM.OMConfigMigrator", "Previous versions files have been left untouched.");
            }
        } else {
            deleteFiles(new File[]{omConfigDir});
            String[] latestFileNames = bundleConfigDir.list();
            if (latestFileNames != null) {
                copyFilesTo(bundleConfigDir, omConfigDir, Arrays.asList(latestFileNames));
            }

            Logger2.info("OM.OMConfigMigrator", "Copied latest files to AppBundle_Omconfig.");
        }

    }

    /**
     * Refills the bundle PartnerConfig directory from one of three sources. With an upgraded
     * profile, it is cleared and then filled from omConfigDir's partner files when bundleConfigDir
     * holds only dummy.txt, or else from all of bundleConfigDir. Without one, a dummy-only bundle
     * directory keeps the previous partner setup. If omConfigDir is also dummy-only,
     * appOmConfigDir's partner files are copied in without clearing; otherwise PartnerConfig is
     * cleared and takes omConfigDir's partner files. A real bundle directory replaces
     * PartnerConfig entirely.
     */
    public static void migratePartnerConfig(Context cxt, Config config, CopyableFile omConfigDir, CopyableFile bundleConfigDir, CopyableFile appOmConfigDir, DeviceEventHandler deviceEventHandler) {
        CopyableFile partnerConfigDir = new CopyableFile(config.makeConfigPath(Config.ConfigRoot.Bundle, Config.ConfigKind.PartnerConfig, ""));
        ApplicationPrefs prefs = ApplicationPrefs.getInstance(cxt);
        boolean upgradedAvailable = ProvisionUtil.isNonEmptyProfilePresent(cxt);
        upgradedAvailable = upgradedAvailable && !prefs.isDefaultBundle();
        if (upgradedAvailable) {
            deleteFiles(new File[]{partnerConfigDir});
            if (hasOnlyDummyFile(bundleConfigDir)) {
                copyPartnerFiles(omConfigDir, partnerConfigDir, deviceEventHandler);
            } else {
                String[] latestFileNames = bundleConfigDir.list();
                if (latestFileNames != null) {
                    copyFilesTo(bundleConfigDir, partnerConfigDir, Arrays.asList(latestFileNames));
                }

                Logger2.info("OM.OMConfigMigrator", "Copied Latest files to AppBundle_Partnerconfig.");
            }
        } else if (hasOnlyDummyFile(bundleConfigDir)) {
            if (hasOnlyDummyFile(omConfigDir)) {
                // No delete precedes this copy, so files already in PartnerConfig are not removed
                // first.
                if (true == copyPartnerFiles(appOmConfigDir, partnerConfigDir, deviceEventHandler)) {
                    Logger2.info("OM.OMConfigMigrator", "Retaining partner configurations of previous client version." + "Partner files are copied from app_omConfig to partnerConfig");
                } else {
                    Logger2.info("OM.OMConfigMigrator", "Retaining partner configurations of previous client version."+ "Partner files left AS IS");
                }
            } else {
                deleteFiles(new File[]{partnerConfigDir});
                if (true == copyPartnerFiles(omConfigDir, partnerConfigDir, deviceEventHandler)) {
                    Logger2.info("OM.OMConfigMigrator", "Copied new partner configurations from omconfig."
                            + " Partner files are copied from omconfig to partnerConfig");
                }
            }
        } else {
            deleteFiles(new File[]{partnerConfigDir});
            String[] latestFileNames = bundleConfigDir.list();
            if (latestFileNames != null) {
                copyFilesTo(bundleConfigDir, partnerConfigDir, Arrays.asList(latestFileNames));
            }

            Logger2.info("OM.OMConfigMigrator", "Copied latest files to AppBundle_Partnerconfig.");
        }

    }

    /**
     * Delivers an error that could not reach a subscriber. Null becomes a NullPointerException.
     * Errors of the listed types, treated as bugs, pass as they are, and any other type is wrapped
     * in UndeliverableException. The handler field is read once, so a concurrent reset cannot swap
     * it mid-call. When the handler throws, its own exception is printed and sent to the thread's
     * uncaught handler, and then the original error follows the same no-handler path.
     */
    public static void reportError(Throwable error) {
        Consumer handler = errorHandler;
        if (error == null) {
            error = new NullPointerException("onError called with null. Null values are generally not allowed in 2.x operators and sources.");
        } else {
            boolean isBug;
            if (!(error instanceof io.reactivex.exceptions.OnErrorNotImplementedException) && !(error instanceof IllegalStateException) && !(error instanceof NullPointerException) && !(error instanceof IllegalArgumentException) && !(error instanceof CompositeException)) {
                isBug = false;
            } else {
                isBug = true;
            }

            if (!isBug) {
                error = new io.reactivex.exceptions.UndeliverableException(error);
            }
        }

        if (handler != null) {
            try {
                handler.accept(error);
                return;
            } catch (Throwable handlerError) {
                handlerError.printStackTrace();
                Thread thread = Thread.currentThread();
                thread.getUncaughtExceptionHandler().uncaughtException(thread, handlerError);
            }
        }

        error.printStackTrace();
        Thread thread = Thread.currentThread();
        thread.getUncaughtExceptionHandler().uncaughtException(thread, error);
    }

    /**
     * Estimates throughput in bits per second from cumulative samples. Samples are sorted by
     * elapsed, turned into deltas against their predecessors, and the deltas are sorted by speed;
     * the slowest 30 percent (rounded) and the fastest 10 percent (floored) are dropped and the
     * rest are summed. With 10 deltas, lowerLimit is 3 and upperLimit is 9, so indices 3 to 8 are
     * averaged and index 9 is kept aside. An empty list returns 0.0 and a null list throws.
     */
    public static double calculateAverageSpeed(List<BandwidthSample> speedSamples) {
        if (speedSamples.size() < 1) {
            return 0.0;
        } else {
            List<BandwidthSample> speedSamplesSorted = new ArrayList<>(speedSamples);
            Collections.sort(speedSamplesSorted, (left, right) -> Long.valueOf(left.elapsed).compareTo(right.elapsed));
            List<BandwidthDelta> speedSampleDeltas = new ArrayList<>();
            BandwidthSample previousSpeedSample = null;

            for (BandwidthSample speedSample : speedSamplesSorted) {
                // The first delta is built with a null predecessor; BandwidthDelta decides what
                // that yields.
                speedSampleDeltas.add(new BandwidthDelta(speedSample, previousSpeedSample));
                previousSpeedSample = speedSample;
            }

            List<BandwidthDelta> tempSampleDeltas = new ArrayList<>(speedSampleDeltas);
            Collections.sort(tempSampleDeltas, (left, right) -> Double.valueOf(left.speed).compareTo(right.speed));
            int lowerLimit = (int) Math.round(0.3 * (double) tempSampleDeltas.size());
            int upperLimit = (int) ((double) tempSampleDeltas.size() - Math.floor(0.1 * (double) tempSampleDeltas.size()));
            List<BandwidthDelta> samplesUsedForAverageDown = new ArrayList<>(tempSampleDeltas.size());
            List<BandwidthDelta> samplesUsedForAverageUp = new ArrayList<>(tempSampleDeltas.size());

            for(int i = 0; i < tempSampleDeltas.size(); ++i) {
                if (i >= lowerLimit && i < upperLimit) {
                    samplesUsedForAverageDown.add(tempSampleDeltas.get(i));
                }

                // Only trimmed top deltas with a positive size are kept, as a fallback for when
                // the middle band carries no data.
                if (i >= upperLimit && (tempSampleDeltas.get(i)).size > 0L) {
                    samplesUsedForAverageUp.add(tempSampleDeltas.get(i));
                }
            }

            long downloadSize = 0L;
            double timeToDownload = 0.0;

            List<BandwidthDelta> archiveList = samplesUsedForAverageDown;
            for(BandwidthDelta delta : archiveList) {
                downloadSize += delta.size;
                timeToDownload += (double)delta.elapsed / 1000.0;
            }

            // When the middle band sums to no bytes, the first kept top delta, the slowest of the
            // fastest ten percent, is used instead.
            if (downloadSize <= 0L && samplesUsedForAverageUp.size() > 0) {
                downloadSize += (samplesUsedForAverageUp.get(0)).size;
                timeToDownload += (double)(samplesUsedForAverageUp.get(0)).elapsed / 1000.0;
            }

            // Bytes times 8, divided by the summed elapsed over 1000: 500000 bytes over 2000
            // elapsed units gives 4000000 / 2.0 = 2000000. A total time of zero gives infinity or
            // NaN under double division rather than an exception.
            double avgBps = (double)(downloadSize * 8L) / timeToDownload;
            return avgBps;
        }
    }

    /**
     * Maps signal strength linearly, with -100 dBm as 0 and capping at 99 at and above -55 dBm.
     * For -80 the value is 20 / 45 * 100 = 44.4, truncated to 44; -56 gives 97.
     */
    public static int dbmToPercent(int dbm) {
        if (dbm <= -100) {
            return 0;
        } else {
            return dbm >= -55 ? 99 : (int)((float)(dbm - -100) / (float)45 * (float)100);
        }
    }

    /**
     * Returns -1, 0 or 1 by comparison rather than subtraction, so extreme values cannot overflow
     * the sign.
     */
    public static int compareInts(int first, int second) {
        return first < second ? -1 : (first > second ? 1 : 0);
    }

    /**
     * Narrows a long to int and throws ArithmeticException instead of truncating: 2147483648
     * throws, while -2147483648 converts.
     */
    public static int toIntChecked(long value) {
        if (value <= Integer.MAX_VALUE && value >= -2147483648L) {
            return (int)value;
        } else {
            throw new ArithmeticException(AppHelpers.concatLong("Calculation overflows an int: ", value));
        }
    }

    /**
     * Gives a non-negative remainder for a positive divisor by adding the divisor back: -7 with 3
     * gives -1 + 3 = 2, and 2 % 3 = 2. A zero divisor throws ArithmeticException.
     */
    public static int floorModLongToInt(long value, int divisor) {
        return (int)(((value % (long)divisor) + (long)divisor) % (long)divisor);
    }

    /**
     * Long counterpart of compareInts, with the same -1, 0 or 1 result.
     */
    public static int compareLongs(long first, long second) {
        return first < second ? -1 : (first > second ? 1 : 0);
    }

    /**
     * -1 stands for a null or empty array, which cannot be told apart from an array whose last
     * value is -1.
     */
    public static int getLastElement(int[] values) {
        return values != null && values.length > 0 ? values[values.length - 1] : -1;
    }

    /**
     * Fails fast on a null Runnable; the returned Disposable runs it once, on the first dispose.
     */
    public static Disposable createDisposable(Runnable run) {
        ObjectHelper.requireNonNull(run, "run is null");
        return Disposables.fromRunnable(run);
    }

    /**
     * Reads the volatile hook once into a local so it cannot turn null between the check and the
     * call; a hook that throws surfaces through applyFunction.
     */
    public static <T> Flowable<T> onAssembleFlowable(Flowable<T> source) {
        Function<? super Flowable, ? extends Flowable> f = flowableAssemblyHook;
        return f != null ? (Flowable)applyFunction(f, source) : source;
    }

    /**
     * Same single-read pattern as onAssembleFlowable, for Maybe.
     */
    public static <T> Maybe<T> onAssembleMaybe(Maybe<T> source) {
        Function<? super Maybe, ? extends Maybe> f = maybeAssemblyHook;
        return f != null ? (Maybe)applyFunction(f, source) : source;
    }

    /**
     * Same single-read pattern as onAssembleFlowable, for Observable.
     */
    public static <T> Observable<T> onAssembleObservable(Observable<T> source) {
        Function<? super Observable, ? extends Observable> f = observableAssemblyHook;
        return f != null ? (Observable)applyFunction(f, source) : source;
    }

    /**
     * Delegates to ObservableScalarXMap.scalarXMap, which builds an Observable that applies mapper
     * to the single value when subscribed.
     */
    public static <T, U> Observable<U> mapToObservable(T value, Function<? super T, ? extends ObservableSource<? extends U>> mapper) {
        return ObservableScalarXMap.scalarXMap(value, mapper);
    }

    /**
     * Applies a scheduler handler to the default-scheduler supplier. A null result is rejected
     * with NullPointerException, and a handler that throws surfaces through applyFunction.
     */
    public static Scheduler applySchedulerHandler(Function<? super Callable<Scheduler>, ? extends Scheduler> handler, Callable<Scheduler> supplier) {
        Object result = applyFunction(handler, supplier);
        ObjectHelper.requireNonNull(result, "Scheduler Callable result can't be null");
        return (Scheduler)result;
    }

    /**
     * Calls the supplier directly; both a thrown exception and a null result leave as unchecked
     * exceptions, because the NullPointerException from the null check is caught and passed
     * through wrapOrThrow too.
     */
    public static Scheduler callSchedulerSupplier(Callable<Scheduler> supplier) {
        try {
            Object result = supplier.call();
            ObjectHelper.requireNonNull(result, "Scheduler Callable result can't be null");
            return (Scheduler)result;
        } catch (Throwable e) {
            throw ExceptionHelper.wrapOrThrow(e);
        }
    }

    /**
     * Lets functional interfaces that declare checked exceptions be called from code that cannot
     * throw them: ExceptionHelper.wrapOrThrow rethrows errors, returns runtime exceptions as they
     * are, and wraps checked ones in a RuntimeException.
     */
    public static <T, U, R> R applyBiFunction(BiFunction<T, U, R> function, T first, U second) {
        try {
            return function.apply(first, second);
        } catch (Throwable e) {
            throw ExceptionHelper.wrapOrThrow(e);
        }
    }

    /**
     * Single-argument form of applyBiFunction, with the same exception conversion.
     */
    public static <T, R> R applyFunction(Function<T, R> function, T value) {
        try {
            return function.apply(value);
        } catch (Throwable e) {
            throw ExceptionHelper.wrapOrThrow(e);
        }
    }

    /**
     * Returns the value unchanged so the check can be used inline, and builds the message from
     * name only when it fails.
     */
    public static <T> T requireNonNull(T value, String name) {
        if (value == null) {
            throw new NullPointerException(AppHelpers.concatStrings(name, " must not be null"));
        } else {
            return value;
        }
    }

    /**
     * Returns a new random 128-bit AES key as Base64. Flag 0 is Base64.DEFAULT, which lets the
     * encoder add line terminators, unlike the NO_WRAP output of encryptAesCbc.
     */
    public static String generateAesKey() throws NoSuchAlgorithmException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(128);
        SecretKey key = generator.generateKey();
        return Base64.encodeToString(key.getEncoded(), 0);
    }

    /**
     * Writes two uppercase hex digits per byte. Masking with 240 and 15 before indexing stops
     * negative bytes from sign-extending, so byte -1 becomes FF and {10, -1} becomes 0AFF. A null
     * array throws.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuffer buffer = new StringBuffer(bytes.length * 2);

        for(byte value : bytes) {
            buffer.append("0123456789ABCDEF".charAt((value & 240) >> 4));
            buffer.append("0123456789ABCDEF".charAt(value & 15));
        }

        return buffer.toString();
    }

    /**
     * Decrypts Base64 ciphertext with AES in ECB mode and PKCS5 padding; mode 2 is DECRYPT_MODE.
     * The SecretKeySpec is built before the try, so a null or empty key throws to the caller.
     * Failures inside the try, such as a wrong key length or bad padding, are printed and give
     * null.
     */
    public static String decryptAesEcb(byte[] keyBytes, String cipherText) {
        SecretKey key = new SecretKeySpec(keyBytes, "AES");
        String plainText = null;

        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(2, key);
            byte[] plainBytes = cipher.doFinal(Base64.decode(cipherText, 0));
            plainText = new String(plainBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return plainText;
    }

    /**
     * Encrypts the text's default-charset bytes with AES-CBC and PKCS5 padding and returns
     * single-line Base64 (NO_WRAP). The IV must be 16 bytes and the key 16, 24 or 32. Any failure
     * inside the try is logged and gives null.
     */
    public static String encryptAesCbc(byte[] passKey, byte[] initialVector, String text) {
        SecretKey skeySpec = new SecretKeySpec(passKey, "AES");
        IvParameterSpec spec = new IvParameterSpec(initialVector);
        try {

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, spec);
            return Base64.encodeToString(cipher.doFinal(text.getBytes()), Base64.NO_WRAP);

        } catch (NoSuchAlgorithmException e) {
            Logger2.info("EncryptionUtil", e.getMessage());
        } catch (NoSuchPaddingException e) {
            Logger2.info("EncryptionUtil", e.getMessage());
        } catch (InvalidKeyException e) {
            Logger2.info("EncryptionUtil", e.getMessage());
        } catch (IllegalBlockSizeException e) {
            Logger2.info("EncryptionUtil", e.getMessage());
        } catch (BadPaddingException e) {
            Logger2.info("EncryptionUtil", e.getMessage());
        } catch (InvalidAlgorithmParameterException e) {
            Logger2.info("EncryptionUtil", e.getMessage());
        } catch (Exception e) {
            Logger2.info("EncryptionUtil", e.getMessage());
        }
        return null;
    }

    /**
     * Switches the whole process to system proxy settings by setting java.net.useSystemProxies. It
     * then returns the first proxy the default selector offers for the URL that has an address.
     * DIRECT entries have none and are skipped, so null means a direct connection. A URL that is
     * not a valid URI throws URISyntaxException.
     */
    public static Proxy findSystemProxy(URL u) throws URISyntaxException {
        System.setProperty("java.net.useSystemProxies", "true");
        List proxies = ProxySelector.getDefault().select(u.toURI());
        if (proxies != null) {
            for (Iterator iterator = proxies.iterator(); iterator.hasNext();) {
                Proxy proxy = (Proxy) iterator.next();
                if (proxy.address() != null) {
                    return proxy;
                }
            }
        }
        return null;
    }

    /**
     * Depth-first list of the absolute paths of regular files under dir, in listFiles order;
     * directories themselves are not listed. listFiles returns null for a non-directory or an
     * unreadable directory, which makes the loop throw NullPointerException, so dir and every
     * subdirectory must be readable directories.
     */
    public static List<String> listFilesRecursive(File dir) {
        List<String> paths = new ArrayList<String>();
        File[] contents = dir.listFiles();
        for (File element : contents) {
            if (element.isFile()) {
                paths.add(element.getAbsolutePath());
            } else if (element.isDirectory()) {
                paths.addAll(listFilesRecursive(element));
            }
        }
        return paths;
    }

    /**
     * dayOfWeekInMonth with ordinal 0 adjusts a date to the last given day of week in the month
     * before its own.
     */
    public static org.threeten.bp.temporal.TemporalAdjuster createChronology(org.threeten.bp.DayOfWeek source) {
        return org.threeten.bp.temporal.TemporalAdjusters.dayOfWeekInMonth(0, source);
    }

    /**
     * commit writes synchronously, so stop_record is gone from sqm_prefs by the time this returns.
     */
    public static void clearStopRecord(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("sqm_prefs", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("stop_record");
            editor.commit();
        }

    }

    /**
     * Copies a raw resource to targetPath and then, if a file exists there, unpacks it into the
     * same directory with extractZip and deletes the archive. The output file is created only once
     * the first bytes are read, so an empty resource creates no file. targetPath must have a
     * parent directory, because new File with a null parent string throws.
     */
    public static void extractRawResource(Context context, int resourceId, String targetPath) {
        File target = new File(targetPath);
        File targetDir = new File(target.getParent());
        String targetName = target.getName();

        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }

        FileOutputStream output = null;

        try {
            InputStream input = context.getResources().openRawResource(resourceId);
            if (input != null) {
                byte[] buffer = new byte[4096];

                int read;
                while((read = input.read(buffer)) > 0) {
                    if (output == null) {
                        output = new FileOutputStream(new File(targetDir, targetName));
                    }

                    output.write(buffer, 0, read);
                }

                if (output != null) {
                    output.close();
                }
            }
        } catch (Exception e) {
            Logger2.error("OM.ZipUtil", e.getMessage());
        }

        // The check looks only at whether the file exists, whatever the copy step did.
        File zipFile = new File(targetDir.getPath(), targetName);
        if (zipFile.exists()) {
            extractZip(zipFile.toString(), targetDir.toString());
            zipFile.delete();
        }

    }

    /**
     * Copies each named file from source into dest, creating dest first. A file that fails to copy
     * has its stack trace printed and the loop moves on. The Copied debug line sits in the for
     * update clause, so it runs after every name, copied or not.
     */
    public static void copyFilesTo(CopyableFile source, CopyableFile dest, List<String> fileNames) {
        if (!dest.exists()) {
            dest.mkdirs();
        }

        Logger2.info("OM.OMConfigMigrator", AppHelpers.wrapStringBuilder("Copying files to ").append(dest.getPath()).toString());

        String fileName;
        for(Iterator i = fileNames.iterator(); i.hasNext(); Logger2.debug("OM.OMConfigMigrator", AppHelpers.concatStrings("Copied ", fileName))) {
            fileName = (String)i.next();

            try {
                CopyableFile destinationFile = new CopyableFile(dest.getPath() + File.separator + fileName);
                destinationFile.copyFile(new File(source, fileName));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Emits the terminal event at most once across threads: only the caller that moves wip from 0
     * emits. error.terminate() swaps in the terminated marker and returns whatever error had been
     * collected, which chooses between onError and onComplete. Later callers only increment wip.
     */
    public static void drainTerminate(Observer<?> observer, AtomicInteger wip, AtomicThrowable error) {
        if (wip.getAndIncrement() == 0) {
            Throwable terminal = error.terminate();
            if (terminal != null) {
                observer.onError(terminal);
            } else {
                observer.onComplete();
            }
        }

    }

    /**
     * Zips every regular file under directory into zipfile, with entry names relative to it: for
     * /data/logs, the file /data/logs/a/b.txt becomes a/b.txt. Empty subdirectories get no entry,
     * and an IOException is printed rather than thrown.
     */
    public static void zipDirectory(File directory, String zipfile) {
        try {
            String sourcePath = directory.getAbsolutePath();
            List<String> filePaths = listFilesRecursive(directory);
            FileOutputStream fos = new FileOutputStream(zipfile);
            ZipOutputStream zos = new ZipOutputStream(fos);
            for (String filePath : filePaths) {
                String relativeFile = filePath.replace(sourcePath, "");
                ZipEntry ze = new ZipEntry(relativeFile.substring(1, relativeFile.length()));
                zos.putNextEntry(ze);
                FileInputStream in = new FileInputStream(filePath);
                int len;
                byte[] buffer = new byte[1024];
                while ((len = in.read(buffer)) > 0) {
                    zos.write(buffer, 0, len);
                }
                in.close();
                zos.closeEntry();
            }
            zos.close();
            fos.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Stores value under stop_record in sqm_prefs, the same key that clearStopRecord removes.
     */
    public static void setStopRecord(String value, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("sqm_prefs", Context.MODE_PRIVATE);
        if (prefs != null) {
            AppHelpers.putStringPreference(prefs, "stop_record", value);
        }

    }

    /**
     * Closes a ZipFile that may be null, logging rather than throwing on failure, so it can run in
     * finally blocks such as extractZip's.
     */
    public static void closeZipFile(ZipFile zipFile) {
        if (zipFile != null) {
            try {
                zipFile.close();
            } catch (IOException e) {
                Logger2.error("OM.ZipUtil", "Exception at close :", e.getMessage());
                return;
            }
        }

    }

    /**
     * Deletes each path that exists through CopyableFile.delete; missing paths are skipped
     * silently.
     */
    public static void deleteFiles(File... files) {
        File[] targets = files;
        int count = files.length;

        for(int index = 0; index < count; ++index) {
            File file = targets[index];
            CopyableFile copyable = new CopyableFile(file.getPath());
            if (copyable.exists()) {
                copyable.delete();
            }
        }

    }

    /**
     * Joins the parts into one message and writes it while holding the DeviceEventLog class lock.
     * Concurrent events therefore neither interleave lines nor race the size check and rotation in
     * writeDeviceEventLog.
     */
    public static void logEvent(Object... parts) {
        synchronized(DeviceEventLog.class) {
            String message = Logger2.getConcatenatedString(parts);
            writeDeviceEventLog(message);
        }

    }

    /**
     * True when value is at least as large as both others; ties count, so (5, 5, 3) gives true and
     * (4, 5, 3) gives false.
     */
    public static boolean isMaxOfThree(long value, long first, long second) {
        return value >= first && value >= second;
    }

    /**
     * Unpacks zipName from the app's sourceDirName directory into destDirName. Both directories
     * come from Context.getDir in mode 0 (MODE_PRIVATE), which creates missing directories. A
     * missing archive, a failed mkdirs or a failed extraction each log and return false, and any
     * other exception is caught and handled the same way.
     */
    public static boolean extractZipFromDir(Context context, String sourceDirName, String zipName, String destDirName) {
        try {
            File zipFile = new File(context.getDir(sourceDirName, 0), zipName);
            if (!zipFile.exists()) {
                Logger2.error("OM.ZipUtil", String.format("%s not found", zipName));
                return false;
            }

            File destDir = context.getDir(destDirName, 0);
            if (!destDir.exists() && !destDir.mkdirs()) {
                Logger2.error("OM.ZipUtil", String.format("mkdirs failed for %s", destDirName));
                return false;
            }

            if (!extractZip(zipFile.toString(), destDir.toString())) {
                Logger2.error("OM.ZipUtil", String.format("", zipName, destDirName));
                return false;
            }

            Logger2.debug("OM.ZipUtil", "extractZipFile succeeded");
            return true;
        } catch (Exception e) {
            Logger2.error("OM.ZipUtil", String.format("extractZipFile failed: %s", e.getMessage()));
            return false;
        }
    }

    /**
     * Copies the partner files of source, including handler-supplied dependents, into dest. The
     * result is true whenever at least one name was listed, even if individual copies fail inside
     * copyFilesTo; an empty or unlistable source copies nothing and returns false.
     */
    public static boolean copyPartnerFiles(CopyableFile source, CopyableFile dest, DeviceEventHandler handler) {
        List<String> partnerFiles = listPartnerFiles(source, handler);
        boolean copied = false;
        if (partnerFiles.size() > 0) {
            copyFilesTo(source, dest, partnerFiles);
            copied = true;
        }

        Logger2.info("OM.OMConfigMigrator", "copyOnlyPartnerFiles from:", source, "", dest, " .Count=", partnerFiles.size(), " .Result=", copied);
        return copied;
    }

    /**
     * Shortcut for sources whose value can be had by calling them. It returns false when source is
     * not a Callable, leaving normal subscription to the caller, and true once the observer has
     * been handled here. A null value completes the observer empty. Otherwise the mapper's source
     * is either called in turn and emitted as a single value through a ScalarDisposable, or
     * subscribed directly. Fatal errors are rethrown, and all others reach the observer through
     * onError.
     */
    public static <T, R> boolean trySubscribeScalar(ObservableSource<T> source, Observer<? super R> observer, Function<? super T, ? extends ObservableSource<? extends R>> mapper) {
        if (!(source instanceof Callable)) {
            return false;
        } else {
            Object value;
            try {
                value = ((Callable)source).call();
            } catch (Throwable e) {
                // rethrowFatal lets VM and linkage errors escape. EmptyDisposable.error then calls
                // onSubscribe before onError, as the observer protocol requires.
                rethrowFatal(e);
                EmptyDisposable.error(e, observer);
                return true;
            }

            if (value == null) {
                EmptyDisposable.complete(observer);
                return true;
            } else {
                ObservableSource mapped;
                Object result;
                try {
                    result = mapper.apply((T) value);
                    ObjectHelper.requireNonNull(result, "The mapper returned a null ObservableSource");
                    mapped = (ObservableSource) result;
                } catch (Throwable e) {
                    rethrowFatal(e);
                    EmptyDisposable.error(e, observer);
                    return true;
                }

                if (mapped instanceof Callable) {
                    try {
                        result = ((Callable)mapped).call();
                    } catch (Throwable e) {
                        rethrowFatal(e);
                        EmptyDisposable.error(e, observer);
                        return true;
                    }

                    if (result == null) {
                        EmptyDisposable.complete(observer);
                    } else {
                        ObservableScalarXMap.ScalarDisposable disposable = new ObservableScalarXMap.ScalarDisposable(observer, result);
                        // onSubscribe must come before run, which emits the value and then
                        // completes unless the observer has disposed first.
                        observer.onSubscribe(disposable);
                        disposable.run();
                    }
                } else {
                    ((Observable)mapped).subscribe(observer);
                }

                return true;
            }
        }
    }

    /**
     * Two nulls are equal and one null is unequal to anything; otherwise o1.equals decides.
     */
    public static boolean equalsNullSafe(Object o1, Object o2) {
        if (o1 == null) {
            return o2 == null;
        } else {
            return o2 == null ? false : o1.equals(o2);
        }
    }

    /**
     * Writes the given paths, files or directories, into a new archive at zipPath. The result
     * reports only that the stream was opened and closed: per-file failures inside addFileToZip
     * are logged there and do not change it. An exception from opening or closing is logged and
     * gives false.
     */
    public static boolean zipFiles(String[] paths, String zipPath, String[] skippedExtensions, String[] keptPaths) {
        boolean succeeded = false;

        try {
            ZipOutputStream zipStream = new ZipOutputStream(new FileOutputStream(zipPath));
            for (String path : paths) {
                File file = new File(path);
                addFileToZip(file, zipStream, skippedExtensions, keptPaths);
            }
            zipStream.close();
            succeeded = true;
        } catch (Exception e) {
            Logger2.error("OM.ZipUtil", AppHelpers.appendExceptionMessage(e, AppHelpers.wrapStringBuilder("Error creating zip: ")));
        }

        return succeeded;
    }

    /**
     * Gzips the UTF-8 bytes of data. Null or empty input returns an empty array, which is not a
     * gzip stream. A compression failure is logged, and whatever bytes were written by then are
     * returned.
     */
    public static byte[] gzipCompress(String data) {
        if (data == null || data.length() == 0) {
            return new byte[0];
        } else {
            ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            try {
                GZIPOutputStream zipStream = new GZIPOutputStream(byteOutputStream);
                zipStream.write(data.getBytes("UTF-8"));
                // Closing finishes the deflater and writes the gzip trailer, so toByteArray has to
                // come after it.
                zipStream.close();
            } catch (Exception e) {
                Logger2.error("OM.ZipUtil", e.getMessage());
            }
            return byteOutputStream.toByteArray();
        }
    }

    /**
     * Rewrites the first element in place, replacing every occurrence of the literal with its
     * nopie form, and returns the same array; a null or empty array throws.
     */
    public static String[] useNonPieBinary(String[] command) {
        command[0] = command[0].replace("pie_openvpn", "nopie_openvpn");
        return command;
    }

    /**
     * Gives the smallest power of two not below value, from the bit length of value - 1: 5 gives 1
     * << (32 - 29) = 8, 8 gives 8, and 1 gives 1 << 0 = 1. Java masks int shift counts to five
     * bits, so 0 gives 1 << 32, which is 1, and any value above 1 << 30 gives Integer.MIN_VALUE.
     */
    public static int nextPowerOfTwo(int value) {
        return 1 << 32 - Integer.numberOfLeadingZeros(value - 1);
    }

    /**
     * Int form of the add-back remainder in floorModLongToInt: -1 with 4 gives -1 + 4 = 3, and 3 %
     * 4 = 3.
     */
    public static int floorModInt(int value, int divisor) {
        return ((value % divisor) + divisor) % divisor;
    }

    /**
     * Special-cases -1, 0 and 1. -1 needs its own test because negating Long.MIN_VALUE yields
     * itself. Otherwise overflow shows when dividing the product back does not return value:
     * Long.MAX_VALUE * 2 wraps to -2, and -2 / 2 = -1 differs, so it throws.
     */
    public static long multiplyExactInt(long value, int multiplier) {
        if (multiplier == -1) {
            if (value == Long.MIN_VALUE) {
                throw new ArithmeticException("Multiplication overflows a long: " + value + " * " + multiplier);
            } else {
                return -value;
            }
        } else if (multiplier == 0) {
            return 0L;
        } else if (multiplier == 1) {
            return value;
        } else {
            long product = value * (long)multiplier;
            if (product / (long)multiplier != value) {
                throw new ArithmeticException("Multiplication overflows a long: " + value + " * " + multiplier);
            } else {
                return product;
            }
        }
    }

    /**
     * Rounds toward negative infinity for a positive divisor: -7 / 2 becomes (-6 / 2) - 1 = -4,
     * and -6 / 2 becomes (-5 / 2) - 1 = -3, both the true floor, while non-negative values use
     * plain division. A zero divisor throws ArithmeticException.
     */
    public static long floorDivLong(long value, long divisor) {
        if (value >= 0L) {
            return value / divisor;
        } else {
            return (value + 1L) / divisor - 1L;
        }
    }

    /**
     * Rejects a null Runnable, then passes it through scheduleRunnableHandler when one is set.
     */
    public static Runnable applyRunnableHook(Runnable run) {
        ObjectHelper.requireNonNull(run, "run is null");
        Function<? super Runnable, ? extends Runnable> f = scheduleRunnableHandler;
        if (f == null) {
            return run;
        } else {
            return (Runnable)applyFunction(f, run);
        }
    }

    /**
     * Needs appContext to be set, and resolves the string in that context's current configuration.
     */
    public static String getResponseSubString() {
        return appContext.getResources().getString(StringResIds.response_sub_string);
    }

    /**
     * The file lives in the app's cache directory, which the system may clear when storage runs
     * low.
     */
    public static String getAndroidConfPath(Context cxt) {
        return cxt.getCacheDir().getAbsolutePath() + "/android.conf";
    }

    /**
     * Turns dash separators into colons and lower-cases with a fixed locale, so the result does
     * not depend on the device language: AA-BB-CC-00-11-22 becomes aa:bb:cc:00:11:22. Null or
     * empty input returns an empty string.
     */
    public static String formatMacAddress(String address) {
        if (address != null && address.length() != 0) {
            String colonSeparated = address.replace('-', ':');
            return colonSeparated.toLowerCase(Locale.ENGLISH);
        } else {
            return "";
        }
    }

    /**
     * Encrypts with the provider's default transformation for AES (mode 1 is ENCRYPT_MODE) and
     * returns Base64 with flag 0. The key is Base64-decoded first and must decode to 16, 24 or 32
     * bytes. Failures during cipher use are printed and return null, but an undecodable key throws
     * before the try.
     */
    public static String encryptAes(String keyBase64, String plainText) {
        byte[] keyBytes = Base64.decode(keyBase64, 0);
        SecretKey key = new SecretKeySpec(keyBytes, "AES");
        String cipherText = null;

        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(1, key);
            byte[] encrypted = cipher.doFinal(plainText.getBytes());
            cipherText = Base64.encodeToString(encrypted, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cipherText;
    }

    /**
     * Throws only errors the VM cannot recover from (VirtualMachineError, ThreadDeath and
     * LinkageError) and returns normally for anything else, so the caller can route it to an
     * observer.
     */
    public static void rethrowFatal(Throwable error) {
        if (error instanceof VirtualMachineError) {
            throw (VirtualMachineError)error;
        } else if (error instanceof ThreadDeath) {
            throw (ThreadDeath)error;
        } else if (error instanceof LinkageError) {
            throw (LinkageError)error;
        }
    }

    /**
     * True only when dir lists exactly one entry named dummy.txt. An empty directory, extra
     * entries or a path that cannot be listed all give false, and the name check is
     * case-sensitive.
     */
    public static boolean hasOnlyDummyFile(File dir) {
        String[] fileNames = dir.list();

        if(fileNames!=null && fileNames.length>1)
            return false;
        if(fileNames!=null && fileNames.length==1) {
            if(fileNames[0].equals("dummy.txt")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Overflow is possible only when the operands differ in sign, and it shows as the result's
     * sign differing from first's. Integer.MIN_VALUE - 1 wraps to Integer.MAX_VALUE, both tests
     * are negative, and it throws.
     */
    public static int subtractExact(int first, int second) {
        int difference = first - second;
        if (((first ^ difference) < 0) && ((first ^ second) < 0)) {
            throw new ArithmeticException("Subtraction overflows an int: " + first + " - " + second);
        } else {
            return difference;
        }
    }

    /**
     * Long form of floorModInt: non-negative for a positive divisor, and ArithmeticException for a
     * zero one.
     */
    public static long floorModLong(long value, long divisor) {
        return ((value % divisor) + divisor) % divisor;
    }

    /**
     * Opens the file named after the package plus _preferences, the name PreferenceManager uses
     * for default shared preferences. MODE_MULTI_PROCESS makes a load re-check the file for
     * changes written by other processes.
     */
    public static SharedPreferences getPackagePreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
    }

    /**
     * Builds a new formatter on every call, because SimpleDateFormat is not thread-safe; the
     * pattern is month, day, four-digit year and 24-hour time in GMT.
     */
    public static String getCurrentGmtTime() {
        Date curDate = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return dateFormat.format(curDate);
    }

    /**
     * Inverse of bytesToHex: odd-length input returns null, and each digit pair becomes one byte,
     * so 0AFF gives {10, -1}. Only uppercase digits appear in the lookup string; any other
     * character yields -1 from indexOf, which sets the byte's high bits, so input must be
     * uppercase.
     */
    public static byte[] hexStringToBytes(String hex) {
        byte[] bytes;
        if (hex.length() % 2 != 0) {
            bytes = null;
        } else {
            int length = hex.length();
            bytes = new byte[length / 2];

            for(int i = 0; i < length; i += 2) {
                int digit = "0123456789ABCDEF".indexOf(hex.charAt(i));
                int high = digit << 4;
                digit = "0123456789ABCDEF".indexOf(hex.charAt(i + 1));
                bytes[i / 2] = (byte)(high | digit);
            }
        }

        return bytes;
    }

    /**
     * Overflow happens only for operands of equal sign and shows as a sum with a different sign.
     * Long.MAX_VALUE + 1 wraps to Long.MIN_VALUE; first ^ sum is negative and first ^ second is
     * not, so it throws.
     */
    public static long addExact(long first, long second) {
        long sum = first + second;
        if (((first ^ sum) < 0L) && ((first ^ second) >= 0L)) {
            throw new ArithmeticException("Addition overflows a long: " + first + " + " + second);
        } else {
            return sum;
        }
    }

    public static String encryptAesCbcDefault(String plainText) {
        return encryptAesCbc(new byte[]{}, new byte[]{}, plainText);
    }

    /**
     * Fills the VM name and version, OS name and Build fields into one pattern. With VM/2.1.0,
     * Linux, release 13, model M1 and build ID B1, the result is VM/2.1.0 (Linux;U;Android
     * 13;M1;Build/B1). Missing system properties become empty strings.
     */
    public static String buildUserAgent() {
        try {
            String javaName = System.getProperty("java.vm.name", "");
            String javaVersion = System.getProperty("java.vm.version", "");
            String os = System.getProperty("os.name", "");
            String androidVer = Build.VERSION.RELEASE;
            String buildModel = Build.MODEL;
            String buildId = Build.ID;
            return String.format("%s/%s (%s;U;Android %s;%s;Build/%s)",
                    javaName, javaVersion, os, androidVer, buildModel, buildId);
        } catch (Exception e) {
            Logger2.error("SMC.UserAgentUtil", e.getMessage());
        }
        return "";
    }

    /**
     * Handles 1 and 0 first, then checks the product by dividing back. Long.MIN_VALUE times -1
     * needs the explicit test: the product wraps back to Long.MIN_VALUE, and Long.MIN_VALUE / -1
     * also gives Long.MIN_VALUE, so the division check alone would pass it.
     */
    public static long multiplyExact(long first, long second) {
        if (second == 1L) {
            return first;
        } else if (first == 1L) {
            return second;
        } else if (first == 0L || second == 0L) {
            return 0L;
        }

        long product = first * second;
        if (product / second != first || first == Long.MIN_VALUE && second == -1L || second == Long.MIN_VALUE && first == -1L) {
            throw new ArithmeticException("Multiplication overflows a long: " + first + " * " + second);
        }
        return product;
    }

    public static String getPieBinaryName() {
        int osVersion = Build.VERSION.SDK_INT;
        String binaryName="pie_openvpn";
        return binaryName;
    }

    /**
     * False when the power service is unavailable or the screen is not interactive; only the
     * interactive case is logged.
     */
    public static boolean isScreenInteractive(Context context) {
        boolean result = false;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if ((null != powerManager) && powerManager.isInteractive()) {
            Logger2.info("Acme.DozeUtil", "Device is interactive");
            result = true;
        }
        return result;
    }

    /**
     * Treats text containing a PEM begin marker as inline certificate data and parses certificates
     * from it; any other value is opened as a file and parsed as one certificate.
     */
    public static Certificate[] loadCertificates(String certificateLocalPath) throws FileNotFoundException, CertificateException {
        CertificateFactory cf = CertificateFactory.getInstance("");
        Vector<Certificate> untrustedCAs = new Vector();
        if (PemUtil.isEmbedded(certificateLocalPath)) {
            int pos = certificateLocalPath.indexOf("");

            do {
                int start = Math.max(0, pos);
                byte[] UNTRUSTED = certificateLocalPath.substring(start).getBytes();
                untrustedCAs.add(cf.generateCertificate(new ByteArrayInputStream(UNTRUSTED)));
                pos = certificateLocalPath.indexOf("", start + 1);
            } while(pos > 0);

            return untrustedCAs.toArray(new Certificate[untrustedCAs.size()]);
        } else {
            return new Certificate[]{cf.generateCertificate(new FileInputStream(certificateLocalPath))};
        }
    }

    /**
     * Long form of subtractExact: Long.MIN_VALUE - 1 wraps to Long.MAX_VALUE and throws.
     */
    public static long subtractExactLong(long first, long second) {
        long difference = first - second;
        if (((first ^ difference) < 0L) && ((first ^ second) < 0L)) {
            throw new ArithmeticException("Subtraction overflows a long: " + first + " - " + second);
        } else {
            return difference;
        }
    }

    /**
     * Formats the current time in GMT with the given pattern and US symbols. An invalid or null
     * pattern makes SimpleDateFormat throw; that is logged and an empty string is returned.
     */
    public static String formatGmtTime(String timeFormat) {
        try {
            Date curDate = new Date();
            SimpleDateFormat dateFormat = new SimpleDateFormat(timeFormat, Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            return dateFormat.format(curDate);
        } catch (Exception e) {
            Logger2.error("getGMTTimeStamp", e.getMessage());
        }
        return "";
    }

    /**
     * Accepts either case of hex digit, because Integer.valueOf parses in radix 16, and byteValue
     * keeps the low 8 bits, so ff gives -1. An odd trailing character is ignored, so 0aF gives
     * {10}. A non-hex pair throws NumberFormatException.
     */
    public static byte[] parseHexBytes(String hex) {
        int len = hex.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            result[i] = Integer.valueOf(hex.substring(i * 2, (i * 2) + 2), 16).byteValue();
        }
        return result;
    }

    /**
     * Appends one JSON object per line, holding the formatted time and the message, to
     * deviceEventLog.json in logContext's private LOG directory. Once the file grows past 102400
     * bytes, it is renamed to the .old name, replacing any earlier one, so at most two generations
     * exist and the new line starts a fresh file. Write failures are logged, and the writer is
     * closed in finally.
     */
    public static void writeDeviceEventLog(String eventToLog) {
        String path = logContext.getDir("LOG", 0).getAbsolutePath();
        File log = new File(AppHelpers.appendTwoStrings(AppHelpers.wrapStringBuilder(path), File.separator,  "deviceEventLog.json"));
        if (log.exists() && log.length() > 102400) {
            File rotatedLog = new File(AppHelpers.appendThreeStrings(AppHelpers.wrapStringBuilder(path), File.separator, "deviceEventLog.json", ".old"));
            if (rotatedLog.exists()) {
                rotatedLog.delete();
            }
            log.renameTo(rotatedLog);
        }
        PrintWriter out = null;
        try {
            // FileWriter in append mode creates the file when it is missing, as it is right after
            // a rotation.
            out = new PrintWriter(new FileWriter(log, true));
            JSONObject jsonEvent = new JSONObject();
            jsonEvent.put("", logDateFormat.format(new Date()));
            jsonEvent.put("", eventToLog);
            out.println(jsonEvent.toString());
            out.flush();
        } catch (Exception ex) {
            Logger2.error("OM.DeviceEventLog", ex.getMessage());
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

}
