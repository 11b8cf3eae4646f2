/*
 * Static helpers for local files: reading a file or stream into bytes or UTF-8 text, hashing a
 * file with MD5, copying through file channels, appending lines, creating files along with their
 * parent directories, deleting trees, and turning a Uri into a filesystem path. Most methods
 * report failure by returning null or false rather than throwing; readStream instead passes read
 * errors to its caller. Streams are mostly closed through StreamUtils.closeQuietly, so a failed
 * close stays silent. ensureFile is shared by createFile and appendLine, and fileMd5 formats its
 * digest with StringUtils.bytesToHex.
 */
package im.weshine.funny.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import im.weshine.funny.GifApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileUtils {


	/**
	 * Returns the whole file as bytes, or null when it is missing or unreadable; the file is
	 * copied in 1000-byte chunks into a growing buffer.
	 */
	public static byte[] readFile(String path) {
		FileInputStream in = null;
		File file = new File(path);
		byte[] bytes = null;
		try {
			in = new FileInputStream(file);
			ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream(
					1000);
			byte[] buffer = new byte[1000];
			int len;
			while ((len = in.read(buffer)) != -1) {
				arrayOutputStream.write(buffer, 0, len);
			}
			in.close();
			arrayOutputStream.close();
			// Taken only after the loop reaches end of stream, so a read error leaves bytes as null.
			bytes = arrayOutputStream.toByteArray();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			StreamUtils.closeQuietly(in);
		}

		return bytes;
	}

	/**
	 * 转成指定长度的大写十六进制字符串，不足补0，超出截取末尾
	 * 
	 * @param value
	 * @param length
	 * @return
	 */
	public static String toPaddedHex(int value, int length) {
		// The value is converted to uppercase hex, then left-padded with zeros or cut to its last
		// length characters: 255 with length 4 gives "00FF", and with length 1 gives "F"; a
		// negative value such as -1 starts as "FFFFFFFF".
		String ret = Integer.toHexString(value).toUpperCase();
		if (ret.length() < length) {
			while (ret.length() < length) {
				ret = "0" + ret;
			}
		} else if (ret.length() > length) {
			ret = ret.substring(ret.length() - length);
		}
		return ret;
	}

	/**
	 * 将输入流转换成byte数组
	 * 
	 * @param in
	 * @return
	 * @throws IOException
	 */
	public static byte[] readStream(InputStream in) throws IOException {
		// A read error propagates before the close is reached, while a failure of the close itself
		// is only printed and the collected bytes are still returned.
		byte[] buffer = new byte[1024];
		int len;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		while ((len = in.read(buffer)) != -1) {
			bos.write(buffer, 0, len);
		}
		try {
			in.close();
		} catch (IOException e) {
			e.printStackTrace();

		}
		return bos.toByteArray();
	}

	/** 确保文件夹存在，不存在则创建 **/
	public static void ensureDir(String dir) {
		File file = new File(dir);
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	public static String getPathFromUri(Uri uri) {
		String path = null;
		// Yields null for a null Uri, for any scheme other than none, file or content, and when
		// the content query gives no row or no data column.
		if (null != uri) {
			String scheme = uri.getScheme();
			if (null == scheme) {
				path = uri.getPath();
			} else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
				path = uri.getPath();
			} else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
				// A content Uri is resolved through the media store's data column with the
				// application's content resolver; only the first row is read.
				Cursor cursor = GifApplication.getInstance().getContentResolver().query(uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);

				if (null != cursor) {
					if (cursor.moveToFirst()) {
						int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
						if (index > -1) {
							path = cursor.getString(index);
						}
					}
					cursor.close();
				}
			}
		}
		return path;
	}

	public static boolean createFile(String path) {
		File file = new File(path);

		return ensureFile(file);
	}

	public static boolean ensureFile(File file) {
		File dir = file.getParentFile();

		// Parent directories are made first because createNewFile needs the directory to exist.
		// The method returns false only if createNewFile throws; a file that already exists counts
		// as success.
		if (!dir.exists()) {
			dir.mkdirs();
		}
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	/**
	 * 确保文件所在目录存在，如果不存在则创建。
	 * 
	 * @param path
	 *            文件路径全名
	 * @return 目录存在或创建成功返回true
	 */
	public static boolean ensureParentDir(String path) {
		File parentFile = new File(path).getParentFile();
		if (!parentFile.exists()) {
			return parentFile.mkdirs(); // create successful
		}
		return true;
	}

	/**
	 * Returns false when the source does not exist or a stream cannot be opened. A missing
	 * destination is created first, and an existing one is truncated by the output stream before
	 * the copy.
	 */
	public static boolean copyFile(String source, String dest) {
		File sourceFile = new File(source);
		File destFile = new File(dest);
		if (sourceFile.exists()) {
			FileInputStream sourceStream = null;
			try {
				if (!destFile.exists()) {
					destFile.createNewFile();
				}

				sourceStream = new FileInputStream(sourceFile);
				FileOutputStream destStream = new FileOutputStream(destFile);
				return copyChannel(sourceStream, destStream);
			} catch (FileNotFoundException e) {
				StreamUtils.closeQuietly(sourceStream);
				return false;
			} catch (IOException e) {
				return false;
			}

		}
		return false;
	}

	public static boolean copyChannel(FileInputStream sourceStream,
			FileOutputStream destStream) {

		FileChannel source = null;
		FileChannel destination = null;
		try {
			source = sourceStream.getChannel();
			destination = destStream.getChannel();
			// The source is copied from position zero over its full size in one transferTo call;
			// both channels are closed in the finally block whatever the outcome.
			source.transferTo(0L, source.size(), destination);
		} catch (IOException e) {
			return false;
		} finally {
			if (source != null) {
				try {
					source.close();
				} catch (IOException e) {
				}
			}
			if (destination != null) {
				try {
					destination.close();
				} catch (IOException e) {
				}
			}

		}
		return true;
	}

	/**
	 * 读取文本文件，并返回文件内容字符串，按utf8解码
	 * 
	 * @param file
	 *            指定读取文本的文件对象
	 * @return 文件不存在或读取出错时返回null
	 */
	public static String readText(File file) {
		String result = null;
		FileInputStream is = null;
		ByteArrayOutputStream os = null;
		try {
			// Returns null for a directory or a missing file. The buffer starts at the file's
			// length, and copyStreamAndClose closes both streams before the bytes are decoded as
			// UTF-8; any exception also yields null.
			if (file.isFile() && file.exists()) {
				is = new FileInputStream(file);
				os = new ByteArrayOutputStream((int) file.length());
				StreamUtils.copyStreamAndClose(is, os);
				result = os.toString("UTF-8");
			}
		} catch (Exception e) {
		} finally {
			StreamUtils.closeQuietly(is, os);
		}
		return result;
	}

	/**
	 * 
	 * @param fileName
	 *            文件的路径
	 * @return 返回md5码，如果找不到文件或者其他错误返回null
	 */
	public static String fileMd5(String fileName) {
		File file = new File(fileName);
		MessageDigest digest;
		String md5 = null;// 返回的文件型的 md5 码
		FileInputStream in = null;// 输入流，一次读1024个字节
		try {
			digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			byte[] buffer = new byte[1024];// 1024个字节流
			int len;
			// Feeds the digest 1024 bytes at a time; the 16-byte result becomes a 32-character
			// lowercase hex string.
			while ((len = in.read(buffer)) > 0) {
				digest.update(buffer, 0, len);
			}
			byte[] byteResult = digest.digest();
			md5 = StringUtils.bytesToHex(byteResult);
		} catch (NoSuchAlgorithmException e) {
		} catch (IOException e) {
		} finally {
			StreamUtils.closeQuietly(in);
		}
		return md5;
	}

	/**
	 * 追加内容到指定的文件中
	 * 
	 * @param file
	 *            追加的目标文件
	 * @return 成功追加了一行返回true
	 */
	public static boolean appendLine(File file, String line) {
		boolean result = true;

		// Missing parent directories and the file are created first; FileWriter in append mode
		// then adds the line plus a newline. Only a write failure returns false.
		if (!file.exists()) {
			ensureFile(file);
		}

		FileWriter writer = null;
		try {
			writer = new FileWriter(file, true);
			writer.append(line).append('\n');
		} catch (IOException e) {
			result = false;
		} finally {
			StreamUtils.closeQuietly(writer);
		}

		return result;
	}

	/**
	 * 递归删除文件和文件夹
	 * 
	 * @param path
	 */
	public static void deleteRecursively(String path) {
		File file = new File(path);
		if (file.exists()) {
			// 判断是文件还是目录
			if (!file.isDirectory()) {// 文件
				file.delete();
			} else {// 目录
				// Children are removed depth-first before the directory itself, since File.delete
				// cannot remove a directory that still has entries; a null from listFiles is
				// handled like an empty directory.
				File[] files = file.listFiles();
				// 空文件夹
				if (files == null || files.length == 0) {
					file.delete();
				} else {
					// 递归调用
					for (File child : files) {
						deleteRecursively(child.getAbsolutePath());
					}
					file.delete();
				}
			}
		}
	}

}
