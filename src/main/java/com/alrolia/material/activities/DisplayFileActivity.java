/*
 * Opens a cached file named by the launching intent and picks how to show it from the MIME type of
 * the FileVO's filetype extension. PNG and JPEG images are drawn into a zoomable PhotoView through
 * Picasso. MP4 and Matroska videos are loaded into a WebView. Any other type is handed to an
 * external app through a FileProvider content URI, and this activity then finishes. Both branch
 * tests share the two private predicates, and the toolbar is titled with the file name, with an up
 * arrow that acts as back.
 */
package com.alrolia.material.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import com.github.chrisbanes.photoview.PhotoView;
import com.alrolia.R;
import com.alrolia.model.vo.FileVO;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class DisplayFileActivity extends AppCompatActivity {

    /**
     * Intent extra key holding the file-system path of the cached file; the FileVO travels
     * separately under the key fileObject.
     */
    public final static String FILE_EXTRA = "com.alrolia.FILE_EXTRA";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_file);

        Toolbar toolbar = findViewById(R.id.toolbar);
        WebView webView = findViewById(R.id.webView);
        PhotoView thumb = findViewById(R.id.thumb);

        // The path extra is required: new File with a null path throws NullPointerException.
        String cache_file_path = getIntent().getStringExtra(FILE_EXTRA);
        File cache_file = new File(cache_file_path);

        MimeTypeMap mime = MimeTypeMap.getSingleton();

        // getExtras() must be non-null here; a missing fileObject leaves filetype null.
        FileVO fo = getIntent().getExtras().getParcelable("fileObject");
        String filetype = fo != null ? fo.filetype : null;
        // filetype is treated as an extension, e.g. "png" maps to image/png, which isPicture
        // accepts; an unknown extension gives no MIME type, so both predicates return false and
        // the file goes to the external-app branch.
        String mimeType = mime.getMimeTypeFromExtension(filetype);

        // determine intent for other file formats
        if (!isPicture(mimeType) && !isVideo(mimeType)) {
            grantUriPermission(getPackageName(), Uri.fromFile(cache_file), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);

            // Other apps receive a content URI under authority com.alrolia.files rather than the
            // raw path; getUriForFile throws IllegalArgumentException if the file is outside the
            // directories that provider shares.
            Uri cache_file_uri = FileProvider.getUriForFile(this, "com.alrolia.files", cache_file);

            // Carries read permission on the content URI to whichever app handles the intent.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(cache_file_uri, mimeType);

            // Checking for resolvers first avoids ActivityNotFoundException from startActivity
            // when no installed app handles this MIME type.
            List<ResolveInfo> lri = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (lri.size() > 0)
                startActivity(intent);
            else
                Toast.makeText(this, R.string.no_application, Toast.LENGTH_LONG).show();

            // close DisplayFileActivity, other formats are not displayed here
            finish();
        }

        // display picture or video
        if (isPicture(mimeType)) {
            thumb.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);

            // Scales the image to fit inside the view bounds and shows the placeholder drawable
            // while it loads.
            Picasso.with(this)
                    .load(cache_file)
                    .fit()
                    .centerInside()
                    .placeholder(R.drawable.placeholder)
                    .into((ImageView) findViewById(R.id.thumb));
        } else if (isVideo(mimeType)) {
            thumb.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);

            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            webView.getSettings().setBuiltInZoomControls(true);
            // Together with overview mode and wide viewport, this makes the WebView start zoomed
            // out so the video fits, while built-in zoom lets the user enlarge it.
            webView.setInitialScale(1);
            webView.getSettings().setUseWideViewPort(true);

            webView.loadUrl(Uri.fromFile(cache_file).toString());
        }

        toolbar.setTitle(cache_file.getName());
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private boolean isVideo(String mimeType) {
        // Accepts only MP4 and Matroska, compared case-insensitively; null or empty yields false.
        return !TextUtils.isEmpty(mimeType) && (mimeType.equalsIgnoreCase("video/mp4") || mimeType.equalsIgnoreCase("video/x-matroska"));
    }

    private static boolean isPicture(String mimeType) {
        // Accepts PNG and both JPEG spellings, compared case-insensitively; null or empty yields
        // false.
        return !TextUtils.isEmpty(mimeType) && (mimeType.equalsIgnoreCase("image/png") || mimeType.equalsIgnoreCase("image/jpg") || mimeType.equalsIgnoreCase("image/jpeg"));
    }
}
