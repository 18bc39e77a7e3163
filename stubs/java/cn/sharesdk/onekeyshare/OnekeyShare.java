// Stand-in for ShareSDK's one-key share panel, which is not served. show() hands the local file
// to share (the file path if one is set, else the image path) to Android's own share sheet:
// ACTION_SEND with the file's Uri inside a chooser. The texts go along as the subject and text;
// the hidden platforms are kept as set and travel with the chooser as EXTRA_HIDDEN_PLATFORMS.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

public class OnekeyShare {
    public static final String EXTRA_HIDDEN_PLATFORMS = "cn.sharesdk.onekeyshare.HIDDEN_PLATFORMS";

    private final ArrayList<String> hiddenPlatforms = new ArrayList<String>();
    private boolean ssoDisabled;
    private String title;
    private String titleUrl;
    private String text;
    private String filePath;
    private String imagePath;
    private String url;
    private String comment;
    private String site;
    private String siteUrl;

    public void disableSSOWhenAuthorize() {
        ssoDisabled = true;
    }

    public void addHiddenPlatform(String platform) {
        hiddenPlatforms.add(platform);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleUrl(String titleUrl) {
        this.titleUrl = titleUrl;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public void setSiteUrl(String siteUrl) {
        this.siteUrl = siteUrl;
    }

    /**
     * Opens the share sheet, or does nothing when neither path is set.
     */
    public void show(Context context) {
        String path = filePath != null && filePath.length() > 0 ? filePath : imagePath;
        if (path == null || path.length() == 0) {
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(path.toLowerCase().endsWith(".jpg") ? "image/jpeg" : "video/*");
        send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        if (title != null && title.length() > 0) {
            send.putExtra(Intent.EXTRA_SUBJECT, title);
        }
        if (text != null && text.length() > 0) {
            send.putExtra(Intent.EXTRA_TEXT, text);
        }
        Intent chooser = Intent.createChooser(send, site);
        chooser.putStringArrayListExtra(EXTRA_HIDDEN_PLATFORMS, new ArrayList<String>(hiddenPlatforms));
        if (!(context instanceof android.app.Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
