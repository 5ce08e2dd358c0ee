/*
 * Shows a full-screen photo pager, opened by an intent that carries a list of photo paths, a
 * starting index and two integer flags. onCreate copies these into static fields that the static
 * PhotoPagerAdapter reads, so they must be set before the adapter is attached. For each page, the
 * adapter inflates a layout, builds either a localhost HTTP URL or a plain path, and passes it
 * with the flags to the shared ImageLoader.
 */
package com.caldeto.showimage;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.caldeto.usbotgtrial.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class PhotoViewerTrialActivity extends Activity {
    /* create local static ArrayList to hold the file path list of photos */
    private static ArrayList photoPaths; 
    private static boolean isUsbDevice;
    private static boolean isMediaStore;
    private static int photoCount;
    /**
     * Overwritten for each page that is built, so it holds the value of the most recently
     * instantiated page, which need not be the one on screen.
     */
    private static String currentPhotoUrl = "";
    private static ImageLoader imageLoader; 
    private int selectedPosition = 0;
    private PhotoPagerAdapter adapter = null;
    private ViewPager viewPager = null;
    public static ContentResolver contentResolver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_media_photo_viewer);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
        imageLoader = new ImageLoader();
        contentResolver = getContentResolver();

        // Only the value 1 turns a flag on; a missing extra defaults to 0, which means false.
        int usbDeviceExtra = getIntent().getIntExtra("strIsUsbDevice", 0);
        int mediaStoreExtra = getIntent().getIntExtra("strIsMediaStore", 0);

        isUsbDevice = (usbDeviceExtra == 1);
        isMediaStore = (mediaStoreExtra == 1);

        // The list extra is required: without it photoPaths is null and size() throws.
        photoPaths = getIntent().getStringArrayListExtra("strAllPhotoFileNamesArray");
        selectedPosition = getIntent().getIntExtra("strSelectedPhotoPosition", 0);
        photoCount = photoPaths.size();

        adapter = new PhotoPagerAdapter(this);
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(adapter); 
        // Called after setAdapter so the pager opens on the chosen photo rather than the first.
        viewPager.setCurrentItem(selectedPosition);
    }

    private static class PhotoPagerAdapter extends PagerAdapter {
        Context context;
        LayoutInflater inflater = null;

        PhotoPagerAdapter(Context context) {
            this.context = context;
            this.inflater = ((LayoutInflater) this.context. getSystemService(LAYOUT_INFLATER_SERVICE));
        }

        @Override
        public int getCount() { 
                return photoPaths.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) { 
            // instantiateItem returns the inflated root view as the page key, so identity
            // comparison matches them; the root must be a RelativeLayout for these casts to
            // succeed.
            return view == ((RelativeLayout) object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) { 
                container.removeView((RelativeLayout) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = this.inflater.inflate(R.layout.photo_touch_image_view, container, false);
            TouchImageView imageView = (TouchImageView) view.findViewById(R.id.imgDisplay);
            TextView photoNamePosition = (TextView) view.findViewById(R.id.photo_name_position);
            TextView appTitleTextView = (TextView) view.findViewById(R.id.app_title_textview);
            // Starts the fade-in for each new page before its bitmap arrives.
            imageView.startFadeAnimation();
    
            if (isUsbDevice) {
                appTitleTextView.setVisibility(View.VISIBLE);
                // File.separator is '/' on Android, so position 0 of 12 reads " (1/12)".
                photoNamePosition.setText(" (" + (position + 1) + File.separator + photoCount + ")");
                String photoFileName = null;
                try {
                        // URLEncoder form-encodes the whole path, so '/' becomes %2F and spaces
                        // become '+', keeping it a single URL segment; for example, "a b/c.jpg"
                        // gives "a+b%2Fc.jpg".
                        photoFileName = URLEncoder.encode(photoPaths.get(position).toString(),"UTF-8");
                } catch  (UnsupportedEncodingException uee) {}
                StringBuilder b = new StringBuilder();
                currentPhotoUrl = b.append("http://localhost:").append(Integer.toString(55756)).append(File.separator).append(photoFileName).toString();
            } else {
                if (!isUsbDevice) { 
                        appTitleTextView.setVisibility(View.GONE);
                        photoNamePosition.setText(" (" + (position + 1) + File.separator + photoCount + ")");
                        currentPhotoUrl = (String) photoPaths.get(position);
                }
            }
            // USB pages load remotely; other pages load as content URIs when isMediaStore is set,
            // and as files otherwise.
            imageLoader.display(currentPhotoUrl, 2131755008, imageView, isUsbDevice, isMediaStore, contentResolver);
            container.addView(view);
            return view;
        }
    }
}
