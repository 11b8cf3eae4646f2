/*
 * Lets the user pick images and videos from the media store, grouped by folder, and returns what
 * was picked. onCreate reads the maximum and any preselected beans from the intent, numbers those
 * beans and wires a grid adapter and a folder list. A daemon thread then queries the image and
 * video tables, sorts all rows newest first and posts them back to the main thread. There,
 * showMedia swaps the listed beans in for matching preselected ones and fills the parallel paths
 * and folders lists that the folder click indexes. The grid edits the shared selectedBeans list,
 * and the done button returns that same list.
 */
package im.weshine.funny.ui.activity.multifileselector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import im.weshine.funny.R;
import im.weshine.funny.bean.CustomGalleryBean;
import im.weshine.funny.bean.GalleryPathBean;
import im.weshine.funny.share.BackgroundTask;
import im.weshine.funny.ui.activity.BaseActivity;
import im.weshine.funny.ui.gallery.GalleryAdapter;
import im.weshine.funny.ui.gallery.GalleryPathAdapter;
import im.weshine.funny.util.ThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;

/**
 * Picks up to a maximum of the device's images and videos, listed by folder from the media store.
 * The selection, in the order it was made, is returned in the extra "all"; items handed in as
 * already selected start selected.
 */
public class CustomGalleryActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Intent extra keys that buildIntent writes and onCreate reads; the result extra "all" is
     * written separately in onClick.
     */
    private static final String EXTRA_MAX = "max";
    private static final String EXTRA_SELECTED = "selected";

    private int maxCount;
    /**
     * The single list the grid adapter edits, the counter shows and the done button returns; its
     * order is the order of selection.
     */
    private ArrayList<CustomGalleryBean> selectedBeans;
    private GalleryAdapter adapter;
    private GalleryPathAdapter pathAdapter;
    private RecyclerView pathRecycler;
    private TextView pathButton;
    private TextView doneButton;
    /**
     * Parallel lists: paths.get(i) labels folders.get(i), so the folder click can index both with
     * one position; showMedia clears and refills them together.
     */
    private final ArrayList<GalleryPathBean> paths = new ArrayList<>();
    private final ArrayList<ArrayList<CustomGalleryBean>> folders = new ArrayList<>();

    /**
     * Starts the picker with beans already chosen; the caller's list is copied into a new list
     * before it goes into the intent.
     */
    public static void startForResult(Activity activity, int maxCount, int requestCode, ArrayList<CustomGalleryBean> selected) {
        activity.startActivityForResult(buildIntent(activity, maxCount, selected), requestCode);
    }

    /**
     * The fragment variant starts with nothing selected and takes its context from getActivity(),
     * so the fragment must be attached.
     */
    public static void startForResult(Fragment fragment, int maxCount, int requestCode) {
        fragment.startActivityForResult(buildIntent(fragment.getActivity(), maxCount, null), requestCode);
    }

    private static Intent buildIntent(Context context, int maxCount, ArrayList<CustomGalleryBean> selected) {
        Intent intent = new Intent(context, CustomGalleryActivity.class);
        intent.putExtra(EXTRA_MAX, maxCount);
        if (selected != null) {
            intent.putParcelableArrayListExtra(EXTRA_SELECTED, new ArrayList<>(selected));
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_gallery);
        // A missing max extra means 9; handed-in beans are numbered by list position, e.g. three
        // beans get selectedIndex 1, 2 and 3.
        maxCount = getIntent().getIntExtra(EXTRA_MAX, 9);
        ArrayList<CustomGalleryBean> selected = getIntent().getParcelableArrayListExtra(EXTRA_SELECTED);
        // Copied, and never null, so the later size() and indexOf calls need no null check.
        selectedBeans = selected == null ? new ArrayList<CustomGalleryBean>() : new ArrayList<>(selected);
        for (int i = 0; i < selectedBeans.size(); i++) {
            selectedBeans.get(i).selectedIndex = i + 1;
        }

        pathButton = findViewById(R.id.btn_path);
        doneButton = findViewById(R.id.btn_done);
        pathRecycler = findViewById(R.id.recycle_view_path);
        RecyclerView recyclerView = findViewById(R.id.recycle_view);
        findViewById(R.id.btn_back).setOnClickListener(this);
        pathButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);

        adapter = new GalleryAdapter(this);
        adapter.setMultiSelect(true);
        adapter.setMaxSelect(maxCount);
        // The adapter receives this same list, so a toggle in the grid shows up in showCount and
        // in the result without any copying.
        adapter.setSelectedBeans(selectedBeans);
        adapter.setOnSelectListener(new GalleryAdapter.OnItemSelectListener() {
            @Override
            public void onItemSelected(View view, int position, boolean isMultiSelect) {
                // Toggle first, then refresh the counter, so the label reads the list after the
                // change.
                adapter.toggleSelection(view, position);
                showCount();
            }
        });
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        recyclerView.setAdapter(adapter);

        pathAdapter = new GalleryPathAdapter(this);
        pathAdapter.setOnPathClickListener(new GalleryPathAdapter.OnPathClickListener() {
            @Override
            public void onPathClicked(int position) {
                // The position indexes folders and paths alike, because addFolder fills both; the
                // folder list hides again after a choice.
                adapter.setItems(folders.get(position));
                pathButton.setText(paths.get(position).folderName);
                pathRecycler.setVisibility(View.GONE);
            }
        });
        pathRecycler.setLayoutManager(new LinearLayoutManager(this));
        pathRecycler.setAdapter(pathAdapter);
        // Shows 0 of max, or the handed-in count, before any media has loaded.
        showCount();

        // The queries run off the main thread; only showMedia, which touches views and the shared
        // lists, is posted back to the main thread.
        ThreadUtils.startDaemon(new Thread() {
            @Override
            public void run() {
                final ArrayList<CustomGalleryBean> items = new ArrayList<>();
                queryMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, items);
                queryMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, items);
                // Newest first by dateAdded across both tables, so images and videos interleave by
                // age; the folder lists built later keep this order.
                Collections.sort(items, new Comparator<CustomGalleryBean>() {
                    @Override
                    public int compare(CustomGalleryBean a, CustomGalleryBean b) {
                        return Long.compare(b.dateAdded, a.dateAdded);
                    }
                });
                ThreadUtils.postToMain(new BackgroundTask() {
                    @Override
                    protected void doWork() {
                        showMedia(items);
                    }
                });
            }
        });
    }

    /**
     * Reads one media table: name and path are the file, mediaId 0 image / 1 GIF / 2 video,
     * fileSize, width and height, and a video's duration in ms (the fields UploadDialog and the
     * adapters read).
     */
    private void queryMedia(Uri uri, boolean video, ArrayList<CustomGalleryBean> items) {
        Cursor cursor = null;
        try {
            // A null projection reads every column; the helpers below look columns up by name and
            // tolerate columns the table lacks.
            cursor = getContentResolver().query(uri, null, null, null, null);
            // A null cursor, from a failed query, just skips the loop; the finally block still
            // runs.
            while (cursor != null && cursor.moveToNext()) {
                CustomGalleryBean bean = new CustomGalleryBean();
                // The file path serves as both name and path; rows without one are skipped because
                // showMedia splits the path into folders.
                bean.name = bean.path = getString(cursor, MediaStore.MediaColumns.DATA);
                if (bean.name == null) {
                    continue;
                }
                bean.mediaId = video ? 2 : ("image/gif".equals(getString(cursor, MediaStore.MediaColumns.MIME_TYPE)) ? 1 : 0);
                // Absent columns read as 0 through getLong.
                bean.fileSize = (int) getLong(cursor, MediaStore.MediaColumns.SIZE);
                bean.width = (int) getLong(cursor, MediaStore.MediaColumns.WIDTH);
                bean.height = (int) getLong(cursor, MediaStore.MediaColumns.HEIGHT);
                bean.dateAdded = getLong(cursor, MediaStore.MediaColumns.DATE_ADDED);
                if (video) {
                    bean.duration = getLong(cursor, MediaStore.Video.VideoColumns.DURATION);
                }
                items.add(bean);
            }
        } catch (Exception e) {
            // Any failure drops the rest of this table but keeps the rows already added, and the
            // other table is still queried.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns null when the cursor lacks the column, which queryMedia treats as a row to skip.
     */
    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? null : cursor.getString(index);
    }

    /**
     * Returns 0 for an absent column, so width, height or duration stay 0 rather than throwing.
     */
    private static long getLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? 0 : cursor.getLong(index);
    }

    private void showMedia(ArrayList<CustomGalleryBean> items) {
        // listed items that were handed in as selected take their place and number
        for (CustomGalleryBean bean : items) {
            // indexOf matches by CustomGalleryBean.equals; the listed bean takes the handed-in
            // copy's place and number, so the grid and the selection list hold the same objects.
            int index = selectedBeans.indexOf(bean);
            if (index >= 0) {
                bean.selectedIndex = selectedBeans.get(index).selectedIndex;
                selectedBeans.set(index, bean);
            }
        }
        // The LinkedHashMap keeps folders in the order their first, newest item appears, e.g.
        // items a/1, b/2, a/3 give folder a (holding 1 and 3) and then folder b.
        LinkedHashMap<String, ArrayList<CustomGalleryBean>> byFolder = new LinkedHashMap<>();
        for (CustomGalleryBean bean : items) {
            String folder = new File(bean.name).getParent();
            if (!byFolder.containsKey(folder)) {
                byFolder.put(folder, new ArrayList<CustomGalleryBean>());
            }
            byFolder.get(folder).add(bean);
        }
        // Both lists are cleared together to keep them aligned.
        paths.clear();
        folders.clear();
        // The all-items entry 全部 comes first at index 0. It is skipped when nothing was found,
        // because addFolder reads items.get(0).
        if (!items.isEmpty()) {
            addFolder("全部", items);
        }
        for (String folder : byFolder.keySet()) {
            // Labels use only the last path segment, so two folders with the same name show as two
            // entries with one label.
            addFolder(new File(folder).getName(), byFolder.get(folder));
        }
        // The grid starts on all items, which matches entry 0.
        adapter.setItems(items);
        pathAdapter.setPaths(paths);
    }

    private void addFolder(String label, ArrayList<CustomGalleryBean> items) {
        GalleryPathBean pathBean = new GalleryPathBean();
        pathBean.folderName = label;
        // The cover is the first, newest item, so the list must not be empty; each folder list
        // gets at least one bean, and the all-items list is checked first.
        pathBean.coverPath = items.get(0).name;
        pathBean.count = items.size();
        paths.add(pathBean);
        folders.add(items);
    }

    private void showCount() {
        // E.g. 2 picked of 9 shows 完成(2/9).
        doneButton.setText("完成(" + selectedBeans.size() + "/" + maxCount + ")");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_path:
                // Toggles the folder list.
                pathRecycler.setVisibility(pathRecycler.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            case R.id.btn_done:
                Intent data = new Intent();
                // Returns the shared list itself in selection order, each bean carrying its
                // selectedIndex.
                data.putParcelableArrayListExtra("all", selectedBeans);
                setResult(RESULT_OK, data);
                finish();
                break;
        }
    }
}
