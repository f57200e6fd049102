/*
 * Runs a periodic background job that refreshes the app's Content.xml from the content server,
 * installs content archives and posts a system notification for new entries. schedule registers
 * the job; onStartJob hands the work to a ContentUpdateThread, which reads Version.xml for the
 * content base URL and downloads the new manifest. If the manifest changed, the thread replaces
 * the local copy, broadcasts UPDATE_CONTENT and calls displayNotifications, then always calls
 * downloadArchives. Translator is built lazily from the manifest's Languages list to turn
 * notification title keys into text. Every run ends with jobFinished, which run guarantees in a
 * finally block.
 */
package lol.shadow.avatars;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import co.selvevik.XmlElement;
import co.selvevik.android.Console;
import co.selvevik.android.FileSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundService extends JobService {

    static {
        // The log tag is set at class load so job messages carry the shared name from Shadow.
        Console.tag = Shadow.getName();
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Console.log("[BG] Job start");
        // Returning true tells JobScheduler the work goes on in the new thread; the job stays
        // active until that thread calls jobFinished.
        new ContentUpdateThread(this, params).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Console.log("[BG] Job stop");
        // Returning true asks JobScheduler to reschedule the stopped job; the running thread is
        // not interrupted here and still calls jobFinished itself.
        return true;
    }

    /**
     * Loads translation strings for the user's language and its chain of fallback languages into
     * one flat map keyed by dotted names.
     */
    public static class Translator {
        /**
         * Sorted map from flattened key to text; the first value stored for a key wins.
         */
        private TreeMap<String, String> dictionary = new TreeMap<>();

        public Translator(Context context, FileSystem fileSystem, XmlElement content, String baseContentUrl) {
            String language = Shadow.getUserSetting(context, "language");
            // With no saved language setting, the device locale's language code is used, for
            // example "en".
            if (language == null || language.length()==0) language = Locale.getDefault().getLanguage();

            // Each pass finds the Language element whose name matches, downloads its JSON source
            // and then follows its default attribute to the next language. Strings of the
            // preferred language are therefore stored first, and fallbacks only fill gaps. The
            // chain ends when a language has no default attribute or no matching element.
            while (language != null && language.length() != 0) {
                XmlElement languageElement = content.getFirstChild("Languages").getFirstChild("Language");
                URL languageSource = null;
                while (languageElement.exists()) {
                    if (language.equals(languageElement.getAttribute("name"))) {
                        languageSource = FileSystem.combine(baseContentUrl, languageElement.getAttribute("source"));
                        language = languageElement.getAttribute("default");
                        break;
                    }
                    languageElement = languageElement.getNextTwin();
                }
                // No matching element ends the chain after this pass.
                if (languageSource == null) {
                    language = null;
                }
                try {
                    // Download and parse errors are swallowed, so one missing language file still
                    // leaves the rest of the chain usable.
                    JSONObject json = new JSONObject(new FileSystem.DownloadThread(fileSystem, null, languageSource, null, null).executeThrowing());
                    parse(json, null);
                } catch (Exception e) {
                }
            }
        }

        /**
         * Flattens nested objects into dotted keys, so
         * {"content":{"notification":{"system":{"title":"Hi"}}}} stores
         * content.notification.system.title as Hi. getJSONObject throws for a value that is not an
         * object, and that marks a leaf.
         */
        private void parse(JSONObject object, String prefix) {
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String name = keys.next();
                String key = prefix != null ? prefix + name : name;
                try {
                    parse(object.getJSONObject(name), key + ".");
                } catch (JSONException e) {
                    // An existing key came from a language earlier in the chain, so it is kept.
                    if (!dictionary.containsKey(key)) {
                        try {
                            dictionary.put(key, object.getString(name));
                        } catch (JSONException e2) {
                        }
                    }
                }
            }
        }

        /**
         * Returns null for an unknown key; callers log, skip or fall back on null.
         */
        public String translate(String key) {
            return dictionary.get(key);
        }
    }

    /**
     * Performs one content update off the job's callback thread. A new instance is made for each
     * job run, so its translator and settings start fresh every time.
     */
    private static class ContentUpdateThread extends Thread {
        /**
         * Built lazily by displayNotifications, only once an entry is about to be listed, so
         * language files are not downloaded otherwise.
         */
        private Translator translator = null;
        private final BackgroundService service;
        private final FileSystem fileSystem;
        private final JobParameters jobParameters;
        private final Context context;
        private final String appVersion;
        private final String baseContentUrl;

        /**
         * Runs on the caller's thread inside onStartJob. It reads the local Version.xml from the
         * content folder, or the copy bundled in assets when none exists, to get the app version
         * and content base URL. Either attribute can be null, and run checks for that.
         */
        public ContentUpdateThread(BackgroundService service, JobParameters params) {
            this.service = service;
            this.jobParameters = params;
            context = this.service.getBaseContext();
            fileSystem = new FileSystem(context, Shadow.getLiveUrl());
            XmlElement versionXml = XmlElement.fromFile(fileSystem.resolve("Version.xml"));
            if (!versionXml.exists()) {
                try (InputStream stream = fileSystem.assets.open("Version.xml")) {
                    versionXml = XmlElement.fromStream(stream);
                } catch (Exception e) {
                }
            }
            appVersion = versionXml.getAttribute("version");
            baseContentUrl = versionXml.getAttribute("content");
        }

        /**
         * Allows downloads only on an active Wi-Fi, WiMAX or Ethernet connection. Mobile data, any
         * other type, no network or a missing ConnectivityManager all return false.
         */
        private boolean mayDownload() {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
            if (connectivityManager == null) return false;
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
                switch (activeNetwork.getType()) {
                    // Those are okay.
                    case ConnectivityManager.TYPE_WIFI:
                    case ConnectivityManager.TYPE_WIMAX:
                    case ConnectivityManager.TYPE_ETHERNET:
                        return true;
                    // Those are out.
                    case ConnectivityManager.TYPE_MOBILE:
                    case ConnectivityManager.TYPE_MOBILE_DUN:
                    case ConnectivityManager.TYPE_MOBILE_HIPRI:
                    case ConnectivityManager.TYPE_MOBILE_MMS:
                    case ConnectivityManager.TYPE_MOBILE_SUPL:
                    default:
                        return false;
                }
            }
            return false;
        }

        /**
         * Walks the Archives/Archive list in order. An archive is skipped when its source escapes
         * the content folder or its stored .ver file already holds an equal or higher version.
         * Otherwise it is downloaded, extracted into the content folder root and marked with a new
         * .ver file.
         */
        private void downloadArchives(final XmlElement content) {
            XmlElement archive = content.getFirstChild("Archives").getFirstChild("Archive");
            while (archive.exists()) {
                // Connectivity is checked before every archive, so a switch to mobile data mid-run
                // stops at the next archive and leaves the rest for a later run.
                if (!mayDownload()) {
                    if (!"app".equals(BuildConfig.FLAVOR))
                        Console.log("[BG] Not the right time for downloading archives.");
                    break;
                } else {
                    if (!"app".equals(BuildConfig.FLAVOR))
                        Console.log("[BG] Checking archive " + archive.getAttribute("name"));
                    String sourceFileName = archive.getAttribute("source");
                    String sourceVersion = archive.getAttribute("version");
                    // A missing source, or one resolving outside the content folder such as ../x,
                    // is skipped without stopping the loop.
                    if (sourceFileName == null || !isInsideContentFolder(sourceFileName)) {
                        Console.log("[BG] Archive " + archive.getAttribute("name") + " has an invalid source.");
                        archive = archive.getNextTwin();
                        continue;
                    }
                    try {
                        String currentVersion = fileSystem.read(sourceFileName + ".ver");
                        // Versions compare as floats, so a stored 1.5 against a listed 2.0 goes on
                        // to download. A missing .ver file or an unparsable value also falls
                        // through to a download.
                        if (currentVersion != null && Float.parseFloat(currentVersion) >= Float.parseFloat(sourceVersion)) {
                            Console.log("[BG] Archive " + archive.getAttribute("name") + " already installed.");
                            archive = archive.getNextTwin();
                            continue;
                        }
                    } catch (Exception e) {
                    }
                    // The .ver file is written only after extraction succeeds, so a failed
                    // download or extraction leaves the archive to be tried again next run. The
                    // downloaded archive file is deleted once installed.
                    try {
                        Console.log("[BG] Starting to download " + sourceFileName);
                        File sourceFile = fileSystem.resolve(sourceFileName);
                        URL source = FileSystem.combine(baseContentUrl, sourceFileName);
                        new FileSystem.DownloadThread(fileSystem, sourceFile, source, null, null).executeThrowing();
                        Console.log("[BG] Extracting " + sourceFileName);
                        File destination = fileSystem.resolve(".");
                        new FileSystem.ExtractThread(new FileInputStream(sourceFile), destination).executeThrowing();
                        fileSystem.write(sourceFileName + ".ver", sourceVersion);
                        sourceFile.delete();
                    } catch (Exception e) {
                        Console.log("[BG] Failed to install archive " + sourceFileName + " : " + e.toString());
                    }
                    archive = archive.getNextTwin();
                }
            }
        }

        /**
         * Compares canonical paths, which resolve .. segments and links, against the content
         * folder root. The trailing separator keeps a sibling folder whose name merely starts with
         * the root's name from passing the prefix test. Both the archive path and its .ver path
         * must pass, and any resolution error counts as outside.
         */
        private boolean isInsideContentFolder(String name) {
            try {
                String basePath = fileSystem.resolve(".").getCanonicalPath();
                if (!basePath.endsWith(File.separator)) basePath += File.separator;
                return fileSystem.resolve(name).getCanonicalPath().startsWith(basePath)
                        && fileSystem.resolve(name + ".ver").getCanonicalPath().startsWith(basePath);
            } catch (IOException | IllegalArgumentException e) {
                return false;
            }
        }

        /**
         * Posts one system notification listing the translated titles of entries that are new
         * since the previous Content.xml and since the last one shown. The code treats the
         * Notifications list as newest first: it stops at the first entry already seen and records
         * the first entry's name as lastNotification.
         */
        private void displayNotifications(final XmlElement oldContent, final XmlElement newContent) {
            int notifications = 0;
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) return;
            String lastNotification = Shadow.getUserSetting(BackgroundService.class, context, "lastNotification");
            if (!"app".equals(BuildConfig.FLAVOR))
                Console.log("[BG] Last seen notification is " + (lastNotification != null ? lastNotification : "null"));
            XmlElement notification = newContent.getFirstChild("Notifications").getFirstChild("Notification");
            XmlElement oldNotification = oldContent.getFirstChild("Notifications").getFirstChild("Notification");
            if (!"app".equals(BuildConfig.FLAVOR))
                Console.log("[BG] Comparing notifications from " + oldNotification.getAttribute("name") + " to " + notification.getAttribute("name"));
            // Guards against an older manifest replacing a newer one. If the new list is empty
            // while the old one is not, or the new first entry appears later in the old list,
            // nothing is shown. For example, with old entries C, B, A and a new first entry B, B
            // is found after C and the method returns.
            if (oldNotification.exists()) {
                String last = notification.getAttribute("name");
                if (last == null) {
                    Console.log("[BG] Old notifcations exist while new don't!!!");
                    return;
                } else {
                    XmlElement n = oldNotification;
                    while ((n = n.getNextTwin()).exists()) {
                        if (n.withAttribute("name", last).exists()) {
                            Console.log("[BG] Old notifcations are newer than new notifications!!!");
                            return;
                        }
                    }
                }
            }
            // The total number of entries in the new list becomes the notification id, so a later
            // run with the same count replaces the notification already posted.
            XmlElement n = notification;
            while (n.exists()) {
                ++notifications;
                n = n.getNextTwin();
            }
            StringBuffer buffer = null;
            while (notification.exists()) {
                String id = notification.getAttribute("name");
                // Stops at the first entry present in the old manifest or equal to the last one
                // shown, so only the entries ahead of it are listed.
                if (oldNotification.withAttribute("name", id).exists() || (lastNotification != null && lastNotification.equals(id)))
                    break;
                // Only entries passing Shadow.available without random filtering are listed; the
                // Translator is created for the first of them.
                if (Shadow.available(notification, false).exists()) {
                    if (translator == null)
                        translator = new Translator(context, fileSystem, newContent, baseContentUrl);
                    String content = translator.translate(Shadow.getTitle(notification));
                    if (content == null) {
                        Console.log("[BG] No translation for notification title of " + notification.getAttribute("name"));
                    } else {
                        if (buffer == null) buffer = new StringBuffer();
                        else buffer.append('\n');
                        buffer.append(content);
                    }
                }

                notification = notification.getNextTwin();
            }
            // With nothing translated, nothing is posted and lastNotification stays unchanged.
            if (buffer == null) return;
            Console.log("[BG] Displaying system notification");
            // The newest entry's name is saved in BackgroundService's own preferences so the next
            // run stops there.
            Shadow.setUserSetting(BackgroundService.class, context, "lastNotification", newContent.getFirstChild("Notifications").getFirstChild("Notification").getAttribute("name"));
            // translator is non-null here, because a non-null buffer requires at least one
            // translated title.
            String title = translator.translate("content.notification.system.title");
            NotificationCompat.Builder builder = null;
            if (title == null || title.isEmpty()) title = "New content available!";
            // Android O and later require a channel; creating it again with the same id does not
            // add a second channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String id = "new_content_notifications";
                String name = service.getString(R.string.app_name);
                NotificationChannel notificationChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.setDescription(title);
                notificationChannel.setVibrationPattern(new long[]{100, 200});
                notificationManager.createNotificationChannel(notificationChannel);

                builder = new NotificationCompat.Builder(context, notificationChannel.getId());
            } else {
                builder = new NotificationCompat.Builder(context);
            }
            builder.setSmallIcon(R.drawable.notification);
            builder.setColor(ContextCompat.getColor(context, R.color.colorAccent));
            builder.setContentTitle(title);
            builder.setContentText(buffer.toString());

            Intent notificationIntent = new Intent(context, ShadowActivity.class);
            // Tapping the notification opens ShadowActivity; FLAG_UPDATE_CURRENT reuses one
            // PendingIntent for request code 0.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            notificationManager.notify(notifications, builder.build());
        }

        /**
         * Skips all network work when Version.xml gave no content URL. Otherwise it fetches
         * Content.xml into ContentUpdate.xml, and only a difference from the old manifest replaces
         * Content.xml, notifies listeners and posts notifications. Archives are checked on every
         * run, changed or not, so earlier failures get retried.
         */
        public void run() {
            try {
                if (baseContentUrl != null && !baseContentUrl.isEmpty()) {
                    Console.log("[BG] Checking for Content.xml updates from " + baseContentUrl);
                    File oldContentFile = fileSystem.resolve("Content.xml");
                    XmlElement oldContent = XmlElement.fromFile(oldContentFile);

                    // The query sends the platform, the app version as a float and the flavor,
                    // plus the major app version, country and operator when they are known.
                    String path = "Content.xml?p=" + Shadow.getPlatform() + "&h=" + Shadow.getVersion(context) + "&f=" + BuildConfig.FLAVOR;

                    String country = Shadow.getCountry(context);
                    String carrier = Shadow.getOperator(context);
                    if (appVersion != null) {
                        // Only the part before the first dot is sent, so 3.7 gives v=3.
                        int index = appVersion.indexOf('.');
                        path += "&v=" + URLEncoder.encode(index >= 0 ? appVersion.substring(0, index) : appVersion, "UTF-8");
                    }
                    if (country != null && !country.isEmpty()) path += "&c=" + URLEncoder.encode(country, "UTF-8");
                    if (carrier != null && !carrier.isEmpty())
                        path += "&o=" + URLEncoder.encode(carrier, "UTF-8");

                    File newContentFile = fileSystem.resolve("ContentUpdate.xml");
                    FileSystem.DownloadThread downloadThread = new FileSystem.DownloadThread(fileSystem, newContentFile, FileSystem.combine(baseContentUrl, path), null, null);
                    // If-Modified-Since uses the local copy's file time and is set only when the
                    // old manifest exists.
                    if (oldContent.exists()) downloadThread.ifModifiedSince = new Date(oldContentFile.lastModified());
                    downloadThread.executeThrowing();

                    XmlElement newContent = XmlElement.fromFile(newContentFile);
                    if (!newContent.equals(oldContent)) {
                        Console.log("[BG] Content.xml changed.");

                        // Content.xml is replaced before the broadcast, so receivers that read it
                        // get the new version.
                        FileSystem.copy(newContentFile, oldContentFile);

                        LocalBroadcastManager.getInstance(service).sendBroadcast(new Intent("shadow.intent.action.UPDATE_CONTENT"));

                        // Notification failures are caught here so that archive downloads still
                        // run.
                        try {
                            displayNotifications(oldContent, newContent);
                        } catch (Exception e) {
                            Console.log("[BG] Failed to display notifications : " + e.toString());
                        }
                    }

                    try {
                        downloadArchives(newContent);
                    } catch (Exception e) {
                        Console.log("[BG] Failed to download archives : " + e.toString());
                    }
                } else {
                    Console.log("[BG] NOT Checking for Content.xml updates : Content Url is missing or empty!");
                }
            } catch (Exception e) {
                Console.log("[BG] Error during content update scheduled job : " + e.toString());
            } finally {
                if (!"app".equals(BuildConfig.FLAVOR)) Console.log("[BG] Job Finished.");
                // Always reached, even after errors, to release the job. false requests no retry,
                // because the periodic schedule covers the next attempt.
                service.jobFinished(jobParameters, false);
            }
        }
    }

    /**
     * Registers the periodic job under the fixed id 1001. Scheduling again with the same id
     * replaces the existing job instead of adding another.
     */
    public static void schedule(Context context) {
        ComponentName componentName = new ComponentName(context, BackgroundService.class);
        JobInfo.Builder builder = new JobInfo.Builder(1001, componentName);
        if ("app".equals(BuildConfig.FLAVOR)) {
            // 6 * 3600000 ms is six hours for the app flavor; other flavors run every 15 * 60000
            // ms, which is fifteen minutes.
            builder.setPeriodic(6 * 3600000);
        } else {
            builder.setPeriodic(15 * 60000);
        }
        // Persisted jobs survive a reboot. The unmetered network requirement keeps the job off
        // metered data, and mayDownload checks the connection type again before each archive.
        builder.setPersisted(true);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);

        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        if (JobScheduler.RESULT_SUCCESS != jobScheduler.schedule(builder.build())) {
            Console.log("[BG] Failed to schedule job!");
        }
    }

}
