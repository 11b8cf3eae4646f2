/*
 * Lets the user pick a GIF, type a caption and write a new GIF with that caption drawn on every
 * frame. Tapping the image opens a gallery picker for GIFs, and onActivityResult stores and shows
 * the chosen uri in gifUri. A long press on the image or a tap on the text view opens an input
 * dialog whose confirmed text becomes the caption. The download button reads gifUri and the
 * caption, then decodes, captions and re-encodes the frames on a background executor. The result
 * is written to temp.gif and shown in place of the picked image.
 */
package im.weshine.funny.ui.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import im.weshine.funny.R;
import im.weshine.funny.share.BackgroundTask;
import im.weshine.funny.share.gif.GifDecoder;
import im.weshine.funny.share.gif.GifEncoder;
import im.weshine.funny.ui.giftext.GifTextAdapter;
import im.weshine.funny.ui.dialog.InputDialog;
import im.weshine.funny.util.CachePaths;
import im.weshine.funny.util.ImageUtils;
import im.weshine.funny.util.ThreadUtils;
import im.weshine.funny.util.ToastUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class GifTextActivity extends BaseActivity implements View.OnClickListener {

    private ImageView backButton;
    private ImageView downloadButton;

    private SimpleDraweeView gifImageView;
    private RecyclerView recyclerView;
    private TextView textView;

    /**
     * Set only from the picker result, and until it is set the download button does nothing.
     */
    private Uri gifUri;
    /**
     * Created on first use and then reused, so its listener is attached only once.
     */
    private InputDialog inputDialog;

    private GifTextAdapter frameAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gif_text);
        findViews();
        initRecyclerView();
        bindListeners();
    }

    private void findViews() {
        downloadButton = findViewById(R.id.btn_download);
        backButton = findViewById(R.id.btn_back);
        gifImageView = findViewById(R.id.image_gif);
        recyclerView = findViewById(R.id.recycle_view);
        textView = findViewById(R.id.text_show);
    }

    private void initRecyclerView() {
        GridLayoutManager manager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(manager);
        frameAdapter = new GifTextAdapter(this);
        recyclerView.setAdapter(frameAdapter);
    }

    private void bindListeners() {
        backButton.setOnClickListener(this);
        gifImageView.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        textView.setOnClickListener(this);
        // Returning true consumes the long press, so the image's click handler, which opens the
        // picker, does not also fire.
        gifImageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showTextInputDialog();
                return true;
            }
        });
    }

    /**
     * Confirming replaces the caption text; cancelling leaves it as it was.
     */
    private void showTextInputDialog() {
        if (inputDialog == null) {
            inputDialog = new InputDialog();
            inputDialog.setListener(new InputDialog.InputDialogListener() {
                @Override
                public void onCancel() {

                }

                @Override
                public void onConfirm(String content) {
                    textView.setText(content);
                }
            });
        }
        inputDialog.show(getSupportFragmentManager(), "input_dialog_gif_text");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_gif:
                // Request code 324 routes the picker's answer to the matching case in
                // onActivityResult.
                Intent intent = new Intent(Intent.ACTION_PICK, null);
                intent.setDataAndType(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        "image/gif");
                startActivityForResult(intent, 324);
                break;
            case R.id.btn_back:
                finish();
                break;
            case R.id.text_show:
                showTextInputDialog();
                break;
            case R.id.btn_download:
                if (gifUri != null) {
                    // The progress dialog from BaseActivity is hidden in the task's finally block,
                    // whether decoding succeeded or threw.
                    setDialogAllowed(false);
                    showDialog();
                    final ExecutorService executor = ThreadUtils.getExecutor();
                    // The caption is read on the main thread before the task starts, so edits made
                    // during the run do not change this output.
                    final String text = textView.getText().toString();
                    // the frames are decoded and captioned off the main thread
                    executor.execute(new BackgroundTask() {
                        @Override
                        protected void doWork() {
                            GifDecoder decoder = new GifDecoder();
                            String gifPath = getPathFromUri(gifUri);
                            InputStream inputStream = null;
                            try {
                                // a picked uri without a file path is read through the content resolver
                                inputStream = gifPath != null ? new FileInputStream(new File(gifPath)) : getContentResolver().openInputStream(gifUri);
                                decoder.read(inputStream);
                                int frameCount = decoder.getFrameCount();
                                List<Bitmap> bitmapList = new ArrayList<>();
                                // Every frame is copied and captioned, and all copies are held in
                                // the list together; a 10-frame GIF yields 10 new bitmaps in
                                // memory at once.
                                for (int i = 0; i < frameCount; i++) {
                                    Bitmap bitmap = decoder.getFrame(i);
                                    bitmapList.add(drawTextOnBitmap(text, bitmap));
                                }
                                // Every run writes to the same path under
                                // CachePaths.appExternalDir.
                                String path = CachePaths.appExternalDir + "/temp.gif";
                                // Only the delay of frame 0 is passed to the encoder, together
                                // with the shared executor.
                                GifEncoder encoder = new GifEncoder(decoder.getFrameDelay(0), executor);
                                encoder.save(bitmapList, path, new GifEncoder.OnGifSavedListener() {
                                    @Override
                                    public void onGifSaved(String path) {
                                        // The isFinishing check keeps the result from being shown
                                        // on an activity that is already closing.
                                        if (!isFinishing()) {
                                            ImageUtils.setImageUri(gifImageView, Uri.parse("file://" + path));
                                            ToastUtils.showToast("ok");
                                        }
                                    }
                                });
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                hideDialog();
                                if (inputStream != null) {
                                    try {
                                        inputStream.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    });
                }
                break;
        }
    }

    /**
     * Returns a filesystem path for the uri, or null. A uri with no scheme or the file scheme
     * gives its path directly. A content uri is looked up through the media store DATA column of
     * the first row. Any other scheme, a null cursor, an empty result or a missing column gives
     * null, and the caller then reads the uri through the content resolver instead.
     */
    private String getPathFromUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        String pathFromUri = null;
        if (scheme == null) {
            pathFromUri = uri.getPath();
        } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            pathFromUri = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            String[] filePathColumn = {MediaStore.Images.ImageColumns.DATA};
            Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    if (columnIndex > -1) {
                        pathFromUri = cursor.getString(columnIndex);
                    }
                }
                // The cursor is closed only when the query returned one.
                cursor.close();
            }
        }
        return pathFromUri;

    }

    /**
     * Returns a captioned copy and leaves the source frame untouched. The copy uses RGB_565, which
     * has no alpha channel. The text is 30 px high, wrapped and centred within the bitmap width
     * minus 8, and filled with a vertical white-to-red gradient that repeats mirrored every 30 px.
     */
    public Bitmap drawTextOnBitmap(String text, Bitmap bitmap) {
        Bitmap alteredBitmap = bitmap.copy(Bitmap.Config.RGB_565, true);
        Canvas canvas = new Canvas(alteredBitmap);
        TextPaint paint = new TextPaint();
        paint.setAntiAlias(true);
        paint.setTextSize(30);
        paint.setStrokeWidth(20);
        LinearGradient linearGradient = new LinearGradient(0, 0, 0, 30, Color.WHITE, Color.RED, Shader.TileMode.MIRROR);
        paint.setShader(linearGradient);
        StaticLayout staticLayout = new StaticLayout(text, paint, alteredBitmap.getWidth() - 8, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
        // Shifts the origin 6 px right and 40 px down. For a 200 px wide frame, lines are centred
        // in a 192 px box that starts at x = 6, and the first line is laid out from y = 40.
        canvas.translate(6, 40);
        staticLayout.draw(canvas);
        return alteredBitmap;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result from any request shows the cancel toast and then goes to the
        // superclass.
        if (resultCode == RESULT_CANCELED) {
            ToastUtils.showToastRes(R.string.btn_cancel);
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
            case 324:
                // A new pick replaces any earlier one and is shown at once. It is decoded only
                // when download is pressed.
                gifUri = data.getData();
                ImageUtils.setImageUri(gifImageView, gifUri);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

}
