/*
 * Collects a user feedback report from an activity and sends it through one of two paths. Callers
 * chain takeScreenshot, addException, setErrorMessage, addRequest and addSearchResult to fill the
 * screenshot, crash data and attachment list, then call start. When the package manager reports an
 * installer package for this app, everything is copied into a UserFeedbackSpec and the feedback UI
 * is launched. Otherwise the screenshot, stack trace and a device info text are appended to the
 * same attachment list, zipped into the app's private files directory, and offered to a mail app
 * through a chooser.
 */
package com.evvitra.android.airshop.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.userfeedback.android.api.UserFeedback;
import com.google.userfeedback.android.api.UserFeedbackCrashBuilder;
import com.google.userfeedback.android.api.UserFeedbackCrashData;
import com.google.userfeedback.android.api.UserFeedbackSpec;
import com.evvitra.android.airshop.Logging;
import com.evvitra.android.airshop.R;
import com.evvitra.android.airshop.service.SearchTypes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Uses the Google Feedback API (when the app was installed by a known installer).
 * Failing that it falls back to creating a zip of any attached data and prompts
 * the user to email it to the configured address.
 */
public class FeedbackHelper
{
    private static final String TAG = Logging.createTag("FeedbackHelper");
    private static final boolean DEBUG = false;

    /**
     * Used both as the file name under the app's files directory and as the FileProvider path, so
     * each email fallback overwrites the previous zip.
     */
    private static final String ATTACHMENT_NAME = "support_info.zip";
    /**
     * Passed to FileProvider.getUriForFile, which only accepts a file that sits under a path
     * configured for this authority.
     */
    private static final String FILE_PROVIDER_AUTHORITY = "com.evvitra.android.airshop.files";
    /**
     * Appended to the package name to form the feedback bucket passed to UserFeedbackSpec.
     */
    private static final String BUCKET_SUFFIX = ".USER_INITIATED_FEEDBACK_REPORT";
    private static final String GOOGLE_ACCOUNT = "com.google";
    private static final String TYPE_EMAIL = "message/rfc822";
    private static final String TYPE_PLAINTEXT = "text/plain";
    private static final String TYPE_JPEG = "image/jpeg";
    private static final String TYPE_JSON = "text/json";
    private static final String TYPE_PROTOBUF = "application/x-protobuf";
    private static final String TXT = "txt";
    private static final String JPG = "jpg";
    private static final String EXT_JSON = "json";
    private static final String EXT_PB = "pb";

    /**
     * One payload for either send path; name plus "." plus extension gives the entry name, for
     * example "device_info" and "txt" give "device_info.txt".
     */
    private class Attachment
    {
        public final String name;
        public final String mimeType;
        public final String extension;
        public final byte[] data;

        Attachment(String baseName, String mimeType, String extension, byte[] data)
        {
            this.name = baseName;
            this.mimeType = mimeType;
            this.extension = extension;
            this.data = data;
        }
    }

    /**
     * Built once in the constructor; initiateGoogleFeedback fills it just before launch.
     */
    private final UserFeedbackSpec spec;
    private final Activity activity;
    private final String emailAddress;
    private final PackageManager packageManager;

    private Bitmap screenshot;
    /**
     * Shared by every add method and by both send paths; the email path appends further entries to
     * it before zipping.
     */
    private final List<Attachment> attachments;
    private UserFeedbackCrashData crashData;
    /**
     * Left null when the package lookup fails; start, the email subject and the device info all
     * check it before use.
     */
    private PackageInfo packageInfo;

    public FeedbackHelper(Activity activity)
    {
        this.activity = activity;
        this.emailAddress = activity.getString(R.string.feedback_emailaddr);
        this.spec = new UserFeedbackSpec(activity, null, activity.getPackageName() + BUCKET_SUFFIX);
        this.attachments = Lists.newArrayList();

        this.packageManager = activity.getPackageManager();
        try
        {
            packageInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            packageInfo = null;
        }

    }

    /**
     * Copies the root view's drawing cache into a fresh bitmap; any exception is swallowed,
     * leaving screenshot as it was (null if never taken).
     */
    public FeedbackHelper takeScreenshot()
    {
        try
        {
            View view = activity.getWindow().getDecorView().getRootView();
            view.buildDrawingCache();
            Bitmap b1 = view.getDrawingCache();
            if (b1 != null)
            {
                // The copy is needed because the cached bitmap belongs to the view and is released
                // by destroyDrawingCache below.
                screenshot = Bitmap.createBitmap(b1.getWidth(), b1.getHeight(), b1.getConfig());
                Canvas canvas = new Canvas(screenshot);
                canvas.drawBitmap(b1, new Matrix(), new Paint());
            }
            view.destroyDrawingCache();
        }
        catch (Exception e)
        {
        }
        return this;
    }

    public void setErrorMessage(final String errorMessage)
    {
        // Becomes the entry "error_message.txt" in either path.
        this.attachments.add(new Attachment("error_message", TYPE_PLAINTEXT, TXT, toByteArray(errorMessage)));
    }

    public FeedbackHelper addException(Throwable e)
    {
        // Each call replaces crashData, so only the most recent throwable is reported.
        UserFeedbackCrashBuilder builder = UserFeedbackCrashBuilder.newInstance();
        builder.setExceptionClassName(e.getClass().getName());
        builder.setExceptionMessage(e.getMessage());
        // Get the first cause
        StackTraceElement elt = e.getStackTrace()[0];
        // And set the important trace elements
        builder.setThrowClassName(elt.getClassName());
        builder.setThrowLineNumber(elt.getLineNumber());
        builder.setThrowFileName(elt.getFileName());
        builder.setThrowMethodName(elt.getMethodName());
        // Attach the full stack trace
        builder.setStackTrace(Throwables.getStackTraceAsString(e));
        // The built crash data is sent as-is on the feedback path; on the email path only its
        // stackTrace string is used.
        crashData = builder.build();
        return this;
    }

    private static byte[] toByteArray(final String str)
    {
        try
        {
            return str.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new RuntimeException(e);
        }
    }

    public FeedbackHelper addRequest(final String name, final SearchTypes.Request request)
    {
        // The request's JSON form is encoded as UTF-8 and named "<name>.json".
        attachments.add(new Attachment(name, TYPE_JSON, EXT_JSON, toByteArray(request.toJson())));
        return this;
    }

    public FeedbackHelper addSearchResult(final String name, final SearchTypes.SearchResult searchResult)
    {
        // Stored as raw protobuf bytes under "<name>.pb".
        attachments.add(new Attachment(name, TYPE_PROTOBUF, EXT_PB, searchResult.toByteArray()));
        return this;
    }

    /**
     * Chooses the send path; the feedback path runs whenever getInstallerPackageName returns any
     * non-null value.
     */
    public void start()
    {
        String vendor = null;
        if (packageInfo != null)
        {
            vendor = packageManager.getInstallerPackageName(packageInfo.packageName);
        }

        if (vendor != null)
        {
            initiateGoogleFeedback();
        }
        else
        {
            initiateFeedbackEmail();
        }
    }

    private void initiateGoogleFeedback()
    {
        if (screenshot != null)
        {
            this.spec.setScreenshot(screenshot);
        }
        if (crashData != null)
        {
            this.spec.setCrashData(crashData);
        }
        for (Attachment a : attachments)
        {
            // Each attachment goes in as a separate binary item named like its zip entry, e.g.
            // "error_message.txt".
            this.spec.addProductSpecificBinaryData(a.name + "." + a.extension, a.mimeType, a.data);
        }
        // Attempt to get an email address.  If we fail, so be it.
        try
        {
            // Only the first Google account is preselected; a SecurityException, thrown when
            // account access is not permitted, just leaves no account selected.
            AccountManager am = (AccountManager) activity.getSystemService(Context.ACCOUNT_SERVICE);
            Account[] accounts = am.getAccountsByType(GOOGLE_ACCOUNT);
            if (accounts.length > 0)
            {
                this.spec.setSelectedAccount(accounts[0].name);
            }
        }
        catch (SecurityException e)
        {
        }
        UserFeedback feedback = new UserFeedback();

        // Launch the Activity
        feedback.startFeedback(spec);
    }

    private void initiateFeedbackEmail()
    {
        if (screenshot != null)
        {
            // The screenshot travels as JPEG bytes because the zip only holds byte arrays.
            byte[] data = getScreenshotBytes(screenshot);
            attachments.add(new Attachment("screenshot", TYPE_JPEG, JPG, data));
        }

        if (crashData != null)
        {
            try
            {
                // Only the full stack trace string from the crash data goes into the zip, as
                // "stacktrace.txt".
                byte[] stackTrace = crashData.stackTrace.getBytes("UTF-8");
                attachments.add(new Attachment("stacktrace", TYPE_PLAINTEXT, TXT, stackTrace));
            }
            catch (UnsupportedEncodingException e)
            {
                throw new RuntimeException(e);
            }
        }

        // Device info is appended last, so it follows the caller's attachments in the zip.
        attachDeviceInfo();

        // Zip entries keep the list order: caller attachments, then screenshot, stacktrace and
        // device_info.
        final File zipFile = createZip(ATTACHMENT_NAME, attachments);
        final Uri attachment = FileProvider.getUriForFile(activity, FILE_PROVIDER_AUTHORITY, zipFile);

        zipFile.deleteOnExit();

        // With no package info the subject stays "Feedback for Unknown unknown"; otherwise it
        // becomes "Feedback for " followed by the app label, a space and versionName.
        String applicationName = "Unknown";
        String versionInfo = "unknown";
        String subject = "Feedback for " + applicationName + " " + versionInfo;
        if (packageInfo != null)
        {
            applicationName = packageInfo.applicationInfo.loadLabel(packageManager).toString();
            versionInfo = packageInfo.versionName;
            subject = "Feedback for " + applicationName + " " + versionInfo;
        }
        final Intent emailIntent = createEmailIntent(subject, attachment);
        // A chooser is shown so the user picks the mail app; the intent's read grant lets that app
        // open the content Uri.
        activity.startActivity(Intent.createChooser(emailIntent, "Send Email"));
    }

    private byte[] getScreenshotBytes(Bitmap screenshot)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 70 of 100 trades image detail for a smaller attachment.
        screenshot.compress(Bitmap.CompressFormat.JPEG, 70, baos);
        byte[] bytes = baos.toByteArray();
        return bytes;
    }

    private Intent createEmailIntent(String subject, Uri fileAttachment)
    {
        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type narrows matching apps to ones that handle email.
        emailIntent.setType(TYPE_EMAIL);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]
        { emailAddress });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");
        emailIntent.putExtra(Intent.EXTRA_STREAM, fileAttachment);
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // Without this flag the receiving app could not read the private file behind the content
        // Uri.
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return emailIntent;
    }

    /**
     * Writes each attachment as one zip entry into the app's private files directory and returns a
     * File for that path. An IOException, including a ZipException from a repeated entry name,
     * stops writing, and the partly written file is still returned.
     */
    File createZip(String name, Iterable<Attachment> attachments)
    {
        ZipOutputStream zos = null;
        try
        {
            // MODE_PRIVATE truncates any existing file of the same name.
            final OutputStream fos = activity.openFileOutput(name,
                    Context.MODE_PRIVATE);
            zos = new ZipOutputStream(fos);

            for (Attachment a : attachments)
            {
                zos.putNextEntry(new ZipEntry(a.name + "." + a.extension));
                zos.write(a.data);
                zos.closeEntry();
            }

            zos.close();
            // Clearing zos marks the stream as closed, so the finally block skips a second close.
            zos = null;
        }
        catch (IOException e)
        {
            // return whatever was written
        }
        finally
        {
            if (zos != null)
            {
                try
                {
                    zos.close();
                }
                catch (IOException e)
                {
                    // ignored
                }
            }
        }
        // Points to the same file openFileOutput wrote, because both resolve names inside
        // getFilesDir.
        return new File(activity.getFilesDir(), name);
    }

    /**
     * The annotation lets the getRadioVersion call compile without a lint error; the SDK_INT check
     * below keeps it off older devices.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void attachDeviceInfo()
    {
        final StringBuilder sb = new StringBuilder();

        // The application block is omitted entirely when the package lookup failed.
        if (this.packageInfo != null)
        {
            String packageName = this.packageInfo.applicationInfo.packageName;
            sb.append("Application").append("\n");
            sb.append("package:      ").append(packageName).append("\n");
            sb.append("version.code: ").append(packageInfo.versionCode).append("\n");
            sb.append("version.name: ").append(packageInfo.versionName).append("\n");
            sb.append("\n");
        }

        sb.append("System").append("\n");
        sb.append("display:      ").append(Build.DISPLAY).append("\n");
        sb.append("host:         ").append(Build.HOST).append("\n");
        sb.append("codename:     ").append(Build.VERSION.CODENAME).append("\n");
        sb.append("sdk_int:      ").append(Build.VERSION.SDK_INT).append("\n");

        sb.append("\n");
        sb.append("Hardware").append("\n");
        sb.append("manufacturer: ").append(Build.MANUFACTURER).append("\n");
        sb.append("model:        ").append(Build.MODEL).append("\n");
        sb.append("brand:        ").append(Build.BRAND).append("\n");
        sb.append("board:        ").append(Build.BOARD).append("\n");
        sb.append("cpu_abi:      ").append(Build.CPU_ABI).append("\n");
        sb.append("device:       ").append(Build.DEVICE).append("\n");
        sb.append("product:      ").append(Build.PRODUCT).append("\n");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            sb.append("radio:        ").append(Build.getRadioVersion()).append("\n");
        }
        else
        {
            // Deprecated, but we must use it on pre-ICS devices
            @SuppressWarnings("deprecation")
            final String defaultRadio = Build.RADIO;
            sb.append("radio:        ").append(defaultRadio).append("\n");
        }
        try
        {
            final String str = sb.toString();
            // The text is stored as "device_info.txt" in the zip.
            final byte[] data = str.getBytes("UTF-8");
            this.attachments.add(new Attachment("device_info", TYPE_PLAINTEXT, TXT, data));
        }
        catch (UnsupportedEncodingException e)
        {
            // Not possible, android is guaranteed to support UTF-8
            throw new AssertionError("missing UTF-8 support");
        }
    }

}
