/*
 * Encodes one GIF frame at a time so that frames made in parallel can be written back in order.
 * The caller calls start, which writes the GIF89a header only for index 0. Next, encode runs the
 * header steps for the frame and packs its indexed pixels into a GifWriter held by a GifFrame.
 * Last, finish writes that data (plus the trailer on the last frame) and resets the encoder.
 * Because finish sets started to false, start must come before every encode.
 */
package im.weshine.funny.share.gif.encoder;

import android.graphics.Bitmap;

import im.weshine.funny.share.gif.core.GifEncoderBase;
import im.weshine.funny.share.gif.core.GifWriter;

import java.io.IOException;
import java.io.OutputStream;

/*
 * 方便多线程同时生成gif，将外部需要的函数封装成一个encode函数，传入gif序号，编码完后写入对应文件的对应位置。
 */

public class GifEncoder extends GifEncoderBase{
	/**
	 * 将图片编码为GIF格式 <br>
	 * 帧图片，每次传入编码的图片，以及对应的帧序号。
	 * @param image 帧图片
	 * @param frameIndex 帧序号
	 * @return 编码后的帧，未开始或编码失败时为null
	 */
	public GifFrame encode(Bitmap image, int frameIndex) {
		// Returns null without encoding when start has not succeeded since the last finish.
		if (image == null || !started)
            return null;
		
        boolean ok = true;
        GifWriter writer = null;
        try {
            // The first encoded image fixes the size unless setSize was called before it.
            if (!sizeSet) {
                setSize(image.getWidth(), image.getHeight());
            }
            this.image = image;
            prepareFrame();
            buildPalette();
            // Only the first frame carries the logical screen descriptor, the global color table
            // and, when repeatCount is 0 or more, the loop extension.
            if (firstFrame) {
	            writeScreenDescriptor();
	            writeColorTable();
                if (repeatCount >= 0) {
                    writeLoopExtension();
                }
            }
            
            writeGraphicControlExtension();
            writeImageDescriptor();
            
            // Other frames write their color table after the image descriptor, the place GIF gives
            // a local color table.
            if (!firstFrame) {
                writeColorTable();
            }
            writer = buildFrame();
        } catch (IOException e) {
            // Any write failure drops the whole frame; the caller gets null rather than a partial
            // frame.
            ok = false;
        }

        GifFrame frame = null;
        if (ok) {
            frame = new GifFrame(writer, frameIndex);
        }
        return frame;
	}
	

	@Override
	public void setSize(int w, int h) {
		width = w;
        height = h;
        // A width or height below 1 falls back to 200; for example, setSize(0, 150) gives 200 x
        // 150.
        if (width < 1) {
            width = 200;
        }
        if (height < 1) {
            height = 200;
        }
        sizeSet = true;
	}
	
	
	/**
	 * 设置是否在图像描述符之前写入逻辑屏幕描述符和全局颜色表；为false时颜色表写在图像描述符之后。
	 * 
	 * @param firstFrame
	 */
	public void setFirstFrame(boolean firstFrame) {
		this.firstFrame = firstFrame;
	}
	
	
	/**
	 * GIF编码的开始。
	 */
	public boolean start(OutputStream out, int index) {
		if (out == null) {
			return false;
		}
		boolean ok = true;
        closeStream = false;
        outputStream = out;
        // Only frame 0's stream gets the header, so the per-frame outputs can be joined in index
        // order.
        if (index == 0) {
            try {
                writeString("GIF89a"); // header
            } catch (IOException e) {
                e.printStackTrace();
                ok = false;
            }
        }
        return started = ok;
	}
	
	
	private GifWriter buildFrame() {
		return new GifWriter(
				width, 
				height, 
				indexBuffer, 
				colorDepth);
	}
	
	
	/**
	 * 完成写图片到输出流的所有收尾工作。
	 * @param isLast 是否为最后一帧，若为true，则将GIF收尾。
	 * @param writer 要写入输出流的帧数据。
	 * @return 是否写入成功
	 */
	public boolean finish(boolean isLast, GifWriter writer) {
		if(!started) return false;
		boolean result = true;
        // Cleared before writing, so even after a failed write the encoder needs start again.
        started = false;
        try {
        	writer.writeTo(outputStream);
        	if(isLast){
        		outputStream.write(0x3b); // gif trailer
        	}
            outputStream.flush();
            if (closeStream) {
                outputStream.close();
            }
        } catch (IOException e) {
            result = false;
        }

        // reset for subsequent use
        frameCount = 0;
        outputStream = null;
        image = null;
        pixels = null;
        colorTable = null;
        indexBuffer = null;
        closeStream = false;
        // firstFrame returns to true, so setFirstFrame(false) must be called again for each frame
        // that is not first.
        firstFrame = true;
        return result;
	}

	

}
