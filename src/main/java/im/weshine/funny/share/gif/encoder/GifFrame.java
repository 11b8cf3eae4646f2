/*
 * Pairs one encoded frame's GifWriter with its frame index and an optional output stream, so that
 * frames finished by several threads can be sorted back into order.
 */
package im.weshine.funny.share.gif.encoder;

import im.weshine.funny.share.gif.core.GifWriter;

import java.io.ByteArrayOutputStream;

public class GifFrame implements Comparable {
	
	private GifWriter writer;
	
	/**
	 * Null until setOutput is called.
	 */
	private ByteArrayOutputStream output;
	
	private int index;
	
	
	@Override
	public int compareTo(Object obj) {
		return compareIndex((GifFrame) obj);
	}
	
	GifFrame(GifWriter writer, int index) {
		this.writer = writer;
		this.index = index;
	}
	
	
	/**
	 * 比较帧序号，从小到大排序
	 * 
	 * @param another 另一帧
	 * @return 两帧序号之差
	 */
	public int compareIndex(GifFrame another) {
		return this.index - another.index;
	}
	
	
	public GifWriter getWriter() {
		return this.writer;
	}
	
	
	public ByteArrayOutputStream getOutput() {
		return this.output;
	}
	
	public void setOutput(ByteArrayOutputStream bos) {
		this.output = bos;
	}
}
