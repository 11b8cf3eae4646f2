/*
 * Image helpers built on Fresco and Android bitmaps: binding a Uri to a DraweeView, optionally
 * with a resize target for decoding, building resource and file Uri strings, drawing one bitmap
 * onto a copy of another, and writing a bitmap to a PNG file.
 */
package im.weshine.funny.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.DraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {
  public static void setImageUri(DraweeView view, Uri uri) {
    if(uri != null && !StringUtils.isNullOrEmpty(uri.getPath())) {
      // Passing the view's current controller lets Fresco reuse it, and animated images start
      // playing on their own. A null Uri or one with an empty path leaves the view unchanged.
      view.setController(Fresco.newDraweeControllerBuilder()
          .setUri(uri).setOldController(view.getController()).setAutoPlayAnimations(true).build());
    }
  }

  public static void setImageUriString(DraweeView view, String uriStr) {
    if(uriStr != null && !StringUtils.isNullOrEmpty(uriStr)) {
      setImageUri(view, Uri.parse(uriStr));
    }
  }

  public static void setResizedImageUri(DraweeView view, Uri uri, int width, int height) {
    // A width or height of zero or less falls back to 200, so a resize target is always set on the
    // request.
    if(width <= 0) {
      width = 200;
    }

    if(height <= 0) {
      height = 200;
    }

    ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri).setResizeOptions(new ResizeOptions(width, height)).build();
    view.setController(Fresco.newDraweeControllerBuilder()
        .setOldController(view.getController()).setImageRequest(imageRequest).build());
  }

  public static String getResourceUriString(int resId) {
    return "res://im.weshine.gif/" + resId;
  }

  /**
   * 根据文件路径转成uri
   */
  public static Uri toUri(String fullName){
	  return StringUtils.isNullOrEmpty(fullName) ? null : Uri.parse("file://" + fullName);
  }

  /**
   * 覆盖一幅图片在另外一幅图片上
   */
  public static Bitmap overlayBitmap(Bitmap back, Bitmap front) {
    Bitmap bmp = null;
    if (back == null || back.isRecycled() || front == null || front.isRecycled()) {
      Log.e("", "backBitmap=" + back + ";frontBitmap=" + front);
      return  null;
    }
    int backw = back.getWidth();
    int backh = back.getHeight();
    int frontw = front.getWidth();
    int fronth = front.getHeight();
    // Drawing goes onto a mutable ARGB_8888 copy, so the back bitmap itself is left unchanged.
    bmp = back.copy(Bitmap.Config.ARGB_8888, true);
    Canvas canvas = new Canvas(bmp);
    Rect rsrc = new Rect(0, 0, frontw, fronth);
    Rect rdst;
    // The front is centred only when it is strictly smaller in both dimensions: a 40x20 front on a
    // 100x80 back lands in (30, 30, 70, 50). Otherwise it is drawn at full size from the top-left,
    // and the canvas clips any overflow.
    if (frontw < backw && fronth < backh) {
      rdst = new Rect((backw - frontw) / 2, (backh - fronth) / 2, (backw + frontw) / 2, (backh + fronth) / 2);
    } else {
      rdst = new Rect(0, 0, front.getWidth(), front.getHeight());
    }
    canvas.drawBitmap(front, rsrc, rdst, null);
    return bmp;
  }

  // 保存Bitmap图片
  public static void saveBitmap(Bitmap bitmap, String path) {
    File file = null;
    Log.e("imageUtils", "保存图片");
    file = new File(path);
    // Any existing file is deleted first. PNG is lossless, so the quality value 90 has no effect,
    // and errors are only printed.
    if (file.exists()) {
      file.delete();
    }
    FileOutputStream out;
    try {
      out = new FileOutputStream(file);
      bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
      out.flush();
      out.close();

      Log.i("imageUtils", "已经保存");
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

}
