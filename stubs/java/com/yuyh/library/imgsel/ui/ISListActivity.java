// Stand-in for ImageSelector's image list screen: lists the image files found under the device's
// external storage (newest first) in a grid drawn through the app's ImageLoader, and returns the
// chosen path(s) as the String ArrayList extra "result" with RESULT_OK. With single selection a tap
// chooses the image; with multiple selection taps mark up to maxNum images and the title-bar button
// returns them. When the config asks for a crop, the chosen image is centre-cropped to the aspect
// ratio and scaled to the output size, and the cropped file's path is returned instead.
package com.yuyh.library.imgsel.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yuyh.library.imgsel.ISNav;
import com.yuyh.library.imgsel.config.ISListConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class ISListActivity extends Activity {

    public static final String EXTRA_CONFIG = "config";
    public static final String INTENT_RESULT = "result";

    /**
     * Directories are entered only while depth is below this limit, so with the storage root at
     * depth 0 the files four folders down (root/a/b/c/d/x.jpg) are listed but those five folders
     * down (root/a/b/c/d/e/x.jpg) never are. ImageSelector itself reads images from the media
     * store and has no such depth limit.
     */
    private static final int MAX_DEPTH = 4;

    private ISListConfig config;
    private final List<File> images = new ArrayList<>();
    private final ArrayList<String> selected = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = (ISListConfig) getIntent().getSerializableExtra(EXTRA_CONFIG);
        getWindow().setStatusBarColor(config.statusBarColor);

        // Unlike ImageSelector, which queries the media store, this walks the external storage
        // folders on the UI thread before the screen is built and skips any file or folder whose
        // name starts with a dot.
        findImages(Environment.getExternalStorageDirectory(), 0);
        Collections.sort(images, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return Long.compare(f2.lastModified(), f1.lastModified());
            }
        });

        int padding = dp(12);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout titleBar = new LinearLayout(this);
        titleBar.setOrientation(LinearLayout.HORIZONTAL);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        titleBar.setBackgroundColor(config.titleBgColor);
        ImageView back = new ImageView(this);
        if (config.backResId != 0) {
            back.setImageResource(config.backResId);
        }
        back.setPadding(padding, padding, padding, padding);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.addView(back);
        TextView title = new TextView(this);
        title.setText(config.title);
        title.setTextColor(config.titleColor);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleBar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (config.multiSelect) {
            TextView confirm = new TextView(this);
            confirm.setText(config.btnText);
            confirm.setTextColor(config.btnTextColor);
            confirm.setPadding(padding, padding, padding, padding);
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!selected.isEmpty()) {
                        finishWith(selected);
                    }
                }
            });
            titleBar.addView(confirm);
        }
        root.addView(titleBar);

        TextView allImages = new TextView(this);
        allImages.setText(config.allImagesText);
        allImages.setPadding(padding, padding / 2, padding, padding / 2);
        root.addView(allImages);

        final GridView grid = new GridView(this);
        grid.setNumColumns(3);
        final int cellSize = getResources().getDisplayMetrics().widthPixels / 3;
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public Object getItem(int position) {
                return images.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView cell = (ImageView) convertView;
                if (cell == null) {
                    cell = new ImageView(ISListActivity.this);
                    cell.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    cell.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
                }
                String path = images.get(position).getAbsolutePath();
                cell.setAlpha(selected.contains(path) ? 0.5f : 1f);
                ISNav.getInstance().getImageLoader().displayImage(ISListActivity.this, path, cell);
                return cell;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = images.get(position).getAbsolutePath();
                if (!config.multiSelect) {
                    ArrayList<String> result = new ArrayList<>();
                    result.add(path);
                    finishWith(result);
                } else if (selected.remove(path)) {
                    view.setAlpha(1f);
                } else if (selected.size() < config.maxNum) {
                    selected.add(path);
                    view.setAlpha(0.5f);
                }
            }
        });
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    private void findImages(File dir, int depth) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName().toLowerCase(Locale.US);
            if (name.startsWith(".")) {
                continue;
            }
            if (file.isDirectory()) {
                if (depth < MAX_DEPTH) {
                    findImages(file, depth + 1);
                }
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
                    || name.endsWith(".gif") || name.endsWith(".webp") || name.endsWith(".bmp")) {
                images.add(file);
            }
        }
    }

    private void finishWith(ArrayList<String> paths) {
        ArrayList<String> result = paths;
        if (config.needCrop) {
            result = new ArrayList<>();
            for (String path : paths) {
                String cropped = crop(path);
                // Unlike ImageSelector, no crop screen is shown. When cropping gives null (the
                // file does not decode, an aspect value is 0 or less, or the JPEG cannot be
                // written), the uncropped path is returned in its place.
                result.add(cropped != null ? cropped : path);
            }
        }
        setResult(RESULT_OK, new Intent().putStringArrayListExtra(INTENT_RESULT, result));
        finish();
    }

    /** Centre-crops to aspectX:aspectY, scales to outputX x outputY and saves a JPEG in the cache folder. */
    private String crop(String path) {
        Bitmap source = BitmapFactory.decodeFile(path);
        if (source == null || config.aspectX <= 0 || config.aspectY <= 0) {
            return null;
        }
        int width = source.getWidth();
        // Keeps the full width unless that would need more height than the image has. For example,
        // 1000x800 at 1:1 gives height min(800, 1000) = 800 and width 800, cut from x = 100, y =
        // 0. Integer division can round the width down slightly.
        int height = Math.min(source.getHeight(), width * config.aspectY / config.aspectX);
        width = height * config.aspectX / config.aspectY;
        Bitmap cut = Bitmap.createBitmap(source, (source.getWidth() - width) / 2,
                (source.getHeight() - height) / 2, Math.max(1, width), Math.max(1, height));
        Bitmap scaled = Bitmap.createScaledBitmap(cut, config.outputX, config.outputY, true);
        File out = new File(getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            scaled.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        } catch (IOException e) {
            return null;
        }
        return out.getAbsolutePath();
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }
}
